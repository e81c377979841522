/*
 * Turns a path's extension into a Content-Type string, falling back to application/octet-stream
 * when Spring knows no type for that extension.
 */
package com.nordero.lkb.util;

import org.springframework.http.MediaType;
import org.springframework.http.MediaTypeFactory;

/**
 * @ClassName MimeTypesUtils
 * @Description 按文件扩展名取 Content-Type
 */
public class MimeTypesUtils {

    public static String getContentType(String path) {
        return MediaTypeFactory.getMediaType(path).map(MediaType::toString).orElse(MediaType.APPLICATION_OCTET_STREAM_VALUE);
    }
}
