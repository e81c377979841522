/*
 * Maps one row of idg_case_source_file, a file uploaded for a case, onto a MyBatis-Plus
 * active-record entity, so an instance can insert, update or delete its own row. Lombok generates
 * getters and chainable setters that return this. When Jackson writes it, null fields are left out
 * and the listed audit properties are ignored.
 */
package com.nordero.lkb.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.baomidou.mybatisplus.extension.activerecord.Model;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * <p>
 * 源文件上传
 * </p>
 */
@TableName("idg_case_source_file")
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties({"createBy", "createTime", "updateBy", "updateTime", "delFlag","idgCaseFile"})
@Data
@EqualsAndHashCode(callSuper = false)
@Accessors(chain = true)
public class IdgCaseSourceFile extends Model<IdgCaseSourceFile> {

    // Model is Serializable, and a fixed id keeps serialized copies readable after the class is
    // recompiled.
    private static final long serialVersionUID = 1L;

    // With ASSIGN_UUID, MyBatis-Plus fills this with a generated UUID string on insert when it is
    // still null, so callers need not set it.
    @TableId(value = "id", type = IdType.ASSIGN_UUID)
    private String id;

    /**
     * 案件id
     */
    @TableField("case_id")
    private String caseId;

    /**
     * 文件名
     */
    @TableField("file_name_old")
    private String fileNameOld;

    /**
     * 上传时文件名
     */
    @TableField("file_name_new")
    private String fileNameNew;

    /**
     * 文件地址
     */
    @TableField("file_url")
    private String fileUrl;

    /**
     * 媒体类型id
     */
    @TableField("catalogue_id")
    private String catalogueId;

    /**
     * 类型
     */
    @TableField("tags")
    private String tags;

    /**
     * 文件唯一标识符 用来查原文件
     */
    @TableField("md5")
    private String md5;

    /**
     * 0=未知;  1=文件中1、2、3 = 表格中1列\n2列\n三列\n;  4=网页内容 5=手机内容 6=网页、手机混合  100=已处理完成
     */
    @TableField("status")
    private Integer status;

    /**
     * 文件ocr解析后的内容  双向备份  000000；12121；35353
     */
    @TableField("ocrfile_cotent")
    private String ocrfileCotent;

    /**
     * 文件的类型:  1= txt,   2=word,  3=pdf,  4=图片,  5=表格（excel  csv）,  6=压缩包（zip, rar, msp, 7z）7=OTHER, 8=bcp
     */
    @TableField("upload_type")
    private Integer uploadType;

    /**
     * OCR解析内容文件保存目录
     */
    @TableField("ocr_txt_url")
    private String ocrTxtUrl;

    /**
     * OCR解析图片-文字位置文件
     */
    @TableField("ocr_pos_file_url")
    private String ocrPosFileUrl;


    // Not a column, so SQL built from this entity never reads or writes it; it is also in the JSON
    // ignore list, so Jackson neither writes nor reads it and it lives only in memory.
    @TableField(exist = false)
    private Integer delFlag;

}
