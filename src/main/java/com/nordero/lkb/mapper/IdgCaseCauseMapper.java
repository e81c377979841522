/*
 * Reads case-cause names from IDG_CASE_CAUSE, where each row carries a PATH so that the causes
 * below it can be found by prefix matching. The first two queries expand a fixed list of cause
 * names into every cause whose path starts with the path of one of them. The third expands a
 * single path given by the caller.
 */
package com.nordero.lkb.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.nordero.lkb.entity.IdgCaseCause;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * selectCauseListWithId groups by cause name, so a name reached through several parents yields one
 * row carrying its smallest ID. The rows are ordered by that ID, while selectCauseList returns the
 * names in no fixed order.
 */
@Mapper
public interface IdgCaseCauseMapper extends BaseMapper<IdgCaseCause> {

    /**
     * 查询案由
     */
    @Select("SELECT DISTINCT B.CAUSE AS cause\n" +
            "    FROM IDG_CASE_CAUSE A\n" +
            "    INNER JOIN IDG_CASE_CAUSE B ON B.PATH LIKE CONCAT(A.PATH, '%')\n" +
            "    WHERE A.CAUSE IN (\n" +
            "        \"金融借款合同纠纷\",\n" +
            "        \"物业服务合同纠纷\",\n" +
            "        \"房屋租赁合同纠纷\",\n" +
            "        \"信用卡纠纷\",\n" +
            "        \"机动车交通事故责任纠纷\",\n" +
            "        \"危险驾驶罪\",\n" +
            "        \"劳动争议\",\n" +
            "        \"买卖合同纠纷\",\n" +
            "        \"建设工程合同纠纷\"\n" +
            "    )")
    List<String> selectCauseList();

    /**
     * 查询案由
     */
    @Select("SELECT DISTINCT MIN(B.ID) AS ID, B.CAUSE AS cause " +
            "FROM IDG_CASE_CAUSE A " +
            "INNER JOIN IDG_CASE_CAUSE B ON B.PATH LIKE CONCAT(A.PATH, '%') " +
            "WHERE A.CAUSE IN ( " +
            "\"金融借款合同纠纷\", " +
            "\"物业服务合同纠纷\", " +
            "\"房屋租赁合同纠纷\", " +
            "\"信用卡纠纷\", " +
            "\"机动车交通事故责任纠纷\", " +
            "\"危险驾驶罪\", " +
            "\"劳动争议\", " +
            "\"买卖合同纠纷\", " +
            "\"建设工程合同纠纷\" " +
            ") " +
            "GROUP BY B.CAUSE " +
            "ORDER BY ID")
    List<Map<String, Object>> selectCauseListWithId();

    /**
     * The Java parameter causeId is bound as path and used as a prefix, so a value P matches every
     * row whose path begins with P, P itself included. Null and blank cause names are dropped from
     * the result.
     */
    @Select("SELECT cause FROM idg_case_cause WHERE path LIKE #{path} || '%' AND cause IS NOT NULL AND cause <> ''")
    List<String> selectCauseNameList(@Param("path") String causeId);

}
