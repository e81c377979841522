/*
 * Maps one row of idg_case_cause. Null fields are left out of its JSON, and the chained setters
 * return the object, so several can be set in one expression.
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
 * 案由(IdgCaseCause)实体类
 */
@TableName("idg_case_cause")
@Data
@Accessors(chain = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@EqualsAndHashCode(callSuper = false)
public class IdgCaseCause extends Model<IdgCaseCause> {
    private static final long serialVersionUID = 1L;

    /**
     * AUTO leaves the id to the database's auto-increment column. After an insert, MyBatis-Plus
     * writes the generated value back into id.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Integer id;

    /**
     * 案由名称
     */
    @TableField("cause")
    private String cause;

    /**
     * 案由路径，下级以上级路径为前缀
     */
    @TableField("path")
    private String path;
}
