package com.nordero.lkb.config;

import org.springframework.context.annotation.Configuration;

/**
 * Registered as a Spring configuration class but declares no beans of its own.
 */
@Configuration
public class EsClientConfig extends ClientConfig {

}
