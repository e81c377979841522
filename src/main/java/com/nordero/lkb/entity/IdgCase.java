/*
 * Maps one row of the idg_case table for MyBatis-Plus, and as an active-record Model it can run
 * its own inserts, updates and queries. Lombok generates getters, setters, equals and hashCode
 * from this class's own fields, and the setters return this so calls can be chained. Fields marked
 * exist = false are not columns: MyBatis-Plus skips them in generated SQL, and they only carry
 * values set in code or bound from JSON. Jackson leaves null fields out of output and ignores
 * createBy, updateBy and delFlag in both directions. Both date fields use yyyy-MM-dd HH:mm:ss,
 * read and written in GMT+8 for JSON and parsed with the same pattern in Spring form binding.
 */
package com.nordero.lkb.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.baomidou.mybatisplus.extension.activerecord.Model;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

import org.springframework.format.annotation.DateTimeFormat;

/**
 * 案件(IdgCase)实体类
 */
@TableName("idg_case")
@Data
@Accessors(chain = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@EqualsAndHashCode(callSuper = false)
@JsonIgnoreProperties({"createBy", "updateBy", "delFlag"})
public class IdgCase extends Model<IdgCase> {
    // Model implements Serializable, so this constant fixes the version of the serialized form.
    private static final long serialVersionUID = 1L;

    /**
     * id
     */
    @TableId(value = "id", type = IdType.ASSIGN_UUID)
    private String id;

    /**
     * 案号
     */
    @TableField("case_no")
    private String caseNo;

    /**
     * 案件名称
     */
    @TableField("case_name")
    private String caseName;

    /**
     * 案由id
     */
    @TableField("cause_id")
    private Integer causeId;

    /**
     * 法院编码
     */
    @TableField("court")
    private String court;

    /**
     * 经办部门
     */
    @TableField("handing_depart")
    private String handingDepart;

    /**
     * 部门id
     */
    @TableField("department_id")
    private String departmentId;

    /**
     * 经办人
     */
    @TableField("handler")
    private String handler;

    /**
     * 经办人id
     */
    @TableField("handler_id")
    private String handlerId;

    /**
     * 案件基础信息json字符串
     */
    @TableField("case_info_json")
    private String caseInfoJson;

    /**
     * 是否有新文件
     */
    @TableField("has_new_file")
    private Integer hasNewFile;

    /**
     * 法官id
     */
    @TableField("judge_id")
    private String judgeId;

    /**
     * 案件状态
     */
    @TableField("case_status")
    private Integer caseStatus;

    /**
     * 关案人id
     */
    @TableField("close_case_user_id")
    private String closeCaseUserId;

    /**
     * 关案时间
     */
    @DateTimeFormat(pattern="yyyy-MM-dd HH:mm:ss")
    @JsonFormat(timezone = "GMT+8", pattern="yyyy-MM-dd HH:mm:ss")
    @TableField("close_case_time")
    private Date closeCaseTime;

    /**
     * 文件总量
     */
    @TableField("total_file_num")
    private Integer totalFileNum;

    /**
     * 已完成上传总量
     */
    @TableField("total_upload_num")
    private Integer totalUploadNum;

    /**
     * 案件来源
     */
    @TableField("type")
    private Integer type;

    /**
     * 是否脱敏
     */
    @TableField("desensitized")
    private Integer desensitized;

    /**
     * 关键字段查询
     */
    @TableField("item_query_keyword")
    private String itemQueryKeyword;

    /**
     * 案件知识库状态
     */
    @TableField("case_kb_status")
    private Integer caseKbStatus;

	/**
     * 开庭日期
     */
    @DateTimeFormat(pattern="yyyy-MM-dd HH:mm:ss")
    @JsonFormat(timezone = "GMT+8", pattern="yyyy-MM-dd HH:mm:ss")
    @TableField("date_of_hearing")
    private Date dateOfHearing;

	/**
     * 诉讼阶段
     */
    @TableField("trial_type")
    private Integer trialType;

    /**
     * 按案号查询
     */
    @TableField(exist = false)
    private String ahdm;

    /**
     * 是否删除
     */
    @TableField(exist = false)
    private Integer delFlag;

    // Kept only on the object and not in idg_case, so the generated mapping never loads it from or
    // saves it to the table.
    @TableField(exist = false)
    private String courtCode;

    // A nested court object rather than a column; when set, Jackson writes it whole inside the
    // case JSON, and when null it is left out.
    @TableField(exist = false)
    private IdgCodeCourt idgCodeCourt;

    // A nested cause object rather than a column; the stored link is causeId, and this field stays
    // null unless code fills it.
    @TableField(exist = false)
    private IdgCaseCause idgCaseCause;

    /**
     * 案由名称
     */
    @TableField(exist = false)
    private String causeName;
}
