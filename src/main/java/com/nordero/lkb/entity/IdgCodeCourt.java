/*
 * Maps one row of idg_code_court, pairing a court code string with a region code. Null fields are
 * dropped from JSON, and setters chain.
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
 * 法院代字码(IdgCodeCourt)实体类
 */
@TableName("idg_code_court")
@Data
@Accessors(chain = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@EqualsAndHashCode(callSuper = false)
public class IdgCodeCourt extends Model<IdgCodeCourt> {
    private static final long serialVersionUID = 1L;

    /**
     * Filled with a UUID on insert when left null, so new rows need only code and region.
     */
    @TableId(value = "id", type = IdType.ASSIGN_UUID)
    private String id;

    /**
     * 法院代字，如 京0105
     */
    @TableField("code")
    private String code;

    /**
     * 行政区划代码
     */
    @TableField("region")
    private String region;
}
