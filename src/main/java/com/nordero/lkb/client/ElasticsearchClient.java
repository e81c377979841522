/*
 * Implements the client interface over the Elasticsearch REST API with one plain HTTP request per
 * call. Search and count return the raw JSON text; the delete and update methods parse the reply
 * and return the affected count. Every request goes through post, which builds url + "/" + encoded
 * index + "/" + action. Only search, count, index checks, deletes by term and scripted status
 * updates do anything; the file and vector operations throw.
 */
package com.nordero.lkb.client;

import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;

import com.alibaba.fastjson.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * ClientBase over the Elasticsearch REST API. Every call is one HTTP request, so connect and
 * disconnect hold nothing.
 */
public class ElasticsearchClient implements ClientBase {

    /**
     * Per-request timeout in milliseconds (60 seconds), used for both HEAD and POST requests.
     */
    private static final int TIMEOUT = 60000;

    /**
     * Base address with no trailing path; a trailing slash would give a double slash once "/" +
     * index is appended.
     */
    private final String url;

    public ElasticsearchClient(String url) {
        this.url = url;
    }

    @Override
    public void connect() {
    }

    @Override
    public void disconnect() {
    }

    @Override
    public boolean isConnected() {
        // There is no connection state, so this is always true, even if the server is down.
        return true;
    }

    /**
     * POST /{index}/_search. The body comes back whatever the status, so an error body reaches the
     * caller's error check.
     */
    @Override
    public String executeQuery(String indexName, String query) {
        return post(indexName, "_search", query);
    }

    /**
     * POST /{index}/_count with the query alone: _count takes no size, from, sort, _source or knn.
     */
    @Override
    public String getCount(String indexName, String query) {
        JSONObject body = new JSONObject();
        // The query must be a JSON object text. Only its "query" clause is kept, and without one
        // the body is {}, which Elasticsearch counts as match_all.
        Object clause = JSONObject.parseObject(query).get("query");
        if (clause != null) {
            body.put("query", clause);
        }
        return post(indexName, "_count", body.toJSONString());
    }

    @Override
    public boolean indexExists(String indexName) {
        // A blank name returns false without sending any request.
        if (StringUtils.isBlank(indexName)) {
            return false;
        }
        try (HttpResponse response = HttpRequest.head(url + "/" + encode(indexName)).timeout(TIMEOUT).execute()) {
            // Only status 200 counts as existing; 404 and every other status return false.
            return response.getStatus() == 200;
        }
    }

    /**
     * Callers pass (field, index, value).
     */
    @Override
    public long deleteVectorByFile(String field, String indexName, String value) {
        // The argument order is swapped here: deleteByTerm takes the index first.
        return deleteByTerm(indexName, field, value);
    }

    @Override
    public long deleteVectorByCase(String field, String indexName, String value) {
        return deleteByTerm(indexName, field, value);
    }

    @Override
    public long deleteVectorByLaw(String field, String indexName, String value) {
        return deleteByTerm(indexName, field, value);
    }

    /**
     * POST /{index}/_update_by_query: one match_phrase per criteria entry, and a script that sets
     * each updates key from params.
     */
    @Override
    public long updateStatus(String indexName, Map<String, String> criteria, Map<String, String> updates) {
        List<Map<String, Object>> must = new ArrayList<>();
        // Every criteria entry becomes a match_phrase clause, and bool must requires all of them.
        // An empty map leaves must empty, which Elasticsearch treats as matching every document.
        criteria.forEach((field, value) -> must.add(Collections.singletonMap("match_phrase", Collections.singletonMap(field, value))));
        StringBuilder source = new StringBuilder();
        // Example: updates {status: "1"} gives "ctx._source.status = params.status;". Field names
        // go into the script text as they are, while values travel only through params.
        updates.keySet().forEach(field -> source.append("ctx._source.").append(field).append(" = params.").append(field).append(";"));
        JSONObject script = new JSONObject();
        script.put("source", source.toString());
        script.put("params", updates);
        JSONObject body = new JSONObject();
        body.put("query", Collections.singletonMap("bool", Collections.singletonMap("must", must)));
        body.put("script", script);
        // fastjson's getLongValue gives 0 when "updated" is absent, so an error reply reads as 0
        // updated.
        return JSONObject.parseObject(post(indexName, "_update_by_query", body.toJSONString())).getLongValue("updated");
    }

    private long deleteByTerm(String indexName, String field, String value) {
        JSONObject body = new JSONObject();
        // A term query matches the stored value exactly, with no analysis, so value must equal the
        // indexed token.
        body.put("query", Collections.singletonMap("term", Collections.singletonMap(field, value)));
        // An error reply has no "deleted" key, so the result is 0.
        return JSONObject.parseObject(post(indexName, "_delete_by_query", body.toJSONString())).getLongValue("deleted");
    }

    /**
     * A blank index would address every index, so it is answered here with an error body.
     */
    private String post(String indexName, String action, String body) {
        if (StringUtils.isBlank(indexName)) {
            // Mimics the shape of an Elasticsearch error reply so that callers' error checks
            // handle it like a real 404.
            return "{\"error\":{\"type\":\"index_not_found_exception\",\"reason\":\"empty index name\"},\"status\":404}";
        }
        try (HttpResponse response = HttpRequest.post(url + "/" + encode(indexName) + "/" + action)
                .body(body, "application/json").timeout(TIMEOUT).execute()) {
            // The body is returned for any status; try-with-resources closes the response
            // afterwards.
            return response.body();
        }
    }

    private static String encode(String indexName) {
        // URLEncoder writes a space as "+", which a URL path reads as a literal plus, so "my
        // index" becomes "my%20index".
        return URLEncoder.encode(indexName, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * This and every method below throw UnsupportedOperationException for every input.
     */
    @Override
    public <T> T searchFile(String indexName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> T searchFile(Map<String, Object> params) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> T searchVector(List<List<Double>> embedder, int size, int start, Map<String, Object> params) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> T searchVectorById(String id) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void insertFile(String indexName, Map<String, Object> params) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void insertVector(Map<String, Object> data) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void deleteFile(String indexName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void delete(String indexName, String id) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void deleteVector(String indexName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void refreshFile(String indexName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void refreshVector(String ibm, List<Double> embedder, int i) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<String, Object> getById(String indexName, String id) {
        throw new UnsupportedOperationException();
    }
}
