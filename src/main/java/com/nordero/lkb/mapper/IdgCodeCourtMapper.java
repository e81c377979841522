/*
 * Provides MyBatis-Plus BaseMapper CRUD operations for IdgCodeCourt rows, with no custom SQL.
 */
package com.nordero.lkb.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.nordero.lkb.entity.IdgCodeCourt;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface IdgCodeCourtMapper extends BaseMapper<IdgCodeCourt> {

}
