/*
 * Describes one call by its id, method, path and string parameters; data is untyped so any result
 * fits.
 */
package com.nordero.lkb.dto;

import java.util.Map;

import lombok.Data;

/**
 * 网关下发的接口调用消息，应答时 data 换成调用结果
 */
@Data
public class MessageDTO {

    private String messageId;

    private String method;

    private String path;

    private Map<String, String> params;

    private Object data;
}
