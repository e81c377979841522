/*
 * Maps one row of km_file_text, the text of a single page of a file. A file with N pages therefore
 * has up to N rows sharing its fileId, and KmFileTextMapper.deleteByFileIds removes them together.
 * The file name is stored beside the id, so a page can be shown without loading the file.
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
 * （OCR后）档案文字内容(KmFileText)实体类
 */
@TableName("km_file_text")
@Data
@Accessors(chain = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@EqualsAndHashCode(callSuper = false)
public class KmFileText extends Model<KmFileText> {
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
     * 文件名
     */
    @TableField("file_name")
    private String fileName;

    /**
     * 页码
     */
    @TableField("page")
    private Integer page;

    /**
     * 页面文字
     */
    @TableField("text")
    private String text;
}
