/*
 * Maps idg_case_material_category, a link row that ties one file id to one tag id; several rows
 * give one file several tags. The tag field is marked exist=false, so it is never read from or
 * written to this table and stays null unless a joined query fills it.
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
 * 案件材料分类(IdgCaseMaterialCategory)实体类
 */
@TableName("idg_case_material_category")
@Data
@Accessors(chain = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@EqualsAndHashCode(callSuper = false)
public class IdgCaseMaterialCategory extends Model<IdgCaseMaterialCategory> {
    private static final long serialVersionUID = 1L;

    /**
     * A UUID string is generated on insert when id is null.
     */
    @TableId(value = "id", type = IdType.ASSIGN_UUID)
    private String id;

    /**
     * 文件id
     */
    @TableField("file_id")
    private String fileId;

    /**
     * 标签id
     */
    @TableField("cate_id")
    private String cateId;

    /**
     * 标签名称（关联查询）
     */
    @TableField(exist = false)
    private String tag;
}
