/*
 * Maps one row of km_knowledge, an entry filed under a knowledge category through knowledgeDcgId
 * and tied to a business record by bizId and bizType. The files column is a stored count, kept
 * apart from the file rows themselves. The exist=false fields (code, kmFileDcgs, page) exist only
 * in memory and JSON.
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
 * 档案基本信息(KmKnowledge)实体类
 */
@TableName("km_knowledge")
@Data
@Accessors(chain = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@EqualsAndHashCode(callSuper = false)
public class KmKnowledge extends Model<KmKnowledge> {
    private static final long serialVersionUID = 1L;

    /**
     * A UUID string is generated on insert when id is null.
     */
    @TableId(value = "id", type = IdType.ASSIGN_UUID)
    private String id;

    /**
     * 知识库目录id
     */
    @TableField("knowledge_dcg_id")
    private String knowledgeDcgId;

    /**
     * 业务id
     */
    @TableField("biz_id")
    private String bizId;

    /**
     * 业务类型
     */
    @TableField("biz_type")
    private Integer bizType;

    @TableField("name")
    private String name;

    /**
     * 文件数量
     */
    @TableField("files")
    private Integer files;

    /**
     * Boolean here, unlike the integer status of directories and files.
     */
    @TableField("status")
    private Boolean status;

    @TableField("secrets")
    private Boolean secrets;

    @TableField("depart_id")
    private String departId;

    @TableField("tenant_id")
    private String tenantId;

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
     * 编码，取自同名文件目录
     */
    @TableField(exist = false)
    private String code;

    /**
     * Directories belonging to this entry, filled by callers because it is not a column.
     */
    @TableField(exist = false)
    private List<KmFileDcg> kmFileDcgs;

    /**
     * Paging settings carried with a query request and never persisted.
     */
    @TableField(exist = false)
    private Page<KmKnowledge> page;
}
