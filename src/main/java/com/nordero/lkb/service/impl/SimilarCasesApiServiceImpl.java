/*
 * Finds case records similar to a query by embedding the query text through an external service,
 * running one vector (k-nearest-neighbour) search per returned vector on the similar-cases index,
 * and having a ranking service rescore the hits. searchBySimilarCases and searchByContent share
 * this embed, search and rerank path but build their filters and package their results
 * differently. queryBySimilarCases and searchById run one plain query through search, and
 * searchByDisputeFocus forwards its parameters to another HTTP endpoint. Each index call takes a
 * client from ClientConfig by the configured client type and disconnects it in a finally block.
 */
package com.nordero.lkb.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nordero.lkb.client.ClientBase;
import com.nordero.lkb.config.ClientConfig;
import com.nordero.lkb.entity.IdgCaseCause;
import com.nordero.lkb.mapper.IdgCaseCauseMapper;
import com.nordero.lkb.service.SimilarCasesApiService;
import com.nordero.lkb.util.HttpUtils;
import com.nordero.lkb.util.QueryBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service("similarCasesApiService")
public class SimilarCasesApiServiceImpl implements SimilarCasesApiService {
    private static final Logger log = LoggerFactory.getLogger(SimilarCasesApiServiceImpl.class);
    /**
     * One Jackson mapper both writes the request bodies and parses the embedding reply.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * The embedding endpoint receives {"text_list":[content]} and must answer with a JSON array of
     * number arrays.
     */
    @Value("${rag.embeddingUrl}")
    private String embeddingUrl;
    /**
     * The ranking endpoint receives the query and the candidate texts and must answer with a
     * "ranking_scores" array holding one score per candidate, in candidate order.
     */
    @Value("${rag.rankingUrl}")
    private String rankingUrl;
    /**
     * Selects which ClientBase ClientConfig hands out for every index query in this class.
     */
    @Value("${lkb.search.clientType}")
    private String clientType;
    @Autowired
    private ClientConfig clientConfig;
    @Value("${rag.similarCasesIndex}")
    private String similarCasesIndex;
    @Value("${rag.casesSearchUrl}")
    private String casesSearchUrl;
    /**
     * The empty default lets the property be absent; getOnlineSimilarCases returns the value
     * unchanged.
     */
    @Value("${rag.onlineSimilarCases:}")
    private String onlineSimilarCases;
    /**
     * Read only by buildKnnFiltersLeian, and only when flag is non-zero.
     */
    @Autowired
    private IdgCaseCauseMapper idgCaseCauseMapper;

    /**
     * Runs embed, search, rerank, package in that order, and wraps any failure in a
     * RuntimeException, so callers never get a checked exception.
     */
    @Override
    public <T> Object searchBySimilarCases(Map<String, Object> param) {
        try {
            // Only "content" is embedded; causeName and originType act solely as filters in
            // buildQuery.
            String embeddingResponse = HttpUtils.httpPost(embeddingUrl, createEmbeddingParams(param));
            List<List<Double>> vectorList = jsonToListOfDouble(embeddingResponse);
            // Hits from all vectors are appended to one list, so a case found by two vectors
            // appears twice.
            List<Map<String, Object>> esList = processVectors(vectorList, vector -> buildQuery(param, vector));
            // Candidates go out in esList order, which is what lets score i be paired with
            // esList.get(i) later.
            String rankingResponse = HttpUtils.httpPost(rankingUrl, createRankingParams(param, esList));
            JSONObject rankingJsonObject = JSONObject.parseObject(rankingResponse);
            // A reply without "ranking_scores" gives null here, which rankAndPackageResults turns
            // into an empty result.
            JSONArray rankingScoresJsonArray = rankingJsonObject.getJSONArray("ranking_scores");
            return rankAndPackageResults(esList,rankingScoresJsonArray);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * For content "abc" the body is {"text_list":["abc"]}; a missing content key sends an empty
     * string.
     */
    private String createEmbeddingParams(Map<String, Object> param) {
        try {
            Map<String, Object> embeddingParams = new HashMap<>();
            String content = param.getOrDefault("content","").toString();
            embeddingParams.put("text_list", new String[]{content});
            return objectMapper.writeValueAsString(embeddingParams);
        } catch (JsonProcessingException e) {
            log.error("Error during chunking process", e.getMessage());
            throw new RuntimeException("Failed to process chunks", e);
        }
    }


    /**
     * A reply that is not a top-level array of number arrays throws here, and the calling search
     * wraps the exception.
     */
    private List<List<Double>> jsonToListOfDouble(String jsonString) throws IOException {
        return objectMapper.readValue(jsonString, new TypeReference<List<List<Double>>>() {
        });
    }

    /**
     * One client serves every vector and is disconnected once in finally, even when a query
     * throws. The caller's function builds the query text for each vector, which is how the two
     * vector searches apply different filters.
     */
    @SuppressWarnings("all")
    private List<Map<String, Object>> processVectors(List<List<Double>> vectorList, Function<List<Double>, String> query) {
        List<Map<String, Object>> esList = new ArrayList<>();
        ClientBase clientBase = clientConfig.getClient(clientType);
        try {
            for (List<Double> vector : vectorList) {
                log.info("clientBase: " +clientBase +" clientType: "+clientType );
                String esResponse = clientBase.executeQuery(similarCasesIndex, query.apply(vector));
                log.info("esResponse: " +esResponse +" similarCasesIndex: "+similarCasesIndex );
                addHits(esResponse, esList);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if(clientBase!=null){
                clientBase.disconnect();
            }
        }
        return esList;
    }

    /**
     * A response holding "error", or lacking "hits", adds nothing, so a failed search shrinks the
     * candidate list instead of throwing. The _source objects themselves are edited and stored.
     */
    private void addHits(String esResponse, List<Map<String, Object>> esList) {
        JSONObject jsonObject = JSONObject.parseObject(esResponse);
        if (isQuerySuccessful(jsonObject)) {
            JSONArray jsonArray = jsonObject.getJSONObject("hits").getJSONArray("hits");
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject hit = jsonArray.getJSONObject(i);
                JSONObject source = hit.getJSONObject("_source");
                // The search _score is kept on the hit as "score"; where the hits are reranked,
                // the rerank score later overwrites it.
                source.put("score", hit.getDouble("_score"));
                // Vector fields are dropped so they are neither returned nor sent to the ranking
                // service; their names follow the getVectorField pattern.
                source.remove("q_1024_vec");
                source.remove("q_claim_1024_vec");
                source.remove("q_fact_1024_vec");
                source.remove("q_conflict_1024_vec");
                esList.add(source);
            }
        }
    }

    /**
     * Builds a bool part and a knn part from the same conditions. The originType value must be a
     * List of Integers, else reading it throws ClassCastException. A missing key defaults to [0],
     * and 0 adds no source filter. Examples: [3] gives a must term source_int 3; [1,2] gives two
     * should terms; [0] adds nothing, and an empty list reaches the loop and adds nothing either.
     */
    private String buildQuery(Map<String, Object> params, List<Double> vector) {
        List<Map<String, Object>> mustClauses = new ArrayList<>();
        List<Map<String, Object>> shouldClauses = new ArrayList<>();
        List<Map<String, Object>> mustNotClauses = new ArrayList<>();
        List<Map<String, Object>> filter = new ArrayList<>();
        String causeName = params.getOrDefault("causeName","").toString();
        if(!"".equals(causeName)){
            mustClauses.add(Collections.singletonMap("match_phrase", Collections.singletonMap("case_cause_kwd", causeName)));
        }
        @SuppressWarnings("unchecked")
        List<Integer> list = (List<Integer>) params.getOrDefault("originType", Arrays.asList(0));
        // 如果originType只有一个值
        if (list.size() == 1) {
            Integer originType = list.get(0);
            if(originType != 0){
                mustClauses.add(Collections.singletonMap("term", Collections.singletonMap("source_int", originType)));
            }
        } else {
            // 如果originType有多个值
            for (Integer originType : list) {
                if(originType != 0){
                    shouldClauses.add(Collections.singletonMap("term", Collections.singletonMap("source_int", originType)));
                }
            }
        }
        QueryBuilder queryBuilder = new QueryBuilder();
        queryBuilder.boolQuery(mustClauses, shouldClauses, mustNotClauses,filter);
        List<Map<String, Object>> filters = buildKnnFilters(params);
        // The same cause and source conditions are passed again as knn filters, and the vector
        // field is chosen by the vector's length.
        queryBuilder.knnQuery(getVectorField(vector),vector,10,100,filters);
        log.info(queryBuilder.size(5).build());
        return queryBuilder.size(5).build();
    }

    /**
     * Mirrors the conditions of buildQuery for the knn part. Several originType values are grouped
     * in a bool should, so a hit needs any one of them: [1,2] yields {"bool":{"should":[term 1,
     * term 2]}}. [0,0] leaves the should list empty, so no source filter is added.
     */
    private List<Map<String, Object>> buildKnnFilters(Map<String, Object> params) {
        List<Map<String, Object>> filters = new ArrayList<>();
        String causeName = params.getOrDefault("causeName","").toString();
        if(!"".equals(causeName)){
            filters.add(Collections.singletonMap("match_phrase", Collections.singletonMap("case_cause_kwd", causeName)));
        }
        @SuppressWarnings("unchecked")
        List<Integer> list = (List<Integer>) params.getOrDefault("originType", Arrays.asList(0));
        if (list.size() == 1) {
            Integer originType = list.get(0);
            if(originType != 0){
                filters.add(Collections.singletonMap("term", Collections.singletonMap("source_int", originType)));
            }
        } else {
            // 如果有多个值，需要放在 should 里面
            List<Map<String, Object>> shouldClauses = new ArrayList<>();
            for (Integer originType : list) {
                if(originType != 0){
                    shouldClauses.add(Collections.singletonMap("term", Collections.singletonMap("source_int", originType)));
                }
            }
            if (!shouldClauses.isEmpty()) {
                Map<String, Object> boolQuery = Collections.singletonMap("bool", Collections.singletonMap("should", shouldClauses));
                filters.add(boolQuery);
            }
        }
        return filters;
    }
    /**
     * Get vector field name based on vector dimension.
     *
     * @param vector Vector
     * @return Field name in ES/OS
     */
    public String getVectorField(List<Double> vector) {
        return "q_" + vector.size() + "_vec";
    }

    /**
     * An "error" key makes the response count as failed even when "hits" is also present.
     */
    private boolean isQuerySuccessful(JSONObject jsonObject) {
        if (jsonObject.containsKey("error")) {
            return false;
        }
        return jsonObject.containsKey("hits");
    }

    /**
     * The body is {"query": content, "candidate": [summary of each hit]}, with the same content
     * that was embedded.
     */
    private String createRankingParams(Map<String, Object> param, List<Map<String, Object>> esList) {
        try {
            Map<String, Object> rankingParams = new HashMap<>();
            String content = param.getOrDefault("content","").toString();
            rankingParams.put("query", content);
            rankingParams.put("candidate", getCandidate(esList));
            return objectMapper.writeValueAsString(rankingParams);
        } catch (JsonProcessingException e) {
            log.error("Error during chunking process", e.getMessage());
            throw new RuntimeException("Failed to process chunks", e);
        }
    }
    /**
     * Every hit must carry case_facts_summary_txt; a missing one makes toString throw
     * NullPointerException, which aborts the whole search.
     */
    private List<String> getCandidate(List<Map<String, Object>> esList) {
        return esList.stream()
                .map(m -> m.get("case_facts_summary_txt").toString())
                .collect(Collectors.toList());
    }

    /**
     * Non-numeric scores count as 0.0. A count mismatch returns an empty list instead of pairing
     * scores with the wrong hits; for example, 5 hits with 4 scores returns nothing.
     */
    private List<Map<String, Object>> rankAndPackageResults(
            List<Map<String, Object>> esList, JSONArray rankingScoresJsonArray) {
        if (esList.isEmpty() || rankingScoresJsonArray == null) {
            return Collections.emptyList();
        }
        List<Double> scoreList = rankingScoresJsonArray.stream()
                .map(item -> item instanceof Number ? ((Number) item).doubleValue() : 0.0)
                .collect(Collectors.toList());
        if (esList.size() != scoreList.size()) {
            log.warn("Mismatch in lengths of text and score lists");
            return Collections.emptyList();
        }
        return createCombinedList(esList, scoreList);
    }

    /**
     * Each hit is copied into a new map, its score is replaced by the rerank score, and the copies
     * are sorted by score, highest first. Scores [0.2, 0.9, 0.5] give hit order 1, 2, 0. The
     * stream sort is stable, so equal scores keep their search order.
     */
    private List<Map<String, Object>> createCombinedList(
            List<Map<String, Object>> esList, List<Double> scoreList) {
        List<Map<String, Object>> indexedList = IntStream.range(0, esList.size())
                .mapToObj(i -> {
                    Map<String, Object> item = new HashMap<>(esList.get(i));
                    double score = scoreList.get(i);
                    item.put("score", score);
                    item.put("originalIndex", i);
                    return item;
                })
                .sorted(Comparator.<Map<String, Object>>comparingDouble(m -> {
                    Object scoreObj = m.get("score");
                    return scoreObj instanceof Double ? (Double) scoreObj : 0.0;
                }).reversed())
                .collect(Collectors.toList());
        // originalIndex is removed again, so these results do not expose their position before
        // reranking.
        IntStream.range(0, indexedList.size()).forEach(i -> {
            Map<String, Object> item = indexedList.get(i);
            String key = "content_txt";
            if (item.containsKey(key)) {
                Object value = item.get(key);
                if (value instanceof String) {
                    item.put(key, (String) value);
                }
            }
            item.remove("originalIndex");
        });
        return indexedList;
    }
    /**
     * Writes a default score of 1.0 into the caller's own map unless one is set, then posts the
     * whole map as JSON and returns the raw response string.
     */
    @Override
    public <T> Object searchByDisputeFocus(Map<String, Object> param) {
        try {
            param.putIfAbsent("score", 1.0);
            return HttpUtils.httpPost(casesSearchUrl, objectMapper.writeValueAsString(param));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * Each non-empty parameter adds one must clause. Title, full text, number and keywords use
     * match; cause, type and source need exact term equality. source stays a String here, while
     * the vector searches send source_int as integers. With caseTitle "x" and caseType "y", the
     * query has exactly two clauses.
     */
    @Override
    public <T> Object queryBySimilarCases(Map<String, Object> param) {
            List<Map<String, Object>> mustClauses = new ArrayList<>();
            String caseTitle =param.getOrDefault("caseTitle","").toString();
            String fullText = param.getOrDefault("fullText","").toString();
            String caseCause =param.getOrDefault("caseCause","").toString();
            String caseNo = param.getOrDefault("caseNo","").toString();
            String caseType =param.getOrDefault("caseType","").toString();
            String caseKeywords =param.getOrDefault("caseKeywords","").toString();
            String source = param.getOrDefault("source","").toString();
            if(!"".equals(caseTitle)){
                mustClauses.add(Collections.singletonMap("match", Collections.singletonMap("case_title_txt", caseTitle)));
            }
            if(!"".equals(fullText)){
                mustClauses.add(Collections.singletonMap("match", Collections.singletonMap("full_text", fullText)));
            }
            if(!"".equals(caseCause)){
                mustClauses.add(Collections.singletonMap("term", Collections.singletonMap("case_cause_kwd", caseCause)));
            }
            if(!"".equals(caseNo)){
                mustClauses.add(Collections.singletonMap("match",Collections.singletonMap("case_no_txt", caseNo)));
            }
            if(!"".equals(caseType)){
                mustClauses.add(Collections.singletonMap("term",Collections.singletonMap("case_type_kwd", caseType)));
            }
            if(!"".equals(caseKeywords)){
                mustClauses.add(Collections.singletonMap("match",Collections.singletonMap("case_keywords_txt",caseKeywords)));
            }
            if(!"".equals(source)){
                mustClauses.add(Collections.singletonMap("term",Collections.singletonMap("source_int",source)));
            }
            QueryBuilder  query = new QueryBuilder();
        return search(query.boolMustQuery(mustClauses).build());
    }

    /**
     * Runs one query on the similar-cases index; hits come back as processVectors gives them.
     */
    private List<Map<String, Object>> search(String build) {
        List<Map<String, Object>> esList = new ArrayList<>();
        ClientBase clientBase = clientConfig.getClient(clientType);
        try {
            addHits(clientBase.executeQuery(similarCasesIndex, build), esList);
        } finally {
            clientBase.disconnect();
        }
        return esList;
    }

    /**
     * Uses only a knn query with no bool part. The filters are rebuilt inside the lambda for every
     * vector, so the cause lookups in buildKnnFiltersLeian repeat for each one.
     */
    @Override
    public <T> Object searchByContent(Map<String, Object> param) {
        try {
            String embeddingResponse = HttpUtils.httpPost(embeddingUrl, createEmbeddingParams(param));
            List<List<Double>> vectorList = jsonToListOfDouble(embeddingResponse);
            List<Map<String, Object>> esList = processVectors(vectorList,
                    vector -> new QueryBuilder().knnQuery(getVectorField(vector), vector, 10, 100, buildKnnFiltersLeian(param)).build());
            String rankingResponse = HttpUtils.httpPost(rankingUrl, createRankingParams(param, esList));
            JSONArray rankingScoresJsonArray = JSONObject.parseObject(rankingResponse).getJSONArray("ranking_scores");
            return rankAndPackageResultsRecallLeian(param, esList, rankingScoresJsonArray);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * With flag 0 (the default) the cause must match exactly. Any other flag looks up the cause
     * row and filters on the name list that selectCauseNameList returns for its path. An unknown
     * cause or an empty list drops the cause filter entirely. flag must parse as an int. For
     * source, "1,,3" becomes [1, 3], and a non-numeric part throws NumberFormatException.
     */
    private List<Map<String, Object>> buildKnnFiltersLeian(Map<String, Object> params) {
        List<Map<String, Object>> filters = new ArrayList<>();
        String caseCause = params.getOrDefault("caseCause","").toString();
        String caseTitle = params.getOrDefault("caseTitle","").toString();
        String caseFacts = params.getOrDefault("caseFacts","").toString();
        String source = params.getOrDefault("source","").toString();
        int type = Integer.parseInt(params.getOrDefault("flag",0).toString());
        if(type == 0){
            //精确匹配案由
            if(!"".equals(caseCause)){
                filters.add(Collections.singletonMap("term", Collections.singletonMap("case_cause_kwd", caseCause)));
            }
        }else{
            String path = "";
            List<String> causeNames = new ArrayList<>();
            //上下级匹配案由
            if(!"".equals(caseCause)){
                QueryWrapper<IdgCaseCause> wrapper = new QueryWrapper<>();
                wrapper.eq("cause",caseCause);
                IdgCaseCause idgCaseCause = idgCaseCauseMapper.selectOne(wrapper);
                if(idgCaseCause != null){
                    path = idgCaseCause.getPath();
                    causeNames = idgCaseCauseMapper.selectCauseNameList(path);
                }
                if(!causeNames.isEmpty()){
                    filters.add(Collections.singletonMap("terms", Collections.singletonMap("case_cause_kwd", causeNames)));
                }
            }
        }
        if(!"".equals(caseTitle)){
            filters.add(Collections.singletonMap("match_phrase", Collections.singletonMap("case_title_txt", caseTitle)));
        }
        if(!"".equals(caseFacts)){
            filters.add(Collections.singletonMap("match", Collections.singletonMap("case_facts_txt", caseFacts)));
        }
        if(!"".equals(source)){
            List<Integer> sourceList = Arrays.stream(source.split(","))
                    .filter(s -> !s.isEmpty())
                    .map(Integer::parseInt)
                    .collect(Collectors.toList());
            filters.add(Collections.singletonMap("terms", Collections.singletonMap("source_int",sourceList)));
        }
        return filters;
    }


    /**
     * Applies the same null, empty and length checks as rankAndPackageResults before pairing
     * scores with hits.
     */
    private List<Map<String, Object>> rankAndPackageResultsRecallLeian(
            Map<String, Object> params,List<Map<String, Object>> esList, JSONArray rankingScoresJsonArray) {
        if (esList.isEmpty() || rankingScoresJsonArray == null) {
            return Collections.emptyList();
        }
        List<Double> scoreList = rankingScoresJsonArray.stream()
                .map(item -> item instanceof Number ? ((Number) item).doubleValue() : 0.0)
                .collect(Collectors.toList());
        if (esList.size() != scoreList.size()) {
            log.warn("Mismatch in lengths of text and score lists");
            return Collections.emptyList();
        }
        return createCombinedListRecallLeian(params,esList, scoreList);
    }


    /**
     * Unlike createCombinedList, originalIndex stays on each result, so callers can see the hit's
     * position before reranking. Sorting on the negated score puts the highest score first.
     */
    private List<Map<String, Object>> createCombinedListRecallLeian(
            Map<String, Object> params,List<Map<String, Object>> esList, List<Double> scoreList) {
        return IntStream.range(0, esList.size())
                .mapToObj(i -> {
                    Map<String, Object> item = new HashMap<>(esList.get(i));
                    item.put("score", scoreList.get(i));
                    item.put("originalIndex", i);
                    return item;
                })
                .sorted(Comparator.comparingDouble(m -> -(Double) m.get("score"))) // Sort in descending order
                .collect(Collectors.toList());
    }

    @Override
    public <T> Object searchByJr(Map<String, Object> param) {
        List<Map<String,Object>> esList = new ArrayList<>();
        return esList;
    }
    /**
     * The "id" parameter is required, since a missing one throws NullPointerException. The first
     * hit is returned, or null when nothing matches.
     */
    @Override
    public <T> Object searchById(Map<String, Object> param) {
        List<Map<String, Object>> esList = search(new QueryBuilder().termQuery("case_id", param.get("id").toString()).build());
        return esList.isEmpty() ? null : esList.get(0);
    }

    @Override
    public String getOnlineSimilarCases() {
        return onlineSimilarCases;
    }

}
