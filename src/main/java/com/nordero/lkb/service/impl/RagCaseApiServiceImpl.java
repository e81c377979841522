/*
 * Serves similar-case search, document chunk lookup and file re-parsing over a search index, a
 * relational store and a message queue. The search methods take a parameter map whose type value
 * picks full-text, knn semantic or hybrid retrieval. The vector paths post the query text to an
 * embedding endpoint, run one index query per returned vector, then post the hits to a ranking
 * endpoint and reorder them by its scores. The full-text paths count matches first, then fetch one
 * page and map each hit to a KmFileDcg row by title and case number. Which text is embedded, which
 * vector field is searched and which text is reranked all follow the same order of precedence:
 * fact, then claim, then content.
 */
package com.nordero.lkb.service.impl;

import cn.hutool.core.io.IoUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nordero.lkb.client.ClientBase;
import com.nordero.lkb.common.Constants;
import com.nordero.lkb.config.ClientConfig;
import com.nordero.lkb.entity.IdgCase;
import com.nordero.lkb.entity.IdgCaseSourceFile;
import com.nordero.lkb.entity.IdgCodeCourt;
import com.nordero.lkb.entity.KmFile;
import com.nordero.lkb.entity.KmFileDcg;
import com.nordero.lkb.mapper.IdgCaseMapper;
import com.nordero.lkb.mapper.IdgCaseSourceFileMapper;
import com.nordero.lkb.mapper.IdgCodeCourtMapper;
import com.nordero.lkb.mapper.KmFileDcgMapper;
import com.nordero.lkb.mapper.KmFileMapper;
import com.nordero.lkb.service.IIdgCodeCourtService;
import com.nordero.lkb.service.RagCaseApiService;
import com.nordero.lkb.util.HttpUtils;
import com.nordero.lkb.util.QueryBuilder;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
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

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Spring bean registered under an explicit name. Its injected fields are set once at startup and
 * only read afterwards, so concurrent calls share no mutable state beyond the clients each call
 * opens and disconnects itself.
 */
@Service("ragCaseApiService")
public class RagCaseApiServiceImpl implements RagCaseApiService {

    private static final Logger log = LoggerFactory.getLogger(RagCaseApiServiceImpl.class);

    /**
     * One Jackson mapper serves every request: it writes the embedding and ranking request bodies
     * and reads the embedding vectors. It is never reconfigured here.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Index queried by the public fullTextSearch for types 3 and 5.
     */
    @Value("${rag.caseIndex}")
    private String caseIndex;

    /**
     * Index queried by the public fullTextSearch for types 4 and 6.
     */
    @Value("${rag.caseWenShuIndex}")
    private String caseWenShuIndex;

    /**
     * Index used by both similar-case full-text searches and by all four vector pipelines.
     */
    @Value("${rag.similarCasesIndex}")
    private String similarCasesIndex;

    /**
     * Key handed to ClientConfig.getClient to pick the search client for each request.
     */
    @Value("${lkb.search.clientType}")
    private String clientType;

    @Autowired
    private ClientConfig clientConfig;

    /**
     * Endpoint that receives a JSON body holding a text_list array and must answer with a JSON
     * array of numeric arrays, the shape jsonToListOfDouble parses.
     */
    @Value("${rag.embeddingUrl}")
    private String embeddingUrl;

    /**
     * Endpoint that receives query and candidate fields and must return ranking_scores with one
     * number per candidate, in candidate order. rankAndPackageResults discards everything when the
     * counts differ.
     */
    @Value("${rag.rankingUrl}")
    private String rankingUrl;

    /**
     * Case-number pattern shared by getIndex and fileRetrieval. Group 1 is the digits inside the
     * leading parentheses. Group 2 is the first run of CJK characters plus the digits after it.
     * The rest must be more CJK characters, digits and the 号 character. Setting rag.indexPattern
     * overrides this default.
     */
    @Value("${rag.indexPattern:\\((\\d+)\\)([\\u4e00-\\u9fa5]+\\d+)[\\u4e00-\\u9fa5]+\\d+号}")
    private String indexPattern;

    @Autowired
    private IdgCaseMapper idgCaseMapper;

    @Autowired
    private IdgCaseSourceFileMapper idgCaseSourceFileMapper;

    @Autowired
    private IdgCodeCourtMapper idgCodeCourtMapper;

    @Autowired
    private KmFileMapper kmFileMapper;

    @Autowired
    private KmFileDcgMapper kmFileDcgMapper;

    /**
     * Court lookup used by getIndex. fileRetrieval reads the same table through idgCodeCourtMapper
     * instead.
     */
    @Autowired
    private IIdgCodeCourtService iIdgCodeCourtService;

    /**
     * Publishes the file-parse messages built in fileRetrieval.
     */
    @Autowired
    private RabbitTemplate rabbitTemplate;

    @Override
    public <T> Object searchByCaseContent(Map<String, Object> params) {
        // type picks the strategy: 1 runs paged full-text search and 2 runs knn semantic search
        // with reranking. Any other number, including the default 3, runs the hybrid lexical plus
        // knn search with reranking. A value that is not an integer string makes parseInt throw
        // NumberFormatException.
        int type = Integer.parseInt(params.getOrDefault("type", 3).toString());
        if (type == 1) {
            return fullTextSearchByCase(params);
        } else if (type == 2) {
            return semanticSearchByCase(params);
        }
        return hybridSearchByCase(params);
    }

    /**
     * causeName and content are required here, because toString is called on them directly and a
     * missing key throws. Matches are counted first, and the paged query runs only when the count
     * is positive, so an empty result costs a single request.
     */
    private IPage<?> fullTextSearchByCase(Map<String, Object> params) {
        // from and size feed both the Page object and the index query; their defaults are 0 and
        // 10.
        int from = Integer.parseInt(params.getOrDefault("from", 0).toString());
        int size = Integer.parseInt(params.getOrDefault("size", 10).toString());
        IPage<KmFileDcg> page = new Page<>(from, size);
        List<KmFileDcg> fileDcgs = new ArrayList<>();
        String causeName = params.get("causeName").toString();
        String content = params.get("content").toString();
        // The client is obtained before the try block, so the finally below releases it whether
        // the queries succeed or throw.
        ClientBase client = clientConfig.getClient(clientType);
        try {
            List<Map<String, Object>> clauses = new ArrayList<>();
            // Both clauses are required. The first is an exact phrase on the cause keyword. The
            // second is a best_fields multi_match of content over all fields with fuzziness 0, so
            // terms must match without edits.
            clauses.add(Collections.singletonMap("match_phrase", Collections.singletonMap("case_cause_kwd", causeName)));
            Map<String, Object> multiMatchQuery = new HashMap<>();
            multiMatchQuery.put("query", content);
            multiMatchQuery.put("type", "best_fields");
            multiMatchQuery.put("fields", Arrays.asList("*"));
            multiMatchQuery.put("fuzziness", "0");
            clauses.add(Collections.singletonMap("multi_match", multiMatchQuery));
            QueryBuilder query = new QueryBuilder();
            // The count body is built from the same clauses, so total and the paged hits describe
            // the same match set. Its top-level size key is removed from the JSON before it goes
            // to getCount.
            String countBuild = query.boolQuery(clauses, null, null, null).build();
            JsonElement jsonElement = JsonParser.parseString(countBuild);
            JsonObject buildObject = jsonElement.getAsJsonObject();
            buildObject.remove("size");
            String countResponse = client.getCount(similarCasesIndex, buildObject.toString());
            JSONObject countJsonObject = JSONObject.parseObject(countResponse);
            // total is read from the count field of the response. A missing field makes
            // parseInt(null) throw, which the catch below wraps.
            int total = Integer.parseInt(countJsonObject.getString("count"));
            if (total > 0) {
                // The search request reuses the clauses of the count request and adds from and
                // size for paging.
                String build = query.boolQuery(clauses, null, null, null).from(from).size(size).build();
                String response = client.executeQuery(similarCasesIndex, build);
                JSONObject jsonObject = JSONObject.parseObject(response);
                // An error response, or one without hits, leaves the record list empty while total
                // keeps the counted value.
                if (isQuerySuccessful(jsonObject)) {
                    JSONArray jsonArray = jsonObject.getJSONObject("hits").getJSONArray("hits");
                    int hits = jsonArray.size();
                    for (int i = 0; i < hits; i++) {
                        JSONObject hitObject = jsonArray.getJSONObject(i);
                        JSONObject source = hitObject.getJSONObject("_source");
                        String name = source.getString("case_title_txt");
                        String code = source.getString("case_no_txt");
                        // Each hit is mapped back to a KmFileDcg row whose name equals the hit
                        // title and whose code equals its case number. selectOne expects at most
                        // one such row. Hits with no row are skipped, so records can hold fewer
                        // items than size.
                        QueryWrapper<KmFileDcg> wrapper = new QueryWrapper<>();
                        wrapper.eq("name", name).eq("code", code);
                        KmFileDcg kmFileDcg = kmFileDcgMapper.selectOne(wrapper);
                        if (kmFileDcg != null) {
                            fileDcgs.add(kmFileDcg);
                        }
                    }
                }
            }

            // Records come in hit order. total is the index count, not the number of rows found,
            // so the two can differ.
            page.setRecords(fileDcgs);
            page.setTotal(total);
            return page;
        } catch (Exception e) {
            // Any failure is rethrown unchecked, with the original exception as its cause.
            throw new RuntimeException(e);
        } finally {
            if (client != null) {
                client.disconnect();
            }
        }
    }

    /**
     * Embeds the chosen text, runs one knn query per returned vector, and sends the facts summary
     * of every hit to the ranking endpoint. It returns the hits reordered by the ranking scores. A
     * failure at any step surfaces as a RuntimeException.
     */
    private List<Map<String, Object>> semanticSearchByCase(Map<String, Object> params) {
        try {
            //调用embedding接口获取向量
            String embeddingResponse = HttpUtils.httpPost(embeddingUrl, createEmbeddingParams(params));
            // 将返回的向量转为二维数组向量集合。
            List<List<Double>> vectorList = jsonToListOfDouble(embeddingResponse);
            // 遍历向量集合，进行knn语义检索
            List<Map<String, Object>> esList = processVectorsBySemantic(vectorList, params);
            // 调用rerank接口排序
            String rankingResponse = HttpUtils.httpPost(rankingUrl, createRankingParams(params, esList));
            // A response without ranking_scores yields null here, which rankAndPackageResults
            // turns into an empty list.
            JSONObject rankingJsonObject = JSONObject.parseObject(rankingResponse);
            JSONArray rankingScoresJsonArray = rankingJsonObject.getJSONArray("ranking_scores");
            // rerank排序最终结果
            return rankAndPackageResults(esList, rankingScoresJsonArray);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Follows the same steps as semanticSearchByCase, except that each per-vector query combines a
     * bool query with the knn clause and is capped at five hits.
     */
    private List<Map<String, Object>> hybridSearchByCase(Map<String, Object> params) {
        try {
            //调用embedding接口获取向量
            String embeddingResponse = HttpUtils.httpPost(embeddingUrl, createEmbeddingParams(params));
            // 将返回的向量转为二维数组向量集合。
            List<List<Double>> vectorList = jsonToListOfDouble(embeddingResponse);
            // 遍历向量集合，进行knn混合检索
            List<Map<String, Object>> esList = processVectorsByHybrid(vectorList, params);
            // 调用rerank接口排序
            String rankingResponse = HttpUtils.httpPost(rankingUrl, createRankingParams(params, esList));
            JSONObject rankingJsonObject = JSONObject.parseObject(rankingResponse);
            JSONArray rankingScoresJsonArray = rankingJsonObject.getJSONArray("ranking_scores");
            // rerank排序最终结果
            return rankAndPackageResults(esList, rankingScoresJsonArray);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 构建语义检索的es查询语句
     */
    private String buildQueryBySemantic(Map<String, Object> params, List<Double> vector) {
        // The vector field comes from the same precedence used to pick the embedded text. The
        // filters are the same ones that buildQueryByHybrid adds as must clauses.
        QueryBuilder queryBuilder = new QueryBuilder();
        List<Map<String, Object>> filters = buildKnnFilters(params);
        // 10 and 100 are passed to knnQuery as fixed values for every request.
        queryBuilder.knnQuery(getVectorField(params, vector), vector, 10, 100, filters);
        return queryBuilder.build();
    }

    /**
     * 构建混合检索的es查询语句
     */
    private String buildQueryByHybrid(Map<String, Object> params, List<Double> vector) {

        // Only mustClauses receives entries. The should, must-not and filter lists stay empty but
        // are still handed to boolQuery.
        List<Map<String, Object>> mustClauses = new ArrayList<>();
        List<Map<String, Object>> shouldClauses = new ArrayList<>();
        List<Map<String, Object>> mustNotClauses = new ArrayList<>();
        List<Map<String, Object>> filter = new ArrayList<>();
        // A missing or empty causeName adds no clause, unlike the full-text paths, where causeName
        // is required.
        String causeName = params.getOrDefault("causeName", "").toString();
        if (!"".equals(causeName)) {
            mustClauses.add(Collections.singletonMap("match_phrase", Collections.singletonMap("case_cause_kwd", causeName)));
        }
        // The cast relies on the caller passing a list of Integer; other element types fail in the
        // loop. As in buildKnnFilters, a 0 adds no term, so the default list [0] leaves all sources
        // open.
        List<Integer> list = (List<Integer>) params.getOrDefault("originType", Arrays.asList(0));
        for (Integer originType : list) {
            if (originType != 0) {
                // Example: originType [1, 2] adds two must terms, source_int 1 and source_int 2.
                mustClauses.add(Collections.singletonMap("term", Collections.singletonMap("source_int", originType)));
            }
        }

        QueryBuilder queryBuilder = new QueryBuilder();
        // The bool clauses repeat the knn filters, so the lexical side and the vector side are
        // limited by the same cause and source conditions.
        queryBuilder.boolQuery(mustClauses, shouldClauses, mustNotClauses, filter);
        List<Map<String, Object>> filters = buildKnnFilters(params);
        queryBuilder.knnQuery(getVectorField(params, vector), vector, 10, 100, filters);
        // The query is built once for the log and again for sending. Both builds carry size 5,
        // which caps each per-vector request at five hits.
        log.info(queryBuilder.size(5).build());
        return queryBuilder.size(5).build();
    }

    /**
     * Builds the knn filter list with the same rules as buildQueryByHybrid's must clauses. A
     * non-empty causeName adds an exact phrase on case_cause_kwd, and each non-zero originType
     * adds one term on source_int. With neither given, the list is empty.
     */
    private List<Map<String, Object>> buildKnnFilters(Map<String, Object> params) {
        List<Map<String, Object>> filters = new ArrayList<>();
        String causeName = params.getOrDefault("causeName", "").toString();
        if (!"".equals(causeName)) {
            filters.add(Collections.singletonMap("match_phrase", Collections.singletonMap("case_cause_kwd", causeName)));
        }
        List<Integer> list = (List<Integer>) params.getOrDefault("originType", Arrays.asList(0));
        for (Integer originType : list) {
            if (originType != 0) {
                filters.add(Collections.singletonMap("term", Collections.singletonMap("source_int", originType)));
            }
        }
        return filters;
    }

    /**
     * 创建embedding接口所需参数。
     */
    private String createEmbeddingParams(Map<String, Object> params) {
        // Chooses the text to embed. A non-empty fact wins, then a non-empty claim, then content,
        // which defaults to an empty string. Example: an empty fact and a set claim give a
        // text_list holding only the claim.
        try {
            Map<String, Object> embeddingParams = new HashMap<>();
            String content = params.getOrDefault("content", "").toString();
            String fact = params.getOrDefault("fact", "").toString();
            String claim = params.getOrDefault("claim", "").toString();
            if (!"".equals(fact)) {
                content = fact;
            } else if (!"".equals(claim)) {
                content = claim;
            }
            // The text is always sent as a one-element array under text_list.
            embeddingParams.put("text_list", new String[]{content});
            return objectMapper.writeValueAsString(embeddingParams);
        } catch (JsonProcessingException e) {
            // A serialization failure is logged and rethrown unchecked.
            log.error("Error during chunking process", e.getMessage());
            throw new RuntimeException("Failed to process chunks", e);
        }
    }

    /**
     * 将字符串数据转称为集合对象。
     *
     * @throws IOException
     */
    private List<List<Double>> jsonToListOfDouble(String jsonString) throws IOException {
        // Jackson throws on any response that is not an array of numeric arrays, and the pipeline
        // callers wrap that in a RuntimeException. An empty array gives no vectors, so no index
        // query runs and the hit list stays empty.
        return objectMapper.readValue(jsonString, new TypeReference<List<List<Double>>>() {
        });
    }

    /**
     * 遍历向量集合，进行knn语义检索
     */
    private List<Map<String, Object>> processVectorsBySemantic(List<List<Double>> vectorList, Map<String, Object> params) {

        // Hits are appended in vector order, then hit order. Cases returned by more than one
        // vector are kept each time.
        List<Map<String, Object>> esList = new ArrayList<>();
        // One client serves all vectors and is disconnected once, in the finally block.
        ClientBase clientBase = clientConfig.getClient(clientType);
        try {
            for (List<Double> vector : vectorList) {
                String esResponse = clientBase.executeQuery(similarCasesIndex, buildQueryBySemantic(params, vector));
                JSONObject jsonObject = JSONObject.parseObject(esResponse);
                //处理检索结果
                if (isQuerySuccessful(jsonObject)) {
                    JSONArray jsonArray = jsonObject.getJSONObject("hits").getJSONArray("hits");
                    for (int i = 0; i < jsonArray.size(); i++) {
                        JSONObject hit = jsonArray.getJSONObject(i);
                        JSONObject source = hit.getJSONObject("_source");
                        Map<String, Object> map = new HashMap<>();
                        // score holds the index score for now; createCombinedList later replaces
                        // it with the ranking score.
                        map.put("score", hit.getDouble("_score"));
                        //小比例库相似案件返回内容
                        map.put("case_id", source.getString("case_id"));
                        map.put("case_dt", source.getString("case_dt"));
                        map.put("case_title_txt", source.getString("case_title_txt"));
                        map.put("case_sub_title_txt", source.getString("case_sub_title_txt"));
                        map.put("case_no_txt", source.getString("case_no_txt"));
                        map.put("case_cause_kwd", source.getString("case_cause_kwd"));
                        map.put("case_type_kwd", source.getString("case_type_kwd"));
                        map.put("case_phases_kwd", source.getString("case_phases_kwd"));
                        map.put("case_original_keywords_txt", source.getString("case_original_keywords_txt"));
                        map.put("judgment_points_txt", source.getString("judgment_points_txt"));
                        map.put("relevant_legal_provisions_txt", source.getString("relevant_legal_provisions_txt"));
                        map.put("case_facts_txt", source.getString("case_facts_txt"));
                        map.put("judgment_result_txt", source.getString("judgment_result_txt"));
                        map.put("judgment_reason_txt", source.getString("judgment_reason_txt"));
                        map.put("case_keywords_txt", source.getString("case_keywords_txt"));
                        map.put("case_facts_summary_txt", source.getString("case_facts_summary_txt"));
                        // getIntValue yields 0 when source_int is absent from the source.
                        map.put("source_int", source.getIntValue("source_int"));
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
     * 遍历向量集合，进行knn混合语义检索
     */
    private List<Map<String, Object>> processVectorsByHybrid(List<List<Double>> vectorList, Map<String, Object> params) {

        List<Map<String, Object>> esList = new ArrayList<>();
        ClientBase clientBase = clientConfig.getClient(clientType);
        try {
            for (List<Double> vector : vectorList) {
                // Logs the client and type before each request, and the raw response after it.
                log.info("clientBase: " + clientBase + " clientType: " + clientType);
                String esResponse = clientBase.executeQuery(similarCasesIndex, buildQueryByHybrid(params, vector));
                log.info("esResponse: " + esResponse + " similarCasesIndex: " + similarCasesIndex);
                JSONObject jsonObject = JSONObject.parseObject(esResponse);
                //处理检索结果
                if (isQuerySuccessful(jsonObject)) {
                    // The mapped field set matches processVectorsBySemantic, so the ranking and
                    // packaging steps treat both pipelines alike.
                    JSONArray jsonArray = jsonObject.getJSONObject("hits").getJSONArray("hits");
                    for (int i = 0; i < jsonArray.size(); i++) {
                        JSONObject hit = jsonArray.getJSONObject(i);
                        JSONObject source = hit.getJSONObject("_source");
                        Map<String, Object> map = new HashMap<>();
                        map.put("score", hit.getDouble("_score"));
                        //小比例库相似案件返回内容
                        map.put("case_id", source.getString("case_id"));
                        map.put("case_dt", source.getString("case_dt"));
                        map.put("case_title_txt", source.getString("case_title_txt"));
                        map.put("case_sub_title_txt", source.getString("case_sub_title_txt"));
                        map.put("case_no_txt", source.getString("case_no_txt"));
                        map.put("case_cause_kwd", source.getString("case_cause_kwd"));
                        map.put("case_type_kwd", source.getString("case_type_kwd"));
                        map.put("case_phases_kwd", source.getString("case_phases_kwd"));
                        map.put("case_original_keywords_txt", source.getString("case_original_keywords_txt"));
                        map.put("judgment_points_txt", source.getString("judgment_points_txt"));
                        map.put("relevant_legal_provisions_txt", source.getString("relevant_legal_provisions_txt"));
                        map.put("case_facts_txt", source.getString("case_facts_txt"));
                        map.put("judgment_result_txt", source.getString("judgment_result_txt"));
                        map.put("judgment_reason_txt", source.getString("judgment_reason_txt"));
                        map.put("case_keywords_txt", source.getString("case_keywords_txt"));
                        map.put("case_facts_summary_txt", source.getString("case_facts_summary_txt"));
                        map.put("source_int", source.getIntValue("source_int"));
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
     * 创建rerank接口所需参数。
     */
    private String createRankingParams(Map<String, Object> params, List<Map<String, Object>> esList) {
        // Uses the same fact, claim, content precedence as createEmbeddingParams, so the ranking
        // query is the text that was embedded.
        try {
            Map<String, Object> rankingParams = new HashMap<>();
            String content = params.getOrDefault("content", "").toString();
            String fact = params.getOrDefault("fact", "").toString();
            String claim = params.getOrDefault("claim", "").toString();
            if (!"".equals(fact)) {
                content = fact;
            } else if (!"".equals(claim)) {
                content = claim;
            }
            rankingParams.put("query", content);
            // Candidates keep esList order, which is how rankAndPackageResults pairs each score
            // with its hit.
            rankingParams.put("candidate", getCandidate(esList));
            return objectMapper.writeValueAsString(rankingParams);
        } catch (JsonProcessingException e) {
            log.error("Error during chunking process", e.getMessage());
            throw new RuntimeException("Failed to process chunks", e);
        }
    }

    /**
     * Every hit must carry case_facts_summary_txt, because toString is called on each value. An
     * empty esList gives an empty candidate list.
     */
    private List<String> getCandidate(List<Map<String, Object>> esList) {
        return esList.stream().map(m -> m.get("case_facts_summary_txt").toString()).collect(Collectors.toList());
    }

    /**
     * Returns an empty list when there are no hits, when ranking_scores is missing, or when the
     * number of scores differs from the number of hits.
     */
    private List<Map<String, Object>> rankAndPackageResults(List<Map<String, Object>> esList, JSONArray rankingScoresJsonArray) {
        if (esList.isEmpty() || rankingScoresJsonArray == null) {
            return Collections.emptyList();
        }

        // Entries that are not numbers count as 0.0 rather than failing the whole ranking.
        List<Double> scoreList = rankingScoresJsonArray.stream()
                .map(item -> item instanceof Number ? ((Number) item).doubleValue() : 0.0)
                .collect(Collectors.toList());

        // Example: three hits with two scores log a warning and return nothing, because no score
        // can be matched reliably to its hit.
        if (esList.size() != scoreList.size()) {
            log.warn("Mismatch in lengths of text and score lists");
            return Collections.emptyList();
        }

        return createCombinedList(esList, scoreList);
    }

    /**
     * Pairs hit i with score i, writes the ranking score into a copy of each hit, and sorts the
     * copies by score, highest first.
     */
    private List<Map<String, Object>> createCombinedList(List<Map<String, Object>> esList, List<Double> scoreList) {
        List<Map<String, Object>> indexedList = IntStream.range(0, esList.size())
                .mapToObj(i -> {
                    // Works on a copy, so the maps in esList keep their index scores.
                    Map<String, Object> item = new HashMap<>(esList.get(i));
                    double score = scoreList.get(i);
                    item.put("score", score);
                    // originalIndex records the position before sorting; the loop below removes it
                    // again.
                    item.put("originalIndex", i);
                    return item;
                })
                .sorted(Comparator.<Map<String, Object>>comparingDouble(m -> m.get("score") instanceof Double ? (Double) m.get("score") : 0.0).reversed())
                .collect(Collectors.toList());

        // In a second pass over the sorted list, content_txt is written back when it is a string,
        // and originalIndex is dropped before the list is returned.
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
     * A response counts as usable only if it has no error key and does have a hits key. Callers
     * then read hits.hits from it without further checks.
     */
    private boolean isQuerySuccessful(JSONObject jsonObject) {
        if (jsonObject.containsKey("error")) {
            return false;
        }
        return jsonObject.containsKey("hits");
    }

    @Override
    public int fileRetrieval(List<Map<String, Object>> params) {
        try {
            for (Map<String, Object> param : params) {
                // caseName, fileDcgId and fileId must all be present, because toString is called
                // on each.
                String caseName = param.get("caseName").toString();//案件名称
                String fileDcgId = param.get("fileDcgId").toString();//案件ID
                String fileId = param.get("fileId").toString();//文件ID
                // 构建案件参数
                QueryWrapper<IdgCase> caseWrapper = new QueryWrapper<>();
                // caseName is matched against the case_no column and is also parsed with
                // indexPattern below.
                caseWrapper.eq("case_no", caseName);
                IdgCase idgCase = idgCaseMapper.selectOne(caseWrapper);
                // 构建文件参数
                QueryWrapper<IdgCaseSourceFile> fileWrapper = new QueryWrapper<>();
                fileWrapper.eq("id", fileId);
                // The file row must exist, because its URL and old name are read below without a
                // null check.
                IdgCaseSourceFile idgCaseSourceFile = idgCaseSourceFileMapper.selectOne(fileWrapper);
                // 构建法院参数
                String code = null;
                // The pattern is compiled again for every entry, from the configured indexPattern.
                Pattern pattern = Pattern.compile(indexPattern);
                Matcher matcher = pattern.matcher(caseName);
                // When the case number does not match the pattern, code stays null and the court
                // query runs with that null value.
                if (matcher.find()) {
                    code = matcher.group(2); // 提取中文及其后数字部分
                }
                QueryWrapper<IdgCodeCourt> courtWrapper = new QueryWrapper<>();
                courtWrapper.eq("code", code);
                IdgCodeCourt idgCodeCourt = idgCodeCourtMapper.selectOne(courtWrapper);
                // year is the part of the stored file URL before the first slash. A URL without a
                // slash yields the whole URL.
                String year = StringUtils.substringBefore(idgCaseSourceFile.getFileUrl(), "/");
                // The file is read from a fixed downloads directory joined with the stored URL. A
                // missing file raises FileNotFoundException, which is wrapped at the end of the
                // method.
                FileInputStream fileInputStream = new FileInputStream("/twqc-boot-km/downloads/" + idgCaseSourceFile.getFileUrl());
                byte[] bytes = IoUtil.readBytes(fileInputStream);
                // The suffix is the text after the last dot of the original file name, or an empty
                // string when the name has no dot.
                String fileSuffix = StringUtils.substringAfterLast(idgCaseSourceFile.getFileNameOld(), ".");
                JSONObject fileJson = new JSONObject();
                fileJson.put("fileName", idgCaseSourceFile.getFileNameOld()); // 文件名
                fileJson.put("sourceFileName", idgCaseSourceFile.getFileUrl()); // 源文件名
                // The case, court and source-file entities are embedded whole and serialized with
                // the rest of the JSON payload.
                fileJson.put("newCaseSourceFile", idgCaseSourceFile);
                fileJson.put("fileSuffix", fileSuffix); // 文件格式
                fileJson.put("idgCase", idgCase);
                fileJson.put("idgCodeCourt", idgCodeCourt);
                fileJson.put("year", year);
                // accelerateQueue is set to "1" on every message sent from this method.
                fileJson.put("accelerateQueue", "1");
                // Exchange and routing key come from Constants, and the payload is the JSON text
                // of fileJson.
                rabbitTemplate.convertAndSend(Constants.FILE_PARSE_TOPICEXCHANGE, Constants.FILE_PARSE_QUEUE, fileJson.toJSONString());
                log.info("文件处理消息已发送");
                // 改变文件状态值
                KmFile kmFile = new KmFile();
                kmFile.setId(fileId);
                kmFile.setRemark("");
                kmFile.setStatus(0);
                kmFileMapper.updateById(kmFile);
            }
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
        // Returns the number of entries received, which is reached only when every entry was
        // processed.
        return params.size();
    }

    @Override
    public List<?> searchByCaseChunk(Map<String, Object> params) {

        List<JSONObject> resultList = new ArrayList<>();

        // Both keys are required, because toString is called on each.
        String caseNo = params.get("caseNo").toString();
        String fileId = params.get("fileId").toString();

        ClientBase clientBase = clientConfig.getClient(clientType);
        try {
            String response = clientBase.executeQuery(getIndex(caseNo), buildQuery(fileId));
            JSONObject jsonObject = JSONObject.parseObject(response);
            if (isQuerySuccessful(jsonObject)) {
                JSONArray jsonArray = jsonObject.getJSONObject("hits").getJSONArray("hits");
                // Groups each hit's source by page_num_int; a missing page number counts as 0.
                Map<Integer, List<JSONObject>> pageMap = new HashMap<>();
                for (int i = 0; i < jsonArray.size(); i++) {
                    JSONObject hit = jsonArray.getJSONObject(i);
                    JSONObject source = hit.getJSONObject("_source");
                    int pageNumInt = source.getIntValue("page_num_int");
                    pageMap.putIfAbsent(pageNumInt, new ArrayList<>());
                    pageMap.get(pageNumInt).add(source);
                }
                // A HashMap has no defined order, so entries are sorted by page number before
                // output. Within a page, chunks keep hit order, which the query sorts by
                // chunk_id_int.
                for (Map.Entry<Integer, List<JSONObject>> entry : pageMap.entrySet().stream().sorted(Map.Entry.comparingByKey()).collect(Collectors.toList())) {
                    JSONObject pageObject = new JSONObject();
                    pageObject.put("page", entry.getKey());
                    pageObject.put("chunks", entry.getValue());
                    resultList.add(pageObject);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (clientBase != null) {
                clientBase.disconnect();
            }
        }
        return resultList;
    }

    /**
     * Maps a case number to an index name. Group 1 supplies the numeric suffix, and group 2 is the
     * court code whose region fills the middle part.
     */
    public String getIndex(String caseNo) {
        Pattern pattern = Pattern.compile(indexPattern);
        Matcher matcher = pattern.matcher(caseNo);
        if (matcher.find()) {
            String group1 = matcher.group(1); // 提取括号内的数字（如(2025)）
            String code = matcher.group(2); // 提取中文及其后数字部分
            QueryWrapper<IdgCodeCourt> queryWrapper = new QueryWrapper<>();
            queryWrapper.eq("code", code);
            IdgCodeCourt idgCodeCourt = iIdgCodeCourtService.getOne(queryWrapper);
            if (idgCodeCourt != null) {
                // Example: region R and bracketed digits N give the index name rag_R_N.
                String index = "rag_" + idgCodeCourt.getRegion() + "_" + group1;
                log.info("index: " + index);
                return index;
            } else {
                // An unknown court code falls back to region 000000, keeping the same suffix.
                String index = "rag_000000_" + group1;
                log.info("index: " + index);
                return index;
            }
        } else {
            // Input that does not match returns this text in place of an index name, and
            // searchByCaseChunk sends its query to it unchanged.
            return "Invalid input format";
        }
    }

    /**
     * Chooses the dense-vector field from the text precedence and the vector length. Example: a
     * non-empty fact with a 768-number vector gives q_fact_768_vec, and no fact or claim with 1024
     * numbers gives q_1024_vec.
     */
    public String getVectorField(Map<String, Object> params, List<Double> vector) {
        String vectorField = null;
        String fact = params.getOrDefault("fact", "").toString();
        String claim = params.getOrDefault("claim", "").toString();
        if (!"".equals(fact)) {
            vectorField = "q_fact_" + vector.size() + "_vec";
        } else if (!"".equals(claim)) {
            vectorField = "q_claim_" + vector.size() + "_vec";
        } else {
            vectorField = "q_" + vector.size() + "_vec";
        }
        return vectorField;
    }

    /**
     * Selects chunks by doc_id and drops the two vector fields from the returned sources, so
     * responses carry no embeddings. Results are sorted by page, then by chunk.
     */
    private String buildQuery(String id) {
        QueryBuilder queryBuilder = new QueryBuilder();
        queryBuilder.termQuery("doc_id", id);
        List<String> fields = new ArrayList<>();
        fields.add("q_768_vec");
        fields.add("q_1024_vec");
        queryBuilder.excludeFields(fields).sort("page_num_int", "asc").sort("chunk_id_int", "asc");
        return queryBuilder.build();
    }

    @Override
    public <T> Object searchByCaseContentWenShu(Map<String, Object> params) {
        // Same dispatch as searchByCaseContent: 1 is full-text, 2 is semantic, and anything else
        // is hybrid. It routes to the variants that collect more fields and rerank on case facts.
        int type = Integer.parseInt(params.getOrDefault("type", 3).toString());
        if (type == 1) {
            return fullTextSearchByCaseWenShu(params);
        } else if (type == 2) {
            return semanticSearchByCaseWenShu(params);
        }
        return hybridSearchByCaseWenShu(params);
    }

    /**
     * Same flow as fullTextSearchByCase with two differences: fuzziness AUTO lets terms match
     * within a small edit distance, and the count body is sent exactly as built, without removing
     * size.
     */
    private IPage<?> fullTextSearchByCaseWenShu(Map<String, Object> params) {
        int from = Integer.parseInt(params.getOrDefault("from", 0).toString());
        int size = Integer.parseInt(params.getOrDefault("size", 10).toString());
        IPage<KmFileDcg> page = new Page<>(from, size);
        List<KmFileDcg> fileDcgs = new ArrayList<>();
        String causeName = params.get("causeName").toString();
        String content = params.get("content").toString();
        ClientBase client = clientConfig.getClient(clientType);
        try {
            List<Map<String, Object>> clauses = new ArrayList<>();
            clauses.add(Collections.singletonMap("match_phrase", Collections.singletonMap("case_cause_kwd", causeName)));
            Map<String, Object> multiMatchQuery = new HashMap<>();
            multiMatchQuery.put("query", content);
            multiMatchQuery.put("type", "best_fields");
            multiMatchQuery.put("fields", Arrays.asList("*"));
            multiMatchQuery.put("fuzziness", "AUTO");
            clauses.add(Collections.singletonMap("multi_match", multiMatchQuery));
            QueryBuilder query = new QueryBuilder();
            String countBuild = query.boolQuery(clauses, null, null, null).build();
            String countResponse = client.getCount(similarCasesIndex, countBuild);
            JSONObject countJsonObject = JSONObject.parseObject(countResponse);
            int total = Integer.parseInt(countJsonObject.getString("count"));
            if (total > 0) {
                // The paged search uses the same clauses as the count request, with from and size
                // added.
                String build = query.boolQuery(clauses, null, null, null).from(from).size(size).build();
                String response = client.executeQuery(similarCasesIndex, build);
                JSONObject jsonObject = JSONObject.parseObject(response);
                if (isQuerySuccessful(jsonObject)) {
                    JSONArray jsonArray = jsonObject.getJSONObject("hits").getJSONArray("hits");
                    int hits = jsonArray.size();
                    for (int i = 0; i < hits; i++) {
                        JSONObject hitObject = jsonArray.getJSONObject(i);
                        JSONObject source = hitObject.getJSONObject("_source");
                        String name = source.getString("case_title_txt");
                        String code = source.getString("case_no_txt");
                        QueryWrapper<KmFileDcg> wrapper = new QueryWrapper<>();
                        wrapper.eq("name", name).eq("code", code);
                        KmFileDcg kmFileDcg = kmFileDcgMapper.selectOne(wrapper);
                        if (kmFileDcg != null) {
                            fileDcgs.add(kmFileDcg);
                        }
                    }
                }
            }

            page.setRecords(fileDcgs);
            page.setTotal(total);
            return page;
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (client != null) {
                client.disconnect();
            }
        }
    }

    /**
     * Same pipeline as semanticSearchByCase, but it uses processVectorsBySemanticWenShu and ranks
     * on case_facts_txt instead of the facts summary.
     */
    private List<Map<String, Object>> semanticSearchByCaseWenShu(Map<String, Object> params) {
        try {
            //调用embedding接口获取向量
            String embeddingResponse = HttpUtils.httpPost(embeddingUrl, createEmbeddingParams(params));
            // 将返回的向量转为二维数组向量集合。
            List<List<Double>> vectorList = jsonToListOfDouble(embeddingResponse);
            // 遍历向量集合，进行knn语义检索
            List<Map<String, Object>> esList = processVectorsBySemanticWenShu(vectorList, params);
            // 调用rerank接口排序
            String rankingResponse = HttpUtils.httpPost(rankingUrl, createRankingParamsWenShu(params, esList));
            JSONObject rankingJsonObject = JSONObject.parseObject(rankingResponse);
            JSONArray rankingScoresJsonArray = rankingJsonObject.getJSONArray("ranking_scores");
            // rerank排序最终结果
            return rankAndPackageResults(esList, rankingScoresJsonArray);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 遍历向量集合，进行knn语义检索
     */
    private List<Map<String, Object>> processVectorsBySemanticWenShu(List<List<Double>> vectorList, Map<String, Object> params) {

        // Collects the same fields as processVectorsBySemantic, plus case_summary_txt.
        List<Map<String, Object>> esList = new ArrayList<>();
        ClientBase clientBase = clientConfig.getClient(clientType);
        try {
            for (List<Double> vector : vectorList) {
                String esResponse = clientBase.executeQuery(similarCasesIndex, buildQueryBySemanticWenShu(params, vector));
                JSONObject jsonObject = JSONObject.parseObject(esResponse);
                //处理检索结果
                if (isQuerySuccessful(jsonObject)) {
                    JSONArray jsonArray = jsonObject.getJSONObject("hits").getJSONArray("hits");
                    for (int i = 0; i < jsonArray.size(); i++) {
                        JSONObject hit = jsonArray.getJSONObject(i);
                        JSONObject source = hit.getJSONObject("_source");
                        Map<String, Object> map = new HashMap<>();
                        map.put("score", hit.getDouble("_score"));
                        //小比例库相似案件返回内容
                        map.put("case_id", source.getString("case_id"));
                        map.put("case_dt", source.getString("case_dt"));
                        map.put("case_title_txt", source.getString("case_title_txt"));
                        map.put("case_sub_title_txt", source.getString("case_sub_title_txt"));
                        map.put("case_no_txt", source.getString("case_no_txt"));
                        map.put("case_cause_kwd", source.getString("case_cause_kwd"));
                        map.put("case_type_kwd", source.getString("case_type_kwd"));
                        map.put("case_phases_kwd", source.getString("case_phases_kwd"));
                        map.put("case_original_keywords_txt", source.getString("case_original_keywords_txt"));
                        map.put("judgment_points_txt", source.getString("judgment_points_txt"));
                        map.put("relevant_legal_provisions_txt", source.getString("relevant_legal_provisions_txt"));
                        map.put("case_facts_txt", source.getString("case_facts_txt"));
                        map.put("judgment_result_txt", source.getString("judgment_result_txt"));
                        map.put("judgment_reason_txt", source.getString("judgment_reason_txt"));
                        map.put("case_keywords_txt", source.getString("case_keywords_txt"));
                        map.put("case_facts_summary_txt", source.getString("case_facts_summary_txt"));
                        map.put("case_summary_txt", source.getString("case_summary_txt"));
                        map.put("source_int", source.getIntValue("source_int"));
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
     * 构建语义检索的es查询语句
     */
    private String buildQueryBySemanticWenShu(Map<String, Object> params, List<Double> vector) {
        // Builds the same query as buildQueryBySemantic, with the same filters and field choice.
        QueryBuilder queryBuilder = new QueryBuilder();
        List<Map<String, Object>> filters = buildKnnFilters(params);
        queryBuilder.knnQuery(getVectorField(params, vector), vector, 10, 100, filters);
        return queryBuilder.build();
    }

    /**
     * Hybrid pipeline over processVectorsByHybridWenShu, ranked on case_facts_txt.
     */
    private List<Map<String, Object>> hybridSearchByCaseWenShu(Map<String, Object> params) {
        try {
            //调用embedding接口获取向量
            String embeddingResponse = HttpUtils.httpPost(embeddingUrl, createEmbeddingParams(params));
            // 将返回的向量转为二维数组向量集合。
            List<List<Double>> vectorList = jsonToListOfDouble(embeddingResponse);
            // 遍历向量集合，进行knn混合检索
            List<Map<String, Object>> esList = processVectorsByHybridWenShu(vectorList, params);
            // 调用rerank接口排序
            String rankingResponse = HttpUtils.httpPost(rankingUrl, createRankingParamsWenShu(params, esList));
            JSONObject rankingJsonObject = JSONObject.parseObject(rankingResponse);
            JSONArray rankingScoresJsonArray = rankingJsonObject.getJSONArray("ranking_scores");
            // rerank排序最终结果
            return rankAndPackageResults(esList, rankingScoresJsonArray);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 遍历向量集合，进行knn混合语义检索
     */
    private List<Map<String, Object>> processVectorsByHybridWenShu(List<List<Double>> vectorList, Map<String, Object> params) {

        // Collects a different field set from processVectorsByHybrid. It has no case_id,
        // sub-title, original keywords, judgment points or facts summary. It adds full_text, the
        // claim fields, case_summary_txt and judge_kwd.
        List<Map<String, Object>> esList = new ArrayList<>();
        ClientBase clientBase = clientConfig.getClient(clientType);
        try {
            for (List<Double> vector : vectorList) {
                String esResponse = clientBase.executeQuery(similarCasesIndex, buildQueryByHybridWenShu(params, vector));
                JSONObject jsonObject = JSONObject.parseObject(esResponse);
                //处理检索结果
                if (isQuerySuccessful(jsonObject)) {
                    JSONArray jsonArray = jsonObject.getJSONObject("hits").getJSONArray("hits");
                    for (int i = 0; i < jsonArray.size(); i++) {
                        JSONObject hit = jsonArray.getJSONObject(i);
                        JSONObject source = hit.getJSONObject("_source");
                        Map<String, Object> map = new HashMap<>();
                        map.put("score", hit.getDouble("_score"));
                        map.put("case_dt", source.getString("case_dt"));
                        map.put("case_title_txt", source.getString("case_title_txt"));
                        map.put("case_no_txt", source.getString("case_no_txt"));
                        map.put("case_cause_kwd", source.getString("case_cause_kwd"));
                        map.put("case_type_kwd", source.getString("case_type_kwd"));
                        map.put("case_phases_kwd", source.getString("case_phases_kwd"));
                        map.put("relevant_legal_provisions_txt", source.getString("relevant_legal_provisions_txt"));
                        map.put("case_facts_txt", source.getString("case_facts_txt"));
                        // Judgment result and reason default to an empty string when absent, while
                        // the other text fields stay null.
                        map.put("judgment_result_txt", source.getOrDefault("judgment_result_txt", ""));
                        map.put("judgment_reason_txt", source.getOrDefault("judgment_reason_txt", ""));
                        map.put("case_keywords_txt", source.getString("case_keywords_txt"));
                        map.put("full_text", source.getString("full_text"));
                        map.put("case_claim_txt", source.getString("case_claim_txt"));
                        map.put("case_claim_keywords_txt", source.getString("case_claim_keywords_txt"));
                        map.put("case_summary_txt", source.getString("case_summary_txt"));
                        map.put("source_int", source.getIntValue("source_int"));
                        map.put("judge_kwd", source.getString("judge_kwd"));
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
     * 构建混合检索的es查询语句
     */
    private String buildQueryByHybridWenShu(Map<String, Object> params, List<Double> vector) {

        // Builds the same query as buildQueryByHybrid, including the size cap of five hits per
        // vector.
        List<Map<String, Object>> mustClauses = new ArrayList<>();
        List<Map<String, Object>> shouldClauses = new ArrayList<>();
        List<Map<String, Object>> mustNotClauses = new ArrayList<>();
        List<Map<String, Object>> filter = new ArrayList<>();
        String causeName = params.getOrDefault("causeName", "").toString();
        if (!"".equals(causeName)) {
            mustClauses.add(Collections.singletonMap("match_phrase", Collections.singletonMap("case_cause_kwd", causeName)));
        }
        List<Integer> list = (List<Integer>) params.getOrDefault("originType", Arrays.asList(0));
        for (Integer originType : list) {
            if (originType != 0) {
                mustClauses.add(Collections.singletonMap("term", Collections.singletonMap("source_int", originType)));
            }
        }

        QueryBuilder queryBuilder = new QueryBuilder();
        queryBuilder.boolQuery(mustClauses, shouldClauses, mustNotClauses, filter);
        List<Map<String, Object>> filters = buildKnnFilters(params);
        queryBuilder.knnQuery(getVectorField(params, vector), vector, 10, 100, filters);
        log.info(queryBuilder.size(5).build());
        return queryBuilder.size(5).build();
    }

    /**
     * Same precedence as createRankingParams; only the candidate text differs.
     */
    private String createRankingParamsWenShu(Map<String, Object> params, List<Map<String, Object>> esList) {
        try {
            Map<String, Object> rankingParams = new HashMap<>();
            String content = params.getOrDefault("content", "").toString();
            String fact = params.getOrDefault("fact", "").toString();
            String claim = params.getOrDefault("claim", "").toString();
            if (!"".equals(fact)) {
                content = fact;
            } else if (!"".equals(claim)) {
                content = claim;
            }
            rankingParams.put("query", content);
            rankingParams.put("candidate", getVCandidateWenShu(esList));
            return objectMapper.writeValueAsString(rankingParams);
        } catch (JsonProcessingException e) {
            log.error("Error during chunking process", e.getMessage());
            throw new RuntimeException("Failed to process chunks", e);
        }
    }

    /**
     * Each hit must carry case_facts_txt, because toString is called on it.
     */
    private List<String> getVCandidateWenShu(List<Map<String, Object>> esList) {
        return esList.stream().map(m -> m.get("case_facts_txt").toString()).collect(Collectors.toList());
    }

    @Override
    public <T> Object fullTextSearch(Map<String, Object> params) {
        // Maps type to an index and a source_int value, with 3 as the default. 3 gives caseIndex
        // with 1, 4 gives caseWenShuIndex with 1, 5 gives caseIndex with 2, and 6 gives
        // caseWenShuIndex with 2. Any other type finds no entry in either map, so both arguments
        // passed on are null.
        int type = Integer.parseInt(params.getOrDefault("type", 3).toString());
        Map<Integer, String> indexMap = new HashMap<>();
        indexMap.put(3, caseIndex);
        indexMap.put(4, caseWenShuIndex);
        indexMap.put(5, caseIndex);
        indexMap.put(6, caseWenShuIndex);
        Map<Integer, Integer> sourceIntMap = new HashMap<>();
        sourceIntMap.put(3, 1);
        sourceIntMap.put(4, 1);
        sourceIntMap.put(5, 2);
        sourceIntMap.put(6, 2);
        String index = indexMap.get(type);
        Integer sourceInt = sourceIntMap.get(type);
        return fullTextSearch(params, index, sourceInt);
    }

    /**
     * Paged full-text search on the given index, with an extra required term on source_int and
     * fuzziness 0. Otherwise it follows fullTextSearchByCase, including the count-first step and
     * the KmFileDcg lookup per hit.
     */
    private IPage<?> fullTextSearch(Map<String, Object> params, String index, Integer sourceInt) {
        int from = Integer.parseInt(params.getOrDefault("from", 0).toString());
        int size = Integer.parseInt(params.getOrDefault("size", 10).toString());
        IPage<KmFileDcg> page = new Page<>(from, size);
        List<KmFileDcg> fileDcgs = new ArrayList<>();
        String causeName = params.get("causeName").toString();
        String content = params.get("content").toString();
        ClientBase client = clientConfig.getClient(clientType);
        try {
            List<Map<String, Object>> clauses = new ArrayList<>();
            clauses.add(Collections.singletonMap("match_phrase", Collections.singletonMap("case_cause_kwd", causeName)));
            // Example: type 5 arrives here with caseIndex and requires source_int 2.
            clauses.add(Collections.singletonMap("term", Collections.singletonMap("source_int", sourceInt)));
            Map<String, Object> multiMatchQuery = new HashMap<>();
            multiMatchQuery.put("query", content);
            multiMatchQuery.put("type", "best_fields");
            multiMatchQuery.put("fields", Collections.singletonList("*"));
            multiMatchQuery.put("fuzziness", "0");
            clauses.add(Collections.singletonMap("multi_match", multiMatchQuery));
            QueryBuilder query = new QueryBuilder();
            String countBuild = query.boolQuery(clauses, null, null, null).build();
            JsonElement jsonElement = JsonParser.parseString(countBuild);
            JsonObject buildObject = jsonElement.getAsJsonObject();
            buildObject.remove("size");
            // As in fullTextSearchByCase, the size key is removed before counting.
            String countResponse = client.getCount(index, buildObject.toString());
            JSONObject countJsonObject = JSONObject.parseObject(countResponse);
            int total = Integer.parseInt(countJsonObject.getString("count"));
            if (total > 0) {
                String build = query.boolQuery(clauses, null, null, null).from(from).size(size).build();
                // Logs the paged query before sending it.
                log.info("build: " + build);
                String response = client.executeQuery(index, build);
                JSONObject jsonObject = JSONObject.parseObject(response);
                if (isQuerySuccessful(jsonObject)) {
                    JSONArray jsonArray = jsonObject.getJSONObject("hits").getJSONArray("hits");
                    int hits = jsonArray.size();
                    for (int i = 0; i < hits; i++) {
                        JSONObject hitObject = jsonArray.getJSONObject(i);
                        JSONObject source = hitObject.getJSONObject("_source");
                        String name = source.getString("case_title_txt");
                        String code = source.getString("case_no_txt");
                        QueryWrapper<KmFileDcg> wrapper = new QueryWrapper<>();
                        wrapper.eq("name", name).eq("code", code);
                        // Hits without a matching KmFileDcg row are skipped, while total still
                        // counts them.
                        KmFileDcg kmFileDcg = kmFileDcgMapper.selectOne(wrapper);
                        if (kmFileDcg != null) {
                            fileDcgs.add(kmFileDcg);
                        }
                    }
                }
            }

            page.setRecords(fileDcgs);
            page.setTotal(total);
            return page;
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (client != null) {
                client.disconnect();
            }
        }
    }
}
