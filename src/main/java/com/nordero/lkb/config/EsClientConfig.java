package com.nordero.lkb.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

/**
 * Registered as a Spring configuration class; declares no beans of its own and carries the
 * Elasticsearch address.
 */
@Configuration
public class EsClientConfig extends ClientConfig {

    @Value("${lkb.search.url}")
    public void setUrl(String url) {
        this.url = url;
    }
}
