/*
 * Lombok generates the accessors, equals and toString for the three filter fields.
 */
package com.nordero.lkb.dto;

import java.util.List;

import lombok.Data;

/**
 * 业务文件查询条件
 */
@Data
public class KmBizFileDTO {

    private String bizId;

    private String fileName;

    private List<String> tags;
}
