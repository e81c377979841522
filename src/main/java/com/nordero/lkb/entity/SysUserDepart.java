/*
 * Maps one row of sys_user_depart, linking one user id to one department id. A user in several
 * departments therefore has several rows.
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
 * 用户部门(SysUserDepart)实体类
 */
@TableName("sys_user_depart")
@Data
@Accessors(chain = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@EqualsAndHashCode(callSuper = false)
public class SysUserDepart extends Model<SysUserDepart> {
    private static final long serialVersionUID = 1L;

    /**
     * A UUID string is generated on insert when id is null.
     */
    @TableId(value = "id", type = IdType.ASSIGN_UUID)
    private String id;

    /**
     * 用户id
     */
    @TableField("user_id")
    private String userId;

    /**
     * 部门id
     */
    @TableField("dep_id")
    private String depId;
}
