/*
 * Queries files through the chain km_knowledge, km_file_dcg, km_file: each file points to a group
 * by file_dcg_id, and each group points to a knowledge entry by knowledge_id. The methods count
 * files per knowledge ID or per biz_id, list files by group name or biz_id, and page or list file
 * summaries filtered by biz_id, name and tags. The summary queries format size in SQL by dividing
 * it by 1024 twice and adding an M suffix.
 */
package com.nordero.lkb.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.nordero.lkb.dto.KmBizFileDTO;
import com.nordero.lkb.entity.KmFile;
import com.nordero.lkb.vo.KmBizFileVO;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * getKmFileListByCaseName matches the group NAME exactly and returns every file of every group
 * that has that name.
 */
@Mapper
public interface KmFileMapper extends BaseMapper<KmFile> {

    /**
     * Returns one map per knowledge ID that has at least one file, holding fileCount and
     * errorCount, where errorCount counts the files with STATUS 2. For example, three files with
     * one in status 2 give fileCount 3 and errorCount 1. The inner join drops any knowledge ID
     * that has no files, so it is absent from the result.
     */
    @Select("<script>" +
            "SELECT \n" +
            "FD.KNOWLEDGE_ID AS knowledgeId,\n" +
            "COUNT(F.ID) AS fileCount,\n" +
            "SUM(CASE WHEN F.STATUS = 2 THEN 1 ELSE 0 END) AS errorCount\n" +
            "FROM \n" +
            "KM_FILE_DCG FD\n" +
            "JOIN \n" +
            "KM_FILE F ON FD.ID = F.FILE_DCG_ID\n" +
            "WHERE\n" +
            "FD.KNOWLEDGE_ID IN " +
            "<foreach item='item' collection='knowledgeIds' open='(' separator=',' close=')'>#{item}</foreach>" +
            "GROUP BY FD.KNOWLEDGE_ID" +
            "</script>")
    List<Map<String, Object>> getFileCountAndErrorCount(@Param("knowledgeIds") List<String> knowledgeIds);

    /**
     * 根据案件名称获取文件列表
     */
    @Select("SELECT kf.* " +
            "FROM KM_FILE_DCG kfd " +
            "INNER JOIN KM_FILE kf ON kf.FILE_DCG_ID = kfd.ID " +
            "WHERE kfd.NAME = #{caseName}")
    List<KmFile> getKmFileListByCaseName(@Param("caseName") String caseName);

    /**
     * The LEFT JOINs keep a biz_id whose knowledge entry has no groups or files; COUNT skips the
     * null f.id and gives 0. The ORDER BY maps each ID to its index in the list, so rows follow
     * the order of ids: for [b, a], b sorts as 0 and a as 1. A biz_id with several knowledge rows
     * has its counts summed, and one with no knowledge row is not returned.
     */
    @Select("<script>" +
            "SELECT k.biz_id AS bizId, " +
            "COALESCE(COUNT(f.id), 0) AS fileCount " +
            "FROM km_knowledge k " +
            "LEFT JOIN km_file_dcg d ON d.knowledge_id = k.id " +
            "LEFT JOIN km_file f ON f.file_dcg_id = d.id " +
            "WHERE k.biz_id IN " +
            "<foreach item='id' collection='ids' open='(' separator=',' close=')'>#{id}</foreach> " +
            "GROUP BY k.biz_id " +
            "ORDER BY CASE k.biz_id " +
            "<foreach item='id' index='index' collection='ids'>" +
            "WHEN #{id} THEN #{index} " +
            "</foreach>" +
            "ELSE 999 END" +
            "</script>")
    List<Map<String, Object>> getFileCountByBizIds(@Param("ids") List<String> ids);

    /**
     * Tag filters are OR-ed: a file matches if its tags text contains any given tag as a
     * substring, so tags [a, b] match a file tagged "abc". A size of 0 shows as '0', and 1572864
     * becomes 1.5M (1572864 / 1024 / 1024 = 1.5). With no bizId and no tags, every file joined to
     * a knowledge entry is listed, newest first. Files without a group or knowledge entry drop out
     * through the inner joins.
     */
    @Select({"<script>",
            "SELECT",
            "  file.id,",
            "  file.name,",
            "  file.tags,",
            "  file.type,",
            "  (CASE WHEN file.size = 0 THEN '0' ELSE ROUND(file.size / 1024.0 / 1024.0, 1) || 'M' END) AS size,",
            "  file.create_time",
            "FROM km_file AS file",
            "JOIN km_file_dcg AS fileDcg ON fileDcg.id = file.file_dcg_id",
            "JOIN km_knowledge AS knowledge ON knowledge.id = fileDcg.knowledge_id",
            "<where>",
            "  <if test='dto.bizId != null and dto.bizId != \"\"'>",
            "    AND knowledge.biz_id = #{dto.bizId}",
            "  </if>",
            "  <if test='dto.tags != null and dto.tags.size() > 0'>",
            "    AND (",
            "      <foreach collection='dto.tags' item='tag' separator=' OR '>",
            "        file.tags LIKE '%' || #{tag} || '%'",
            "      </foreach>",
            "    )",
            "  </if>",
            "</where>",
            "ORDER BY file.create_time DESC",
            "</script>"})
    IPage<KmBizFileVO> pageBizFile(Page<KmBizFileVO> page, @Param("dto") KmBizFileDTO kmBizFileDTO);

    /**
     * Applies the same filters as pageBizFile plus a substring match on file name, and also
     * selects url. Because it takes no Page argument, it returns every matching row as a List
     * rather than a single page.
     */
    @Select({"<script>",
            "SELECT",
            "  file.id,",
            "  file.name,",
            "  file.url,",
            "  file.tags,",
            "  file.type,",
            "  (CASE WHEN file.size = 0 THEN '0' ELSE ROUND(file.size / 1024.0 / 1024.0, 1) || 'M' END) AS size,",
            "  file.create_time",
            "FROM km_file AS file",
            "JOIN km_file_dcg AS fileDcg ON fileDcg.id = file.file_dcg_id",
            "JOIN km_knowledge AS knowledge ON knowledge.id = fileDcg.knowledge_id",
            "<where>",
            "  <if test='dto.bizId != null and dto.bizId != \"\"'>",
            "    AND knowledge.biz_id = #{dto.bizId}",
            "  </if>",
            "  <if test='dto.fileName != null and dto.fileName != \"\"'>",
            "    AND file.name LIKE '%' || #{dto.fileName} || '%'",  // 拼接文件名进行模糊查询
            "  </if>",
            "  <if test='dto.tags != null and dto.tags.size() > 0'>",
            "    AND (",
            "      <foreach collection='dto.tags' item='tag' separator=' OR '>",
            "        file.tags LIKE '%' || #{tag} || '%'",
            "      </foreach>",
            "    )",
            "  </if>",
            "</where>",
            "ORDER BY file.create_time DESC",
            "</script>"})
    List<KmBizFileVO> pageBizFileList(@Param("dto") KmBizFileDTO kmBizFileDTO);

    /**
     * Returns the full KmFile rows of every group under every knowledge entry that has the given
     * biz_id.
     */
    @Select({"SELECT file.*",
            "FROM km_file AS file",
            "JOIN km_file_dcg AS fileDcg ON file.file_dcg_id = fileDcg.id",
            "JOIN km_knowledge AS knowledge ON fileDcg.knowledge_id = knowledge.id",
            "WHERE knowledge.biz_id = #{bizId}"})
    List<KmFile> selectFilesByBizId(@Param("bizId") String bizId);

    /**
     * Runs the same joins and filter as selectFilesByBizId, written from the knowledge side.
     * Neither query fixes the row order.
     */
    @Select("SELECT f.* " +
            "FROM km_knowledge k " +
            "JOIN km_file_dcg d ON k.id = d.knowledge_id " +
            "JOIN km_file f ON d.id = f.file_dcg_id " +
            "WHERE k.biz_id = #{bizId}")
    List<KmFile> getFilesByBizId(@Param("bizId") String bizId);
}
