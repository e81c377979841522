package com.nordero.lkb.config;

/**
 * Holds no fields or methods; EsClientConfig is the only subclass here.
 */
public class ClientConfig {


}
