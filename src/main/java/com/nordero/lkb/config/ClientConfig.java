package com.nordero.lkb.config;

import com.nordero.lkb.client.ClientBase;
import com.nordero.lkb.client.ElasticsearchClient;
import com.nordero.lkb.common.Constants;

/**
 * Holds the search store's address; EsClientConfig is the only subclass here and sets it from
 * lkb.search.url.
 */
public class ClientConfig {

    protected String url;

    /**
     * 按 lkb.search.clientType 创建检索库客户端
     */
    public ClientBase getClient(String clientType) {
        if (Constants.ELASTICSEARCH.equals(clientType)) {
            return new ElasticsearchClient(url);
        }
        throw new IllegalArgumentException("不支持的检索库类型: " + clientType);
    }
}
