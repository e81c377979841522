/*
 * Maps one row of sys_depart. Departments form a tree through parentId, and
 * FindsDepartsChildrenUtil turns a list of them into that tree, making a department with an empty
 * parentId a root. delFlag is a string, so it is compared as text rather than as a number.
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
 * 部门(SysDepart)实体类
 */
@TableName("sys_depart")
@Data
@Accessors(chain = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@EqualsAndHashCode(callSuper = false)
public class SysDepart extends Model<SysDepart> {
    private static final long serialVersionUID = 1L;

    /**
     * A UUID string is generated on insert when id is null.
     */
    @TableId(value = "id", type = IdType.ASSIGN_UUID)
    private String id;

    /**
     * 上级部门id
     */
    @TableField("parent_id")
    private String parentId;

    /**
     * 部门名称
     */
    @TableField("depart_name")
    private String departName;

    /**
     * 机构编码
     */
    @TableField("org_code")
    private String orgCode;

    /**
     * 排序
     */
    @TableField("depart_order")
    private Integer departOrder;

    /**
     * 删除标志 0正常
     */
    @TableField("del_flag")
    private String delFlag;

    /**
     * 部门路径，如 /1/2/
     */
    @TableField("path")
    private String path;
}
