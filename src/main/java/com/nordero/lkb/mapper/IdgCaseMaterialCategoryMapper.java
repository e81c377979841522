/*
 * Fetches the category records attached to one file, each joined with its tag text from
 * idg_case_category_tag and ordered by that tag's sort value.
 */
package com.nordero.lkb.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.nordero.lkb.entity.IdgCaseMaterialCategory;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * The LEFT JOIN keeps a record whose cate_id has no matching tag, and that record's tag is then
 * null.
 */
@Mapper
public interface IdgCaseMaterialCategoryMapper extends BaseMapper<IdgCaseMaterialCategory> {

    /**
     * 获取标签列表
     */
    @Select("SELECT\n" +
            "\ta.*,\n" +
            "\tb.tag\n" +
            "FROM\n" +
            "\tidg_case_material_category a \n" +
            "LEFT JOIN\n" +
            "\tidg_case_category_tag b\n" +
            "ON\n" +
            "\ta.cate_id = b.id\n" +
            "WHERE\n" +
            "\ta.file_id = #{fileId}\n" +
            "ORDER BY\n" +
            "\tb.sort ASC")
    List<IdgCaseMaterialCategory> getTags(@Param("fileId") String fileId);
}
