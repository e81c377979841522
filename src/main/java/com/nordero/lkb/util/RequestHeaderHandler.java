/*
 * Reads tenant, user and business-type values from headers of the HTTP request bound to the
 * current thread. Each getter returns null when no request is bound or the header is absent.
 */
package com.nordero.lkb.util;

import org.springframework.stereotype.Component;
import org.springframework.web.context.annotation.RequestScope;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Component
@RequestScope
public class RequestHeaderHandler {

    public String getTenantId() {
        return getHeader("tenantId");
    }

    public String getUserId() {
        return getHeader("userId");
    }

    public String getBizType() {
        return getHeader("bizType");
    }

    private String getHeader(String headerName) {
        // RequestContextHolder returns null outside a request-handling thread, which the check
        // below covers.
        ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        if (attributes != null) {
            return attributes.getRequest().getHeader(headerName);
        }
        return null;
    }
}
