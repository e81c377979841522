/*
 * Adds a single-statement batch status update to the generic KmKnowledge CRUD.
 */
package com.nordero.lkb.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.nordero.lkb.entity.KmKnowledge;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface KmKnowledgeMapper extends BaseMapper<KmKnowledge> {

    /**
     * Renders as SET STATUS = CASE ID WHEN id1 THEN s1 WHEN id2 THEN s2 END WHERE ID IN (id1,
     * id2), writing every status in one round trip and reading only the id and status of each
     * record.
     */
    @Update("<script>UPDATE KM_KNOWLEDGE <set><if test='records != null'>STATUS = CASE ID <foreach collection='records' item='item' index='index' separator=' '>when #{item.id} then #{item.status} </foreach>end </if></set>WHERE ID IN " +
            "<foreach collection='records' item='item' open='(' separator=',' close=')'>#{item.id}</foreach>" +
            "</script>")
    void updateBatch(@Param("records") List<KmKnowledge> records);

}
