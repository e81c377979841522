/*
 * Gives km_file_text the standard BaseMapper operations plus one batch delete that clears the
 * pages of many files.
 */
package com.nordero.lkb.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.nordero.lkb.entity.KmFileText;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * The foreach builds IN (#{id}, ...), one bound parameter per file id, and the method returns the
 * count of deleted page rows.
 */
@Mapper
public interface KmFileTextMapper extends BaseMapper<KmFileText> {

    /**
     * 按文件id批量删除页面文字
     */
    @Delete("<script>DELETE FROM km_file_text WHERE file_id IN " +
            "<foreach item='id' collection='fileIds' open='(' separator=',' close=')'>#{id}</foreach>" +
            "</script>")
    int deleteByFileIds(@Param("fileIds") List<String> fileIds);
}
