/*
 * Answers retrieval requests over case files by combining an HTTP embedding service, an HTTP
 * ranking service, a search client from ClientConfig and MyBatis mappers. The search-based paths
 * embed the question head, run one query per returned vector on an index named by getIndex, rerank
 * the hits, then sort and label them, optionally widening hits by neighbouring chunk ids. recall
 * instead matches chunk rows from the database through EmbeddingMatcherUtil. textIntercept
 * rebuilds a span of a file from its page-level full-text entries, and the status and delete
 * methods act on both indexes. Each method that obtains a ClientBase disconnects it in finally.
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
import com.nordero.lkb.entity.IdgCaseCategoryTag;
import com.nordero.lkb.entity.IdgCaseMaterialCategory;
import com.nordero.lkb.entity.IdgCodeCourt;
import com.nordero.lkb.entity.KmFile;
import com.nordero.lkb.entity.KmFileChunk;
import com.nordero.lkb.entity.KmFileText;
import com.nordero.lkb.mapper.IdgCaseCategoryTagMapper;
import com.nordero.lkb.mapper.IdgCaseMaterialCategoryMapper;
import com.nordero.lkb.mapper.KmFileChunkMapper;
import com.nordero.lkb.mapper.KmFileMapper;
import com.nordero.lkb.mapper.KmFileTextMapper;
import com.nordero.lkb.service.IIdgCodeCourtService;
import com.nordero.lkb.service.RagBizApiService;
import com.nordero.lkb.util.EmbeddingMatcherUtil;
import com.nordero.lkb.util.HttpUtils;
import com.nordero.lkb.util.QueryBuilder;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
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
import org.springframework.util.StringUtils;

@Service("ragBizApiService")
public class RagBizApiServiceImpl implements RagBizApiService {

    private static final Logger log = LoggerFactory.getLogger(RagBizApiServiceImpl.class);
    /**
     * One Jackson mapper shared by all calls. It serialises the embedding and ranking request
     * bodies and parses embedding responses into lists of vectors; processVectorsBiz builds its
     * own local mapper instead of using this one.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Endpoint that receives {"text_list": [text]} and must answer with a JSON array of number
     * arrays, one vector per entry; jsonToListOfDouble rejects any other shape with an
     * IOException.
     */
    @Value("${rag.embeddingUrl}")
    private String embeddingUrl;
    /**
     * Endpoint that receives {"query": text, "candidate": [texts]} and answers with a
     * "ranking_scores" array. The scores are paired with the search hits by position, so its
     * length must equal the candidate count or the ranked result comes back empty.
     */
    @Value("${rag.rankingUrl}")
    private String rankingUrl;
    /**
     * Name of the page-level full-text index. textIntercept reads its fields caseNo, fileName,
     * content, page, status and fileId, and updateStatus and the delete methods update or remove
     * entries in it alongside the vector index.
     */
    @Value("${rag.fullTextIndex}")
    private String fullTextIndex;
    /**
     * Key handed to clientConfig.getClient to pick the ClientBase implementation used for every
     * search, update and delete in this class.
     */
    @Value("${lkb.search.clientType}")
    private String clientType;
    @Autowired
    private ClientConfig clientConfig;
    /**
     * Storage mode checked by the delete methods: "local" makes them delete stored files under the
     * fixed downloads root; with any other value the stored files are left alone and only the
     * index entries are removed.
     */
    @Value("${lkb.uploadType}")
    private String uploadType;
    /**
     * Case-number pattern read by getIndex. Group 1 is the digit run inside the leading
     * parentheses and group 2 is the CJK run plus digits right after it, which is looked up as a
     * court code; the rest must be CJK characters, digits and a final 号. For "(5)甲12乙3号" group 1
     * is "5" and group 2 is "甲12". find() is used, so the match may sit anywhere inside the input.
     */
    @Value("${rag.indexPattern:\\((\\d+)\\)([\\u4e00-\\u9fa5]+\\d+)[\\u4e00-\\u9fa5]+\\d+号}")
    private String indexPattern;
    /**
     * Result count passed to EmbeddingMatcherUtil by recall; the search-based paths do not read
     * it, and recallByTag shadows the name with its own local size.
     */
    @Value("${rag.size}")
    private int size;
    /**
     * Score threshold passed to EmbeddingMatcherUtil by recall; getScoreByText shadows the name
     * with a threshold taken from its own request.
     */
    @Value("${rag.score}")
    private double score;
    /**
     * Used only by getIndex, to map the court code taken from a case number to a region.
     */
    @Autowired
    private IIdgCodeCourtService iIdgCodeCourtService;
    /**
     * Supplies the file rows for recall, by business id and by a chunk's file id, and the stored
     * URLs the delete methods use to find files on disk.
     */
    @Autowired
    private KmFileMapper kmFileMapper;
    /**
     * Links files to category tags through cate_id and file_id; the tag query builders turn the
     * matching file ids into doc_id terms.
     */
    @Autowired
    private IdgCaseMaterialCategoryMapper idgCaseMaterialCategoryMapper;
    /**
     * Holds the tag tree through pid links, walked by getAllChildTagIds.
     */
    @Autowired
    private IdgCaseCategoryTagMapper idgCaseCategoryTagMapper;
    /**
     * Page texts read by getOcrById.
     */
    @Autowired
    private KmFileTextMapper kmFileTextMapper;
    /**
     * Chunk rows with vectors and text, which recall loads per file before matching.
     */
    @Autowired
    private KmFileChunkMapper kmFileChunkMapper;

    /**
     * Reports whether Integer.parseInt accepts the string, so surrounding spaces, an empty string
     * or a digit run beyond the int range all give false, while "12" and "-3" give true.
     */
    public static boolean isInteger(String s) {
        try {
            Integer.parseInt(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Drops page-number lines equal to page. Each line but the last is kept with its newline
     * unless it is exactly an int equal to page; the last line is trimmed and loses a trailing
     * digit run equal to page. Example with page 7: "abc\n7\ndef 7" splits into "abc", "7", "def
     * 7", the middle line is dropped and the last becomes "def", giving "abc\ndef". Other numbers,
     * such as a lone "3", stay. String.split drops trailing empty strings, so a text ending in
     * newlines loses them.
     */
    public static String processText(String text, int page) {
        StringBuilder result = new StringBuilder();

        // 正则表达式，这里假设我们要匹配末尾的页码数字（可能包含在换行符前或文本末尾）
        Pattern pattern = Pattern.compile("(\\d+)(\\n|$)");

        // 使用换行符拆分原始字符串
        String[] lines = text.split("\\n");

        // 文本只包含换行符时返回空字符串
        if (lines.length == 0) {
            return "";
        }

        // 处理除最后一行之外的所有行
        for (int i = 0; i < lines.length - 1; i++) {
            // 检查当前行是否为纯数字
            if (isInteger(lines[i])) {
                // Cannot fail, since isInteger has just accepted the same string.
                int number = Integer.parseInt(lines[i]);

                // 如果当前数字等于页码，则忽略它；否则追加到结果中
                if (number != page) {
                    result.append(lines[i]).append("\n");
                }
            } else {
                // 如果不是纯数字，则直接追加到结果中
                result.append(lines[i]).append("\n");
            }
        }

        // 处理最后一行，因为它可能没有以换行符结束
        String lastLine = lines[lines.length - 1].trim();

        // 检查最后一行是否以数字结尾
        Matcher matcher = pattern.matcher(lastLine);
        // lastLine is trimmed and split removed the newlines, so the pattern can only match a
        // digit run at the very end; find() starts at the leftmost position that works, which is
        // the start of the whole trailing run, so "第12" yields "12", not "2".
        if (matcher.find()) {
            String lastPart = matcher.group(1);

            // A digit run too large for int lands in the catch below; it cannot be the page, so the
            // whole line is kept.
            try {
                int lastNumber = Integer.parseInt(lastPart);

                // 如果最后一行的末尾数字等于页码，则去除这个数字；否则保留整行
                if (lastNumber == page) {
                    // Cuts exactly the trailing digits and trims what is left, so "结束 12" on page
                    // 12 becomes "结束". The run is compared whole, so "517" on page 17 is kept.
                    lastLine = lastLine.substring(0, lastLine.length() - lastPart.length()).trim();
                    result.append(lastLine); // 不追加额外的换行符
                } else {
                    result.append(lastLine);
                }
            } catch (NumberFormatException e) {
                result.append(lastLine);
            }
        } else {
            // 如果最后一行不以数字结尾，则直接追加到结果中
            result.append(lastLine);
        }

        return result.toString();
    }

    /**
     * Rewrites every "第N页" in input to carry pageNumInt, so "合同,第3页：" with 2 becomes "合同,第2页：".
     * recallByTag uses it to move a label to the page of the first neighbour chunk it prepended.
     * The replacement holds only digits and CJK characters, so appendReplacement meets no group
     * references.
     */
    public static String replacePageNumber(String input, int pageNumInt) {
        // 构建正则表达式模式，匹配"第数字页"
        Pattern pattern = Pattern.compile("第(\\d+)页");
        Matcher matcher = pattern.matcher(input);

        // 使用StringBuffer来构建结果字符串
        StringBuffer output = new StringBuffer();

        // 当找到匹配项时
        while (matcher.find()) {
            // 用pageNumInt替换匹配的页码
            matcher.appendReplacement(output, "第" + pageNumInt + "页");
        }

        // 将剩余的字符串部分添加到输出中
        matcher.appendTail(output);

        return output.toString();
    }

    /**
     * Removes every "第N页" and "共N页", N being Arabic digits or the listed Chinese numerals, then
     * trims only the ends: "正文 第3页 共10页" becomes "正文", while spaces between remaining words are
     * kept.
     */
    public static String removePageNumbers(String input) {
        // 匹配 "第N页" 或 "共N页"，N 为数字或中文数字
        Pattern pattern = Pattern.compile("第(\\d+|[一二三四五六七八九十百]+)页|共(\\d+|[一二三四五六七八九十百]+)页");
        Matcher matcher = pattern.matcher(input);

        // 使用replaceAll来替换所有匹配项，并修剪结果
        return matcher.replaceAll("").trim();
    }

    /**
     * Deletes depth-first and returns false at the first entry that cannot be removed, leaving it
     * and the unvisited siblings in place; a path that does not exist also gives false. When
     * listFiles returns null the loop is skipped and only the directory itself is tried.
     */
    public static boolean deleteDirectory(File directory) {
        // 如果不存在，则返回false
        if (!directory.exists()) {
            return false;
        }

        // 如果是文件，则直接删除
        if (directory.isFile()) {
            return directory.delete();
        }

        // 否则，首先删除目录中的所有文件和子目录
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                // A false here ends the whole walk, so the parent directory is never attempted
                // once a child remains.
                if (!deleteDirectory(file)) {
                    return false;
                }
            }
        }

        // 最后删除目录本身
        return directory.delete();
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the prefix
     * test. The separator appended to the base means "/base-other/x" does not count as inside
     * "/base", and the base directory itself is not inside it either.
     */
    private static boolean isInsideDirectory(File file, String baseDir) throws IOException {
        String basePath = new File(baseDir).getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * A response counts as usable only when it has no "error" key and does have a "hits" key;
     * callers treat anything else as no results rather than as a failure.
     */
    private boolean isQuerySuccessful(JSONObject jsonObject) {
        // 检查是否有错误信息
        if (jsonObject.containsKey("error")) {
            return false; // 如果有错误信息，则认为查询失败
        }

        // 检查是否有命中结果
        return jsonObject.containsKey("hits");
    }

    /**
     * Builds "rag_{region}_{group1}" from the case number. With the default pattern, "(5)甲12乙3号"
     * and a court row whose code is "甲12" with region R give "rag_R_5"; with no such row the
     * region part is "000000", giving "rag_000000_5". Input that does not match returns the
     * literal "Invalid input format" rather than throwing. Callers pass knowledge_tree_name or
     * caseName here, so that value must carry the case number.
     */
    public String getIndex(String caseNo) {
        log.info("indexPattern: " + indexPattern);
        // 正则表达式模式
        Pattern pattern = Pattern.compile(indexPattern);

        // 使用 Matcher 来查找匹配部分
        Matcher matcher = pattern.matcher(caseNo);

        if (matcher.find()) {
            // 找到匹配时，获取括号内的组
            String group1 = matcher.group(1); // 第一个括号内的数字
            String code = matcher.group(2);   // 括号后的中文代字及数字
            QueryWrapper<IdgCodeCourt> queryWrapper = new QueryWrapper<>();
            queryWrapper.eq("code", code);
            // getOne with a bare wrapper expects at most one court row per code; MyBatis-Plus
            // throws when several rows match.
            IdgCodeCourt idgCodeCourt = iIdgCodeCourtService.getOne(queryWrapper);
            if (idgCodeCourt != null) {
                String index = "rag_" + idgCodeCourt.getRegion() + "_" + group1;
                log.info("index: " + index);
                return index;
            } else {
                String index = "rag_" + "000000" + "_" + group1;
                log.info("index: " + index);
                return index;
            }
        } else {
            // 如果字符串不符合预期的格式，返回一个错误信息或特定的字符串
            return "Invalid input format";
        }
    }

    /**
     * Derives the vector field from the dimension, so a 1024-value vector is searched in
     * "q_1024_vec"; an empty vector gives null.
     */
    public String getVectorField(List<Double> vector) {
        String vectorField = null;
        if (!vector.isEmpty()) {
            vectorField = "q_" + vector.size() + "_vec";
        }
        return vectorField;
    }

    /**
     * Embeds the question head, runs one search per returned vector, reranks the hits and returns
     * them sorted by score with "出处[n]" prefixes. bizId and question are validated, but
     * processVectors also reads knowledge_tree_name, so that key must be present too. Any failure,
     * including an HTTP or parse error, surfaces as a RuntimeException wrapping the cause.
     * retrieve follows the same steps.
     */
    @Override
    public List<Map<String, Object>> chunking(Map<String, Object> params) {
        validateQueryParam(params);

        try {
            // The request body carries only the question text before any "$$" or "&&"; the tail
            // parts are used as filters by the query builders, not embedded.
            String embeddingResponse = HttpUtils.httpPost(embeddingUrl, createEmbeddingParams(params));
            List<List<Double>> vectorList = jsonToListOfDouble(embeddingResponse);
            // Hits from every returned vector are appended in turn, so when the service returns
            // several vectors the same chunk can appear more than once.
            List<Map<String, Object>> esList = processVectors(vectorList, params);

            // The ranking candidates are built from esList in order, so each returned score lines
            // up with the hit at the same position.
            String rankingResponse = HttpUtils.httpPost(rankingUrl, createRankingParams(params, esList));
            JSONObject rankingJsonObject = JSONObject.parseObject(rankingResponse);
            JSONArray rankingScoresJsonArray = rankingJsonObject.getJSONArray("ranking_scores");

            // Returns an empty list when there are no hits, no "ranking_scores" key, or a score
            // count that differs from the hit count.
            return rankAndPackageResults(esList, rankingScoresJsonArray);
        } catch (Exception e) {
            log.error("Error during chunking process", e.getMessage());
            throw new RuntimeException("Failed to process chunks", e);
        }
    }

    /**
     * Requires knowledge_tree_name, question and tagId. Spring's StringUtils.isEmpty(Object)
     * rejects only null and "", so a blank string or a non-string value passes.
     */
    private void validateQueryParamByTag(Map<String, Object> params) {
        Optional.ofNullable(params.get("knowledge_tree_name"))
                .filter(knowledge_tree_name -> !StringUtils.isEmpty(knowledge_tree_name))
                .orElseThrow(() -> new IllegalArgumentException("Missing required parameter 'knowledge_tree_name'"));
        Optional.ofNullable(params.get("question"))
                .filter(question -> !StringUtils.isEmpty(question))
                .orElseThrow(() -> new IllegalArgumentException("Missing required parameter 'question'"));
        Optional.ofNullable(params.get("tagId"))
                .filter(tagId -> !StringUtils.isEmpty(tagId))
                .orElseThrow(() -> new IllegalArgumentException("Missing required parameter 'tagId'"));
    }

    /**
     * Requires bizId and question with the same null-or-"" test; knowledge_tree_name, which the
     * search paths read, is not checked here.
     */
    private void validateQueryParam(Map<String, Object> params) {
        Optional.ofNullable(params.get("bizId"))
                .filter(bizId -> !StringUtils.isEmpty(bizId))
                .orElseThrow(() -> new IllegalArgumentException("Missing required parameter 'bizId'"));
        Optional.ofNullable(params.get("question"))
                .filter(question -> !StringUtils.isEmpty(question))
                .orElseThrow(() -> new IllegalArgumentException("Missing required parameter 'question'"));
    }

    /**
     * The anonymous TypeReference keeps the nested generic type so Jackson builds
     * List<List<Double>> rather than raw lists.
     */
    private List<List<Double>> jsonToListOfDouble(String jsonString) throws IOException {
        return objectMapper.readValue(jsonString, new TypeReference<List<List<Double>>>() {
        });
    }

    /**
     * Cuts the question at the first "$$" and then at the first "&&" before embedding it. Example:
     * "a&&b$$c" becomes "a&&b" after the first cut and "a" after the second; "借款合同$$起诉状" is sent
     * as {"text_list":["借款合同"]}.
     */
    private String createEmbeddingParams(Map<String, Object> params) {
        try {
            Map<String, Object> embeddingParams = new HashMap<>();
            String question = params.get("question").toString();
            if (question.contains("$$")) {
                question = question.substring(0, question.indexOf("$$"));
            }
            if (question.contains("&&")) {
                question = question.substring(0, question.indexOf("&&"));
            }
            embeddingParams.put("text_list", new String[]{question});
            return objectMapper.writeValueAsString(embeddingParams);
        } catch (JsonProcessingException e) {
            log.error("Error during chunking process", e.getMessage());
            throw new RuntimeException("Failed to process chunks", e);
        }
    }

    /**
     * Sends the same truncated question as createEmbeddingParams, so the ranking service scores
     * the chunks against the exact text that was embedded. The candidate list is computed twice,
     * once for the body and once for the log line, with identical results.
     */
    private String createRankingParams(Map<String, Object> params, List<Map<String, Object>> esList) {
        try {
            Map<String, Object> rankingParams = new HashMap<>();
            String question = params.get("question").toString();
            if (question.contains("$$")) {
                question = question.substring(0, question.indexOf("$$"));
            }
            if (question.contains("&&")) {
                question = question.substring(0, question.indexOf("&&"));
            }
            rankingParams.put("query", question);
            log.info("query: " + question);
            rankingParams.put("candidate", getVCandidate(esList));
            log.info("candidate: " + getVCandidate(esList));
            return objectMapper.writeValueAsString(rankingParams);
        } catch (JsonProcessingException e) {
            log.error("Error during chunking process", e.getMessage());
            throw new RuntimeException("Failed to process chunks", e);
        }
    }

    /**
     * Strips each label down to its chunk body by taking everything after the first full-width
     * "：", which the result builders place after "第N页". A label without that colon yields "" but
     * keeps its slot, so the ranking scores still line up with esList by index. A file name that
     * itself contains "：" moves the cut earlier.
     */
    private List<String> getVCandidate(List<Map<String, Object>> esList) {
        return esList.stream()
                .map(m -> {
                    String chunkTxt = m.get("chunk_txt").toString();
                    int index = chunkTxt.indexOf("："); // 查找第一个冒号的索引
                    return index != -1 ? chunkTxt.substring(index + 1).trim() : ""; // 提取冒号后面的字符串并去除前后空白字符
                })
                .collect(Collectors.toList());
    }

    /**
     * Picks the query style from the optional type parameter, defaulting to 3: 1 gives a keyword
     * query, 3 a hybrid query, and any other integer, not only 2, a pure vector query. A
     * non-numeric type throws NumberFormatException.
     */
    private String buildQueryByType(Map<String, Object> params, List<Double> vector) {
        int type = Integer.parseInt(params.getOrDefault("type", 3).toString());
        // type : 3 混合query
        if (type == 3) {
            return buildQueryByHybrid(params, vector);
        } else if (type == 1) {
            // type : 1 关键字query
            return buildQueryByKeyword(params);
        } else {
            // type : 2 向量query
            return buildQueryByVector(params, vector);
        }
    }

    /**
     * Same type switch as buildQueryByType, but every branch uses the tag-path builders.
     */
    private String buildQueryByTypeByTag(Map<String, Object> params, List<Double> vector) {
        int type = Integer.parseInt(params.getOrDefault("type", 3).toString());
        // type : 3 混合query
        if (type == 3) {
            return buildQueryByHybridByTag(params, vector);
        } else if (type == 1) {
            // type : 1 关键字query
            return buildQueryByKeywordByTag(params);
        } else {
            // type : 2 向量query
            return buildQueryByVectorByTag(params, vector);
        }
    }

    /**
     * Builds a bool query plus a kNN part on one QueryBuilder. The must clauses pin kd_id to the
     * MD5 hex of knowledge_tree_name, status_kwd to 1, and match chunk_txt against the question
     * head. Parts after "$$" become should phrase matches on file_name_txt, parts after "&&"
     * become should terms on doc_id, and excludeMaterialKey entries become must_not phrase
     * matches. "$$" is tested first, so in "a$$b&&c" the text "b&&c" is one file-name phrase.
     */
    private String buildQueryByHybrid(Map<String, Object> params, List<Double> vector) {
        List<Map<String, Object>> mustClauses = new ArrayList<>();
        List<Map<String, Object>> shouldClauses = new ArrayList<>();
        List<Map<String, Object>> mustNotClauses = new ArrayList<>();

        String knowledgeTreeName = (String) params.get("knowledge_tree_name");
        mustClauses.add(Collections.singletonMap("term", Collections.singletonMap("kd_id", DigestUtils.md5Hex(knowledgeTreeName))));
        mustClauses.add(Collections.singletonMap("term", Collections.singletonMap("status_kwd", 1)));

        String question = params.get("question").toString();
        if (question.contains("$$")) {
            // split takes a regex, hence the escaped dollars. Trailing empty parts are dropped, so
            // "a$$" gives only "a", while "$$b" gives "" as the head, which then becomes an empty
            // chunk_txt match.
            String[] parts = question.split("\\$\\$");
            mustClauses.add(Collections.singletonMap("match", Collections.singletonMap("chunk_txt", parts[0])));

            // Parts start at index 1 because index 0 is the text to match; blank parts are skipped
            // and the rest are trimmed.
            for (int i = 1; i < parts.length; i++) {
                if (!parts[i].trim().isEmpty()) {
                    Map<String, Object> matchMap = new HashMap<>();
                    matchMap.put("match_phrase", Collections.singletonMap("file_name_txt", parts[i].trim()));
                    shouldClauses.add(matchMap);
                }
            }
        } else if (question.contains("&&")) {
            String[] parts = question.split("&&");
            mustClauses.add(Collections.singletonMap("match", Collections.singletonMap("chunk_txt", parts[0])));

            for (int i = 1; i < parts.length; i++) {
                if (!parts[i].trim().isEmpty()) {
                    Map<String, Object> matchMap = new HashMap<>();
                    // 构建term查询语句
                    matchMap.put("term", Collections.singletonMap("doc_id", parts[i].trim()));
                    shouldClauses.add(matchMap);
                }
            }
        } else {
            mustClauses.add(Collections.singletonMap("match", Collections.singletonMap("chunk_txt", question)));
        }

        QueryBuilder queryBuilder = new QueryBuilder();

        // 检查并处理excludeMaterialKey参数
        Object excludeMaterialKeyObject = params.get("excludeMaterialKey");
        // Only a non-empty String value is split; the instanceof test also rejects null, and
        // values of other types are ignored.
        if (excludeMaterialKeyObject != null && excludeMaterialKeyObject instanceof String && !((String) excludeMaterialKeyObject).isEmpty()) {
            String excludeMaterialKeyString = (String) excludeMaterialKeyObject;
            // Keys are used exactly as split on ";", without trimming, so "a; b" excludes the
            // phrases "a" and " b".
            String[] excludeMaterialKey = excludeMaterialKeyString.split(";");
            for (String key : excludeMaterialKey) {
                Map<String, Object> mustNotMap = new HashMap<>();
                mustNotMap.put("match_phrase", Collections.singletonMap("file_name_txt", key));
                mustNotClauses.add(mustNotMap);
            }
        }

        queryBuilder.boolMustWithShouldQuery(mustClauses, shouldClauses, mustNotClauses);

        // The kNN filters repeat the kd_id, status and "$$"/"&&" tail restrictions because
        // buildKnnFilters derives them from params on its own.
        List<Map<String, Object>> filters = buildKnnFilters(params);
        // The field name comes from getVectorField, so the vector's length selects which stored
        // vector field is searched.
        queryBuilder.knnQuery(getVectorField(vector), vector, 10, 100, filters);
        // build() is called once for the log and again for the return value.
        log.info(queryBuilder.build());
        return queryBuilder.build();
    }

    /**
     * Tag variant of the hybrid query. The question is matched whole, without "$$" or "&&"
     * parsing. The should clauses, like the kNN filters, are the doc_ids of every file filed under
     * tagId or any tag below it.
     */
    private String buildQueryByHybridByTag(Map<String, Object> params, List<Double> vector) {
        List<Map<String, Object>> mustClauses = new ArrayList<>();
        List<Map<String, Object>> shouldClauses = new ArrayList<>();
        List<Map<String, Object>> mustNotClauses = new ArrayList<>();

        String knowledgeTreeName = (String) params.get("knowledge_tree_name");
        mustClauses.add(Collections.singletonMap("term", Collections.singletonMap("kd_id", DigestUtils.md5Hex(knowledgeTreeName))));
        mustClauses.add(Collections.singletonMap("term", Collections.singletonMap("status_kwd", 1)));

        String question = params.get("question").toString();
        mustClauses.add(Collections.singletonMap("match", Collections.singletonMap("chunk_txt", question)));

        String tagId = params.get("tagId").toString();
        // Collects tagId and all its descendants, at one database query per tag visited.
        List<String> tagIds = getAllChildTagIds(tagId);
        QueryWrapper<IdgCaseMaterialCategory> queryWrapper = new QueryWrapper<>();
        // All collected tag ids go into one IN condition; getAllChildTagIds always includes tagId,
        // so the list is never empty.
        queryWrapper.in("cate_id", tagIds);
        List<IdgCaseMaterialCategory> idgCaseMaterialCategories = idgCaseMaterialCategoryMapper.selectList(queryWrapper);
        for (IdgCaseMaterialCategory idgCaseMaterialCategory : idgCaseMaterialCategories) {
            Map<String, Object> matchMap = new HashMap<>();
            // Each category row becomes one should term on doc_id, so a file filed under several
            // collected tags adds several identical terms.
            matchMap.put("term", Collections.singletonMap("doc_id", idgCaseMaterialCategory.getFileId()));
            shouldClauses.add(matchMap);
        }

        QueryBuilder queryBuilder = new QueryBuilder();
        // mustNotClauses stays empty here, since this variant does not read excludeMaterialKey.
        queryBuilder.boolMustWithShouldQuery(mustClauses, shouldClauses, mustNotClauses);

        List<Map<String, Object>> filters = buildKnnFiltersByTag(params);
        queryBuilder.knnQuery(getVectorField(vector), vector, 10, 100, filters);
        log.info(queryBuilder.build());
        return queryBuilder.build();
    }

    /**
     * Walks the tag tree depth-first through pid links, returning tagId first and then each
     * child's subtree in the order the mapper returns the children. Example: A with children B and
     * C, and D under B, gives [A, B, D, C]. Each visited tag costs one select.
     */
    private List<String> getAllChildTagIds(String tagId) {
        List<String> tagIds = new ArrayList<>();
        tagIds.add(tagId);
        List<IdgCaseCategoryTag> children = idgCaseCategoryTagMapper.selectList(new QueryWrapper<IdgCaseCategoryTag>().eq("pid", tagId));
        for (IdgCaseCategoryTag child : children) {
            tagIds.addAll(getAllChildTagIds(child.getId()));
        }
        return tagIds;
    }

    /**
     * Keyword-only counterpart of buildQueryByHybrid: the same must, should and must_not clauses
     * are built, but no kNN part is added, so the embedding only decides how many times
     * processVectors runs this same query.
     */
    private String buildQueryByKeyword(Map<String, Object> params) {
        List<Map<String, Object>> mustClauses = new ArrayList<>();
        List<Map<String, Object>> shouldClauses = new ArrayList<>();
        List<Map<String, Object>> mustNotClauses = new ArrayList<>();

        String knowledgeTreeName = (String) params.get("knowledge_tree_name");
        mustClauses.add(Collections.singletonMap("term", Collections.singletonMap("kd_id", DigestUtils.md5Hex(knowledgeTreeName))));
        mustClauses.add(Collections.singletonMap("term", Collections.singletonMap("status_kwd", 1)));

        String question = params.get("question").toString();
        if (question.contains("$$")) {
            String[] parts = question.split("\\$\\$");
            mustClauses.add(Collections.singletonMap("match", Collections.singletonMap("chunk_txt", parts[0])));

            for (int i = 1; i < parts.length; i++) {
                if (!parts[i].trim().isEmpty()) {
                    Map<String, Object> matchMap = new HashMap<>();
                    matchMap.put("match_phrase", Collections.singletonMap("file_name_txt", parts[i].trim()));
                    shouldClauses.add(matchMap);
                }
            }
        } else if (question.contains("&&")) {
            String[] parts = question.split("&&");
            mustClauses.add(Collections.singletonMap("match", Collections.singletonMap("chunk_txt", parts[0])));

            for (int i = 1; i < parts.length; i++) {
                if (!parts[i].trim().isEmpty()) {
                    Map<String, Object> matchMap = new HashMap<>();
                    matchMap.put("term", Collections.singletonMap("doc_id", parts[i].trim()));
                    shouldClauses.add(matchMap);
                }
            }
        } else {
            mustClauses.add(Collections.singletonMap("match", Collections.singletonMap("chunk_txt", question)));
        }

        QueryBuilder queryBuilder = new QueryBuilder();
        // 检查并处理excludeMaterialKey参数
        Object excludeMaterialKeyObject = params.get("excludeMaterialKey");
        if (excludeMaterialKeyObject != null && excludeMaterialKeyObject instanceof String && !((String) excludeMaterialKeyObject).isEmpty()) {
            String excludeMaterialKeyString = (String) excludeMaterialKeyObject;
            String[] excludeMaterialKey = excludeMaterialKeyString.split(";");
            for (String key : excludeMaterialKey) {
                Map<String, Object> mustNotMap = new HashMap<>();
                mustNotMap.put("match_phrase", Collections.singletonMap("file_name_txt", key));
                mustNotClauses.add(mustNotMap);
            }
        }
        queryBuilder.boolMustWithShouldQuery(mustClauses, shouldClauses, mustNotClauses);
        log.info(queryBuilder.build());
        return queryBuilder.build();
    }

    /**
     * Tag-path counterpart of buildQueryByKeyword, chosen for type 1 by buildQueryByTypeByTag. It
     * parses "$$", "&&" and excludeMaterialKey exactly as the non-tag keyword builder does, and
     * tagId takes no part in the query it returns.
     */
    private String buildQueryByKeywordByTag(Map<String, Object> params) {
        List<Map<String, Object>> mustClauses = new ArrayList<>();
        List<Map<String, Object>> shouldClauses = new ArrayList<>();
        List<Map<String, Object>> mustNotClauses = new ArrayList<>();

        String knowledgeTreeName = (String) params.get("knowledge_tree_name");
        mustClauses.add(Collections.singletonMap("term", Collections.singletonMap("kd_id", DigestUtils.md5Hex(knowledgeTreeName))));
        mustClauses.add(Collections.singletonMap("term", Collections.singletonMap("status_kwd", 1)));

        String question = params.get("question").toString();
        if (question.contains("$$")) {
            String[] parts = question.split("\\$\\$");
            mustClauses.add(Collections.singletonMap("match", Collections.singletonMap("chunk_txt", parts[0])));

            for (int i = 1; i < parts.length; i++) {
                if (!parts[i].trim().isEmpty()) {
                    Map<String, Object> matchMap = new HashMap<>();
                    matchMap.put("match_phrase", Collections.singletonMap("file_name_txt", parts[i].trim()));
                    shouldClauses.add(matchMap);
                }
            }
        } else if (question.contains("&&")) {
            String[] parts = question.split("&&");
            mustClauses.add(Collections.singletonMap("match", Collections.singletonMap("chunk_txt", parts[0])));

            for (int i = 1; i < parts.length; i++) {
                if (!parts[i].trim().isEmpty()) {
                    Map<String, Object> matchMap = new HashMap<>();
                    matchMap.put("term", Collections.singletonMap("doc_id", parts[i].trim()));
                    shouldClauses.add(matchMap);
                }
            }
        } else {
            mustClauses.add(Collections.singletonMap("match", Collections.singletonMap("chunk_txt", question)));
        }

        QueryBuilder queryBuilder = new QueryBuilder();
        // 检查并处理excludeMaterialKey参数
        Object excludeMaterialKeyObject = params.get("excludeMaterialKey");
        if (excludeMaterialKeyObject != null && excludeMaterialKeyObject instanceof String && !((String) excludeMaterialKeyObject).isEmpty()) {
            String excludeMaterialKeyString = (String) excludeMaterialKeyObject;
            String[] excludeMaterialKey = excludeMaterialKeyString.split(";");
            for (String key : excludeMaterialKey) {
                Map<String, Object> mustNotMap = new HashMap<>();
                mustNotMap.put("match_phrase", Collections.singletonMap("file_name_txt", key));
                mustNotClauses.add(mustNotMap);
            }
        }
        queryBuilder.boolMustWithShouldQuery(mustClauses, shouldClauses, mustNotClauses);
        log.info(queryBuilder.build());
        return queryBuilder.build();
    }

    /**
     * Builds the kNN filter list for the tag path by scanning every parameter. A non-empty
     * knowledge_tree_name adds a kd_id term, a non-empty tagId adds a bool should of doc_id terms
     * for the files under that tag subtree, other keys are ignored, and status_kwd = 1 is always
     * appended last. Filter order follows the iteration order of params. Unlike buildKnnFilters,
     * neither question tails nor excludeMaterialKey are read.
     */
    private List<Map<String, Object>> buildKnnFiltersByTag(Map<String, Object> params) {
        List<Map<String, Object>> filters = new ArrayList<>();

        for (Map.Entry<String, Object> entry : params.entrySet()) {
            String key = entry.getKey();
            // Every parameter value is turned into a string here, including ones such as type or
            // forward that the branches below ignore.
            String value = entry.getValue().toString();

            // Empty values add nothing, so an empty knowledge_tree_name leaves the kNN part
            // without a kd_id filter.
            if ("".equals(value)) {
                continue;
            }
            if ("knowledge_tree_name".equals(key)) {
                filters.add(Collections.singletonMap("term", Collections.singletonMap("kd_id", DigestUtils.md5Hex(value))));
            } else if ("tagId".equals(key)) {
                List<Map<String, Object>> shouldClauses = new ArrayList<>();
                // Files filed under tagId or any tag below it, as in the query half. When no file
                // matches, no doc_id filter is added.
                QueryWrapper<IdgCaseMaterialCategory> queryWrapper = new QueryWrapper<>();
                queryWrapper.in("cate_id", getAllChildTagIds(value));
                List<IdgCaseMaterialCategory> idgCaseMaterialCategories = idgCaseMaterialCategoryMapper.selectList(queryWrapper);
                for (IdgCaseMaterialCategory idgCaseMaterialCategory : idgCaseMaterialCategories) {
                    Map<String, Object> matchMap = new HashMap<>();
                    matchMap.put("term", Collections.singletonMap("doc_id", idgCaseMaterialCategory.getFileId()));
                    shouldClauses.add(matchMap);
                }
                if (!shouldClauses.isEmpty()) {
                    filters.add(Collections.singletonMap("bool", Collections.singletonMap("should", shouldClauses)));
                }
            }
        }
        filters.add(Collections.singletonMap("term", Collections.singletonMap("status_kwd", 1)));
        return filters;
    }

    /**
     * Builds the kNN filters for the non-tag builders from params: a kd_id term for
     * knowledge_tree_name, a bool should for the question's "$$" file-name phrases or "&&"
     * doc_ids, the status_kwd = 1 term, and a bool must_not for excludeMaterialKey. A question
     * without "$$" or "&&" adds no should block, and other keys are ignored.
     */
    private List<Map<String, Object>> buildKnnFilters(Map<String, Object> params) {
        List<Map<String, Object>> filters = new ArrayList<>();

        for (Map.Entry<String, Object> entry : params.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue().toString();

            if ("".equals(value)) {
                continue;
            }
            if ("knowledge_tree_name".equals(key)) {
                filters.add(Collections.singletonMap("term", Collections.singletonMap("kd_id", DigestUtils.md5Hex(value))));
            } else if ("question".equals(key)) {
                List<Map<String, Object>> shouldClauses = new ArrayList<>();

                // Mirrors the tail parsing of the bool builders, including "$$" taking precedence
                // over "&&", so the kNN filters name the same files as the should clauses of the
                // bool part.
                if (value.contains("$$")) {
                    String[] parts = value.split("\\$\\$");
                    for (int i = 1; i < parts.length; i++) {
                        String part = parts[i];
                        if (!part.trim().isEmpty()) {
                            Map<String, Object> matchMap = new HashMap<>();
                            matchMap.put("match_phrase", Collections.singletonMap("file_name_txt", parts[i].trim()));
                            shouldClauses.add(matchMap);
                        }
                    }
                } else if (value.contains("&&")) {
                    String[] parts = value.split("&&");
                    for (int i = 1; i < parts.length; i++) {
                        String part = parts[i];
                        if (!part.trim().isEmpty()) {
                            Map<String, Object> matchMap = new HashMap<>();
                            matchMap.put("term", Collections.singletonMap("doc_id", parts[i].trim()));
                            shouldClauses.add(matchMap);
                        }
                    }
                }

                if (!shouldClauses.isEmpty()) {
                    filters.add(Collections.singletonMap("bool", Collections.singletonMap("should", shouldClauses)));
                }
            }
        }
        filters.add(Collections.singletonMap("term", Collections.singletonMap("status_kwd", 1)));

        // 检查并处理excludeMaterialKey参数
        List<Map<String, Object>> mustNotClauses = new ArrayList<>();
        Object excludeMaterialKeyObject = params.get("excludeMaterialKey");
        if (excludeMaterialKeyObject != null && excludeMaterialKeyObject instanceof String && !((String) excludeMaterialKeyObject).isEmpty()) {
            String excludeMaterialKeyString = (String) excludeMaterialKeyObject;
            String[] excludeMaterialKey = excludeMaterialKeyString.split(";");
            for (String key : excludeMaterialKey) {
                Map<String, Object> mustNotMap = new HashMap<>();
                mustNotMap.put("match_phrase", Collections.singletonMap("file_name_txt", key));
                mustNotClauses.add(mustNotMap);
            }
        }
        // The must_not block is added only when at least one key was given, so no empty bool is
        // sent.
        if (!mustNotClauses.isEmpty()) {
            filters.add(Collections.singletonMap("bool", Collections.singletonMap("must_not", mustNotClauses)));
        }

        return filters;
    }

    /**
     * Pairs each hit with its ranking score by position. A null score array or an empty hit list
     * gives an empty result, non-numeric scores count as 0.0, and when the counts differ, for
     * example 3 hits and 2 scores, a warning is logged and an empty list returned.
     */
    private List<Map<String, Object>> rankAndPackageResults(List<Map<String, Object>> esList, JSONArray rankingScoresJsonArray) {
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
     * Copies each hit map, adds its score and sorts the copies from high to low score; a
     * sequential stream sort is stable, so equal scores keep search order. The copies then get
     * "出处[n]" prefixes numbered from 1. Example: scores 0.2, 0.9 and 0.5 for hits A, B and C give
     * 出处[1]B, 出处[2]C, 出处[3]A. Only the copies are changed, so the maps in esList get no score key.
     */
    private List<Map<String, Object>> createCombinedList(List<Map<String, Object>> esList, List<Double> scoreList) {
        // 创建一个包含chunk_txt, score, originalIndex的对象列表
        List<Map<String, Object>> indexedList = IntStream.range(0, esList.size())
                .mapToObj(i -> {
                    Map<String, Object> item = new HashMap<>(esList.get(i)); // 复制原始数据
                    double score = scoreList.get(i);
                    item.put("score", score); // 添加分数
                    item.put("originalIndex", i); // 添加原始索引
                    return item;
                })
                .sorted(Comparator.comparingDouble(m -> (Double) ((Map<?, ?>) m).get("score")).reversed()) // 按分数降序排序
                .collect(Collectors.toList()); // 收集到新的列表中

        // 为chunk_txt添加出处序号前缀
        IntStream.range(0, indexedList.size()).forEach(i -> {
            Map<String, Object> item = indexedList.get(i);
            String prefix = "出处[" + (i + 1) + "]";
            String key = "chunk_txt";
            if (item.containsKey(key)) {
                Object value = item.get(key);
                if (value instanceof String) {
                    item.put(key, prefix + value);
                }
            }
            item.remove("originalIndex"); // 移除原始索引（可选）
        });

        return indexedList;
    }

    /**
     * Same flow and error handling as chunking: validate, embed, search per vector, rerank and
     * package.
     */
    @Override
    public List<Map<String, Object>> retrieve(Map<String, Object> params) {
        validateQueryParam(params);
        try {
            String embeddingResponse = HttpUtils.httpPost(embeddingUrl, createEmbeddingParams(params));
            List<List<Double>> vectorList = jsonToListOfDouble(embeddingResponse);
            List<Map<String, Object>> esList = processVectors(vectorList, params);

            String rankingResponse = HttpUtils.httpPost(rankingUrl, createRankingParams(params, esList));
            JSONObject rankingJsonObject = JSONObject.parseObject(rankingResponse);
            JSONArray rankingScoresJsonArray = rankingJsonObject.getJSONArray("ranking_scores");

            return rankAndPackageResults(esList, rankingScoresJsonArray);
        } catch (Exception e) {
            log.error("Error during chunking process", e.getMessage());
            throw new RuntimeException("Failed to process chunks", e);
        }
    }

    /**
     * Pure vector query for type values other than 1 and 3: only the kNN part with
     * buildKnnFilters, so the question text reaches the search only as its vector and through the
     * "$$"/"&&" filters.
     */
    private String buildQueryByVector(Map<String, Object> params, List<Double> vector) {
        QueryBuilder queryBuilder = new QueryBuilder();
        List<Map<String, Object>> filters = buildKnnFilters(params);
        queryBuilder.knnQuery(getVectorField(vector), vector, 10, 100, filters);
        log.info("queryBuilder: " + queryBuilder.build());
        return queryBuilder.build();
    }

    /**
     * Tag-path pure vector query; the kd_id term, the tag's doc_id terms and status_kwd = 1 from
     * buildKnnFiltersByTag are passed as the kNN filters.
     */
    private String buildQueryByVectorByTag(Map<String, Object> params, List<Double> vector) {
        QueryBuilder queryBuilder = new QueryBuilder();
        List<Map<String, Object>> filters = buildKnnFiltersByTag(params);
        queryBuilder.knnQuery(getVectorField(vector), vector, 10, 100, filters);
        log.info(queryBuilder.build());
        return queryBuilder.build();
    }

    /**
     * Runs the query chosen by buildQueryByType once per vector against the index getIndex derives
     * from knowledge_tree_name, and turns each hit's _source into a map of file name, type, page,
     * directory, tags and a display label. The label reads "{name}.{type}，第{page}页：\n\n{chunk}",
     * such as "起诉状.pdf，第3页：\n\n…"; getVCandidate later cuts it at the "：". Responses that fail
     * isQuerySuccessful add nothing. One client serves all vectors.
     */
    private List<Map<String, Object>> processVectors(List<List<Double>> vectorList, Map<String, Object> params) {
        List<Map<String, Object>> esList = new ArrayList<>();
        // The client is obtained before the try, so a failure here needs no disconnect and escapes
        // unwrapped.
        ClientBase clientBase = clientConfig.getClient(clientType);
        try {
            String index = getIndex(params.get("knowledge_tree_name").toString());
            for (List<Double> vector : vectorList) {
                String esResponse = clientBase.executeQuery(index, buildQueryByType(params, vector));
                JSONObject jsonObject = JSONObject.parseObject(esResponse);
                if (isQuerySuccessful(jsonObject)) {
                    JSONArray jsonArray = jsonObject.getJSONObject("hits").getJSONArray("hits");
                    for (int i = 0; i < jsonArray.size(); i++) {
                        JSONObject hit = jsonArray.getJSONObject(i);
                        JSONObject source = hit.getJSONObject("_source");
                        String fileNameKwd = source.getString("file_name_txt");
                        String fileType = source.getString("file_type");
                        String pageNumInt = source.getString("page_num_int");
                        String chunkTxt = fileNameKwd + "." + fileType + "，" + "第" + pageNumInt + "页" + "：" + "\n\n" + source.getString("chunk_txt");
                        String fileDirKwd = source.getString("file_dir_kwd");
                        String tags = source.getString("tags");
                        Map<String, Object> map = new HashMap<>();
                        map.put("file_name_txt", fileNameKwd);
                        map.put("file_type", fileType);
                        map.put("page_num_int", pageNumInt);
                        map.put("chunk_txt", chunkTxt);
                        map.put("file_dir_kwd", fileDirKwd);
                        map.put("tags", tags);
                        esList.add(map);
                    }
                }
            }
        } catch (Exception e) {
            // Every failure here, including a malformed response, is wrapped, and chunking or
            // retrieve then wraps it once more.
            throw new RuntimeException(e);
        } finally {
            if (clientBase != null) {
                clientBase.disconnect();
            }
        }
        return esList;
    }


    /**
     * Applies the same null, empty and length checks as rankAndPackageResults, then hands the
     * paired scores and the request parameters to createCombinedListRecall.
     */
    private List<Map<String, Object>> rankAndPackageResultsRecall(Map<String, Object> params, List<Map<String, Object>> esList, JSONArray rankingScoresJsonArray) {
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

        return createCombinedListRecall(params, esList, scoreList);
    }

    /**
     * Sorts copies of the hits by score, high to low, then labels them according to the sort
     * parameter, default "open". With any other value each label gets "出处 [n] " in front and
     * "\n\n相关度 {score}\n\n" behind, in score order. With "open" the score suffix is added first,
     * the list may be regrouped by the question's "$$" file-name parts, and the "出处 [n] " numbers
     * are assigned last, so they follow the regrouped order.
     */
    private List<Map<String, Object>> createCombinedListRecall(Map<String, Object> params, List<Map<String, Object>> esList, List<Double> scoreList) {
        // 创建一个包含chunk_txt, score, originalIndex的对象列表
        List<Map<String, Object>> indexedList = IntStream.range(0, esList.size())
                .mapToObj(index -> {
                    Map<String, Object> item = new HashMap<>(esList.get(index)); // 复制原始数据
                    double score = scoreList.get(index);
                    item.put("score", score); // 添加分数
                    item.put("originalIndex", index); // 添加原始索引
                    return item;
                })
                .sorted(Comparator.comparingDouble(m -> (Double) ((Map<?, ?>) m).get("score")).reversed()) // 按分数降序排序
                .collect(Collectors.toList()); // 收集到新的列表中

        String sort = params.getOrDefault("sort", "open").toString();
        if ("open".equals(sort)) {
            // 更新chunk_txt，使其显示分数
            IntStream.range(0, indexedList.size()).forEach(index -> {
                Map<String, Object> item = indexedList.get(index);
                String key = "chunk_txt";
                if (item.containsKey(key)) {
                    Object itemValue = item.get(key);
                    if (itemValue instanceof String) {
                        item.put(key, itemValue + "\n\n相关度 " + item.get("score") + "\n\n");
                    }
                }
                item.remove("originalIndex"); // 移除原始索引（可选）
            });

            // Regrouping: for each "$$" part in turn, walk the ranked list and pick items whose
            // file name contains the part and whose score was not picked before, stopping after
            // six picks in all. When the list has more than six items the unpicked ones follow in
            // ranked order; with six or fewer they are dropped. Example: question "合同$$起诉" with
            // ranked A "起诉状" 0.9, B "合同" 0.8, C "起诉书" 0.7 gives A then C, and B is dropped because
            // only three items exist.
            if (params.get("question").toString().contains("$$")) {
                String[] parts = params.get("question").toString().split("\\$\\$");
                List<Map<String, Object>> sortedList = new ArrayList<>();
                Set<Object> seenScores = new HashSet<>();
                int count = 0;

                partsLoop:
                for (int i = 1; i < parts.length; i++) {
                    for (Map<String, Object> map : indexedList) {
                        String value = map.get("chunk_txt").toString();
                        // The file name is the text before the first ASCII comma, which
                        // processVectorsBizByTag and processVectorsLongRecall write right after
                        // it; each label must contain one for substring to work.
                        String fileName = value.substring(0, value.indexOf(','));
                        Object score = map.get("score");

                        // Items are told apart by score value, so an item whose score equals an
                        // already picked one counts as picked, both here and in the remainder pass
                        // below. The "$$" parts are compared untrimmed.
                        if (fileName.contains(parts[i]) && !seenScores.contains(score)) {
                            count++;
                            sortedList.add(map);
                            seenScores.add(score);

                            if (count >= 6) {
                                break partsLoop;
                            }
                        }
                    }
                }

                if (indexedList.size() > 6) {
                    for (Map<String, Object> map : indexedList) {
                        if (!seenScores.contains(map.get("score"))) {
                            sortedList.add(map);
                        }
                    }
                }

                indexedList.clear(); // 清空原有列表
                indexedList.addAll(sortedList); // 填充新的列表
            }

            // Numbers are assigned after any regrouping, so they read 1, 2, 3 in the final order.
            for (int i = 0; i < indexedList.size(); i++) {
                indexedList.get(i).put("chunk_txt", "出处 [" + (i + 1) + "] " + indexedList.get(i).get("chunk_txt"));
            }
        } else {
            // 更新chunk_txt，使其显示分数
            IntStream.range(0, indexedList.size()).forEach(index -> {
                Map<String, Object> item = indexedList.get(index);
                String prefix = "出处 [" + (index + 1) + "] ";
                String key = "chunk_txt";
                if (item.containsKey(key)) {
                    Object itemValue = item.get(key);
                    if (itemValue instanceof String) {
                        item.put(key, prefix + itemValue + "\n\n相关度 " + item.get("score") + "\n\n");
                    }
                }
                item.remove("originalIndex"); // 移除原始索引（可选）
            });
        }


        return indexedList;
    }

    /**
     * Returns the text between the first and second "\n\n". For the labels built above, "出处 [1]
     * f,第2页：\n\nbody\n\n相关度 0.5\n\n" gives "body". With fewer than two separators it returns "",
     * and a body that itself contains "\n\n" is cut at that point.
     */
    private String extractBetweenDoubleNewlines(String chunkTxt) {
        String result = "";

        // 查找第一个双换行符的位置
        int firstDoubleNewlineIndex = chunkTxt.indexOf("\n\n");

        if (firstDoubleNewlineIndex != -1) {
            // 从第一个双换行符后开始查找第二个双换行符的位置
            int secondDoubleNewlineIndex = chunkTxt.indexOf("\n\n", firstDoubleNewlineIndex + 2);

            if (secondDoubleNewlineIndex != -1) {
                // 提取两个双换行符之间的文本
                result = chunkTxt.substring(firstDoubleNewlineIndex + 2, secondDoubleNewlineIndex);
            }
        }

        return result;
    }

    /**
     * Answers a question from chunk rows stored in the database rather than from the search index.
     * Files of bizId are loaded, optionally narrowed by the "$$" file-name parts, and all their
     * chunks are matched by EmbeddingMatcherUtil against the question vector and head text with
     * the configured size and score. Matches are renamed with the file's stored type, reduced to
     * one per file and page, and formatted as numbered source lines, the first two of which also
     * fill "response". Any exception is logged with bizId and the question and rethrown wrapped.
     */
    @Override
    public JSONObject recall(Map<String, Object> params) {
        validateQueryParam(params);//验证参数是否完整
        JSONObject jsonObject = new JSONObject();//结果json

        List<KmFileChunk> chunks = new ArrayList<>(); // 存储所有相关的向量和文本

        String bizId = params.get("bizId").toString(); // 业务id
        String rawQuestion = params.get("question").toString();//用户问题

        // 解析 question 参数
        String[] parts = rawQuestion.split("\\$\\$");
        // Only "$$" is parsed here, so the head may still contain "&&", whereas
        // createEmbeddingParams also cuts at "&&"; the matched text and the embedded text can
        // therefore differ.
        String question = parts[0].trim(); // 第一个 chunk，作为匹配关键词
        Set<String> allowedFileNames = new HashSet<>(); // 用于存储 $$ 之后的 file name 关键词

        // Tail parts are trimmed into a set, so repeated names count once; with no tail parts
        // every file of the business id is searched.
        if (parts.length > 1) {
            // 提取 $$ 后面的 file name 作为过滤条件
            for (int i = 1; i < parts.length; i++) {
                allowedFileNames.add(parts[i].trim());
            }
        }

        StringBuffer response = new StringBuffer();
        List<String> sourceDocuments = new ArrayList<>();
        List<Integer> sourceDocumentsPaged = new ArrayList<>();

        try {
            // Step 1: 获取所有相关文件及其 Chunk 向量和文本
            List<KmFile> list = kmFileMapper.selectFilesByBizId(bizId);

            for (KmFile kmFile : list) {
                String fileName = kmFile.getName();

                // 如果有允许的文件名列表，则进行过滤
                if (!allowedFileNames.isEmpty()) {
                    // A file passes when its name contains any allowed part, so "起诉" admits
                    // "民事起诉状.pdf". A blank part trims to "", which every name contains, so it lets
                    // all files through.
                    boolean matched = allowedFileNames.stream().anyMatch(fileName::contains);
                    if (!matched) {
                        continue; // 跳过不匹配的文件
                    }
                }

                QueryWrapper<KmFileChunk> wrapper = new QueryWrapper<>();
                wrapper.eq("file_id", kmFile.getId());
                // One chunk query per kept file; all chunks of all kept files are held in memory
                // before matching.
                List<KmFileChunk> chunkList = kmFileChunkMapper.selectList(wrapper);

                if (chunkList != null && !chunkList.isEmpty()) {
                    chunks.addAll(chunkList); // 添加到总的 chunks 列表中
                }
            }

            // Step 2: 对 question 的第一个 chunk 执行向量匹配
            String embeddingResponse = HttpUtils.httpPost(embeddingUrl, createEmbeddingParams(params));
            List<List<Double>> vectorList = jsonToListOfDouble(embeddingResponse);
            // The matcher receives every vector, the head text, the configured size and score; the
            // order it returns decides the numbering below.
            List<KmFileChunk> results = EmbeddingMatcherUtil.matchWithVectorAndText(
                    chunks,
                    vectorList,
                    question,
                    size,
                    score
            );

            // Step 3: 拼接结果
            Set<String> seenFilePageKeys = new HashSet<>(); // 用于跟踪已添加的 文件名_页码 组合
            int index = 1;

            for (KmFileChunk chunk : results) {
                // One file lookup per match, used only to read the stored type.
                KmFile kmFile = kmFileMapper.selectById(chunk.getFileId());
                String type = kmFile.getType();

                // A missing page becomes 0 and a missing chunk file name becomes "未知文件", so such
                // chunks still produce a line.
                int pageNo = chunk.getPage() != null ? chunk.getPage() : 0;
                String fileName = chunk.getFileName() != null ? chunk.getFileName() : "未知文件";

                // 如果 type 不为空，则替换或拼接 fileName 的后缀
                if (type != null && !type.isEmpty()) {
                    // The stored type overrides the chunk's extension: "证据.docx" with type "pdf"
                    // becomes "证据.pdf", and "证据" becomes "证据.pdf". Only the text after the last
                    // dot is replaced.
                    int dotIndex = fileName.lastIndexOf('.');
                    if (dotIndex != -1) {
                        // 已有后缀，替换
                        fileName = fileName.substring(0, dotIndex) + "." + type;
                    } else {
                        // 没有后缀，添加
                        fileName = fileName + "." + type;
                    }
                }

                // 创建唯一键：文件名_页码
                String uniqueKey = fileName + "_" + pageNo;

                // The key uses the renamed file name, so chunks whose names differ only in
                // extension but share a page collapse to the first one in match order.
                if (seenFilePageKeys.contains(uniqueKey)) {
                    continue; // 如果已经添加过该 文件名_页码 组合，跳过
                }
                seenFilePageKeys.add(uniqueKey); // 记录该 文件名_页码 组合

                String content = chunk.getChunkTxt() != null ? chunk.getChunkTxt() : "";
                // 清理内容：将多个空白字符（空格、制表符、换行等）替换为单个空格并去除首尾空格
                String cleanedContent = content.replaceAll("[\\s\\u00A0]+", " ").trim();
                double finalScore = chunk.getFinalScore();

                // "0.####" keeps up to four decimals and drops trailing zeros, so 0.87654 prints
                // as "0.8765", 0.5 as "0.5" and 1.0 as "1".
                DecimalFormat df = new DecimalFormat("0.####"); // 设置保留四位小数并自动省略末尾的零

                StringBuilder sb = new StringBuilder();
                // Each line reads "[n] : {file}, 第{page}页： {text} 相关度 {score}"; n counts only
                // lines kept after the duplicate check, so the numbering has no gaps.
                sb.append("[").append(index).append("] : ");
                sb.append(fileName).append(", ").append("第").append(pageNo).append("页").append("： ");
                sb.append(cleanedContent).append(" ");
                sb.append("相关度 ").append(df.format(finalScore)); // 使用 DecimalFormat 格式化评分
                sourceDocuments.add(sb.toString());
                sourceDocumentsPaged.add(pageNo);

                // Only the first two kept lines feed "response", which carries the cleaned text
                // without file name or score.
                if (index <= 2) {
                    response.append("[").append(index).append("] : ").append(cleanedContent).append(" ");
                }
                ++index;
            }
            // "question" holds the trimmed head, not the raw parameter with its "$$" parts.
            jsonObject.put("question", question);
            jsonObject.put("response", response.toString().trim());
            jsonObject.put("source_documents", sourceDocuments);
            jsonObject.put("source_documents_paged", sourceDocumentsPaged);
            return jsonObject;
        } catch (Exception e) {
            log.error("Error in recall(). bizId: {}, question: {}. Message: {}", bizId, question, e.getMessage(), e);
            throw new RuntimeException("Failed to process chunks", e);
        }
    }

    /**
     * Tag-restricted retrieval: embed the question, search with the tag query builders, rerank,
     * then label through createCombinedListRecall. With chunk "close", the default, the labelled
     * hits are returned and the first two bodies form "response". With any other value each hit is
     * widened by one neighbour chunk on each side at the forward and backward distances, and the
     * first max(2, size) source documents are rebuilt around the widened text. bizId is optional
     * here and used only in the error log.
     */
    @Override
    public JSONObject recallByTag(Map<String, Object> params) {
        validateQueryParamByTag(params);//验证参数是否完整
        JSONObject jsonObject = new JSONObject();//结果json

        // 业务id，标签召回不要求
        String bizId = params.getOrDefault("bizId", "").toString();
        // 业务知识树名称
        String knowledgeTreeName = params.get("knowledge_tree_name").toString();
        // 用户问题
        String question = params.get("question").toString();
        StringBuffer response = new StringBuffer();
        List<String> sourceDocuments = new ArrayList<>();
        List<Map<String, Object>> documents = new ArrayList<>();
        List<Integer> sourceDocumentsPaged = new ArrayList<>();
        try {
            String embeddingResponse = HttpUtils.httpPost(embeddingUrl, createEmbeddingParams(params));
            List<List<Double>> vectorList = jsonToListOfDouble(embeddingResponse);
            List<Map<String, Object>> esList = processVectorsBizByTag(vectorList, params);
            String rankingResponse = HttpUtils.httpPost(rankingUrl, createRankingParams(params, esList));
            JSONObject rankingJsonObject = JSONObject.parseObject(rankingResponse);
            JSONArray rankingScoresJsonArray = rankingJsonObject.getJSONArray("ranking_scores");
            List<Map<String, Object>> maps = rankAndPackageResultsRecall(params, esList, rankingScoresJsonArray);
            String chunk = params.getOrDefault("chunk", "close").toString();
            // close：直接返回检索结果，response 取前两条
            // 其他：按 forward/backward 扩展前后 chunk 后返回
            if ("close".equals(chunk)) {
                for (Map<String, Object> map : maps) {
                    sourceDocuments.add(map.get("chunk_txt").toString());
                    // source_documents_paged carries 0 for every entry on this path.
                    sourceDocumentsPaged.add(0);
                }
                for (int i = 0; i < 2 && i < sourceDocuments.size(); i++) {
                    // extractBetweenDoubleNewlines pulls the chunk body out of the "出处 [n]
                    // name,第p页：\n\nbody\n\n相关度 s\n\n" label, which both sort modes produce.
                    response.append("[").append(i + 1).append("] : ").append(extractBetweenDoubleNewlines(sourceDocuments.get(i))).append("\n");
                }
            } else {
                for (Map<String, Object> map : maps) {
                    // Relies on the labelled maps still holding doc_id, page_num_int and
                    // chunk_id_int, which processVectorsBizByTag stores and the copies in
                    // createCombinedListRecall keep.
                    String docId = map.get("doc_id").toString();
                    int pageNumInt = Integer.parseInt(map.get("page_num_int").toString());
                    int chunkIdInt = Integer.parseInt(map.get("chunk_id_int").toString());
                    String chunkTxt = map.get("chunk_txt").toString();
                    sourceDocuments.add(chunkTxt);
                    sourceDocumentsPaged.add(0);
                    // The body is the text after "页：" and before "相关度"; the +2 skips both
                    // characters of "页：".
                    int startIndex = chunkTxt.indexOf("页：") + 2;
                    int endIndex = chunkTxt.indexOf("相关度");
                    chunkTxt = chunkTxt.substring(startIndex, endIndex).trim();
                    // getIndex runs again for every hit, so each widened hit costs a court lookup
                    // plus one or two chunk queries.
                    Map<String, Object> chunkMap = processChunks(getIndex(knowledgeTreeName), docId, pageNumInt, chunkIdInt, params, new StringBuffer().append(chunkTxt));
                    chunkMap.put("chunkTxt", chunkMap.get("chunkTxt").toString());
                    documents.add(chunkMap);
                }

                // 至少处理两条，用扩展后的文本替换来源文档内容
                int size = Math.max(2, Integer.parseInt(params.getOrDefault("size", 2).toString()));
                // size is a local here, shadowing the configured field, and is at least 2: a size
                // of 1 still rebuilds two documents and 5 rebuilds five, each capped by the number
                // of hits.
                for (int i = 0; i < Math.min(size, documents.size()); i++) {
                    int startIndex = sourceDocuments.get(i).indexOf("页：") + 2;
                    int endIndex = sourceDocuments.get(i).indexOf("相关度");

                    // startIndex points just past "页：", so the extra +1 keeps the first newline of
                    // the "\n\n" too; the header ends in "页：\n", and the "\n" added below restores
                    // the blank line.
                    String startChunkTxt = sourceDocuments.get(i).substring(0, startIndex + 1);
                    // endChunkTxt keeps the "相关度 {score}\n\n" tail of the original label.
                    String endChunkTxt = sourceDocuments.get(i).substring(endIndex);

                    // The header's page number becomes the page processChunks reports, which is
                    // the forward neighbour's page when one was found, since the widened text
                    // starts there. Any "第N页" inside the file name is rewritten as well.
                    String chunkTxt = replacePageNumber(startChunkTxt,
                            Integer.parseInt(documents.get(i).get("pageNumInt").toString()))
                            + "\n" + documents.get(i).get("chunkTxt") + "\n\n" + endChunkTxt;
                    sourceDocuments.set(i, chunkTxt);
                    // 最相关的两条写入 response
                    if (i < 2) {
                        // response gets the widened text of the first two documents, not the
                        // original bodies.
                        response.append("[").append(i + 1).append("] : ").append(documents.get(i).get("chunkTxt")).append("\n");
                    }
                }
            }

            jsonObject.put("question", question);
            jsonObject.put("response", response);
            jsonObject.put("source_documents", sourceDocuments);
            jsonObject.put("source_documents_paged", sourceDocumentsPaged);
            return jsonObject;
        } catch (Exception e) {
            log.error("Error in recall(). bizId: {}, question: {}. Message: {}", bizId, question, e.getMessage(), e);
            throw new RuntimeException("Failed to process chunks", e);
        }
    }

    /**
     * Same hit handling as processVectorsBizByTag but with queries from buildQueryByType, so tagId
     * is not involved. Each hit keeps doc_id, page, chunk_id_int and an ASCII-comma label
     * "{name},第{page}页：\n\n{chunk}", the shape createCombinedListLongRecall and longRecall expect.
     */
    private List<Map<String, Object>> processVectorsLongRecall(List<List<Double>> vectorList, Map<String, Object> params) {
        List<Map<String, Object>> esList = new ArrayList<>();
        ClientBase clientBase = clientConfig.getClient(clientType);
        try {
            String index = getIndex(params.get("knowledge_tree_name").toString());
            for (List<Double> vector : vectorList) {
                String esResponse = clientBase.executeQuery(index, buildQueryByType(params, vector));
                JSONObject jsonObject = JSONObject.parseObject(esResponse);
                if (isQuerySuccessful(jsonObject)) {
                    JSONArray jsonArray = jsonObject.getJSONObject("hits").getJSONArray("hits");
                    for (int i = 0; i < jsonArray.size(); i++) {
                        JSONObject hit = jsonArray.getJSONObject(i);
                        JSONObject source = hit.getJSONObject("_source");

                        String docId = source.getString("doc_id");
                        String fileNameKwd = source.getString("file_name_txt");
                        String pageNumInt = source.getString("page_num_int");
                        // chunk_id_int is kept so longRecall can fetch the chunks just before and
                        // after this one.
                        int chunkIdInt = source.getInteger("chunk_id_int");

                        String chunkTxt = fileNameKwd + "," + "第" + pageNumInt + "页" + "：" + "\n\n" + source.getString("chunk_txt");
                        Map<String, Object> map = new HashMap<>();
                        map.put("doc_id", docId);
                        map.put("page_num_int", pageNumInt);
                        map.put("chunk_id_int", chunkIdInt);
                        map.put("chunk_txt", chunkTxt);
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
     * Same guards as rankAndPackageResults, then createCombinedListLongRecall.
     */
    private List<Map<String, Object>> rankAndPackageResultsLongRecall(Map<String, Object> params, List<Map<String, Object>> esList, JSONArray rankingScoresJsonArray) {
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

        return createCombinedListLongRecall(params, esList, scoreList);
    }

    /**
     * Orders and labels exactly as createCombinedListRecall does, including the "open" regrouping
     * by "$$" file-name parts and the six-pick limit; longRecall reads only the first item of the
     * result.
     */
    private List<Map<String, Object>> createCombinedListLongRecall(Map<String, Object> params, List<Map<String, Object>> esList, List<Double> scoreList) {
        // 创建一个包含chunk_txt, score, originalIndex的对象列表
        List<Map<String, Object>> indexedList = IntStream.range(0, esList.size())
                .mapToObj(index -> {
                    Map<String, Object> item = new HashMap<>(esList.get(index)); // 复制原始数据
                    double score = scoreList.get(index);
                    item.put("score", score); // 添加分数
                    item.put("originalIndex", index); // 添加原始索引
                    return item;
                })
                .sorted(Comparator.comparingDouble(m -> (Double) ((Map<?, ?>) m).get("score")).reversed()) // 按分数降序排序
                .collect(Collectors.toList()); // 收集到新的列表中

        String sort = params.getOrDefault("sort", "open").toString();
        if ("open".equals(sort)) {
            // 更新chunk_txt，使其显示分数
            IntStream.range(0, indexedList.size()).forEach(index -> {
                Map<String, Object> item = indexedList.get(index);
                String key = "chunk_txt";
                if (item.containsKey(key)) {
                    Object itemValue = item.get(key);
                    if (itemValue instanceof String) {
                        item.put(key, itemValue + "\n\n相关度 " + item.get("score") + "\n\n");
                    }
                }
                item.remove("originalIndex"); // 移除原始索引（可选）
            });

            if (params.get("question").toString().contains("$$")) {
                String[] parts = params.get("question").toString().split("\\$\\$");
                List<Map<String, Object>> sortedList = new ArrayList<>();
                Set<Object> seenScores = new HashSet<>();
                int count = 0;

                partsLoop:
                for (int i = 1; i < parts.length; i++) {
                    for (Map<String, Object> map : indexedList) {
                        // As in createCombinedListRecall, each label must contain the ASCII comma
                        // written after the file name.
                        String value = map.get("chunk_txt").toString();
                        String fileName = value.substring(0, value.indexOf(','));
                        Object score = map.get("score");

                        if (fileName.contains(parts[i]) && !seenScores.contains(score)) {
                            count++;
                            sortedList.add(map);
                            seenScores.add(score);

                            if (count >= 6) {
                                break partsLoop;
                            }
                        }
                    }
                }

                if (indexedList.size() > 6) {
                    for (Map<String, Object> map : indexedList) {
                        if (!seenScores.contains(map.get("score"))) {
                            sortedList.add(map);
                        }
                    }
                }

                indexedList.clear(); // 清空原有列表
                indexedList.addAll(sortedList); // 填充新的列表
            }

            for (int i = 0; i < indexedList.size(); i++) {
                indexedList.get(i).put("chunk_txt", "出处 [" + (i + 1) + "] " + indexedList.get(i).get("chunk_txt"));
            }
        } else {
            // 更新chunk_txt，使其显示分数
            IntStream.range(0, indexedList.size()).forEach(index -> {
                Map<String, Object> item = indexedList.get(index);
                String prefix = "出处 [" + (index + 1) + "] ";
                String key = "chunk_txt";
                if (item.containsKey(key)) {
                    Object itemValue = item.get(key);
                    if (itemValue instanceof String) {
                        item.put(key, prefix + itemValue + "\n\n相关度 " + item.get("score") + "\n\n");
                    }
                }
                item.remove("originalIndex"); // 移除原始索引（可选）
            });
        }
        return indexedList;
    }

    /**
     * Variant of the vector search that expects the client to answer with a plain JSON array of
     * source maps rather than a hits envelope, so it parses with Jackson and checks no error key.
     * Each parsed map's chunk_txt is replaced in place by an ASCII-comma label
     * "{name},第{page}页：\n\n{chunk}" before the map is collected.
     */
    private List<Map<String, Object>> processVectorsBiz(List<List<Double>> vectorList, Map<String, Object> params) {
        List<Map<String, Object>> esList = new ArrayList<>();
        log.info("params: " + params);
        ClientBase clientBase = clientConfig.getClient(clientType);
        try {
            String index = getIndex(params.get("knowledge_tree_name").toString());
            log.info("index: " + index);
            for (List<Double> vector : vectorList) {
                log.info("clientBase: " + clientBase);
                String esResponse = clientBase.executeQuery(index, buildQueryByType(params, vector));
                log.info("esResponse: " + esResponse);
                // A fresh local mapper per vector; the shared field mapper would serve the same
                // purpose.
                ObjectMapper objectMapper = new ObjectMapper();
                List<Map<String, Object>> resultList = objectMapper.readValue(esResponse, new TypeReference<List<Map<String, Object>>>() {
                });
                log.info("resultList: " + resultList);
                for (Map<String, Object> map : resultList) {
                    map.put("chunk_txt", map.get("file_name_txt") + "," + "第" + map.get("page_num_int") + "页" + "：" + "\n\n" + map.get("chunk_txt"));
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
     * Runs the tag-restricted query from buildQueryByTypeByTag once per vector and keeps, for each
     * hit, doc_id, page, chunk_id_int and an ASCII-comma label. recallByTag later uses doc_id and
     * chunk_id_int to fetch neighbouring chunks and the label layout to cut the body back out.
     */
    private List<Map<String, Object>> processVectorsBizByTag(List<List<Double>> vectorList, Map<String, Object> params) {
        List<Map<String, Object>> esList = new ArrayList<>();
        ClientBase clientBase = clientConfig.getClient(clientType);
        try {
            String index = getIndex(params.get("knowledge_tree_name").toString());
            for (List<Double> vector : vectorList) {
                String esResponse = clientBase.executeQuery(index, buildQueryByTypeByTag(params, vector));
                JSONObject jsonObject = JSONObject.parseObject(esResponse);
                if (isQuerySuccessful(jsonObject)) {
                    JSONArray jsonArray = jsonObject.getJSONObject("hits").getJSONArray("hits");
                    for (int i = 0; i < jsonArray.size(); i++) {
                        JSONObject hit = jsonArray.getJSONObject(i);
                        JSONObject source = hit.getJSONObject("_source");

                        String docId = source.getString("doc_id");
                        String fileNameKwd = source.getString("file_name_txt");
                        String pageNumInt = source.getString("page_num_int");
                        int chunkIdInt = source.getInteger("chunk_id_int");

                        String chunkTxt = fileNameKwd + "," + "第" + pageNumInt + "页" + "：" + "\n\n" + source.getString("chunk_txt");
                        Map<String, Object> map = new HashMap<>();
                        map.put("doc_id", docId);
                        map.put("page_num_int", pageNumInt);
                        map.put("chunk_id_int", chunkIdInt);
                        map.put("chunk_txt", chunkTxt);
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
     * Returns the top-ranked chunk widened by its neighbours. The hits are reranked and labelled
     * as in recallByTag, but only the first item is used: its label goes into source_documents and
     * its body plus forward and backward neighbour chunks form "response". With no hits or a
     * score-count mismatch, response and source_documents come back empty.
     */
    @Override
    public JSONObject longRecall(Map<String, Object> params) {
        validateQueryParam(params);
        JSONObject jsonObject = new JSONObject();

        // 业务知识树名称
        String knowledgeTreeName = params.get("knowledge_tree_name").toString();
        // 用户问题
        String question = params.get("question").toString();
        StringBuffer response = new StringBuffer();
        List<String> sourceDocuments = new ArrayList<>();
        List<Integer> sourceDocumentsPaged = new ArrayList<>();
        try {
            String embeddingResponse = HttpUtils.httpPost(embeddingUrl, createEmbeddingParams(params));
            List<List<Double>> vectorList = jsonToListOfDouble(embeddingResponse);
            List<Map<String, Object>> esList = processVectorsLongRecall(vectorList, params);
            String rankingResponse = HttpUtils.httpPost(rankingUrl, createRankingParams(params, esList));
            JSONObject rankingJsonObject = JSONObject.parseObject(rankingResponse);
            JSONArray rankingScoresJsonArray = rankingJsonObject.getJSONArray("ranking_scores");
            List<Map<String, Object>> maps = rankAndPackageResultsLongRecall(params, esList, rankingScoresJsonArray);
            // The loop body runs at most once because of the break at its end.
            for (Map<String, Object> map : maps) {
                String docId = map.get("doc_id").toString();
                int chunkIdInt = Integer.parseInt(map.get("chunk_id_int").toString());
                String chunkTxt = map.get("chunk_txt").toString();
                sourceDocuments.add(chunkTxt);
                sourceDocumentsPaged.add(0);
                // response is still empty here, so it holds just the top chunk's body before
                // widening.
                response.append(extractBetweenDoubleNewlines(chunkTxt));
                // processChunksLongRecall edits the buffer in place and returns its text; the new
                // buffer holds a copy of that text.
                response = new StringBuffer(processChunksLongRecall(getIndex(knowledgeTreeName), docId, chunkIdInt, params, response));
                break;
            }

            jsonObject.put("question", question);
            jsonObject.put("response", response);
            jsonObject.put("source_documents", sourceDocuments);
            jsonObject.put("source_documents_paged", sourceDocumentsPaged);
            return jsonObject;
        } catch (Exception e) {
            log.error("Error during chunking process", e.getMessage());
            throw new RuntimeException("Failed to process chunks", e);
        }
    }

    /**
     * Widens one chunk by a single neighbour on each side: the chunk forward ids before it and the
     * chunk backward ids after it, both defaulting to 1. Example: chunk 10 with forward 2 and
     * backward 1 joins chunks 8, 10 and 11, and chunk 9 is not fetched. Texts are joined with no
     * separator, and missing neighbours are skipped. The returned pageNumInt is the forward
     * chunk's page when it exists, else the hit's own page.
     */
    private Map<String, Object> processChunks(String index, String docId, int pageNumInt, int chunkIdInt, Map<String, Object> params, StringBuffer response) {
        Map<String, Object> map = new HashMap<>();
        int forward = Integer.parseInt(params.getOrDefault("forward", 1).toString());
        Map<String, Object> startChunk = fetchChunkText(index, docId, chunkIdInt - forward);
        if (!startChunk.isEmpty()) {
            // The widened text now begins on the forward chunk's page, so that page is reported.
            pageNumInt = Integer.parseInt(startChunk.get("pageNumInt").toString());
            response.insert(0, startChunk.get("chunkTxt").toString());
        }
        int backward = Integer.parseInt(params.getOrDefault("backward", 1).toString());
        Map<String, Object> endChunk = fetchChunkText(index, docId, chunkIdInt + backward);
        if (!endChunk.isEmpty()) {
            response.append(endChunk.get("chunkTxt").toString());
        }
        map.put("pageNumInt", pageNumInt);
        map.put("chunkTxt", response.toString());
        return map;
    }

    /**
     * Fetches one chunk by exact doc_id and chunk_id_int and returns its page and text, or an
     * empty map when the response fails isQuerySuccessful or has no hits. Each call opens and
     * disconnects its own client.
     */
    private Map<String, Object> fetchChunkText(String index, String docId, int chunkIdInt) {
        ClientBase clientBase = clientConfig.getClient(clientType);
        Map<String, Object> map = new HashMap<>();
        try {
            QueryBuilder queryBuilder = new QueryBuilder();
            List<Map<String, Object>> mustClauses = new ArrayList<>();
            mustClauses.add(Collections.singletonMap("term", Collections.singletonMap("doc_id", docId)));
            mustClauses.add(Collections.singletonMap("term", Collections.singletonMap("chunk_id_int", chunkIdInt)));
            String build = queryBuilder.boolQuery(mustClauses, null, null, null).build();
            String esResponse = clientBase.executeQuery(index, build);
            JSONObject jsonObject = JSONObject.parseObject(esResponse);
            if (!isQuerySuccessful(jsonObject)) return map;

            JSONArray jsonArray = jsonObject.getJSONObject("hits").getJSONArray("hits");
            if (jsonArray.isEmpty()) return map;

            JSONObject hit = jsonArray.getJSONObject(0);
            JSONObject source = hit.getJSONObject("_source");
            // fastjson's getIntValue gives 0 when page_num_int is absent.
            map.put("pageNumInt", source.getIntValue("page_num_int"));
            map.put("chunkTxt", source.getString("chunk_txt"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (clientBase != null) {
                clientBase.disconnect();
            }
        }
        return map;
    }

    /**
     * Checks caseName and fileName only; textIntercept also reads begin and end, so both keys must
     * be present, with "" meaning not given.
     */
    private void validateTextInterceptQueryParam(Map<String, Object> params) {
        Optional.ofNullable(params.get("caseName"))
                .filter(caseName -> !StringUtils.isEmpty(caseName))
                .orElseThrow(() -> new IllegalArgumentException("Missing required parameter 'caseName'"));
        Optional.ofNullable(params.get("fileName"))
                .filter(fileName -> !StringUtils.isEmpty(fileName))
                .orElseThrow(() -> new IllegalArgumentException("Missing required parameter 'fileName'"));
    }

    /**
     * Sets a file's status in both indexes. Vector entries matching kd_id, the MD5 hex of
     * caseName, and file_name_txt get status_kwd; full-text entries matching caseNo and fileName
     * get status. The search and intercept queries in this class match only status 1, so 1 makes
     * the file findable and any other value hides it from them. The index name comes from
     * getIndex(caseName), so caseName must carry a case number matching indexPattern.
     */
    @Override
    public String updateStatus(Map<String, Object> params) {
        validateUpdateStatusQueryParam(params);

        String caseName = params.get("caseName").toString();
        String index = getIndex(caseName);
        String kdId = DigestUtils.md5Hex(caseName);
        String fileNameTxt = params.get("fileName").toString();
        // Parsed before any client is obtained, so a non-numeric status fails with
        // NumberFormatException and nothing is updated.
        int status = Integer.parseInt(params.get("status").toString());

        ClientBase updateClient = clientConfig.getClient(clientType);

        try {
            // 更新向量表
            Map<String, String> searchFields = new HashMap<>();
            searchFields.put("kd_id", kdId);
            searchFields.put("file_name_txt", fileNameTxt);

            Map<String, String> updateFields = new HashMap<>();
            updateFields.put("status_kwd", String.valueOf(status));
            long vectorUpdated = updateClient.updateStatus(index, searchFields, updateFields);

            // 更新全文索引表
            Map<String, String> fileSearchFields = new HashMap<>();
            fileSearchFields.put("caseNo", kdId);
            fileSearchFields.put("fileName", fileNameTxt);

            Map<String, String> fileUpdateFields = new HashMap<>();
            fileUpdateFields.put("status", String.valueOf(status));
            long fileUpdated = updateClient.updateStatus(fullTextIndex, fileSearchFields, fileUpdateFields);

            return "Update operation initiated successfully: vector " + vectorUpdated + " documents, file " + fileUpdated + " documents.";
        } catch (Exception e) {
            throw new RuntimeException("Error updating documents: ", e);
        } finally {
            if (updateClient != null) {
                updateClient.disconnect();
            }
        }
    }

    private void validateUpdateStatusQueryParam(Map<String, Object> params) {
        Optional.ofNullable(params.get("caseName"))
                .filter(caseName -> !StringUtils.isEmpty(caseName))
                .orElseThrow(() -> new IllegalArgumentException("Missing required parameter 'caseName'"));
        Optional.ofNullable(params.get("fileName"))
                .filter(fileName -> !StringUtils.isEmpty(fileName))
                .orElseThrow(() -> new IllegalArgumentException("Missing required parameter 'fileName'"));
        Optional.ofNullable(params.get("status"))
                .filter(status -> !StringUtils.isEmpty(status))
                .orElseThrow(() -> new IllegalArgumentException("Missing required parameter 'status'"));
    }

    @Override
    public String singleFileUpload(Map<String, Object> params) {
        return null;
    }

    /**
     * Deletes a file's stored copy and its entries in both indexes. Any exception is logged and
     * rethrown, so a failed deletion is not reported as done. Index entries are deleted even when
     * no database row exists for fileId.
     */
    @Override
    public String deleteVectorByFile(Map<String, Object> params) {
        String caseName = params.get("caseName").toString();
        String index = getIndex(caseName);
        String fileId = params.get("fileId").toString();

        ClientBase deleteClient = clientConfig.getClient(clientType);
        long vectorCount = 0;
        long textCount = 0;

        try {
            KmFile kmFile = kmFileMapper.selectById(fileId);
            if (kmFile != null) {
                // In local mode the stored URL is resolved under the fixed downloads root. A
                // non-PDF file is deleted and then its same-named ".pdf" sibling too, while a PDF
                // is deleted alone. Example: url "x/证据.docx" removes ".../x/证据.docx" and then
                // ".../x/证据.pdf".
                if ("local".equals(uploadType)) {
                    String url = kmFile.getUrl();
                    if (!"".equals(url) && url != null) {
                        // 本地存储文件路径
                        String filePath = "/twqc-boot-km/downloads/" + url;
                        log.info("local文件路径：" + filePath);
                        if (!filePath.endsWith(".pdf")) {
                            // The && below short-circuits, so delete runs only for paths whose
                            // canonical form lies under the root; the result is only logged, and a
                            // failed file deletion does not stop the index cleanup.
                            File file = new File(filePath);
                            // 删除文件
                            boolean delete = isInsideDirectory(file, "/twqc-boot-km/downloads/") && file.delete();
                            log.info("local文件删除file.delete：" + delete);
                            int dotIndex = filePath.lastIndexOf(".");
                            // 检查点号是否存在
                            if (dotIndex != -1) {
                                // 将后缀替换为 .pdf
                                filePath = filePath.substring(0, dotIndex) + ".pdf";
                            }
                        }
                        File file = new File(filePath);
                        // 删除文件
                        boolean delete = isInsideDirectory(file, "/twqc-boot-km/downloads/") && file.delete();
                        log.info("local文件删除file.delete：" + delete);
                    }
                } else if ("minio".equals(uploadType)) {
                    String url = kmFile.getUrl();
                    if (!"".equals(url) && url != null) {
                        // 解析 MinIO 存储桶和对象名
                        String bucketName = url.split("/")[0];
                        String objectName = url.substring(bucketName.length() + 1);
                        log.info("minio文件路径：" + bucketName + objectName);
                    }
                }
            }
            // 删除索引中的向量数据
            if (deleteClient.indexExists(index)) {
                // Indexes that do not exist are skipped and their counts stay 0. The vector index
                // is matched on doc_id and the full-text index on fileId, both with the given
                // fileId.
                vectorCount = deleteClient.deleteVectorByFile("doc_id", index, fileId);
            }
            // 删除全文索引中的文本数据
            if (deleteClient.indexExists(fullTextIndex)) {
                textCount = deleteClient.deleteVectorByFile("fileId", fullTextIndex, fileId);
            }
        } catch (Exception e) {
            log.error("删除向量异常：", e);
            throw new RuntimeException(e);
        } finally {
            if (deleteClient != null) {
                deleteClient.disconnect();
            }
        }
        return "Deleted Vector " + vectorCount + " documents, Deleted Text " + textCount + " documents.";
    }


    /**
     * Deletes a whole case. The local case directory is removed first. Then every vector whose
     * kd_id, and every full-text entry whose caseId, equals the MD5 hex of caseName. Errors are
     * logged and rethrown as in deleteVectorByFile.
     */
    @Override
    public String deleteVectorByCase(Map<String, Object> params) {
        String caseName = params.get("caseName").toString();
        String index = getIndex(caseName);
        String kdId = DigestUtils.md5Hex(caseName);

        ClientBase deleteClient = clientConfig.getClient(clientType);
        long vectorCount = 0;
        long textCount = 0;

        try {
            // 获取案件下文件
            List<KmFile> list = kmFileMapper.getKmFileListByCaseName(caseName);
            if (list != null && !list.isEmpty()) {
                if ("local".equals(uploadType)) {
                    // The case directory is located from the first file's URL only.
                    String url = list.get(0).getUrl();
                    if (!"".equals(url) && url != null) {
                        // 本地存储文件路径
                        String baseDir = "/twqc-boot-km/downloads/";
                        // The caseName search starts at baseDir.length(), so a match inside the
                        // root path itself does not count. Example: caseName "案件A" and url
                        // "x/案件A/证据.pdf" give root + "x/案件A", which is removed with everything
                        // below it.
                        String filePath = baseDir + url;
                        // 在存储根目录之后查找首次出现 caseName 的位置并获取其索引
                        int caseNameIndex = filePath.indexOf(caseName, baseDir.length());
                        // 如果找到了 caseName，则去除之后的部分
                        if (caseNameIndex != -1) {
                            // 保留包含 caseName 的部分，删除其后的部分
                            filePath = filePath.substring(0, caseNameIndex + caseName.length());
                            log.info("local案件目录路径：" + filePath);
                            // deleteDirectory runs only on an existing directory inside the root,
                            // and its result is only logged.
                            File directory = new File(filePath);
                            // 判断目录是否存在并删除
                            if (directory.exists() && directory.isDirectory() && isInsideDirectory(directory, baseDir)) {
                                boolean success = deleteDirectory(directory);
                                log.info("local案件目录删除directory.delete()：" + success);
                            }
                        }
                    }
                } else if ("minio".equals(uploadType)) {
                    for (KmFile kmFile : list) {
                        String url = kmFile.getUrl();
                        if (!"".equals(url) && url != null) {
                            // 解析 MinIO 存储桶和对象名
                            String bucketName = url.split("/")[0];
                            String objectName = url.substring(bucketName.length() + 1);
                            log.info("minio案件文件路径：" + bucketName + objectName);
                        }
                    }
                }
            }
            // 删除索引中的向量数据
            if (deleteClient.indexExists(index)) {
                // The vector index is matched on kd_id and the full-text index on caseId, both
                // with the MD5 hex of caseName.
                vectorCount = deleteClient.deleteVectorByCase("kd_id", index, kdId);
            }
            // 删除全文索引中的文本数据
            if (deleteClient.indexExists(fullTextIndex)) {
                textCount = deleteClient.deleteVectorByCase("caseId", fullTextIndex, kdId);
            }
        } catch (Exception e) {
            log.error("删除向量异常：", e);
            throw new RuntimeException(e);
        } finally {
            if (deleteClient != null) {
                deleteClient.disconnect();
            }
        }
        return "Deleted Vector " + vectorCount + " documents, Deleted Text " + textCount + " documents.";
    }

    /**
     * Rebuilds a span of one file's text from the page-level full-text index, delimited by begin
     * and end phrases. Each of begin and end is a comma-separated list of alternatives, and the
     * first alternative found on some page wins. Pages are joined in order after processText
     * strips each page's own number. When a needed phrase is found nowhere, a message naming the
     * alternatives is returned instead of text, and when both are empty a fixed message is
     * returned. Three clients serve the begin, end and middle lookups.
     */
    @Override
    public String textIntercept(Map<String, Object> params) {
        validateTextInterceptQueryParam(params);
        StringBuilder text = new StringBuilder();

        String beginText = "";
        String endText = "";
        String middleText = "";

        String fileId = null;
        int beginPage = 0;
        int endPage = 0;

        int beginIndex = 0;
        int endIndex = 0;

        Boolean beginFlag = false;
        Boolean endFlag = false;

        ClientBase beginClient = clientConfig.getClient(clientType);
        ClientBase endClient = clientConfig.getClient(clientType);
        ClientBase middleClient = clientConfig.getClient(clientType);

        try {
            String caseName = params.get("caseName").toString();
            String fileName = params.get("fileName").toString();
            String begin = params.get("begin").toString();
            String end = params.get("end").toString();

            // End only: the text runs from page 1 up to the end phrase. Example: end found on page
            // 4 gives pages 1, 2 and 3 in full followed by page 4 up to the phrase.
            if ("".equals(begin) && !"".equals(end)) {
                // Alternatives are split on "," without trimming, so a space after a comma becomes
                // part of the next phrase.
                String[] endClauseArray = end.split(",");
                endEscape:
                for (String endClause : endClauseArray) {
                    List<Map<String, Object>> endClauses = new ArrayList<>();
                    // The phrase search spans every page with this case hash and file name; the
                    // accepted hit's fileId then pins the later page lookups to that one file.
                    endClauses.add(Collections.singletonMap("term", Collections.singletonMap("caseNo", DigestUtils.md5Hex(caseName))));
                    endClauses.add(Collections.singletonMap("match_phrase", Collections.singletonMap("fileName", fileName)));
                    endClauses.add(Collections.singletonMap("match_phrase", Collections.singletonMap("content", endClause)));
                    endClauses.add(Collections.singletonMap("term", Collections.singletonMap("status", 1)));

                    QueryBuilder endQuery = new QueryBuilder();
                    String endBuild = endQuery.boolQuery(endClauses, null, null, null).build();

                    String endResponse = endClient.executeQuery(fullTextIndex, endBuild);
                    JSONObject endObject = JSONObject.parseObject(endResponse);
                    if (isQuerySuccessful(endObject)) {
                        JSONArray endArray = endObject.getJSONObject("hits").getJSONArray("hits");

                        if (!endArray.isEmpty()) {
                            for (int i = 0; i < endArray.size(); i++) {
                                JSONObject endHit = endArray.getJSONObject(i);
                                JSONObject endSource = endHit.getJSONObject("_source");
                                fileId = endSource.getString("fileId");
                                endText = endSource.getString("content");
                                endPage = endSource.getInteger("page");
                                // Only a hit whose raw content contains the exact phrase is
                                // accepted; other hits are passed over and the next one is tried.
                                endIndex = endText.indexOf(endClause);
                                if (endIndex != -1) {
                                    endText = endText.substring(0, endIndex);
                                    // 处理页码是否属于文件内容
                                    endText = processText(endText, endPage);
                                    endFlag = true;
                                    // Leaves both loops at the first accepted hit, so later
                                    // alternatives are not tried.
                                    break endEscape;
                                }
                            }
                        }
                    }
                }
                if (!endFlag) {
                    return "该案件没有匹配到end：" + Arrays.toString(endClauseArray);
                }
                // Pages are taken to start at 1; each earlier page is fetched by fileId and page
                // number and appended in full, and pages with no entry are skipped.
                for (int i = 1; i < endPage; i++) {
                    List<Map<String, Object>> beginClauses = new ArrayList<>();
                    beginClauses.add(Collections.singletonMap("term", Collections.singletonMap("fileId", fileId)));
                    beginClauses.add(Collections.singletonMap("term", Collections.singletonMap("caseNo", DigestUtils.md5Hex(caseName))));
                    beginClauses.add(Collections.singletonMap("term", Collections.singletonMap("page", i)));
                    beginClauses.add(Collections.singletonMap("match_phrase", Collections.singletonMap("fileName", fileName)));
                    beginClauses.add(Collections.singletonMap("term", Collections.singletonMap("status", 1)));

                    QueryBuilder beginQuery = new QueryBuilder();
                    String beginBuild = beginQuery.boolQuery(beginClauses, null, null, null).build();

                    String beginResponse = beginClient.executeQuery(fullTextIndex, beginBuild);
                    JSONObject beginObject = JSONObject.parseObject(beginResponse);

                    if (isQuerySuccessful(beginObject)) {
                        JSONArray beginArray = beginObject.getJSONObject("hits").getJSONArray("hits");

                        if (!beginArray.isEmpty()) {
                            JSONObject beginHit = beginArray.getJSONObject(0);
                            JSONObject beginSource = beginHit.getJSONObject("_source");
                            beginText = beginSource.getString("content");
                            // 处理页码是否属于文件内容
                            beginText = processText(beginText, i);
                            text.append(beginText);
                        }
                    }
                }
            } else if (!"".equals(begin) && "".equals(end)) {
                // Begin only: the text runs from just after the begin phrase to the end of the
                // file's last page.
                String[] beginClauseArray = begin.split(",");
                beginEscape:
                for (String beginClause : beginClauseArray) {
                    List<Map<String, Object>> beginClauses = new ArrayList<>();
                    beginClauses.add(Collections.singletonMap("term", Collections.singletonMap("caseNo", DigestUtils.md5Hex(caseName))));
                    beginClauses.add(Collections.singletonMap("match_phrase", Collections.singletonMap("fileName", fileName)));
                    beginClauses.add(Collections.singletonMap("match_phrase", Collections.singletonMap("content", beginClause)));
                    beginClauses.add(Collections.singletonMap("term", Collections.singletonMap("status", 1)));

                    QueryBuilder beginQuery = new QueryBuilder();
                    String beginBuild = beginQuery.boolQuery(beginClauses, null, null, null).build();

                    String beginResponse = beginClient.executeQuery(fullTextIndex, beginBuild);
                    JSONObject beginObject = JSONObject.parseObject(beginResponse);

                    if (isQuerySuccessful(beginObject)) {
                        JSONArray beginArray = beginObject.getJSONObject("hits").getJSONArray("hits");

                        if (!beginArray.isEmpty()) {
                            for (int i = 0; i < beginArray.size(); i++) {
                                JSONObject beginHit = beginArray.getJSONObject(i);
                                JSONObject beginSource = beginHit.getJSONObject("_source");
                                beginText = beginSource.getString("content");
                                fileId = beginSource.getString("fileId");
                                beginPage = beginSource.getInteger("page");
                                beginIndex = beginText.indexOf(beginClause);
                                if (beginIndex != -1) {
                                    beginText = beginText.substring(beginIndex + beginClause.length());
                                    // A remainder that is exactly one newline counts as empty and
                                    // is not appended.
                                    if (!"\n".equals(beginText)) {
                                        // 去除后文开头可能出现的标点（《 除外）
                                        String regex = "^(?![《])[，。！？；：!,.:;?]";
                                        Pattern pattern = Pattern.compile(regex);
                                        Matcher matcher = pattern.matcher(beginText);
                                        if (matcher.find()) {
                                            // 从索引1开始，即忽略第一个符号
                                            beginText = beginText.substring(1);
                                        }
                                        if (!"\n".equals(beginText)) {
                                            // 处理页码是否属于文件内容
                                            beginText = processText(beginText, beginPage);
                                            text.append(beginText);
                                        }
                                    }
                                    beginFlag = true;
                                    break beginEscape;
                                }
                            }
                        }
                    }
                }
                if (!beginFlag) {
                    return "该案件没有匹配到begin：" + Arrays.toString(beginClauseArray);
                }

                List<Map<String, Object>> endClauses = new ArrayList<>();
                endClauses.add(Collections.singletonMap("term", Collections.singletonMap("fileId", fileId)));
                endClauses.add(Collections.singletonMap("term", Collections.singletonMap("caseNo", DigestUtils.md5Hex(caseName))));
                endClauses.add(Collections.singletonMap("match_phrase", Collections.singletonMap("fileName", fileName)));
                endClauses.add(Collections.singletonMap("term", Collections.singletonMap("status", 1)));

                QueryBuilder endQuery = new QueryBuilder();
                String endBuild = endQuery.boolQuery(endClauses, null, null, null).build();

                // sort and size are set after the first build, so the query is built again to ask
                // for only the highest page of the file.
                endQuery.sort("page", "desc");
                endQuery.size(1);

                endBuild = endQuery.build();

                String endResponse = endClient.executeQuery(fullTextIndex, endBuild);
                JSONObject endObject = JSONObject.parseObject(endResponse);

                JSONArray endArray = endObject.getJSONObject("hits").getJSONArray("hits");

                if (!endArray.isEmpty()) {
                    JSONObject endHit = endArray.getJSONObject(0);
                    JSONObject endSource = endHit.getJSONObject("_source");
                    endPage = endSource.getInteger("page");

                    // The last page is appended only when it lies after the begin page; when begin
                    // is on the last page the result is the begin remainder alone.
                    if (endPage > beginPage) {
                        // 取文件最后一页的内容作为结尾
                        endText = endSource.getString("content");
                        // 处理页码是否属于文件内容
                        endText = processText(endText, endPage);
                    }
                }

                // Pages strictly between the begin page and the last page are fetched one by one;
                // none are fetched when the two are adjacent.
                for (int i = beginPage + 1; i < endPage; i++) {
                    List<Map<String, Object>> middleClauses = new ArrayList<>();
                    middleClauses.add(Collections.singletonMap("term", Collections.singletonMap("fileId", fileId)));
                    middleClauses.add(Collections.singletonMap("term", Collections.singletonMap("caseNo", DigestUtils.md5Hex(caseName))));
                    middleClauses.add(Collections.singletonMap("term", Collections.singletonMap("page", i)));
                    middleClauses.add(Collections.singletonMap("match_phrase", Collections.singletonMap("fileName", fileName)));
                    middleClauses.add(Collections.singletonMap("term", Collections.singletonMap("status", 1)));

                    QueryBuilder middleQuery = new QueryBuilder();
                    String middleBuild = middleQuery.boolQuery(middleClauses, null, null, null).build();

                    String middleResponse = middleClient.executeQuery(fullTextIndex, middleBuild);
                    JSONObject middleObject = JSONObject.parseObject(middleResponse);

                    if (isQuerySuccessful(middleObject)) {
                        JSONArray middleArray = middleObject.getJSONObject("hits").getJSONArray("hits");

                        if (!middleArray.isEmpty()) {
                            JSONObject middleHit = middleArray.getJSONObject(0);
                            JSONObject middleSource = middleHit.getJSONObject("_source");
                            middleText = middleSource.getString("content");
                            // 处理页码是否属于文件内容
                            middleText = processText(middleText, i);
                            text.append(middleText);
                        }
                    }
                }
            } else if (!"".equals(begin) && !"".equals(end)) {
                // Both given: the begin hit is found first, then the end phrase is looked for on
                // or after the begin page.
                String[] beginClauseArray = begin.split(",");
                String[] endClauseArray = end.split(",");

                beginEscape:
                for (String beginClause : beginClauseArray) {
                    List<Map<String, Object>> beginClauses = new ArrayList<>();
                    beginClauses.add(Collections.singletonMap("term", Collections.singletonMap("caseNo", DigestUtils.md5Hex(caseName))));
                    beginClauses.add(Collections.singletonMap("match_phrase", Collections.singletonMap("fileName", fileName)));
                    beginClauses.add(Collections.singletonMap("match_phrase", Collections.singletonMap("content", beginClause)));
                    beginClauses.add(Collections.singletonMap("term", Collections.singletonMap("status", 1)));

                    QueryBuilder beginQuery = new QueryBuilder();
                    // Hits are requested in ascending page order, so the first accepted hit is on
                    // the lowest page among those returned.
                    String beginBuild = beginQuery.boolQuery(beginClauses, null, null, null).sort("page", "asc").build();
                    log.info("beginBuild: " + beginBuild);

                    String beginResponse = beginClient.executeQuery(fullTextIndex, beginBuild);
                    JSONObject beginObject = JSONObject.parseObject(beginResponse);

                    if (isQuerySuccessful(beginObject)) {
                        JSONArray beginArray = beginObject.getJSONObject("hits").getJSONArray("hits");

                        if (!beginArray.isEmpty()) {
                            for (int i = 0; i < beginArray.size(); i++) {
                                JSONObject beginHit = beginArray.getJSONObject(i);
                                JSONObject beginSource = beginHit.getJSONObject("_source");
                                beginText = beginSource.getString("content");
                                fileId = beginSource.getString("fileId");
                                beginPage = beginSource.getInteger("page");
                                log.info("beginText：" + beginText + " beginPage：" + beginPage);
                                beginIndex = beginText.indexOf(beginClause);
                                if (beginIndex != -1) {
                                    beginText = beginText.substring(beginIndex + beginClause.length());
                                    if (!"\n".equals(beginText)) {
                                        // 去除后文开头可能出现的标点（《 除外）
                                        String regex = "^(?![《])[，。！？；：!,.:;?]";
                                        Pattern pattern = Pattern.compile(regex);
                                        Matcher matcher = pattern.matcher(beginText);
                                        if (matcher.find()) {
                                            // 从索引1开始，即忽略第一个符号
                                            beginText = beginText.substring(1);
                                        }
                                        // When an end alternative occurs in the rest of the begin
                                        // page, the whole span lies on one page and is returned at
                                        // once. text is still empty at this point, so the result
                                        // is just the cut remainder after processText.
                                        // Alternatives are tried in list order, not by position.
                                        for (String endClause : endClauseArray) {
                                            int index = beginText.indexOf(endClause);
                                            if (index != -1) {
                                                beginText = beginText.substring(0, index);
                                                beginText = processText(text.append(beginText).toString(), beginPage);
                                                return beginText;
                                            }
                                        }
                                        if (!"\n".equals(beginText)) {
                                            // 处理页码是否属于文件内容
                                            beginText = processText(beginText, beginPage);
                                            text.append(beginText);
                                        }
                                    }
                                    beginFlag = true;
                                    break beginEscape;
                                }
                            }
                        }
                    }
                }
                if (!beginFlag) {
                    return "该案件没有匹配到begin：" + Arrays.toString(beginClauseArray);
                }

                endEscape:
                for (String endClause : endClauseArray) {
                    List<Map<String, Object>> endClauses = new ArrayList<>();
                    // The end search is pinned to the fileId of the begin hit.
                    endClauses.add(Collections.singletonMap("term", Collections.singletonMap("fileId", fileId)));
                    endClauses.add(Collections.singletonMap("term", Collections.singletonMap("caseNo", DigestUtils.md5Hex(caseName))));
                    endClauses.add(Collections.singletonMap("match_phrase", Collections.singletonMap("fileName", fileName)));
                    endClauses.add(Collections.singletonMap("match_phrase", Collections.singletonMap("content", endClause)));
                    endClauses.add(Collections.singletonMap("term", Collections.singletonMap("status", 1)));

                    QueryBuilder endQuery = new QueryBuilder();
                    String endBuild = endQuery.boolQuery(endClauses, null, null, null).sort("page", "asc").build();
                    log.info("endBuild: " + endBuild);

                    String endResponse = endClient.executeQuery(fullTextIndex, endBuild);
                    JSONObject endObject = JSONObject.parseObject(endResponse);
                    if (isQuerySuccessful(endObject)) {
                        JSONArray endArray = endObject.getJSONObject("hits").getJSONArray("hits");

                        if (!endArray.isEmpty()) {
                            for (int i = 0; i < endArray.size(); i++) {
                                JSONObject endHit = endArray.getJSONObject(i);
                                JSONObject endSource = endHit.getJSONObject("_source");
                                endText = endSource.getString("content");
                                endPage = endSource.getInteger("page");
                                log.info("endText：" + endText + " endPage：" + endPage);
                                endIndex = endText.indexOf(endClause);
                                // An end hit on an earlier page, or on the begin page at an
                                // earlier offset, ends the call with an ordering message instead
                                // of trying further hits. beginIndex and endIndex are both offsets
                                // in raw page content, so on the same page they compare directly.
                                if (endPage < beginPage) {
                                    return "end关键字不能出现在begin关键字之前";
                                } else if (endPage == beginPage) {
                                    if (endIndex < beginIndex) {
                                        return "end关键字不能出现在begin关键字之前";
                                    }
                                }

                                if (endIndex != -1) {
                                    // 截取end关键字之前的文本
                                    endText = endText.substring(0, endIndex);
                                    // 处理页码是否属于文件内容
                                    endText = processText(endText, endPage);
                                    endFlag = true;
                                    break endEscape;
                                }
                            }
                        }
                    }
                }
                if (!endFlag) {
                    return "该案件没有匹配到end：" + Arrays.toString(endClauseArray);
                }

                // Middle pages are gathered as in the begin-only path, strictly between the begin
                // and end pages.
                for (int i = beginPage + 1; i < endPage; i++) {
                    List<Map<String, Object>> middleClauses = new ArrayList<>();
                    middleClauses.add(Collections.singletonMap("term", Collections.singletonMap("fileId", fileId)));
                    middleClauses.add(Collections.singletonMap("term", Collections.singletonMap("caseNo", DigestUtils.md5Hex(caseName))));
                    middleClauses.add(Collections.singletonMap("term", Collections.singletonMap("page", i)));
                    middleClauses.add(Collections.singletonMap("match_phrase", Collections.singletonMap("fileName", fileName)));
                    middleClauses.add(Collections.singletonMap("term", Collections.singletonMap("status", 1)));

                    QueryBuilder middleQuery = new QueryBuilder();
                    String middleBuild = middleQuery.boolQuery(middleClauses, null, null, null).build();
                    log.info("middleBuild: " + middleBuild);

                    String middleResponse = middleClient.executeQuery(fullTextIndex, middleBuild);
                    JSONObject middleObject = JSONObject.parseObject(middleResponse);

                    if (isQuerySuccessful(middleObject)) {
                        JSONArray middleArray = middleObject.getJSONObject("hits").getJSONArray("hits");

                        if (!middleArray.isEmpty()) {
                            JSONObject middleHit = middleArray.getJSONObject(0);
                            JSONObject middleSource = middleHit.getJSONObject("_source");
                            middleText = middleSource.getString("content");
                            log.info("middleText：" + middleText + " middlePage：" + i);
                            // 处理页码是否属于文件内容
                            middleText = processText(middleText, i);
                            text.append(middleText);
                        }
                    }
                }
            } else {
                // Reached only when begin and end are both "".
                return "At least one of 'begin' or 'end' must be provided";
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (beginClient != null) {
                beginClient.disconnect();
            }
            if (endClient != null) {
                endClient.disconnect();
            }
            if (middleClient != null) {
                middleClient.disconnect();
            }
        }
        // The end-page slice goes last; in the begin-only path it stays "" when the last page is
        // the begin page.
        return text.append(endText).toString();
    }

    /**
     * Widens a chunk over a range: with forward N the chunks chunkIdInt-1 down to chunkIdInt-N are
     * each inserted at the front, which leaves them in ascending order, and with backward N the
     * chunks chunkIdInt+1 to chunkIdInt+N are appended. Example: chunk 10 with forward 2 and
     * backward 1 gives 8, 9, body, 11. Absent keys add nothing, unlike processChunks, which
     * defaults both to 1. Each chunk is a separate query with its own client.
     */
    private String processChunksLongRecall(String index, String docId, int chunkIdInt, Map<String, Object> params, StringBuffer response) {
        String chunkTxt = "";

        if (params.containsKey("forward")) {
            int value = Integer.parseInt(params.get("forward").toString());
            for (int i = 1; i <= value; i++) {
                int chunkId = chunkIdInt - i;
                chunkTxt = fetchChunkTextLongRecall(index, docId, chunkId);
                response.insert(0, chunkTxt);
            }
        }

        if (params.containsKey("backward")) {
            int value = Integer.parseInt(params.get("backward").toString());
            for (int i = 1; i <= value; i++) {
                int chunkId = chunkIdInt + i;
                chunkTxt = fetchChunkTextLongRecall(index, docId, chunkId);
                response.append(chunkTxt);
            }
        }
        return response.toString();
    }

    /**
     * Returns the chunk_txt of the first hit for the exact doc_id and chunk_id_int, or "" when the
     * response fails isQuerySuccessful or has no hits, so a missing neighbour leaves no marker in
     * the joined text.
     */
    private String fetchChunkTextLongRecall(String index, String docId, int chunkIdInt) {
        ClientBase clientBase = clientConfig.getClient(clientType);
        try {
            QueryBuilder queryBuilder = new QueryBuilder();
            List<Map<String, Object>> mustClauses = new ArrayList<>();
            mustClauses.add(Collections.singletonMap("term", Collections.singletonMap("doc_id", docId)));
            mustClauses.add(Collections.singletonMap("term", Collections.singletonMap("chunk_id_int", chunkIdInt)));
            String build = queryBuilder.boolQuery(mustClauses, null, null, null).build();

            String esResponse = clientBase.executeQuery(index, build);
            JSONObject jsonObject = JSONObject.parseObject(esResponse);
            if (!isQuerySuccessful(jsonObject)) return "";

            JSONArray jsonArray = jsonObject.getJSONObject("hits").getJSONArray("hits");
            if (jsonArray.isEmpty()) return "";

            JSONObject hit = jsonArray.getJSONObject(0);
            JSONObject source = hit.getJSONObject("_source");
            return source.getString("chunk_txt");
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (clientBase != null) {
                clientBase.disconnect();
            }
        }
    }

    /**
     * Concatenates the stored page texts of one file in ascending page order with no separator; a
     * file with no rows gives "". The id parameter must be present.
     */
    @Override
    public String getOcrById(Map<String, Object> params) {
        StringBuilder ocr = new StringBuilder();
        String fileId = params.get("id").toString();

        QueryWrapper<KmFileText> wrapper = new QueryWrapper<>();
        wrapper.eq("file_id", fileId);
        wrapper.orderByAsc("page");

        List<KmFileText> kmFileTexts = kmFileTextMapper.selectList(wrapper);
        for (KmFileText kmFileText : kmFileTexts) {
            ocr.append(kmFileText.getText());
        }
        return ocr.toString();
    }

    /**
     * Scores each target text against the source text. The source and each target are embedded
     * with separate HTTP calls, compared by cosine similarity, adjusted by
     * adjustSimilarityBasedOnContext, and kept only when strictly above the request's score
     * threshold. status is true when at least one target passed. When the source embedding comes
     * back empty, no target is scored and status is false.
     */
    @Override
    public Map<String, Object> getScoreByText(Map<String, Object> params) throws Exception {
        Map<String, Object> result = new HashMap<>();
        List<String> texts = new ArrayList<>();
        List<Double> scores = new ArrayList<>();

        String sourceText = params.get("sourceText").toString();
        // targetText must already be a list of strings in the request; the cast is unchecked, so a
        // wrong element type shows up only as a ClassCastException in the loop below.
        List<String> targetTexts = (List<String>) params.get("targetText");
        double score = Double.parseDouble(params.get("score").toString());

        Map<String, Object> sourceParams = new HashMap<>();
        sourceParams.put("text_list", new String[]{sourceText});
        // The source text is embedded whole, without the "$$"/"&&" cut that createEmbeddingParams
        // applies.
        String sourceEmbedding = HttpUtils.httpPost(embeddingUrl, objectMapper.writeValueAsString(sourceParams));
        List<List<Double>> sourceVectorList = jsonToListOfDouble(sourceEmbedding);

        if (!sourceVectorList.isEmpty()) {
            List<Double> sourceVector = sourceVectorList.get(0);

            for (String targetText : targetTexts) {
                Map<String, Object> targetParams = new HashMap<>();
                targetParams.put("text_list", new String[]{targetText});
                String targetEmbedding = HttpUtils.httpPost(embeddingUrl, objectMapper.writeValueAsString(targetParams));
                List<List<Double>> targetVectorList = jsonToListOfDouble(targetEmbedding);

                if (targetVectorList.isEmpty()) {
                    continue;
                }

                List<Double> targetVector = targetVectorList.get(0);

                // 计算余弦相似度
                double similarity = cosineSimilarity(sourceVector, targetVector);

                similarity = adjustSimilarityBasedOnContext(sourceText, targetText, similarity);

                // 判断相似度是否超过阈值
                if (similarity > score) {
                    // The comparison above is strict: with threshold 0.8 an adjusted 0.8 is
                    // dropped and 0.85 kept.
                    scores.add(similarity); // 记录分数
                    texts.add(targetText); // 记录文本
                }
            }
        }

        result.put("status", !texts.isEmpty()); // 如果 texts 为空，status 为 false
        result.put("scores", scores);
        result.put("texts", texts);
        return result;
    }

    /**
     * Computes dot(v1, v2) / (|v1|·|v2|) with BigDecimal sums built from the exact double values,
     * square roots to 15 decimals and a DECIMAL128 division. Example: [1, 0] and [1, 1] give dot 1
     * and norms 1 and about 1.414213562373095, so about 0.7071. Vectors of different lengths throw
     * IllegalArgumentException.
     */
    public double cosineSimilarity(List<Double> vec1, List<Double> vec2) {
        if (vec1.size() != vec2.size()) {
            throw new IllegalArgumentException("Vector dimensions do not match!");
        }

        BigDecimal dotProduct = BigDecimal.ZERO;
        BigDecimal normVec1 = BigDecimal.ZERO;
        BigDecimal normVec2 = BigDecimal.ZERO;

        for (int i = 0; i < vec1.size(); i++) {
            dotProduct = dotProduct.add(BigDecimal.valueOf(vec1.get(i)).multiply(BigDecimal.valueOf(vec2.get(i))));
            normVec1 = normVec1.add(BigDecimal.valueOf(vec1.get(i)).pow(2));
            normVec2 = normVec2.add(BigDecimal.valueOf(vec2.get(i)).pow(2));
        }

        // 高精度平方根计算
        BigDecimal normVec1Sqrt = sqrt(normVec1, 15); // 15位小数
        BigDecimal normVec2Sqrt = sqrt(normVec2, 15);

        // 避免除以零
        if (normVec1Sqrt.equals(BigDecimal.ZERO) || normVec2Sqrt.equals(BigDecimal.ZERO)) {
            return 0.0;
        }

        return dotProduct.divide(normVec1Sqrt.multiply(normVec2Sqrt), MathContext.DECIMAL128).doubleValue();
    }

    // 高精度平方根计算方法
    private BigDecimal sqrt(BigDecimal value, int scale) {
        // Heron's iteration: start at value/2, replace x with (x + value/x)/2 rounded to scale
        // decimals, and stop once two successive estimates differ by at most 1e-10. For 4 the
        // start 2 is already exact and the loop ends after one step; for 2 the estimates run 1,
        // 1.5, 1.41666…, 1.41421568…, then 1.41421356….
        BigDecimal x = value.divide(BigDecimal.valueOf(2), scale, RoundingMode.HALF_UP); // 初始猜测
        BigDecimal lastX;
        do {
            lastX = x;
            x = x.add(value.divide(x, scale, RoundingMode.HALF_UP)).divide(BigDecimal.valueOf(2), scale, RoundingMode.HALF_UP);
        } while (lastX.subtract(x).abs().compareTo(BigDecimal.valueOf(1e-10)) > 0);
        return x;
    }

    /**
     * Lowers the cosine score by 0.01 per character of length difference, raises it by a tenth of
     * the word-overlap ratio, and clamps the result to [0, 1]. Example: 0.9 with lengths 20 and 25
     * loses 0.05, gains 0.05 for an overlap of 0.5, and ends at 0.9. Lengths count UTF-16 units,
     * so a difference of 100 characters alone removes a full 1.0.
     */
    private double adjustSimilarityBasedOnContext(String sourceText, String targetText, double similarity) {
        // 基于文本的长度差异进行调整
        double lengthFactor = Math.abs(sourceText.length() - targetText.length()) * 0.01;
        double adjustedSimilarity = similarity - lengthFactor;

        // 关键词重叠度调整
        double keywordFactor = keywordSimilarity(sourceText, targetText) * 0.1;
        adjustedSimilarity += keywordFactor;

        // 确保调整后的相似度在合理范围内
        return Math.max(0.0, Math.min(1.0, adjustedSimilarity));
    }

    /**
     * Jaccard overlap of space-separated words: "a b c" and "b c d" share {b, c} out of {a, b, c,
     * d}, giving 0.5. Only single spaces split, so a text without spaces, such as most Chinese
     * sentences, forms one word and scores 1 against an identical text and 0 otherwise.
     */
    private double keywordSimilarity(String sourceText, String targetText) {
        // 计算关键词重叠度
        Set<String> sourceWords = new HashSet<>(Arrays.asList(sourceText.split(" ")));
        Set<String> targetWords = new HashSet<>(Arrays.asList(targetText.split(" ")));

        // 计算交集和并集的大小
        Set<String> intersection = new HashSet<>(sourceWords);
        intersection.retainAll(targetWords);
        Set<String> union = new HashSet<>(sourceWords);
        union.addAll(targetWords);

        // 计算重叠度
        return (double) intersection.size() / union.size();
    }
}
