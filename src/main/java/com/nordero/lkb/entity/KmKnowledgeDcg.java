/*
 * Maps one row of km_knowledge_dcg, a top-level knowledge category identified by code and type.
 * Entries point to it through their knowledgeDcgId. kmKnowledges and page are filled only in
 * memory, and nulls are left out of JSON.
 */
package com.nordero.lkb.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.baomidou.mybatisplus.extension.activerecord.Model;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * 档案目录结构(KmKnowledgeDcg)实体类
 */
@TableName("km_knowledge_dcg")
@Data
@Accessors(chain = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@EqualsAndHashCode(callSuper = false)
public class KmKnowledgeDcg extends Model<KmKnowledgeDcg> {
    private static final long serialVersionUID = 1L;

    /**
     * A UUID string is generated on insert when id is null.
     */
    @TableId(value = "id", type = IdType.ASSIGN_UUID)
    private String id;

    @TableField("name")
    private String name;

    /**
     * 编码，如 KB_PUBLIC、KB_LAW_FIRM
     */
    @TableField("code")
    private String code;

    /**
     * 类型 0公共 1法律法规 10律师律所
     */
    @TableField("type")
    private Integer type;

    @TableField("remark")
    private String remark;

    /**
     * Integer status, unlike the Boolean status of KmKnowledge.
     */
    @TableField("status")
    private Integer status;

    @TableField("secrets")
    private Boolean secrets;

    @TableField("depart_id")
    private String departId;

    @TableField("tenant_id")
    private String tenantId;

    /**
     * 为空时为部门共享
     */
    @TableField("user_id")
    private String userId;

    @TableField("create_time")
    private String createTime;

    @TableField("create_by")
    private String createBy;

    @TableField("update_time")
    private String updateTime;

    @TableField("update_by")
    private String updateBy;

    /**
     * Entries whose knowledgeDcgId equals this id, set by callers; never read from the table.
     */
    @TableField(exist = false)
    private List<KmKnowledge> kmKnowledges;

    @TableField(exist = false)
    private Page<KmKnowledgeDcg> page;
}
