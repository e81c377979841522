/*
 * Looks up IdgCase rows with a filter built by MyBatis dynamic SQL: each non-blank argument adds
 * one AND condition, and when every argument is null or blank the query returns all rows of
 * IDG_CASE.
 */
package com.nordero.lkb.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.nordero.lkb.entity.IdgCase;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * caseWord and caseYear both match as substrings of CASE_NO, so a year of 2023 matches any case
 * number containing those digits, while caseNo needs an exact match. caseYear is an Integer, so it
 * is only checked for null.
 */
@Mapper
public interface IdgCaseMapper extends BaseMapper<IdgCase> {

    /**
     * 模糊查询
     */
    @Select({"<script>",
            "SELECT * FROM IDG_CASE",
            "<where>",
            "<trim PREFIX='AND' PREFIXOVERRIDES='AND'>",
            "<if test='caseNo != null and caseNo != \"\"'>AND CASE_NO = #{caseNo}</if>",
            "<if test='causeId != null and causeId != \"\"'>AND CAUSE_ID = #{causeId}</if>",
            "<if test='caseWord != null and caseWord != \"\"'>AND CASE_NO LIKE CONCAT('%', #{caseWord}, '%')</if>",
            "<if test='caseYear != null'>AND CASE_NO LIKE CONCAT('%', #{caseYear}, '%')</if>",
            "<if test='court != null and court != \"\"'>AND COURT = #{court}</if>",
            "</trim>",
            "</where>",
            "</script>"})
    List<IdgCase> getIdgCaseList(@Param("caseNo") String caseNo,
                                 @Param("causeId") String causeId,
                                 @Param("caseWord") String caseWord,
                                 @Param("caseYear") Integer caseYear,
                                 @Param("court") String court);
}
