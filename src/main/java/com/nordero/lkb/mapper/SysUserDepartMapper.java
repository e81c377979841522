/*
 * Provides MyBatis-Plus BaseMapper CRUD operations for SysUserDepart rows, without custom SQL.
 */
package com.nordero.lkb.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.nordero.lkb.entity.SysUserDepart;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface SysUserDepartMapper extends BaseMapper<SysUserDepart> {

}
