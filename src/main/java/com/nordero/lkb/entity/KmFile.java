/*
 * Maps one row of km_file. The persisted columns describe the stored file, its processing status
 * and its ownership. The exist=false fields (text, knowledgeId, bizId, page) are carried only in
 * memory and in JSON and are never written to the table. Null fields are omitted from responses,
 * so a file loaded without its text has no text key.
 */
package com.nordero.lkb.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.baomidou.mybatisplus.extension.activerecord.Model;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * 档案文件(KmFile)实体类
 */
@TableName("km_file")
@Data
@Accessors(chain = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@EqualsAndHashCode(callSuper = false)
public class KmFile extends Model<KmFile> {
    private static final long serialVersionUID = 1L;

    /**
     * A UUID string is generated on insert when id is null.
     */
    @TableId(value = "id", type = IdType.ASSIGN_UUID)
    private String id;

    /**
     * 文件目录id
     */
    @TableField("file_dcg_id")
    private String fileDcgId;

    /**
     * 文件名
     */
    @TableField("name")
    private String name;

    /**
     * 文件地址
     */
    @TableField("url")
    private String url;

    /**
     * 文件md5
     */
    @TableField("md5")
    private String md5;

    /**
     * 文件后缀
     */
    @TableField("type")
    private String type;

    /**
     * 文件大小（字节）
     */
    @TableField("size")
    private Long size;

    /**
     * 页数
     */
    @TableField("pages")
    private Long pages;

    /**
     * 状态 0未处理 1解析成功 2解析失败
     */
    @TableField("status")
    private Integer status;

    @TableField("remark")
    private String remark;

    /**
     * 密级
     */
    @TableField("secrets")
    private Boolean secrets;

    /**
     * All tags share one text column, so a list of tags has to be joined into one string before
     * saving and split after reading.
     */
    @TableField("tags")
    private String tags;

    @TableField("depart_id")
    private String departId;

    @TableField("tenant_id")
    private String tenantId;

    @TableField("user_id")
    private String userId;

    /**
     * Timestamps are plain strings: their format is whatever the writer supplies, and they sort by
     * time only if that format sorts lexically.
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
     * 文件文字内容
     */
    @TableField(exist = false)
    private String text;

    /**
     * 知识库id
     */
    @TableField(exist = false)
    private String knowledgeId;

    /**
     * 业务id
     */
    @TableField(exist = false)
    private String bizId;

    /**
     * Lets a request carry paging settings together with the filter fields. It is not a column.
     */
    @TableField(exist = false)
    private Page<KmFile> page;
}
