/*
 * Maps one row of idg_case_category_tag. A tag can hang under another tag through pid, and sort
 * orders siblings. Extending Model lets a row insert, update or load itself.
 */
package com.nordero.lkb.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.baomidou.mybatisplus.extension.activerecord.Model;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * 案件材料标签(IdgCaseCategoryTag)实体类
 */
@TableName("idg_case_category_tag")
@Data
@Accessors(chain = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@EqualsAndHashCode(callSuper = false)
public class IdgCaseCategoryTag extends Model<IdgCaseCategoryTag> {
    private static final long serialVersionUID = 1L;

    /**
     * With ASSIGN_UUID, MyBatis-Plus fills a UUID string on insert whenever id is null, so callers
     * need not set it.
     */
    @TableId(value = "id", type = IdType.ASSIGN_UUID)
    private String id;

    /**
     * 上级标签id
     */
    @TableField("pid")
    private String pid;

    /**
     * 标签名称
     */
    @TableField("tag")
    private String tag;

    /**
     * 排序
     */
    @TableField("sort")
    private Integer sort;
}
