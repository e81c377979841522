/*
 * Maps one row of km_file_dcg, a directory inside a knowledge base, linked to its parent through
 * parentId. kmFiles, children and page are memory-only fields, so a directory tree with its files
 * can be assembled and returned as one JSON object. Null fields are left out of that JSON.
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
 * 文件目录结构(KmFileDcg)实体类
 */
@TableName("km_file_dcg")
@Data
@Accessors(chain = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@EqualsAndHashCode(callSuper = false)
public class KmFileDcg extends Model<KmFileDcg> {
    private static final long serialVersionUID = 1L;

    /**
     * A UUID string is generated on insert when id is null.
     */
    @TableId(value = "id", type = IdType.ASSIGN_UUID)
    private String id;

    /**
     * 知识库id
     */
    @TableField("knowledge_id")
    private String knowledgeId;

    /**
     * 上级目录id，0为根目录
     */
    @TableField("parent_id")
    private String parentId;

    @TableField("name")
    private String name;

    /**
     * 编码（案号）
     */
    @TableField("code")
    private String code;

    /**
     * 类型 3/5案件库 4/6文书库
     */
    @TableField("type")
    private Integer type;

    @TableField("remark")
    private String remark;

    @TableField("status")
    private Integer status;

    @TableField("secrets")
    private Boolean secrets;

    @TableField("depart_id")
    private String departId;

    @TableField("tenant_id")
    private String tenantId;

    @TableField("user_id")
    private String userId;

    /**
     * Times are stored as strings, in whatever format the writer used.
     */
    @TableField("create_time")
    private String createTime;

    @TableField("create_by")
    private String createBy;

    @TableField("update_time")
    private String updateTime;

    @TableField("update_by")
    private String updateBy;

    /**
     * 业务id
     */
    @TableField(exist = false)
    private String bizId;

    /**
     * Files of this directory, set by callers; never loaded from the table because it is not a
     * column.
     */
    @TableField(exist = false)
    private List<KmFile> kmFiles;

    /**
     * Child directories, meaning those whose parentId equals this id, set when a tree is
     * assembled.
     */
    @TableField(exist = false)
    private List<KmFileDcg> children;

    /**
     * Paging settings that travel with a query request, never persisted.
     */
    @TableField(exist = false)
    private Page<KmFileDcg> page;
}
