/*
 * Response envelope of code, message and typed payload, filled by the all-arguments constructor.
 */
package com.nordero.lkb.common;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 接口统一返回体
 */
@Data
@AllArgsConstructor
public class DataResponseBody<T> {

    private Integer code;

    private String msg;

    private T data;
}
