/*
 * Maps one row of sys_oss, a storage setting looked up by paramCode. Its content is JSON text in
 * valueCode that the reader must parse, and status is an integer.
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
 * 文件存储配置(SysOss)实体类
 */
@TableName("sys_oss")
@Data
@Accessors(chain = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@EqualsAndHashCode(callSuper = false)
public class SysOss extends Model<SysOss> {
    private static final long serialVersionUID = 1L;

    /**
     * A UUID string is generated on insert when id is null.
     */
    @TableId(value = "id", type = IdType.ASSIGN_UUID)
    private String id;

    /**
     * 参数编码
     */
    @TableField("param_code")
    private String paramCode;

    /**
     * 配置内容（JSON）
     */
    @TableField("value_code")
    private String valueCode;

    /**
     * 状态
     */
    @TableField("status")
    private Integer status;
}
