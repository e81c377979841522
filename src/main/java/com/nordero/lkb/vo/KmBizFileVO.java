/*
 * Flat view of a business file for paged listings, with every field, including size and creation
 * time, carried as a string.
 */
package com.nordero.lkb.vo;

import lombok.Data;

/**
 * 业务文件，size 形如 1.5M
 */
@Data
public class KmBizFileVO {

    private String id;

    private String name;

    private String url;

    private String tags;

    private String type;

    private String size;

    private String createTime;
}
