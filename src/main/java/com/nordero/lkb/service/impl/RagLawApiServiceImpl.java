/*
 * Serves legal-knowledge retrieval. It covers statute lookups by title, provision, id or field
 * filters; content search in full-text, vector or hybrid mode; search inside one case's documents;
 * a search over a question-and-answer corpus; and category trees read through MyBatis-Plus
 * mappers. The vector paths post the query text to an embedding service and turn each returned
 * vector into a search request (a kNN clause, sometimes beside a bool query). They flatten the
 * hits into maps and, unless ranking is switched off, post the hit texts to a ranking service and
 * reorder by its scores. Every search method takes its own client from ClientConfig and
 * disconnects it in a finally block, so no connection outlives a call, and failures surface as
 * RuntimeException wrapping the cause.
 */
package com.nordero.lkb.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nordero.lkb.client.ClientBase;
import com.nordero.lkb.config.ClientConfig;
import com.nordero.lkb.entity.IdgCodeCourt;
import com.nordero.lkb.entity.KmFile;
import com.nordero.lkb.entity.KmFileDcg;
import com.nordero.lkb.entity.KmKnowledge;
import com.nordero.lkb.entity.KmKnowledgeDcg;
import com.nordero.lkb.mapper.KmFileDcgMapper;
import com.nordero.lkb.mapper.KmFileMapper;
import com.nordero.lkb.mapper.KmKnowledgeDcgMapper;
import com.nordero.lkb.mapper.KmKnowledgeMapper;
import com.nordero.lkb.service.IIdgCodeCourtService;
import com.nordero.lkb.service.RagLawApiService;
import com.nordero.lkb.util.HttpUtils;
import com.nordero.lkb.util.NumberToChineseUtils;
import com.nordero.lkb.util.QueryBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Registered under the bean name "ragLawApiService". Collaborators and endpoints are injected, and
 * the only field built here, the ObjectMapper, is shared by all concurrent calls. Jackson allows
 * that as long as it is not reconfigured.
 */
@Service("ragLawApiService")
public class RagLawApiServiceImpl implements RagLawApiService {

    private static final Logger log = LoggerFactory.getLogger(RagLawApiServiceImpl.class);

    /**
     * Only serializes request bodies and parses the embedding reply; nothing here changes its
     * configuration after construction.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Embedding endpoint. It is sent {"text_list":[content]}, and its reply must parse as a JSON
     * array of number arrays, one vector per entry, or jsonToListOfDouble throws.
     */
    @Value("${rag.embeddingUrl}")
    private String embeddingUrl;
    /**
     * Reranking endpoint. It is sent the query and an ordered candidate list, and its reply must
     * hold a "ranking_scores" array whose entries line up with the candidates by position.
     */
    @Value("${rag.rankingUrl}")
    private String rankingUrl;
    /**
     * Statute index, used by the title, provision, field-filter, by-id and non-case content
     * searches.
     */
    @Value("${rag.lawIndex}")
    private String lawIndex;
    /**
     * Key handed to ClientConfig.getClient on every call to choose which search client
     * implementation is returned.
     */
    @Value("${lkb.search.clientType}")
    private String clientType;
    @Autowired
    private ClientConfig clientConfig;
    @Value("${rag.fullTextIndex}")
    private String fullTextIndex;
    /**
     * Index of the question-and-answer corpus. The trailing colon makes it an empty string when
     * the property is absent.
     */
    @Value("${rag.fadaIndex:}")
    private String fadaIndex;
    /**
     * Pattern that getIndex applies to a case number. Group 1 is the digits inside the leading
     * parentheses, group 2 is the run of CJK ideographs plus digits after them, and the match must
     * go on with more ideographs, digits and a closing 号 character.
     */
    @Value("${rag.indexPattern:\\((\\d+)\\)([\\u4e00-\\u9fa5]+\\d+)[\\u4e00-\\u9fa5]+\\d+号}")
    private String indexPattern;

    @Autowired
    private KmKnowledgeDcgMapper kmKnowledgeDcgMapper;
    @Autowired
    private KmKnowledgeMapper kmKnowledgeMapper;
    @Autowired
    private KmFileDcgMapper kmFileDcgMapper;
    @Autowired
    private KmFileMapper kmFileMapper;
    @Autowired
    private IIdgCodeCourtService iIdgCodeCourtService;

    /**
     * Finds chunks of one named file whose titles_ws equals any of several comma-separated titles,
     * in page order. Both "fileName" and "title" must be present: a missing key throws
     * NullPointerException from toString before any client is taken.
     */
    @Override
    public List<Map<String, Object>> searchByTitle(Map<String, Object> params) {
        List<Map<String, Object>> list = new ArrayList<>();
        String fileName = params.get("fileName").toString();
        String[] titles = params.get("title").toString().split(",");
        ClientBase client = clientConfig.getClient(clientType);
        try {
            List<Map<String, Object>> clauses = new ArrayList<>();
            // match_phrase on the analyzed file_name_txt field matches the name as a phrase
            // anywhere in the stored value. The other statute searches use the .keyword subfield
            // instead, which needs the whole name to be equal.
            clauses.add(Collections.singletonMap("match_phrase", Collections.singletonMap("file_name_txt", fileName)));
            List<String> convertedTitles = new ArrayList<>();
            for (String title : titles) {
                // Each title passes through NumberToChineseUtils.convertString before matching, so
                // the terms clause compares converted strings. For example, "a,b" becomes two
                // candidates, and a chunk matches if its titles_ws equals either one.
                convertedTitles.add(NumberToChineseUtils.convertString(title));
            }
            clauses.add(Collections.singletonMap("terms", Collections.singletonMap("titles_ws", convertedTitles)));
            QueryBuilder query = new QueryBuilder();
            // Sorting on page_num_int ascending keeps the returned chunks in page order rather
            // than relevance order.
            String build = query.boolQuery(clauses, null, null, null)
                    .sort("page_num_int", "asc")
                    .build();
            log.info("build: " + build);
            String response = client.executeQuery(lawIndex, build);
            JSONObject jsonObject = JSONObject.parseObject(response);
            if (isQuerySuccessful(jsonObject)) {
                JSONArray jsonArray = jsonObject.getJSONObject("hits").getJSONArray("hits");
                int hits = jsonArray.size();
                for (int i = 0; i < hits; i++) {
                    Map<String, Object> map = new HashMap<>();
                    JSONObject hitObject = jsonArray.getJSONObject(i);
                    JSONObject sourceObject = hitObject.getJSONObject("_source");
                    map.put("doc_id", sourceObject.getString("doc_id"));
                    map.put("file_name_txt", sourceObject.getString("file_name_txt"));
                    // The hit's titles_ws becomes a lookup key against the remark column of the
                    // file-category table. MyBatis-Plus selectOne fails when several rows share
                    // that remark, and the "code" key is simply left out when no row matches.
                    String titlesWs = sourceObject.getString("titles_ws");
                    QueryWrapper<KmFileDcg> fileDcgWrapper = new QueryWrapper<>();
                    fileDcgWrapper.eq("remark", titlesWs);
                    KmFileDcg kmFileDcg = kmFileDcgMapper.selectOne(fileDcgWrapper);
                    if (kmFileDcg != null) {
                        map.put("code", kmFileDcg.getCode());
                    }
                    map.put("titles_ws", titlesWs);
                    map.put("page_num_int", sourceObject.getString("page_num_int"));
                    map.put("content_txt", sourceObject.getString("content_txt"));
                    map.put("sxx_kwd", sourceObject.getString("sxx_kwd"));
                    map.put("sxrq_dt", sourceObject.getString("sxrq_dt"));
                    // "total" is the size of this response's hit array, repeated on every map, not
                    // the index-wide match count.
                    map.put("total", hits);
                    list.add(map);
                }
            }
            return list;
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            // The finally block runs on success and on failure, so the client is released either
            // way; the null check covers a getClient that yielded nothing.
            if (client != null) {
                client.disconnect();
            }
        }
    }

    /**
     * Vector form of the title search. It embeds params "content", then runs buildQueryByTitle
     * once per returned vector and concatenates the hits. No reranking happens, so the scores are
     * the search engine's own.
     */
    @Override
    public List<Map<String, Object>> searchByTitleVector(Map<String, Object> params) {
        try {
            String embeddingResponse = HttpUtils.httpPost(embeddingUrl, createEmbeddingParams(params));
            List<List<Double>> vectorList = jsonToListOfDouble(embeddingResponse);
            return processVectorsByTitle(vectorList, params);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Dispatches on params "type": 1 gives full-text and 2 gives semantic. Any other number,
     * including the default 3 used when the key is absent, gives hybrid. A non-numeric value
     * throws NumberFormatException from parseInt.
     */
    @Override
    public List<Map<String, Object>> searchByContent(Map<String, Object> params) {
        int type = Integer.parseInt(params.getOrDefault("type", 3).toString());
        if (type == 1) {
            return fullTextSearch(params);
        } else if (type == 2) {
            return semanticSearch(params);
        } else {
            return hybridSearch(params);
        }
    }

    /**
     * Keyword search limited to one file by exact name on file_name_txt.keyword, with a match on
     * content_txt. It returns every hit with its engine score. Both "fileName" and "content" are
     * mandatory here.
     */
    private List<Map<String, Object>> fullTextSearch(Map<String, Object> params) {
        List<Map<String, Object>> list = new ArrayList<>();
        String fileName = params.get("fileName").toString();
        String content = params.get("content").toString();
        ClientBase client = clientConfig.getClient(clientType);
        try {
            List<Map<String, Object>> clauses = new ArrayList<>();
            // The .keyword subfield compares the whole stored name, so a partial file name matches
            // nothing.
            clauses.add(Collections.singletonMap("match_phrase", Collections.singletonMap("file_name_txt.keyword", fileName)));
            clauses.add(Collections.singletonMap("match", Collections.singletonMap("content_txt", content)));
            QueryBuilder query = new QueryBuilder();
            String build = query.boolQuery(clauses, null, null, null)
                    .build();
            String response = client.executeQuery(lawIndex, build);
            JSONObject jsonObject = JSONObject.parseObject(response);
            if (isQuerySuccessful(jsonObject)) {
                JSONArray jsonArray = jsonObject.getJSONObject("hits").getJSONArray("hits");
                int hits = jsonArray.size();
                for (int i = 0; i < hits; i++) {
                    Map<String, Object> map = new HashMap<>();
                    JSONObject hitObject = jsonArray.getJSONObject(i);
                    JSONObject sourceObject = hitObject.getJSONObject("_source");
                    map.put("score", hitObject.getDouble("_score"));
                    map.put("doc_id", sourceObject.getString("doc_id"));
                    map.put("file_name_txt", sourceObject.getString("file_name_txt"));
                    map.put("titles_ws", sourceObject.getString("titles_ws"));
                    map.put("page_num_int", sourceObject.getString("page_num_int"));
                    map.put("content_txt", sourceObject.getString("content_txt"));
                    map.put("sxx_kwd", sourceObject.getString("sxx_kwd"));
                    map.put("sxrq_dt", sourceObject.getString("sxrq_dt"));
                    map.put("total", hits);
                    list.add(map);
                }
            }
            return list;
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (client != null) {
                client.disconnect();
            }
        }
    }

    /**
     * Pure vector path: embed, run one kNN query per vector (restricted only by the optional file
     * name), then always rerank. If the ranking reply lacks ranking_scores or has a different
     * count from the hits, the result is empty rather than left unranked.
     */
    private List<Map<String, Object>> semanticSearch(Map<String, Object> params) {
        try {
            String embeddingResponse = HttpUtils.httpPost(embeddingUrl, createEmbeddingParams(params));
            List<List<Double>> vectorList = jsonToListOfDouble(embeddingResponse);
            List<Map<String, Object>> esList = processVectorsBySemantic(vectorList, params);

            // Reranking must come after the search, because createRankingParams builds its
            // candidate list from esList in the order the hits were gathered.
            String rankingResponse = HttpUtils.httpPost(rankingUrl, createRankingParams(params, esList));
            JSONObject rankingJsonObject = JSONObject.parseObject(rankingResponse);
            // fastjson's getJSONArray yields null when the key is absent, and
            // rankAndPackageResults turns that null into an empty list.
            JSONArray rankingScoresJsonArray = rankingJsonObject.getJSONArray("ranking_scores");
            return rankAndPackageResults(esList, rankingScoresJsonArray);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Same flow as semanticSearch, but each request pairs the bool conditions of
     * buildQueryByHybrid with the kNN clause, and the caller may skip reranking.
     */
    private List<Map<String, Object>> hybridSearch(Map<String, Object> params) {
        try {
            String embeddingResponse = HttpUtils.httpPost(embeddingUrl, createEmbeddingParams(params));
            List<List<Double>> vectorList = jsonToListOfDouble(embeddingResponse);
            List<Map<String, Object>> esList = processVectorsByHybrid(vectorList, params);

            // Only the exact string "true" (also the default when the key is absent) triggers
            // reranking. "false", "TRUE" or any other value returns the hits in engine order with
            // engine scores and the extra filter fields.
            String isRank = params.getOrDefault("isRank", "true").toString();
            if (!"true".equals(isRank)) return esList;

            String rankingResponse = HttpUtils.httpPost(rankingUrl, createRankingParams(params, esList));
            JSONObject rankingJsonObject = JSONObject.parseObject(rankingResponse);
            JSONArray rankingScoresJsonArray = rankingJsonObject.getJSONArray("ranking_scores");
            return rankAndPackageResults(esList, rankingScoresJsonArray);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds a request that requires status_kwd 1, an optional exact file name and a match of
     * "content" against titles_ws. Beside it sits a kNN search over the title vector field named
     * after the vector's length. "content" is mandatory.
     */
    private String buildQueryByTitle(Map<String, Object> params, List<Double> vector) {
        List<Map<String, Object>> mustClauses = new ArrayList<>();
        List<Map<String, Object>> shouldClauses = new ArrayList<>();
        List<Map<String, Object>> mustNotClauses = new ArrayList<>();

        mustClauses.add(Collections.singletonMap("term", Collections.singletonMap("status_kwd", 1)));
        if (params.containsKey("fileName")) {
            String fileName = params.get("fileName").toString();
            mustClauses.add(Collections.singletonMap("match_phrase", Collections.singletonMap("file_name_txt.keyword", fileName)));
        }
        String content = params.get("content").toString();
        mustClauses.add(Collections.singletonMap("match", Collections.singletonMap("titles_ws", content)));

        QueryBuilder queryBuilder = new QueryBuilder();
        queryBuilder.boolMustWithShouldQuery(mustClauses, shouldClauses, mustNotClauses);
        // The kNN filter carries only the file-name restriction; the status and title conditions
        // constrain the bool part alone.
        List<Map<String, Object>> filters = buildKnnFilters(params);
        queryBuilder.knnQuery(getTitleVectorField(vector), vector, 10, 100, filters);
        log.info(queryBuilder.build());
        // Requests a single hit, so this path adds at most one map per vector to the result.
        return queryBuilder.size(1).build();
    }

    /**
     * kNN-only request. The field name comes from the vector length, e.g. 1024 values select
     * q_1024_vec, and only an optional file name filters the candidates.
     */
    private String buildQueryBySemantic(Map<String, Object> params, List<Double> vector) {
        QueryBuilder queryBuilder = new QueryBuilder();
        List<Map<String, Object>> filters = buildKnnFilters(params);
        queryBuilder.knnQuery(getVectorField(vector), vector, 10, 100, filters);
        log.info(queryBuilder.build());
        return queryBuilder.build();
    }

    /**
     * Hybrid request for the statute index. The bool part requires an optional exact file name,
     * any of the comma-listed status, rank and menu values, and a content_txt match; a kNN clause
     * over the content vector field sits beside it.
     */
    private String buildQueryByHybrid(Map<String, Object> params, List<Double> vector) {
        List<Map<String, Object>> mustClauses = new ArrayList<>();
        List<Map<String, Object>> shouldClauses = new ArrayList<>();
        List<Map<String, Object>> mustNotClauses = new ArrayList<>();

        if (params.containsKey("fileName")) {
            String fileName = params.get("fileName").toString();
            mustClauses.add(Collections.singletonMap("match_phrase", Collections.singletonMap("file_name_txt.keyword", fileName)));
        }
        // The values are cast, so a non-String entry throws ClassCastException, while null or an
        // empty string skips that filter. A comma list becomes a terms clause matching any entry;
        // for example, a rankKwd of "1,3" admits rank_kwd 1 or 3.
        String statusFullKwdStr = (String) params.getOrDefault("statusFullKwd", null);
        String rankKwdStr = (String) params.getOrDefault("rankKwd", null);
        String menusIntStr = (String) params.getOrDefault("menusInt", null);
        if (statusFullKwdStr != null && !statusFullKwdStr.isEmpty()) {
            String[] statusFullKwdArr = statusFullKwdStr.split(",");
            mustClauses.add(Collections.singletonMap("terms", Collections.singletonMap("status_full_kwd", Arrays.asList(statusFullKwdArr))));
        }
        if (rankKwdStr != null && !rankKwdStr.isEmpty()) {
            String[] rankKwdArr = rankKwdStr.split(",");
            mustClauses.add(Collections.singletonMap("terms", Collections.singletonMap("rank_kwd", Arrays.asList(rankKwdArr))));
        }
        if (menusIntStr != null && !menusIntStr.isEmpty()) {
            String[] menusIntArr = menusIntStr.split(",");
            mustClauses.add(Collections.singletonMap("terms", Collections.singletonMap("menus_int", Arrays.asList(menusIntArr))));
        }
        // "content" is mandatory and is required as a match on content_txt inside the bool part.
        String content = params.get("content").toString();
        mustClauses.add(Collections.singletonMap("match", Collections.singletonMap("content_txt", content)));

        QueryBuilder queryBuilder = new QueryBuilder();
        queryBuilder.boolMustWithShouldQuery(mustClauses, shouldClauses, mustNotClauses);
        // Only the file name reaches the kNN filters; the status, rank and menu lists limit the
        // bool part alone.
        List<Map<String, Object>> filters = buildKnnFilters(params);
        queryBuilder.knnQuery(getVectorField(vector), vector, 10, 100, filters);
        log.info(queryBuilder.build());
        // Asks for ten hits per vector, so a single-vector embedding yields at most ten candidates
        // for the ranking service.
        return queryBuilder.size(10).build();
    }

    /**
     * Returns an empty list when "fileName" is absent. When the key is present, its value must be
     * non-null, and it becomes an exact filter on file_name_txt.keyword.
     */
    private List<Map<String, Object>> buildKnnFilters(Map<String, Object> params) {
        List<Map<String, Object>> filters = new ArrayList<>();
        if (params.containsKey("fileName")) {
            String fileName = params.get("fileName").toString();
            filters.add(Collections.singletonMap("match_phrase", Collections.singletonMap("file_name_txt.keyword", fileName)));
        }
        return filters;
    }

    /**
     * Serializes {"text_list":[content]} with exactly one text. A missing "content" throws
     * NullPointerException, which the JsonProcessingException handler does not catch.
     */
    private String createEmbeddingParams(Map<String, Object> params) {
        try {
            Map<String, Object> embeddingParams = new HashMap<>();
            String content = params.get("content").toString();
            embeddingParams.put("text_list", new String[]{content});

            return objectMapper.writeValueAsString(embeddingParams);
        } catch (JsonProcessingException e) {
            log.error("Error during chunking process", e.getMessage());
            throw new RuntimeException("Failed to process chunks", e);
        }
    }

    /**
     * Parses the embedding reply strictly as a list of number lists. Any other shape, such as an
     * object wrapper, throws, and the calling search wraps the failure in RuntimeException.
     */
    private List<List<Double>> jsonToListOfDouble(String jsonString) throws IOException {
        return objectMapper.readValue(jsonString, new TypeReference<List<List<Double>>>() {
        });
    }

    /**
     * Runs one title query per vector on a single client and concatenates the hits as flat maps
     * carrying the engine score. A response with an "error" key or without "hits" adds nothing and
     * raises no error.
     */
    private List<Map<String, Object>> processVectorsByTitle(List<List<Double>> vectorList, Map<String, Object> params) {
        List<Map<String, Object>> esList = new ArrayList<>();
        ClientBase clientBase = clientConfig.getClient(clientType);
        try {
            for (List<Double> vector : vectorList) {
                String esResponse = clientBase.executeQuery(lawIndex, buildQueryByTitle(params, vector));
                JSONObject jsonObject = JSONObject.parseObject(esResponse);
                if (isQuerySuccessful(jsonObject)) {
                    JSONArray jsonArray = jsonObject.getJSONObject("hits").getJSONArray("hits");
                    for (int i = 0; i < jsonArray.size(); i++) {
                        JSONObject hit = jsonArray.getJSONObject(i);
                        JSONObject source = hit.getJSONObject("_source");

                        Map<String, Object> map = new HashMap<>();
                        map.put("score", hit.getDouble("_score"));
                        map.put("doc_id", source.getString("doc_id"));
                        map.put("file_name_txt", source.getString("file_name_txt"));
                        map.put("titles_ws", source.getString("titles_ws"));
                        map.put("page_num_int", source.getString("page_num_int"));
                        map.put("content_txt", source.getString("content_txt"));
                        map.put("sxx_kwd", source.getString("sxx_kwd"));
                        map.put("sxrq_dt", source.getString("sxrq_dt"));
                        esList.add(map);
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (clientBase != null) {
                clientBase.disconnect();
            }
        }
        return esList;
    }

    /**
     * Same per-vector loop for the kNN-only requests. Scores here are vector similarity scores,
     * which the ranking step later replaces.
     */
    private List<Map<String, Object>> processVectorsBySemantic(List<List<Double>> vectorList, Map<String, Object> params) {
        List<Map<String, Object>> esList = new ArrayList<>();
        ClientBase clientBase = clientConfig.getClient(clientType);
        try {
            for (List<Double> vector : vectorList) {
                String esResponse = clientBase.executeQuery(lawIndex, buildQueryBySemantic(params, vector));
                JSONObject jsonObject = JSONObject.parseObject(esResponse);
                if (isQuerySuccessful(jsonObject)) {
                    JSONArray jsonArray = jsonObject.getJSONObject("hits").getJSONArray("hits");
                    for (int i = 0; i < jsonArray.size(); i++) {
                        JSONObject hit = jsonArray.getJSONObject(i);
                        JSONObject source = hit.getJSONObject("_source");

                        Map<String, Object> map = new HashMap<>();
                        map.put("score", hit.getDouble("_score"));
                        map.put("doc_id", source.getString("doc_id"));
                        map.put("file_name_txt", source.getString("file_name_txt"));
                        map.put("titles_ws", source.getString("titles_ws"));
                        map.put("page_num_int", source.getString("page_num_int"));
                        map.put("content_txt", source.getString("content_txt"));
                        map.put("sxx_kwd", source.getString("sxx_kwd"));
                        map.put("sxrq_dt", source.getString("sxrq_dt"));
                        esList.add(map);
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (clientBase != null) {
                clientBase.disconnect();
            }
        }
        return esList;
    }

    /**
     * Same loop for hybrid requests. Each map also carries rank_kwd, status_full_kwd and
     * menus_int, the fields buildQueryByHybrid can filter on, so they survive into the final
     * result.
     */
    private List<Map<String, Object>> processVectorsByHybrid(List<List<Double>> vectorList, Map<String, Object> params) {
        List<Map<String, Object>> esList = new ArrayList<>();
        ClientBase clientBase = clientConfig.getClient(clientType);
        try {
            for (List<Double> vector : vectorList) {
                String esResponse = clientBase.executeQuery(lawIndex, buildQueryByHybrid(params, vector));
                JSONObject jsonObject = JSONObject.parseObject(esResponse);
                if (isQuerySuccessful(jsonObject)) {
                    JSONArray jsonArray = jsonObject.getJSONObject("hits").getJSONArray("hits");
                    for (int i = 0; i < jsonArray.size(); i++) {
                        JSONObject hit = jsonArray.getJSONObject(i);
                        JSONObject source = hit.getJSONObject("_source");

                        Map<String, Object> map = new HashMap<>();
                        map.put("score", hit.getDouble("_score"));
                        map.put("doc_id", source.getString("doc_id"));
                        map.put("file_name_txt", source.getString("file_name_txt"));
                        map.put("titles_ws", source.getString("titles_ws"));
                        map.put("page_num_int", source.getString("page_num_int"));
                        map.put("content_txt", source.getString("content_txt"));
                        map.put("sxx_kwd", source.getString("sxx_kwd"));
                        map.put("sxrq_dt", source.getString("sxrq_dt"));
                        map.put("rank_kwd", source.getString("rank_kwd"));
                        map.put("status_full_kwd", source.getString("status_full_kwd"));
                        map.put("menus_int", source.getString("menus_int"));
                        esList.add(map);
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (clientBase != null) {
                clientBase.disconnect();
            }
        }
        return esList;
    }

    /**
     * Body is {"query": content, "candidate": [...]}, with candidates in esList order.
     * rankAndPackageResults pairs the returned scores with hits purely by position, so that order
     * must not change in between.
     */
    private String createRankingParams(Map<String, Object> params, List<Map<String, Object>> esList) {
        try {
            Map<String, Object> rankingParams = new HashMap<>();
            String content = params.get("content").toString();
            rankingParams.put("query", content);
            rankingParams.put("candidate", getVCandidate(esList));

            return objectMapper.writeValueAsString(rankingParams);
        } catch (JsonProcessingException e) {
            log.error("Error during chunking process", e.getMessage());
            throw new RuntimeException("Failed to process chunks", e);
        }
    }

    /**
     * Every hit must carry content_txt. A null value throws NullPointerException from toString and
     * fails the whole search.
     */
    private List<String> getVCandidate(List<Map<String, Object>> esList) {
        return esList.stream()
                .map(m -> m.get("content_txt").toString())
                .collect(Collectors.toList());
    }

    /**
     * Replaces engine scores with ranking scores and sorts by them. An empty hit list or a null
     * score array gives an empty list, so a search with no hits returns empty whichever ranking
     * reply came back.
     */
    private List<Map<String, Object>> rankAndPackageResults(List<Map<String, Object>> esList, JSONArray rankingScoresJsonArray) {
        if (esList.isEmpty() || rankingScoresJsonArray == null) {
            return Collections.emptyList();
        }
        // A score entry that is not a JSON number becomes 0.0 instead of failing, which places
        // that hit below every hit with a positive score.
        List<Double> scoreList = rankingScoresJsonArray.stream()
                .map(item -> item instanceof Number ? ((Number) item).doubleValue() : 0.0)
                .collect(Collectors.toList());
        // Pairing by position is only sound when both lists have the same length, so on a mismatch
        // the whole result is dropped and an empty list returned.
        if (esList.size() != scoreList.size()) {
            log.warn("Mismatch in lengths of text and score lists");
            return Collections.emptyList();
        }
        return createCombinedList(esList, scoreList);
    }

    /**
     * Copies each hit into a new map so the caller's maps stay untouched, overwrites "score" with
     * the ranking score, then sorts descending. For example, scores [0.2, 0.9, 0.5] for hits a, b,
     * c give b, c, a. Sorting an ordered stream is stable, so equal scores keep their search
     * order.
     */
    private List<Map<String, Object>> createCombinedList(List<Map<String, Object>> esList, List<Double> scoreList) {
        List<Map<String, Object>> indexedList = IntStream.range(0, esList.size())
                .mapToObj(i -> {
                    Map<String, Object> item = new HashMap<>(esList.get(i));
                    double score = scoreList.get(i);
                    item.put("score", score);
                    item.put("originalIndex", i);
                    return item;
                })
                .sorted(Comparator.comparingDouble((Map<String, Object> m) -> {
                    Object scoreObj = m.get("score");
                    // Each item's score was stored just above as a boxed double, so the instanceof
                    // test holds for every item here.
                    return scoreObj instanceof Double ? (Double) scoreObj : 0.0;
                }).reversed())
                .collect(Collectors.toList());

        IntStream.range(0, indexedList.size())
                .forEach(i -> {
                    Map<String, Object> item = indexedList.get(i);
                    String key = "content_txt";
                    if (item.containsKey(key)) {
                        Object value = item.get(key);
                        if (value instanceof String) {
                            item.put(key, value);
                        }
                    }
                    item.remove("originalIndex");
                });

        return indexedList;
    }

    /**
     * A response counts as usable only when it has no "error" key and does have a "hits" key.
     * Callers skip anything else and return whatever they collected.
     */
    private boolean isQuerySuccessful(JSONObject jsonObject) {
        if (jsonObject.containsKey("error")) {
            return false;
        }
        return jsonObject.containsKey("hits");
    }

    /**
     * Type "1" (the default) loads the categories of that type whose name equals params "name",
     * each with its knowledges and their file categories. Any other type returns the flat
     * categories of that type with nothing attached.
     */
    @Override
    public List<KmKnowledgeDcg> getLawDcg(Map<String, Object> params) {
        List<KmKnowledgeDcg> knowledgeDcgList;
        String type = params.getOrDefault("type", "1").toString();
        if ("1".equals(type)) {
            QueryWrapper<KmKnowledgeDcg> knowledgeDcgWrapper = new QueryWrapper<>();
            knowledgeDcgWrapper.eq("type", type);
            knowledgeDcgWrapper.eq("name", params.get("name"));
            knowledgeDcgList = kmKnowledgeDcgMapper.selectList(knowledgeDcgWrapper);
            // Issues one query per category and one per knowledge. A file category whose name
            // equals its knowledge's name supplies that knowledge's code.
            for (KmKnowledgeDcg knowledgeDcg : knowledgeDcgList) {
                QueryWrapper<KmKnowledge> knowledgeWrapper = new QueryWrapper<>();
                knowledgeWrapper.eq("knowledge_dcg_id", knowledgeDcg.getId());
                List<KmKnowledge> knowledgeList = kmKnowledgeMapper.selectList(knowledgeWrapper);
                knowledgeDcg.setKmKnowledges(knowledgeList);
                for (KmKnowledge knowledge : knowledgeList) {
                    QueryWrapper<KmFileDcg> fileDcgWrapper = new QueryWrapper<>();
                    fileDcgWrapper.eq("knowledge_id", knowledge.getId());
                    List<KmFileDcg> fileDcgList = kmFileDcgMapper.selectList(fileDcgWrapper);
                    fileDcgList.forEach(kmFileDcg -> {
                        if (knowledge.getName().equals(kmFileDcg.getName())) {
                            knowledge.setCode(kmFileDcg.getCode());
                        }
                    });
                    // When a knowledge has exactly one file category and it shares the knowledge's
                    // name, the first category in the list loses its knowledges and takes that
                    // file category's id. The list is then returned at once, without visiting the
                    // remaining knowledges or categories.
                    if (fileDcgList.size() == 1 && knowledge.getName().equals(fileDcgList.get(0).getName())) {
                        knowledgeDcgList.get(0).getKmKnowledges().clear();
                        knowledgeDcgList.get(0).setId(fileDcgList.get(0).getId());
                        return knowledgeDcgList;
                    }
                    // File categories named like the knowledge served only to supply its code;
                    // they are removed, so the attached list holds the other entries.
                    fileDcgList.removeIf(kmFileDcg -> knowledge.getName().equals(kmFileDcg.getName()));

                    knowledge.setKmFileDcgs(fileDcgList);
                }
            }
        } else {
            QueryWrapper<KmKnowledgeDcg> knowledgeDcgWrapper = new QueryWrapper<>();
            knowledgeDcgWrapper.eq("type", type);
            knowledgeDcgList = kmKnowledgeDcgMapper.selectList(knowledgeDcgWrapper);
        }
        return knowledgeDcgList;
    }

    /**
     * Loads every type-1 category with its knowledges. For each knowledge it arranges the file
     * categories into a parent-child tree through recursive, at the cost of one query per category
     * and one per knowledge.
     */
    @Override
    public List<KmKnowledgeDcg> getLawDcgByRecursive(Map<String, Object> params) {
        QueryWrapper<KmKnowledgeDcg> knowledgeDcgWrapper = new QueryWrapper<>();
        knowledgeDcgWrapper.eq("type", 1);
        List<KmKnowledgeDcg> knowledgeDcgList = kmKnowledgeDcgMapper.selectList(knowledgeDcgWrapper);
        for (KmKnowledgeDcg knowledgeDcg : knowledgeDcgList) {
            QueryWrapper<KmKnowledge> knowledgeWrapper = new QueryWrapper<>();
            knowledgeWrapper.eq("knowledge_dcg_id", knowledgeDcg.getId());
            List<KmKnowledge> knowledgeList = kmKnowledgeMapper.selectList(knowledgeWrapper);
            knowledgeDcg.setKmKnowledges(knowledgeList);
            for (KmKnowledge knowledge : knowledgeList) {
                QueryWrapper<KmFileDcg> fileDcgWrapper = new QueryWrapper<>();
                fileDcgWrapper.eq("knowledge_id", knowledge.getId());
                List<KmFileDcg> fileDcgList = kmFileDcgMapper.selectList(fileDcgWrapper);
                List<KmFileDcg> fileDcgs = recursive(fileDcgList);
                knowledge.setKmFileDcgs(fileDcgs);
            }
        }
        return knowledgeDcgList;
    }

    /**
     * Turns a flat list into a forest in two passes. Example: A (parent "0"), B (parent A) and C
     * (parent X, with X not in the list) give roots [A, C], with A's children [B].
     */
    private List<KmFileDcg> recursive(List<KmFileDcg> fileDcgs) {
        Map<String, KmFileDcg> map = new HashMap<>();

        // Indexing every entry by id first lets a child find a parent listed after it. With
        // duplicate ids, the later entry takes the map slot and receives the children.
        fileDcgs.forEach(fileDcg -> {
            map.put(fileDcg.getId(), fileDcg);
        });

        List<KmFileDcg> rootElements = new ArrayList<>();

        fileDcgs.forEach(fileDcg -> {
            String parentId = fileDcg.getParentId();
            // Parent id "0" marks a root. A null parent id is not "0", finds no parent unless some
            // entry has a null id, and so ends up as a root.
            if ("0".equals(parentId)) {
                rootElements.add(fileDcg);
            } else {
                KmFileDcg parent = map.get(parentId);
                if (parent != null) {
                    // Children lists are created on demand and appended to, which mutates the
                    // KmFileDcg objects passed in.
                    if (parent.getChildren() == null) {
                        parent.setChildren(new ArrayList<>());
                    }
                    parent.getChildren().add(fileDcg);
                } else {
                    rootElements.add(fileDcg);
                }
            }
        });

        return rootElements;
    }

    /**
     * Derives the per-case index name "rag_<region>_<group 1>", looking up the court by the code
     * captured in group 2. For example, group 1 "17" and a court row with region "R5" give
     * rag_R5_17. When no row has that code, the region part becomes 000000.
     */
    public String getIndex(String caseNo) {
        Pattern pattern = Pattern.compile(indexPattern);
        Matcher matcher = pattern.matcher(caseNo);

        // find() searches anywhere in the input, so text around the case number is ignored and
        // only the first match counts.
        if (matcher.find()) {
            String group1 = matcher.group(1);
            String code = matcher.group(2);
            QueryWrapper<IdgCodeCourt> queryWrapper = new QueryWrapper<>();
            queryWrapper.eq("code", code);
            // MyBatis-Plus getOne with a wrapper fails when several court rows share the code, so
            // each code is expected to be unique.
            IdgCodeCourt idgCodeCourt = iIdgCodeCourtService.getOne(queryWrapper);
            if (idgCodeCourt != null) {
                String index = "rag_" + idgCodeCourt.getRegion() + "_" + group1;
                log.info("index: " + index);
                return index;
            } else {
                String index = "rag_000000_" + group1;
                log.info("index: " + index);
                return index;
            }
        }
        return "Invalid input format";
    }

    /**
     * The field name encodes the vector dimension, e.g. 1024 values give q_1024_vec, so the index
     * needs a field for whatever dimension the embedding service returns. An empty vector gives
     * null.
     */
    public String getVectorField(List<Double> vector) {
        String vectorField = null;
        if (!vector.isEmpty()) {
            vectorField = "q_" + vector.size() + "_vec";
        }
        return vectorField;
    }

    /**
     * Title counterpart of getVectorField: 1024 values give q_title_1024_vec, and an empty vector
     * gives null.
     */
    public String getTitleVectorField(List<Double> vector) {
        String vectorField = null;
        if (!vector.isEmpty()) {
            vectorField = "q_title_" + vector.size() + "_vec";
        }
        return vectorField;
    }

    /**
     * Dispatches on params "type": 1 (also the default here, unlike searchByContent) gives keyword
     * search, 2 gives semantic, and any other number gives hybrid. Each mode searches the index
     * that getIndex derives from "caseNo".
     */
    @Override
    public List<Map<String, Object>> searchByCaseContent(Map<String, Object> params) {
        int type = Integer.parseInt(params.getOrDefault("type", 1).toString());
        if (type == 1) {
            return keywordSearchByCase(params);
        } else if (type == 2) {
            return semanticSearchByCase(params);
        } else {
            return hybridSearchByCase(params);
        }
    }

    private List<Map<String, Object>> fullTextSearchByCase(Map<String, Object> params) {
        List<Map<String, Object>> list = new ArrayList<>();
        String caseNo = params.get("caseNo").toString();
        String content = params.get("content").toString();
        ClientBase client = clientConfig.getClient(clientType);
        try {
            List<Map<String, Object>> clauses = new ArrayList<>();
            clauses.add(Collections.singletonMap("term", Collections.singletonMap("caseNo", DigestUtils.md5Hex(caseNo))));
            String fileName = params.getOrDefault("fileName","").toString();
            if (!"".equals(fileName)) {
                clauses.add(Collections.singletonMap("match_phrase", Collections.singletonMap("fileName", fileName)));
            }
            clauses.add(Collections.singletonMap("match", Collections.singletonMap("content", content)));
            clauses.add(Collections.singletonMap("term", Collections.singletonMap("status", 1)));
            QueryBuilder query = new QueryBuilder();
            String build = query.boolQuery(clauses, null, null, null)
                    .build();
            String response = client.executeQuery(fullTextIndex, build);
            JSONObject jsonObject = JSONObject.parseObject(response);
            if (isQuerySuccessful(jsonObject)) {
                JSONArray jsonArray = jsonObject.getJSONObject("hits").getJSONArray("hits");
                int hits = jsonArray.size();
                for (int i = 0; i < hits; i++) {
                    Map<String, Object> map = new HashMap<>();
                    JSONObject hitObject = jsonArray.getJSONObject(i);
                    JSONObject sourceObject = hitObject.getJSONObject("_source");
                    map.put("doc_id", sourceObject.getString("fileId"));
                    map.put("file_name_txt", sourceObject.getString("fileName"));
                    map.put("page_num_int", sourceObject.getString("page"));
                    map.put("content_txt", sourceObject.getString("content"));
                    map.put("file_url", sourceObject.getString("fileUrl"));
                    list.add(map);
                }
            }
            return list;
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (client != null) {
                client.disconnect();
            }
        }
    }

    /**
     * Runs one bool query against the case's index and always reranks the hits by their content.
     * params "isRank" is not consulted on this path.
     */
    private List<Map<String, Object>> keywordSearchByCase(Map<String, Object> params) {
        try {
            String embeddingResponse = HttpUtils.httpPost(embeddingUrl, createEmbeddingParams(params));
            jsonToListOfDouble(embeddingResponse);
            List<Map<String, Object>> esList = processVectorsByCaseKeyword(params);

            String rankingResponse = HttpUtils.httpPost(rankingUrl, createRankingParams(params, esList));
            JSONObject rankingJsonObject = JSONObject.parseObject(rankingResponse);
            JSONArray rankingScoresJsonArray = rankingJsonObject.getJSONArray("ranking_scores");
            return rankAndPackageResults(esList, rankingScoresJsonArray);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Embeds the content, runs a kNN query per vector in the case's index limited to the case,
     * then always reranks.
     */
    private List<Map<String, Object>> semanticSearchByCase(Map<String, Object> params) {
        try {
            String embeddingResponse = HttpUtils.httpPost(embeddingUrl, createEmbeddingParams(params));
            List<List<Double>> vectorList = jsonToListOfDouble(embeddingResponse);
            List<Map<String, Object>> esList = processVectorsByCaseSemantic(vectorList, params);

            String rankingResponse = HttpUtils.httpPost(rankingUrl, createRankingParams(params, esList));
            JSONObject rankingJsonObject = JSONObject.parseObject(rankingResponse);
            JSONArray rankingScoresJsonArray = rankingJsonObject.getJSONArray("ranking_scores");
            return rankAndPackageResults(esList, rankingScoresJsonArray);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Resolves the case index from "caseNo" and runs a single keyword query. For each hit it looks
     * up the file row by doc_id to add file_url, one database call per hit.
     */
    private List<Map<String, Object>> processVectorsByCaseKeyword(Map<String, Object> params) {
        List<Map<String, Object>> esList = new ArrayList<>();
        ClientBase clientBase = clientConfig.getClient(clientType);
        try {
            String index = getIndex(params.get("caseNo").toString());
            String esResponse = clientBase.executeQuery(index, buildQueryByCaseKeyword(params));
            JSONObject jsonObject = JSONObject.parseObject(esResponse);
            if (isQuerySuccessful(jsonObject)) {
                JSONArray jsonArray = jsonObject.getJSONObject("hits").getJSONArray("hits");
                for (int i = 0; i < jsonArray.size(); i++) {
                    JSONObject hit = jsonArray.getJSONObject(i);
                    JSONObject source = hit.getJSONObject("_source");

                    Map<String, Object> map = new HashMap<>();
                    map.put("score", hit.getDouble("_score"));
                    String fileId = source.getString("doc_id");
                    map.put("doc_id", fileId);
                    KmFile kmFile = kmFileMapper.selectById(fileId);
                    if (kmFile != null) {
                        map.put("file_url", kmFile.getUrl());
                    }
                    map.put("file_name_txt", source.getString("file_name_txt"));
                    map.put("page_num_int", source.getString("page_num_int"));
                    // chunk_txt is stored under content_txt, which is the key createRankingParams
                    // reads for candidates.
                    map.put("content_txt", source.getString("chunk_txt"));
                    esList.add(map);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (clientBase != null) {
                clientBase.disconnect();
            }
        }
        return esList;
    }

    /**
     * Every condition is a must clause: the case digest, an optional file name, status_kwd 1 and a
     * chunk_txt match.
     */
    private String buildQueryByCaseKeyword(Map<String, Object> params) {
        List<Map<String, Object>> mustClauses = new ArrayList<>();
        List<Map<String, Object>> shouldClauses = new ArrayList<>();
        List<Map<String, Object>> mustNotClauses = new ArrayList<>();

        String caseNo = params.get("caseNo").toString();
        String content = params.get("content").toString();
        // kd_id must equal DigestUtils.md5Hex of the case number, the lowercase 32-digit hex
        // digest of its UTF-8 bytes, so indexed chunks have to store the same digest.
        mustClauses.add(Collections.singletonMap("term", Collections.singletonMap("kd_id", DigestUtils.md5Hex(caseNo))));
        String fileName = params.getOrDefault("fileName","").toString();
        if (!"".equals(fileName)) {
            // An empty "fileName" is treated like an absent one. The phrase match on the analyzed
            // file_name_txt accepts names that contain the given phrase.
            mustClauses.add(Collections.singletonMap("match_phrase", Collections.singletonMap("file_name_txt", fileName)));
        }
        mustClauses.add(Collections.singletonMap("term", Collections.singletonMap("status_kwd", 1)));
        Map<String, Object> matchQuery = new HashMap<>();
        matchQuery.put("query", content);
        // The match names the ik_max_word analyzer explicitly, so that analyzer has to exist on
        // the cluster for the query to run.
        matchQuery.put("analyzer", "ik_max_word");
        mustClauses.add(Collections.singletonMap("match", Collections.singletonMap("chunk_txt", matchQuery)));

        QueryBuilder queryBuilder = new QueryBuilder();
        queryBuilder.boolMustWithShouldQuery(mustClauses, shouldClauses, mustNotClauses);
        log.info(queryBuilder.build());
        return queryBuilder.build();
    }

    /**
     * Per-vector kNN search in the case's index, producing the same map shape as the keyword path,
     * including file_url from the file table and chunk_txt copied to content_txt.
     */
    private List<Map<String, Object>> processVectorsByCaseSemantic(List<List<Double>> vectorList, Map<String, Object> params) {
        List<Map<String, Object>> esList = new ArrayList<>();
        ClientBase clientBase = clientConfig.getClient(clientType);
        try {
            String index = getIndex(params.get("caseNo").toString());
            for (List<Double> vector : vectorList) {
                String esResponse = clientBase.executeQuery(index, buildQueryByCaseSemantic(params, vector));
                JSONObject jsonObject = JSONObject.parseObject(esResponse);
                if (isQuerySuccessful(jsonObject)) {
                    JSONArray jsonArray = jsonObject.getJSONObject("hits").getJSONArray("hits");
                    for (int i = 0; i < jsonArray.size(); i++) {
                        JSONObject hit = jsonArray.getJSONObject(i);
                        JSONObject source = hit.getJSONObject("_source");

                        Map<String, Object> map = new HashMap<>();
                        map.put("score", hit.getDouble("_score"));
                        String fileId = source.getString("doc_id");
                        map.put("doc_id", fileId);
                        KmFile kmFile = kmFileMapper.selectById(fileId);
                        if (kmFile != null) {
                            map.put("file_url", kmFile.getUrl());
                        }
                        map.put("file_name_txt", source.getString("file_name_txt"));
                        map.put("page_num_int", source.getString("page_num_int"));
                        map.put("content_txt", source.getString("chunk_txt"));
                        esList.add(map);
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (clientBase != null) {
                clientBase.disconnect();
            }
        }
        return esList;
    }

    /**
     * kNN-only request on the case index, filtered by buildKnnFiltersByCaseSemantic.
     */
    private String buildQueryByCaseSemantic(Map<String, Object> params, List<Double> vector) {
        QueryBuilder queryBuilder = new QueryBuilder();
        List<Map<String, Object>> filters = buildKnnFiltersByCaseSemantic(params);
        queryBuilder.knnQuery(getVectorField(vector), vector, 10, 100, filters);
        log.info(queryBuilder.build());
        return queryBuilder.build();
    }

    /**
     * Filters on the case digest, an optional file name (skipped when empty) and status_kwd 1.
     * "caseNo" is mandatory.
     */
    private List<Map<String, Object>> buildKnnFiltersByCaseSemantic(Map<String, Object> params) {
        List<Map<String, Object>> filters = new ArrayList<>();
        String caseNo = params.get("caseNo").toString();
        filters.add(Collections.singletonMap("term", Collections.singletonMap("kd_id", DigestUtils.md5Hex(caseNo))));
        String fileName = params.getOrDefault("fileName","").toString();
        if (!"".equals(fileName)) {
            filters.add(Collections.singletonMap("match_phrase", Collections.singletonMap("file_name_txt", fileName)));
        }
        filters.add(Collections.singletonMap("term", Collections.singletonMap("status_kwd", 1)));
        return filters;
    }

    /**
     * Hybrid search inside one case. Reranking is skipped unless "isRank" is exactly "true", which
     * is the default.
     */
    private List<Map<String, Object>> hybridSearchByCase(Map<String, Object> params) {
        try {
            String embeddingResponse = HttpUtils.httpPost(embeddingUrl, createEmbeddingParams(params));
            List<List<Double>> vectorList = jsonToListOfDouble(embeddingResponse);
            List<Map<String, Object>> esList = processVectorsByCaseHybrid(vectorList, params);

            String isRank = params.getOrDefault("isRank", "true").toString();
            if (!"true".equals(isRank)) return esList;

            String rankingResponse = HttpUtils.httpPost(rankingUrl, createRankingParams(params, esList));
            JSONObject rankingJsonObject = JSONObject.parseObject(rankingResponse);
            JSONArray rankingScoresJsonArray = rankingJsonObject.getJSONArray("ranking_scores");
            return rankAndPackageResults(esList, rankingScoresJsonArray);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Per-vector hybrid search in the case's index, producing the same map shape as the other case
     * paths.
     */
    private List<Map<String, Object>> processVectorsByCaseHybrid(List<List<Double>> vectorList, Map<String, Object> params) {
        List<Map<String, Object>> esList = new ArrayList<>();
        ClientBase clientBase = clientConfig.getClient(clientType);
        try {
            String index = getIndex(params.get("caseNo").toString());
            for (List<Double> vector : vectorList) {
                String esResponse = clientBase.executeQuery(index, buildQueryByCaseHybrid(params, vector));
                JSONObject jsonObject = JSONObject.parseObject(esResponse);
                if (isQuerySuccessful(jsonObject)) {
                    JSONArray jsonArray = jsonObject.getJSONObject("hits").getJSONArray("hits");
                    for (int i = 0; i < jsonArray.size(); i++) {
                        JSONObject hit = jsonArray.getJSONObject(i);
                        JSONObject source = hit.getJSONObject("_source");

                        Map<String, Object> map = new HashMap<>();
                        map.put("score", hit.getDouble("_score"));
                        String fileId = source.getString("doc_id");
                        map.put("doc_id", fileId);
                        KmFile kmFile = kmFileMapper.selectById(fileId);
                        if (kmFile != null) {
                            map.put("file_url", kmFile.getUrl());
                        }
                        map.put("file_name_txt", source.getString("file_name_txt"));
                        map.put("page_num_int", source.getString("page_num_int"));
                        map.put("content_txt", source.getString("chunk_txt"));
                        esList.add(map);
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (clientBase != null) {
                clientBase.disconnect();
            }
        }
        return esList;
    }

    /**
     * Unlike the statute hybrid query, the case digest, file name and status conditions appear
     * both in the bool part and in the kNN filters, so both sides stay inside the case.
     */
    private String buildQueryByCaseHybrid(Map<String, Object> params, List<Double> vector) {
        List<Map<String, Object>> mustClauses = new ArrayList<>();
        List<Map<String, Object>> shouldClauses = new ArrayList<>();
        List<Map<String, Object>> mustNotClauses = new ArrayList<>();

        String caseNo = params.get("caseNo").toString();
        String content = params.get("content").toString();
        mustClauses.add(Collections.singletonMap("term", Collections.singletonMap("kd_id", DigestUtils.md5Hex(caseNo))));
        String fileName = params.getOrDefault("fileName","").toString();
        if (!"".equals(fileName)) {
            mustClauses.add(Collections.singletonMap("match_phrase", Collections.singletonMap("file_name_txt", fileName)));
        }
        mustClauses.add(Collections.singletonMap("term", Collections.singletonMap("status_kwd", 1)));
        Map<String, Object> matchQuery = new HashMap<>();
        matchQuery.put("query", content);
        matchQuery.put("analyzer", "ik_max_word");
        mustClauses.add(Collections.singletonMap("match", Collections.singletonMap("chunk_txt", matchQuery)));

        QueryBuilder queryBuilder = new QueryBuilder();
        queryBuilder.boolMustWithShouldQuery(mustClauses, shouldClauses, mustNotClauses);
        List<Map<String, Object>> filters = buildKnnFiltersByCaseHybrid(params);
        queryBuilder.knnQuery(getVectorField(vector), vector, 10, 100, filters);
        log.info(queryBuilder.build());
        return queryBuilder.build();
    }

    /**
     * Builds the same filter list as buildKnnFiltersByCaseSemantic, used as the kNN filter of the
     * hybrid case query.
     */
    private List<Map<String, Object>> buildKnnFiltersByCaseHybrid(Map<String, Object> params) {
        List<Map<String, Object>> filters = new ArrayList<>();
        String caseNo = params.get("caseNo").toString();
        filters.add(Collections.singletonMap("term", Collections.singletonMap("kd_id", DigestUtils.md5Hex(caseNo))));
        String fileName = params.getOrDefault("fileName","").toString();
        if (!"".equals(fileName)) {
            filters.add(Collections.singletonMap("match_phrase", Collections.singletonMap("file_name_txt", fileName)));
        }
        filters.add(Collections.singletonMap("term", Collections.singletonMap("status_kwd", 1)));
        return filters;
    }

    /**
     * Runs one query per comma-separated provision, matching titles_ws with status_kwd 1 and
     * asking for a single hit. Provisions without a hit add nothing, so the output position does
     * not map back to the input position.
     */
    @Override
    public List<Map<String, Object>> searchByProvision(Map<String, Object> params) {
        List<Map<String, Object>> list = new ArrayList<>();
        String[] provisions = params.get("provision").toString().split(",");
        ClientBase client = clientConfig.getClient(clientType);
        try {
            for (String provision : provisions) {
                List<Map<String, Object>> clauses = new ArrayList<>();
                clauses.add(Collections.singletonMap("match", Collections.singletonMap("titles_ws", provision)));
                clauses.add(Collections.singletonMap("term", Collections.singletonMap("status_kwd", 1)));
                QueryBuilder query = new QueryBuilder();
                String build = query.boolQuery(clauses, null, null, null)
                        .size(1)
                        .build();
                log.info("build: " + build);
                String response = client.executeQuery(lawIndex, build);
                JSONObject jsonObject = JSONObject.parseObject(response);
                if (isQuerySuccessful(jsonObject)) {
                    JSONArray jsonArray = jsonObject.getJSONObject("hits").getJSONArray("hits");
                    int hits = jsonArray.size();
                    for (int i = 0; i < hits; i++) {
                        Map<String, Object> map = new HashMap<>();
                        JSONObject hitObject = jsonArray.getJSONObject(i);
                        JSONObject sourceObject = hitObject.getJSONObject("_source");
                        map.put("doc_id", sourceObject.getString("doc_id"));
                        map.put("file_name_txt", sourceObject.getString("file_name_txt"));
                        map.put("titles_ws", sourceObject.getString("titles_ws"));
                        map.put("page_num_int", sourceObject.getString("page_num_int"));
                        map.put("content_txt", sourceObject.getString("content_txt"));
                        map.put("sxx_kwd", sourceObject.getString("sxx_kwd"));
                        map.put("sxrq_dt", sourceObject.getString("sxrq_dt"));
                        // With size 1, "total" is 1 on every map that gets added.
                        map.put("total", hits);
                        list.add(map);
                    }
                }
            }
            return list;
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (client != null) {
                client.disconnect();
            }
        }
    }

    /**
     * Each of the five keys is optional, and an absent key adds no clause. Values are cast to
     * String, so a non-String value throws ClassCastException. Status and rank are matched as
     * single terms here, not as comma lists as in the hybrid search.
     */
    @Override
    public List<Map<String, Object>> lawSearch(Map<String, Object> params) {
        List<Map<String, Object>> list = new ArrayList<>();
        String titlesWs = (String) params.getOrDefault("titles_ws", null);
        String contentTxt = (String) params.getOrDefault("content_txt", null);
        String statusFullKwd = (String) params.getOrDefault("status_full_kwd", null);
        String rankKwd = (String) params.getOrDefault("rank_kwd", null);
        String noTxt = (String) params.getOrDefault("no_txt", null);
        List<Map<String, Object>> clauses = new ArrayList<>();
        if (titlesWs != null) {
            clauses.add(Collections.singletonMap("match_phrase",
                    Collections.singletonMap("titles_ws", titlesWs)));
        }
        if (contentTxt != null) {
            clauses.add(Collections.singletonMap("match_phrase", Collections.singletonMap("content_txt", contentTxt)));
        }
        if (statusFullKwd != null) {
            clauses.add(Collections.singletonMap("term", Collections.singletonMap("status_full_kwd", statusFullKwd)));
        }
        if (rankKwd != null) {
            clauses.add(Collections.singletonMap("term", Collections.singletonMap("rank_kwd", rankKwd)));
        }
        if (noTxt != null) {
            clauses.add(Collections.singletonMap("match_phrase", Collections.singletonMap("no_txt", noTxt)));
        }
        QueryBuilder query = new QueryBuilder();
        // Leaves the two vector fields out of _source so the arrays are not returned; only the
        // 1024-dimension field names are listed.
        List<String> excludeFields = new ArrayList<>();
        excludeFields.add("q_1024_vec");
        excludeFields.add("q_title_1024_vec");
        String build = query.boolQuery(clauses, null, null, null)
                .excludeFields(excludeFields)
                .build();
        log.info("build: " + build);
        ClientBase client = clientConfig.getClient(clientType);
        try {
            JSONObject jsonObject = JSONObject.parseObject(client.executeQuery(lawIndex, build));
            if (isQuerySuccessful(jsonObject)) {
                JSONArray jsonArray = jsonObject.getJSONObject("hits").getJSONArray("hits");
                for (int i = 0; i < jsonArray.size(); i++) {
                    // Adds the raw _source objects, which fastjson's JSONObject exposes as a Map,
                    // so every stored field except the excluded vectors reaches the caller.
                    list.add(jsonArray.getJSONObject(i).getJSONObject("_source"));
                }
            }
            return list;
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            client.disconnect();
        }
    }

    /**
     * Searches the question-and-answer index. Hybrid requests match question_txt and run kNN on
     * the content vector, and the reranking step scores question_txt instead of content_txt.
     */
    @Override
    public List<Map<String, Object>> fadaSearchByContent(Map<String, Object> params) {
        try {
            String embeddingResponse = HttpUtils.httpPost(embeddingUrl, createEmbeddingParams(params));
            List<List<Double>> vectorList = jsonToListOfDouble(embeddingResponse);
            List<Map<String, Object>> esList = processVectorsByFada(vectorList, params);

            String isRank = params.getOrDefault("isRank", "true").toString();
            if (!"true".equals(isRank)) return esList;

            String rankingResponse = HttpUtils.httpPost(rankingUrl, createRankingParamsFada(params, esList));
            JSONObject rankingJsonObject = JSONObject.parseObject(rankingResponse);
            JSONArray rankingScoresJsonArray = rankingJsonObject.getJSONArray("ranking_scores");
            return rankAndPackageResults(esList, rankingScoresJsonArray);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Keeps each hit's whole _source, adds the engine score and drops q_1024_vec. The result maps
     * therefore carry whatever fields the index stores.
     */
    private List<Map<String, Object>> processVectorsByFada(List<List<Double>> vectorList, Map<String, Object> params) {
        List<Map<String, Object>> esList = new ArrayList<>();
        ClientBase clientBase = clientConfig.getClient(clientType);
        try {
            for (List<Double> vector : vectorList) {
                String esResponse = clientBase.executeQuery(fadaIndex, buildQueryByFada(params, vector));
                JSONObject jsonObject = JSONObject.parseObject(esResponse);
                if (isQuerySuccessful(jsonObject)) {
                    JSONArray jsonArray = jsonObject.getJSONObject("hits").getJSONArray("hits");
                    for (int i = 0; i < jsonArray.size(); i++) {
                        JSONObject hit = jsonArray.getJSONObject(i);
                        JSONObject source = hit.getJSONObject("_source");

                        source.put("score", hit.getDouble("_score"));
                        source.remove("q_1024_vec");
                        esList.add(source);
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (clientBase != null) {
                clientBase.disconnect();
            }
        }
        return esList;
    }

    /**
     * "content" is mandatory and must match question_txt in the bool part. The kNN side is
     * filtered only by an optional exact file name, and ten hits are requested.
     */
    private String buildQueryByFada(Map<String, Object> params, List<Double> vector) {
        List<Map<String, Object>> mustClauses = new ArrayList<>();
        List<Map<String, Object>> shouldClauses = new ArrayList<>();
        List<Map<String, Object>> mustNotClauses = new ArrayList<>();

        String content = params.get("content").toString();
        mustClauses.add(Collections.singletonMap("match", Collections.singletonMap("question_txt", content)));

        QueryBuilder queryBuilder = new QueryBuilder();
        queryBuilder.boolMustWithShouldQuery(mustClauses, shouldClauses, mustNotClauses);
        List<Map<String, Object>> filters = buildKnnFilters(params);
        queryBuilder.knnQuery(getVectorField(vector), vector, 10, 100, filters);
        log.info(queryBuilder.build());
        return queryBuilder.size(10).build();
    }

    private String createRankingParamsFada(Map<String, Object> params, List<Map<String, Object>> esList) {
        try {
            Map<String, Object> rankingParams = new HashMap<>();
            String content = params.get("content").toString();
            rankingParams.put("query", content);
            rankingParams.put("candidate", getVCandidateFada(esList));

            return objectMapper.writeValueAsString(rankingParams);
        } catch (JsonProcessingException e) {
            log.error("Error during chunking process", e.getMessage());
            throw new RuntimeException("Failed to process chunks", e);
        }
    }

    /**
     * Every hit must carry question_txt; a null value throws NullPointerException and fails the
     * search.
     */
    private List<String> getVCandidateFada(List<Map<String, Object>> esList) {
        return esList.stream()
                .map(m -> m.get("question_txt").toString())
                .collect(Collectors.toList());
    }

    /**
     * Returns every statute chunk whose doc_id equals params "id", as its full _source with the
     * engine score added and both vector fields removed. A missing "id" throws
     * NullPointerException.
     */
    @Override
    public List<Map<String, Object>> lawSearchById(Map<String, Object> params) {
        List<Map<String, Object>> list = new ArrayList<>();
        String id = params.get("id").toString();
        ClientBase client = clientConfig.getClient(clientType);
        try {
            List<Map<String, Object>> clauses = new ArrayList<>();
            clauses.add(Collections.singletonMap("term", Collections.singletonMap("doc_id", id)));
            QueryBuilder query = new QueryBuilder();
            String build = query.boolQuery(clauses, null, null, null)
                    .build();
            String response = client.executeQuery(lawIndex, build);
            JSONObject jsonObject = JSONObject.parseObject(response);
            if (isQuerySuccessful(jsonObject)) {
                JSONArray jsonArray = jsonObject.getJSONObject("hits").getJSONArray("hits");
                int hits = jsonArray.size();
                for (int i = 0; i < hits; i++) {
                    JSONObject hitObject = jsonArray.getJSONObject(i);
                    JSONObject sourceObject = hitObject.getJSONObject("_source");
                    sourceObject.put("score", hitObject.getDouble("_score"));
                    sourceObject.remove("q_1024_vec");
                    sourceObject.remove("q_title_1024_vec");
                    list.add(sourceObject);
                }
            }
            return list;
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (client != null) {
                client.disconnect();
            }
        }
    }

    /**
     * Same as lawSearchById but against the question-and-answer index, keyed on data_id and
     * removing only q_1024_vec.
     */
    @Override
    public List<Map<String, Object>> fadaSearchById(Map<String, Object> params) {
        List<Map<String, Object>> list = new ArrayList<>();
        String id = params.get("id").toString();
        ClientBase client = clientConfig.getClient(clientType);
        try {
            List<Map<String, Object>> clauses = new ArrayList<>();
            clauses.add(Collections.singletonMap("term", Collections.singletonMap("data_id", id)));
            QueryBuilder query = new QueryBuilder();
            String build = query.boolQuery(clauses, null, null, null)
                    .build();
            String response = client.executeQuery(fadaIndex, build);
            JSONObject jsonObject = JSONObject.parseObject(response);
            if (isQuerySuccessful(jsonObject)) {
                JSONArray jsonArray = jsonObject.getJSONObject("hits").getJSONArray("hits");
                int hits = jsonArray.size();
                for (int i = 0; i < hits; i++) {
                    JSONObject hitObject = jsonArray.getJSONObject(i);
                    JSONObject sourceObject = hitObject.getJSONObject("_source");
                    sourceObject.put("score", hitObject.getDouble("_score"));
                    sourceObject.remove("q_1024_vec");
                    list.add(sourceObject);
                }
            }
            return list;
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (client != null) {
                client.disconnect();
            }
        }
    }

    /**
     * Pages the active (status 1) file categories of one knowledge, newest first. Scope comes from
     * the first non-null of department, tenant and user id, so with both a department and a user
     * id set, only depart_id filters. A non-empty name, trimmed, is matched as a substring.
     */
    @Override
    public IPage<KmFileDcg> selectFadaList(KmFileDcg kmFileDcg) {
        QueryWrapper<KmFileDcg> wrapper = new QueryWrapper<>();
        if (kmFileDcg.getDepartId() != null) {
            wrapper.eq("depart_id", kmFileDcg.getDepartId());
        } else if (kmFileDcg.getTenantId() != null) {
            wrapper.eq("tenant_id", kmFileDcg.getTenantId());
        } else if (kmFileDcg.getUserId() != null) {
            wrapper.eq("user_id", kmFileDcg.getUserId());
        }
        if (!"".equals(kmFileDcg.getName()) && kmFileDcg.getName() != null) {
            wrapper.like("name", "%".concat(kmFileDcg.getName().trim()).concat("%"));
        }
        wrapper.eq("knowledge_id", kmFileDcg.getKnowledgeId());
        wrapper.eq("status", 1);
        wrapper.orderByDesc("create_time");
        return kmFileDcgMapper.selectPage(kmFileDcg.getPage(), wrapper);
    }

    /**
     * Returns every file row whose file_dcg_id equals the id carried by the argument, with no
     * status filter or paging.
     */
    @Override
    public List<KmFile> getFadaByFileDcgId(KmFile kmFile) {
        String fileDcgId = kmFile.getFileDcgId();
        QueryWrapper<KmFile> wrapper = new QueryWrapper<>();
        wrapper.eq("file_dcg_id", fileDcgId);
        return kmFileMapper.selectList(wrapper);
    }

}
