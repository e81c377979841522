/*
 * Static helpers that POST to an external service and return the response body as text, all using
 * a five-minute (300000 ms) timeout.
 */
package com.nordero.lkb.util;

import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;

import java.io.IOException;

import org.springframework.web.multipart.MultipartFile;

/**
 * @ClassName HttpUtils
 * @Description 外部服务调用工具类
 */
public class HttpUtils {

    /**
     * 超时时间（毫秒），OCR 大文件耗时较长
     */
    private static final int TIMEOUT = 300000;

    /**
     * 以 JSON 请求体发送 POST，返回响应体
     */
    public static String httpPost(String url, String jsonBody) {
        // The body is returned whatever the status, so callers have to inspect it for errors.
        // Try-with-resources closes the response.
        try (HttpResponse response = HttpRequest.post(url).body(jsonBody, "application/json").timeout(TIMEOUT).execute()) {
            return response.body();
        }
    }

    /**
     * 以 multipart 表单字段 file 上传文件，返回响应体
     */
    public static String httpPostWithFile(String url, MultipartFile file) throws IOException {
        // getBytes reads the whole file into memory before sending, and the original file name
        // goes into the form part.
        try (HttpResponse response = HttpRequest.post(url).form("file", file.getBytes(), file.getOriginalFilename()).timeout(TIMEOUT).execute()) {
            return response.body();
        }
    }
}
