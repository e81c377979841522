/*
 * Gives MyBatis-Plus generic CRUD access to IdgCaseCategoryTag rows through BaseMapper, with no
 * custom queries.
 */
package com.nordero.lkb.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.nordero.lkb.entity.IdgCaseCategoryTag;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface IdgCaseCategoryTagMapper extends BaseMapper<IdgCaseCategoryTag> {

}
