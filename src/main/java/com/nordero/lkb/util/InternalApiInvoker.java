/*
 * Forwards a request described by a MessageDTO to this same server over HTTP on localhost.
 * invokeInternalApi validates the method and path and resolves the HTTP verb. buildUrl adds an
 * encoded query string for GET and DELETE, and buildHttpEntity adds a JSON body for POST and PUT.
 * The response body is parsed as JSON, and every failure is returned as a code/msg object from
 * error rather than thrown.
 */
package com.nordero.lkb.util;

import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONObject;
import com.nordero.lkb.common.Constants;
import com.nordero.lkb.dto.MessageDTO;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * @ClassName InternalApiInvoker
 * @Description 内部接口调用器
 */
@Component
public class InternalApiInvoker {

    private final RestTemplate restTemplate = new RestTemplate();

    // 注入当前服务器端口（可配置）
    @Value("${server.port:8080}")
    private String port;

    public String getBaseUrl() {
        // The port comes from server.port and defaults to 8080, so requests always target this
        // host.
        return "http://localhost:" + port;
    }

    public Object invokeInternalApi(MessageDTO dto) {
        String method = dto.getMethod();
        String path = dto.getPath();
        Map<String, String> params = dto.getParams();
        Object data = dto.getData();

        if (StrUtil.isEmpty(method) || StrUtil.isEmpty(path)) {
            return error("method 或 path 不能为空");
        }

        // 路径必须以 / 开头，防止请求被拼接到其他主机
        if (!path.startsWith("/")) {
            return error("path 必须以 / 开头");
        }

        try {
            // Spring's HttpMethod.resolve returns null for an unknown name, and that becomes an
            // error result instead of an exception.
            HttpMethod httpMethod = HttpMethod.resolve(method.toUpperCase());
            if (httpMethod == null) {
                return error("不支持的 HTTP 方法: " + method);
            }

            // 构建完整 URL（内部访问）
            String fullUrl = buildUrl(getBaseUrl() + path, httpMethod, params);

            // 构建请求体和头
            HttpEntity<?> entity = buildHttpEntity(httpMethod, data);

            // 发送请求
            ResponseEntity<String> response = restTemplate.exchange(new URI(fullUrl), httpMethod, entity, String.class);

            // 返回结果
            return JSONObject.parse(response.getBody());

        } catch (Exception e) {
            // RestTemplate's default handler throws on 4xx and 5xx responses, and a non-JSON body
            // fails to parse; both end up here as an error result.
            e.printStackTrace();
            return error("接口调用异常: " + e.getMessage());
        }
    }

    private String buildUrl(String baseUrl, HttpMethod method, Map<String, String> params) {
        // Params are used only for GET and DELETE; other methods ignore them.
        if (HttpMethod.GET.equals(method) || HttpMethod.DELETE.equals(method)) {
            if (params != null && !params.isEmpty()) {
                StringBuilder sb = new StringBuilder(baseUrl);
                sb.append("?");
                params.forEach((k, v) -> sb.append(encodeQueryComponent(k)).append("=").append(encodeQueryComponent(v)).append("&"));
                // The substring drops the trailing &: {a=1, b=x y} gives ?a=1&b=x+y, with the
                // pairs in the map's iteration order.
                return sb.substring(0, sb.length() - 1);
            }
        }
        return baseUrl;
    }

    private String encodeQueryComponent(String value) {
        try {
            // String.valueOf turns a null value into the text "null".
            return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private HttpEntity<?> buildHttpEntity(HttpMethod method, Object data) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);

        if (HttpMethod.POST.equals(method) || HttpMethod.PUT.equals(method)) {
            // A String payload is sent unchanged as the body, and any other object is serialised
            // with fastjson.
            String jsonBody = data instanceof String ? (String) data : JSONObject.toJSONString(data);
            return new HttpEntity<>(jsonBody, headers);
        } else {
            return new HttpEntity<>(headers);
        }
    }

    private JSONObject error(String msg) {
        JSONObject res = new JSONObject();
        res.put("code", Constants.SC_INTERNAL_SERVER_ERROR_500);
        res.put("msg", msg);
        return res;
    }
}
