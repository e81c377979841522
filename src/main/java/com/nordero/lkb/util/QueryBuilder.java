/*
 * Accumulates the parts of an Elasticsearch search request body in mutable maps and lists, then
 * serializes them to a JSON string with Jackson in build(). Each query method writes one clause
 * under its type key in the shared query map, so a later call of the same type replaces the
 * earlier one while different types sit side by side; sort clauses, aggregations, script fields
 * and highlight fields accumulate instead. build() never clears this state, so an instance carries
 * everything set so far into every later build.
 */
package com.nordero.lkb.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class QueryBuilder {

    /**
     * Top-level query object whose keys are clause types such as "match" or "bool", each mapped to
     * that clause's body.
     */
    private Map<String, Object> query;
    /**
     * Filled only by knnQuery and emitted as its own top-level section beside query rather than
     * inside it.
     */
    private Map<String, Object> knn; // knn 用来存放kNN查询信息
    /**
     * Stays null until from() is called, which keeps "from" out of the JSON.
     */
    private Integer from;
    /**
     * size(int) takes a primitive, so this can never become null again and build() always emits a
     * size.
     */
    private Integer size = 20; // 默认每页大小为20
    private List<Map<String, Object>> sort;
    /**
     * Null until includeFields assigns a list; the caller's list is kept by reference, as is the
     * excludes list.
     */
    private List<String> includes;
    private List<String> excludes;
    private Map<String, Object> aggs;
    private Map<String, Object> scriptFields;
    private Map<String, Object> highlight; // 添加高亮字段


    public QueryBuilder() {
        this.knn = new HashMap<>();
        this.query = new HashMap<>();
        this.sort = new ArrayList<>();
        this.aggs = new HashMap<>();
        this.scriptFields = new HashMap<>();
        this.highlight = new HashMap<>(); // 初始化高亮字段
    }

    /**
     * Removes a whole clause type, e.g. deleteField("range") drops the range clause; field names
     * inside a clause are not keys here, so passing one changes nothing.
     */
    public QueryBuilder deleteField(String field) {
        query.remove(field);
        return this;
    }

    public QueryBuilder matchQuery(String field, String value) {
        Map<String, String> matchMap = new HashMap<>();
        matchMap.put(field, value);

        query.put("match", matchMap);
        return this;
    }

    public QueryBuilder termQuery(String field, String value) {
        Map<String, String> termMap = new HashMap<>();
        termMap.put(field, value);

        query.put("term", termMap);
        return this;
    }

    public QueryBuilder termsQuery(String field, List<String> values) {
        Map<String, List<String>> termsMap = new HashMap<>();
        termsMap.put(field, values);

        query.put("terms", termsMap);
        return this;
    }

    /**
     * A null bound is left out and both bounds are inclusive; e.g. rangeQuery("price", 10, null)
     * yields {"range":{"price":{"gte":10}}}.
     */
    public QueryBuilder rangeQuery(String field, Object from, Object to) {
        Map<String, Object> rangeContent = new HashMap<>();
        if (from != null) {
            rangeContent.put("gte", from);
        }
        if (to != null) {
            rangeContent.put("lte", to);
        }

        Map<String, Object> rangeMap = new HashMap<>();
        rangeMap.put(field, rangeContent);

        query.put("range", rangeMap);
        return this;
    }

    public QueryBuilder boolQuery(List<Map<String, Object>> must, List<Map<String, Object>> should,
                                  List<Map<String, Object>> mustNot, List<Map<String, Object>> filter) {
        // Null or empty lists are skipped; if all four are, an empty "bool" object is still
        // written, replacing any earlier bool clause.
        Map<String, Object> boolContent = new HashMap<>();
        if (must != null && !must.isEmpty()) {
            boolContent.put("must", must);
        }
        if (should != null && !should.isEmpty()) {
            boolContent.put("should", should);
        }
        if (mustNot != null && !mustNot.isEmpty()) {
            boolContent.put("must_not", mustNot);
        }
        if (filter != null && !filter.isEmpty()) {
            boolContent.put("filter", filter);
        }

        query.put("bool", boolContent);
        return this;
    }

    //构建must should must_not组合查询
    public QueryBuilder boolMustWithShouldQuery(List<Map<String, Object>> mustClauses, List<Map<String, Object>> shouldClauses, List<Map<String, Object>> mustNotClauses) {
        // All three lists must be non-null because isEmpty is called on each; when all are empty
        // nothing is written and any earlier bool clause stays.
        if (!mustClauses.isEmpty() || !shouldClauses.isEmpty() || !mustNotClauses.isEmpty()) {
            List<Map<String, Object>> combinedMustClauses = new ArrayList<>(mustClauses);

            // Nesting the should list in its own bool inside must turns it into one required
            // clause, so at least one should clause has to match; e.g. must=[A], should=[B,C]
            // gives must:[A, {bool:{should:[B,C]}}].
            if (!shouldClauses.isEmpty()) {
                Map<String, Object> shouldWrapper = new HashMap<>();
                shouldWrapper.put("bool", Collections.singletonMap("should", shouldClauses));
                combinedMustClauses.add(shouldWrapper);
            }

            // The must_not list is likewise nested as one more must entry, excluding documents
            // that match any of its clauses.
            if (!mustNotClauses.isEmpty()) {
                Map<String, Object> mustNotWrapper = new HashMap<>();
                mustNotWrapper.put("bool", Collections.singletonMap("must_not", mustNotClauses));
                combinedMustClauses.add(mustNotWrapper);
            }

            // singletonMap gives an immutable body, so no further keys can be added to this bool
            // clause later.
            query.put("bool", Collections.singletonMap("must", combinedMustClauses));
        }

        return this;
    }

    public QueryBuilder matchPhraseQuery(String field, String value) {
        Map<String, Object> matchPhraseMap = new HashMap<>();
        matchPhraseMap.put(field, value);

        query.put("match_phrase", matchPhraseMap);
        return this;
    }

    public QueryBuilder prefixQuery(String field, String prefix) {
        Map<String, Object> prefixMap = new HashMap<>();
        prefixMap.put(field, prefix);

        query.put("prefix", prefixMap);
        return this;
    }

    public QueryBuilder wildcardQuery(String field, String wildcard) {
        Map<String, Object> wildcardMap = new HashMap<>();
        wildcardMap.put(field, wildcard);

        query.put("wildcard", wildcardMap);
        return this;
    }

    public QueryBuilder fuzzyQuery(String field, String value) {
        Map<String, Object> fuzzyMap = new HashMap<>();
        fuzzyMap.put(field, value);

        query.put("fuzzy", fuzzyMap);
        return this;
    }

    /**
     * The sub-query is stored as given, so it must already be a complete clause such as
     * {"match":{...}}.
     */
    public QueryBuilder nestedQuery(String path, Map<String, Object> subQuery) {
        Map<String, Object> nestedMap = new HashMap<>();
        nestedMap.put("path", path);
        nestedMap.put("query", subQuery);

        query.put("nested", nestedMap);
        return this;
    }

    public QueryBuilder aggregationQuery(String name, Map<String, Object> aggregation) {
        // Aggregations are top-level elements of the query
        aggs.put(name, aggregation);
        return this;
    }

    /**
     * filter must be non-null because isEmpty is called on it.
     */
    public QueryBuilder knnQuery(String field, List<Double> queryVector, int k, int numCandidates, List<Map<String, Object>> filter) {
        Map<String, Object> knnContent = new HashMap<>();
        knnContent.put("field", field);
        knnContent.put("query_vector", queryVector);
        knnContent.put("k", k);
        knnContent.put("num_candidates", numCandidates);

        // Add filter if present
        if (!filter.isEmpty()) {
            knnContent.put("filter", filter);
        }

        // putAll merges into the existing knn map: a second call overwrites field, vector, k and
        // num_candidates, but a filter from an earlier call survives when the new filter list is
        // empty.
        knn.putAll(knnContent);
        return this;
    }

    public QueryBuilder boolMustQuery(List<Map<String, Object>> mustClauses) {
        Map<String, Object> boolMap = new HashMap<>();
        boolMap.put("must", mustClauses);
        query.put("bool", boolMap);
        return this;
    }

    public QueryBuilder boolShouldQuery(List<Map<String, Object>> shouldClauses) {
        Map<String, Object> boolMap = new HashMap<>();
        boolMap.put("should", shouldClauses);
        query.put("bool", boolMap);
        return this;
    }

    // Pagination and sorting methods
    public QueryBuilder from(int from) {
        this.from = from;
        return this;
    }

    public QueryBuilder size(int size) {
        this.size = size;
        return this;
    }

    /**
     * Each call appends, so call order sets sort priority; e.g. sort("date","desc") then
     * sort("_score","desc") ranks by date first.
     */
    public QueryBuilder sort(String field, String order) {
        Map<String, Object> sortField = new HashMap<>();
        sortField.put("order", order);
        Map<String, Object> sortMap = new HashMap<>();
        sortMap.put(field, sortField);
        sort.add(sortMap);
        return this;
    }

    // Include and exclude _source fields
    public QueryBuilder includeFields(List<String> includes) {
        this.includes = includes;
        return this;
    }

    public QueryBuilder excludeFields(List<String> excludes) {
        this.excludes = excludes;
        return this;
    }

    // Script fields
    public QueryBuilder addScriptField(String fieldName, String script) {
        Map<String, Object> scriptMap = new HashMap<>();
        scriptMap.put("script", script);
        scriptFields.put(fieldName, scriptMap);
        return this;
    }

    // 添加高亮字段的方法
    public QueryBuilder addHighlightField(String fieldName) {
        // Creates the fields map on first use; each field gets an empty options object, so two
        // calls give {"fields":{"title":{},"body":{}}} and a repeated name just replaces its
        // entry.
        if (!highlight.containsKey("fields")) {
            highlight.put("fields", new HashMap<>());
        }
        ((Map<String, Object>) highlight.get("fields")).put(fieldName, new HashMap<>());
        return this;
    }

    // Build and return the complete JSON query
    public String build() {
        // Null or empty sections are left out, so an untouched builder produces just {"size":20}.
        Map<String, Object> completeQuery = new HashMap<>();

        // 仅在query非空时添加
        if (!query.isEmpty()) {
            completeQuery.put("query", query);
        }

        // 仅在knn非空时添加
        if (!knn.isEmpty()) {
            completeQuery.put("knn", knn);
        }

        if (from != null) {
            completeQuery.put("from", from);
        }
        if (size != null) {
            completeQuery.put("size", size);
        }
        if (sort != null && !sort.isEmpty()) {
            completeQuery.put("sort", sort);
        }
        // _source is written when either list was set and holds only the lists that were set.
        if (includes != null || excludes != null) {
            Map<String, Object> _source = new HashMap<>();
            if (includes != null) {
                _source.put("includes", includes);
            }
            if (excludes != null) {
                _source.put("excludes", excludes);
            }
            completeQuery.put("_source", _source);
        }
        if (!aggs.isEmpty()) {
            completeQuery.put("aggs", aggs);
        }
        if (!scriptFields.isEmpty()) {
            completeQuery.put("script_fields", scriptFields);
        }
        if (!highlight.isEmpty()) { // 检查高亮字段是否为空
            completeQuery.put("highlight", highlight);
        }

        ObjectMapper objectMapper = new ObjectMapper();
        try {
            return objectMapper.writeValueAsString(completeQuery);
        } catch (JsonProcessingException e) {
            // Serialization failures surface as an unchecked RuntimeException with the Jackson
            // error as cause, so callers need no throws clause.
            throw new RuntimeException("Error building query", e);
        }
    }
}
