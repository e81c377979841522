/*
 * Gives MyBatis-Plus generic CRUD access to IdgCaseSourceFile rows through BaseMapper, without
 * custom queries.
 */
package com.nordero.lkb.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.nordero.lkb.entity.IdgCaseSourceFile;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface IdgCaseSourceFileMapper extends BaseMapper<IdgCaseSourceFile> {

}
