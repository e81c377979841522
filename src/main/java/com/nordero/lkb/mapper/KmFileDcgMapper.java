/*
 * Provides generic BaseMapper CRUD operations for KmFileDcg rows, with no extra queries.
 */
package com.nordero.lkb.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.nordero.lkb.entity.KmFileDcg;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface KmFileDcgMapper extends BaseMapper<KmFileDcg> {

}
