/*
 * Reads the clientId property, with the string "0" when it is unset, logs it once after injection
 * and exposes it through a getter.
 */
package com.nordero.lkb.config;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class WebsocketConfig {

    private static final Logger log = LoggerFactory.getLogger(WebsocketConfig.class);

    @Value("${clientId:0}")
    private String clientId;

    @PostConstruct
    public void init() {
        log.info("启动参数 clientId = " + clientId);
    }

    public String getClientId() {
        return clientId;
    }
}
