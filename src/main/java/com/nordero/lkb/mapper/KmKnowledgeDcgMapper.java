/*
 * Supplies generic MyBatis-Plus CRUD access for KmKnowledgeDcg rows through BaseMapper, with no
 * custom queries.
 */
package com.nordero.lkb.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.nordero.lkb.entity.KmKnowledgeDcg;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface KmKnowledgeDcgMapper extends BaseMapper<KmKnowledgeDcg> {

}
