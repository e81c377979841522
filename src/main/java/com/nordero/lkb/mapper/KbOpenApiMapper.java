/*
 * Exposes BaseMapper CRUD operations over KmKnowledge entities, the same entity that
 * KmKnowledgeMapper maps.
 */
package com.nordero.lkb.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.nordero.lkb.entity.KmKnowledge;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface KbOpenApiMapper extends BaseMapper<KmKnowledge> {
}
