package standins;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huaban.analysis.jieba.JiebaSegmenter;
import com.huaban.analysis.jieba.SegToken;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in for Elasticsearch, the search store of lkb: not Elasticsearch, but an in-memory store
 * that answers the REST calls client/ElasticsearchClient makes (_search, _count,
 * _update_by_query, _delete_by_query, HEAD /{index}) and takes documents through
 * PUT/POST /{index}/_doc[/{id}], PUT /{index} and DELETE /{index}. It evaluates the query DSL the
 * services send: bool (must, filter, should, must_not), term, terms, match, match_phrase,
 * multi_match and knn with filter, then sort, from/size and _source excludes.
 * Text is analysed like the standard analyzer (one token per Han character, lower-cased words
 * otherwise); a match query is cut into words by jieba, each word matching where its tokens stand
 * in a row, scored BM25-like. Fields ending in _kwd or .keyword, and numbers, match whole values.
 * knn scores are (1 + cosine) / 2; a document hit by both the query and knn gets both scores.
 */
public class SearchStore {

    private static final JiebaSegmenter SEGMENTER = new JiebaSegmenter();

    private static final Pattern ASSIGNMENT = Pattern.compile("ctx\\._source\\.([\\w.]+)\\s*=\\s*(.+)");

    public static int start(int port) throws Exception {
        return StandIns.serve(port, new Servlet());
    }

    static class Servlet extends HttpServlet {

        private final Map<String, Map<String, JSONObject>> indexes = new HashMap<>();

        @Override
        protected synchronized void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String[] path = request.getRequestURI().substring(1).split("/");
            String index = URLDecoder.decode(path[0], StandardCharsets.UTF_8);
            String action = path.length > 1 ? path[1] : "";
            String method = request.getMethod();
            String text = new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = text.isBlank() ? new JSONObject() : JSON.parseObject(text);
            Map<String, JSONObject> docs = indexes.get(index);
            try {
                if (action.isEmpty()) {
                    if ("PUT".equals(method)) {
                        indexes.putIfAbsent(index, new LinkedHashMap<>());
                        write(response, 200, Collections.singletonMap("acknowledged", true));
                    } else if (docs == null) {
                        write(response, 404, missing(index));
                    } else if ("DELETE".equals(method)) {
                        indexes.remove(index);
                        write(response, 200, Collections.singletonMap("acknowledged", true));
                    } else {
                        write(response, 200, Collections.singletonMap("index", index));
                    }
                } else if ("_doc".equals(action)) {
                    String id = path.length > 2 ? URLDecoder.decode(path[2], StandardCharsets.UTF_8) : UUID.randomUUID().toString();
                    boolean created = indexes.computeIfAbsent(index, i -> new LinkedHashMap<>()).put(id, body) == null;
                    JSONObject result = new JSONObject(true);
                    result.put("_index", index);
                    result.put("_id", id);
                    result.put("result", created ? "created" : "updated");
                    write(response, created ? 201 : 200, result);
                } else if (docs == null) {
                    write(response, 404, missing(index));
                } else {
                    write(response, 200, act(index, action, docs, body));
                }
            } catch (IllegalArgumentException | ClassCastException e) {
                write(response, 400, error("parsing_exception", String.valueOf(e.getMessage())));
            }
        }

        private Object act(String index, String action, Map<String, JSONObject> docs, JSONObject body) {
            Search search = new Search(docs.values());
            switch (action) {
                case "_search":
                    return search.run(index, docs, body);
                case "_count":
                    return Collections.singletonMap("count", search.matching(docs, body.get("query")).size());
                case "_delete_by_query": {
                    Set<String> ids = search.matching(docs, body.get("query")).keySet();
                    ids.forEach(docs::remove);
                    return Collections.singletonMap("deleted", ids.size());
                }
                case "_update_by_query": {
                    Set<String> ids = search.matching(docs, body.get("query")).keySet();
                    Object script = body.get("script");
                    for (String id : ids) {
                        runScript(docs.get(id), script);
                    }
                    return Collections.singletonMap("updated", ids.size());
                }
                default:
                    throw new IllegalArgumentException("unknown action [" + action + "]");
            }
        }
    }

    /**
     * Runs a script made of statements "ctx._source.field = params.name", or a quoted or numeric
     * literal in place of params.name, separated by ';'.
     */
    private static void runScript(JSONObject doc, Object script) {
        Map<?, ?> params = Collections.emptyMap();
        String source = String.valueOf(script);
        if (script instanceof Map) {
            source = String.valueOf(((Map<?, ?>) script).get("source"));
            Object p = ((Map<?, ?>) script).get("params");
            params = p instanceof Map ? (Map<?, ?>) p : params;
        }
        for (String statement : source.split(";")) {
            if (statement.isBlank()) {
                continue;
            }
            Matcher m = ASSIGNMENT.matcher(statement.trim());
            if (!m.matches()) {
                throw new IllegalArgumentException("unsupported script [" + statement.trim() + "]");
            }
            String value = m.group(2).trim();
            if (value.startsWith("params.")) {
                doc.put(m.group(1), params.get(value.substring("params.".length())));
            } else if (value.matches("(['\"]).*\\1")) {
                doc.put(m.group(1), value.substring(1, value.length() - 1));
            } else {
                doc.put(m.group(1), JSON.parse(value));
            }
        }
    }

    /**
     * One request's evaluation, with the document frequencies of its terms cached.
     */
    static class Search {

        private final Collection<JSONObject> all;

        private final Map<String, Integer> frequencies = new HashMap<>();

        Search(Collection<JSONObject> all) {
            this.all = all;
        }

        Map<String, Object> run(String index, Map<String, JSONObject> docs, JSONObject body) {
            Object query = body.get("query");
            Object knn = body.get("knn");
            Map<String, Double> scores = query != null || knn == null ? matching(docs, query) : new LinkedHashMap<>();
            if (knn != null) {
                for (Object one : knn instanceof List ? (List<?>) knn : Collections.singletonList(knn)) {
                    knn(docs, (Map<?, ?>) one).forEach((id, score) -> scores.merge(id, score, Double::sum));
                }
            }
            List<String> ids = new ArrayList<>(scores.keySet());
            Comparator<String> order = Comparator.comparingDouble(id -> -scores.get(id));
            Object sort = body.get("sort");
            if (sort != null) {
                order = null;
                for (Object key : sort instanceof List ? (List<?>) sort : Collections.singletonList(sort)) {
                    Comparator<String> next = sortKey(docs, scores, key);
                    order = order == null ? next : order.thenComparing(next);
                }
            }
            ids.sort(order);
            int from = body.getIntValue("from");
            int size = body.containsKey("size") ? body.getIntValue("size") : 10;
            List<Map<String, Object>> hits = new ArrayList<>();
            for (String id : ids.subList(Math.min(from, ids.size()), Math.min(from + size, ids.size()))) {
                Map<String, Object> hit = new LinkedHashMap<>();
                hit.put("_index", index);
                hit.put("_id", id);
                hit.put("_score", scores.get(id));
                hit.put("_source", source(docs.get(id), body.get("_source")));
                hits.add(hit);
            }
            Map<String, Object> total = new LinkedHashMap<>();
            total.put("value", ids.size());
            total.put("relation", "eq");
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("total", total);
            result.put("hits", hits);
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("timed_out", false);
            answer.put("hits", result);
            return answer;
        }

        /**
         * Documents matching the query, with their scores; no query matches every document.
         */
        Map<String, Double> matching(Map<String, JSONObject> docs, Object query) {
            Map<String, Double> scores = new LinkedHashMap<>();
            docs.forEach((id, doc) -> {
                Double score = query == null ? Double.valueOf(1.0) : eval(query, doc);
                if (score != null) {
                    scores.put(id, score);
                }
            });
            return scores;
        }

        /**
         * The score of the document for the clause, or null when it does not match.
         */
        Double eval(Object clause, JSONObject doc) {
            if (!(clause instanceof Map) || ((Map<?, ?>) clause).size() != 1) {
                throw new IllegalArgumentException("a query clause must be an object with one key: " + clause);
            }
            Map.Entry<?, ?> entry = ((Map<?, ?>) clause).entrySet().iterator().next();
            String type = String.valueOf(entry.getKey());
            Map<?, ?> spec = (Map<?, ?>) entry.getValue();
            if ("bool".equals(type)) {
                return bool(spec, doc);
            }
            if ("multi_match".equals(type)) {
                String text = String.valueOf(spec.get("query"));
                List<?> fields = spec.get("fields") instanceof List ? (List<?>) spec.get("fields") : Collections.singletonList("*");
                Double best = null;
                for (Map.Entry<String, Object> field : doc.entrySet()) {
                    if (field.getValue() instanceof String && fields.stream().anyMatch(f -> glob(String.valueOf(f), field.getKey()))) {
                        Double score = match(field.getKey(), text, doc);
                        best = score == null || (best != null && best >= score) ? best : score;
                    }
                }
                return best;
            }
            if ("match_all".equals(type)) {
                return 1.0;
            }
            if (!Set.of("term", "terms", "match", "match_phrase").contains(type)) {
                throw new IllegalArgumentException("unknown query [" + type + "]");
            }
            if (spec.size() != 1) {
                throw new IllegalArgumentException("[" + type + "] takes one field: " + spec);
            }
            Map.Entry<?, ?> field = spec.entrySet().iterator().next();
            String name = String.valueOf(field.getKey());
            Object value = field.getValue();
            switch (type) {
                case "term":
                    value = value instanceof Map ? ((Map<?, ?>) value).get("value") : value;
                    return anyEqual(doc, name, Collections.singletonList(value)) ? 1.0 : null;
                case "terms":
                    return anyEqual(doc, name, (List<?>) value) ? 1.0 : null;
                case "match":
                    return match(name, String.valueOf(value instanceof Map ? ((Map<?, ?>) value).get("query") : value), doc);
                default:
                    return phrase(name, String.valueOf(value instanceof Map ? ((Map<?, ?>) value).get("query") : value), doc) ? 1.0 : null;
            }
        }

        private Double bool(Map<?, ?> spec, JSONObject doc) {
            double score = 0;
            for (Object clause : clauses(spec.get("must_not"))) {
                if (eval(clause, doc) != null) {
                    return null;
                }
            }
            for (Object clause : clauses(spec.get("filter"))) {
                if (eval(clause, doc) == null) {
                    return null;
                }
            }
            List<Object> must = clauses(spec.get("must"));
            for (Object clause : must) {
                Double s = eval(clause, doc);
                if (s == null) {
                    return null;
                }
                score += s;
            }
            List<Object> should = clauses(spec.get("should"));
            int matched = 0;
            for (Object clause : should) {
                Double s = eval(clause, doc);
                if (s != null) {
                    matched++;
                    score += s;
                }
            }
            if (!should.isEmpty() && matched == 0 && must.isEmpty() && clauses(spec.get("filter")).isEmpty()) {
                return null;
            }
            return must.isEmpty() && should.isEmpty() ? 1.0 : score;
        }

        /**
         * OR of the query's words: each word matches where its tokens stand in a row in the field.
         */
        private Double match(String field, String text, JSONObject doc) {
            if (keyword(field, doc)) {
                return anyEqual(doc, field, Collections.singletonList(text)) ? 1.0 : null;
            }
            double score = 0;
            boolean hit = false;
            for (List<String> word : words(text)) {
                int tf = 0;
                for (Object value : values(doc, field)) {
                    tf += occurrences(tokens(String.valueOf(value)), word);
                }
                if (tf > 0) {
                    hit = true;
                    score += idf(field, word) * tf * 2.2 / (tf + 1.2);
                }
            }
            return hit ? score : null;
        }

        private boolean phrase(String field, String text, JSONObject doc) {
            if (keyword(field, doc)) {
                return anyEqual(doc, field, Collections.singletonList(text));
            }
            List<String> phrase = tokens(text);
            return !phrase.isEmpty() && values(doc, field).stream().anyMatch(v -> occurrences(tokens(String.valueOf(v)), phrase) > 0);
        }

        private double idf(String field, List<String> word) {
            int df = frequencies.computeIfAbsent(field + "\u0000" + word, k -> (int) all.stream()
                    .filter(d -> values(d, field).stream().anyMatch(v -> occurrences(tokens(String.valueOf(v)), word) > 0)).count());
            return Math.log(1 + (all.size() - df + 0.5) / (df + 0.5));
        }

        private Map<String, Double> knn(Map<String, JSONObject> docs, Map<?, ?> spec) {
            String field = String.valueOf(spec.get("field"));
            List<?> vector = (List<?>) spec.get("query_vector");
            int k = spec.get("k") == null ? 10 : ((Number) spec.get("k")).intValue();
            List<Object> filters = clauses(spec.get("filter"));
            Map<String, Double> similar = new HashMap<>();
            docs.forEach((id, doc) -> {
                Object stored = doc.get(field);
                if (stored instanceof List && ((List<?>) stored).size() == vector.size()
                        && filters.stream().allMatch(f -> eval(f, doc) != null)) {
                    similar.put(id, (1 + cosine(vector, (List<?>) stored)) / 2);
                }
            });
            Map<String, Double> top = new LinkedHashMap<>();
            similar.entrySet().stream().sorted(Map.Entry.<String, Double>comparingByValue().reversed()).limit(k)
                    .forEach(e -> top.put(e.getKey(), e.getValue()));
            return top;
        }

        private Comparator<String> sortKey(Map<String, JSONObject> docs, Map<String, Double> scores, Object key) {
            String field = String.valueOf(key);
            String dir = "asc";
            if (key instanceof Map) {
                Map.Entry<?, ?> e = ((Map<?, ?>) key).entrySet().iterator().next();
                field = String.valueOf(e.getKey());
                dir = String.valueOf(e.getValue() instanceof Map ? ((Map<?, ?>) e.getValue()).get("order") : e.getValue());
            }
            String name = field;
            boolean desc = "desc".equalsIgnoreCase(dir) || ("_score".equals(name) && !(key instanceof Map));
            Comparator<Object> values = (a, b) -> {
                Double x = number(a);
                Double y = number(b);
                int c = x != null && y != null ? Double.compare(x, y) : String.valueOf(a).compareTo(String.valueOf(b));
                return desc ? -c : c;
            };
            return Comparator.comparing(id -> "_score".equals(name) ? scores.get(id) : first(docs.get(id), name),
                    Comparator.nullsLast(values));
        }
    }

    private static List<Object> clauses(Object value) {
        if (value == null) {
            return Collections.emptyList();
        }
        return value instanceof List ? new ArrayList<>((List<?>) value) : Collections.singletonList(value);
    }

    private static boolean keyword(String field, JSONObject doc) {
        return field.endsWith(".keyword") || field.endsWith("_kwd") || values(doc, field).stream().anyMatch(v -> !(v instanceof String));
    }

    private static List<Object> values(JSONObject doc, String field) {
        Object value = doc.get(field.endsWith(".keyword") ? field.substring(0, field.length() - ".keyword".length()) : field);
        return value == null ? Collections.emptyList() : clauses(value);
    }

    private static Object first(JSONObject doc, String field) {
        List<Object> values = values(doc, field);
        return values.isEmpty() ? null : values.get(0);
    }

    /**
     * Loose equality, as a term query sees it: 1, 1.0 and "1" are equal.
     */
    private static boolean anyEqual(JSONObject doc, String field, List<?> wanted) {
        for (Object value : values(doc, field)) {
            for (Object w : wanted) {
                Double x = number(value);
                Double y = number(w);
                if (x != null && y != null ? x.equals(y) : String.valueOf(value).equals(String.valueOf(w))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Double number(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        try {
            return value == null ? null : Double.valueOf(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Standard-analyzer tokens: each Han character alone, other letter and digit runs lower-cased.
     */
    static List<String> tokens(String text) {
        List<String> tokens = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        text.codePoints().forEach(c -> {
            boolean han = Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN;
            if (Character.isLetterOrDigit(c) && !han) {
                word.appendCodePoint(Character.toLowerCase(c));
                return;
            }
            if (word.length() > 0) {
                tokens.add(word.toString());
                word.setLength(0);
            }
            if (han) {
                tokens.add(new String(Character.toChars(c)));
            }
        });
        if (word.length() > 0) {
            tokens.add(word.toString());
        }
        return tokens;
    }

    /**
     * The words of a match query, cut by jieba and analysed like the field.
     */
    private static Collection<List<String>> words(String text) {
        Set<List<String>> words = new LinkedHashSet<>();
        for (SegToken token : SEGMENTER.process(text, JiebaSegmenter.SegMode.SEARCH)) {
            List<String> word = tokens(token.word);
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        return words;
    }

    private static int occurrences(List<String> tokens, List<String> run) {
        int count = 0;
        for (int i = 0; i + run.size() <= tokens.size(); i++) {
            if (tokens.subList(i, i + run.size()).equals(run)) {
                count++;
            }
        }
        return count;
    }

    private static double cosine(List<?> a, List<?> b) {
        double dot = 0;
        double na = 0;
        double nb = 0;
        for (int i = 0; i < a.size(); i++) {
            double x = ((Number) a.get(i)).doubleValue();
            double y = ((Number) b.get(i)).doubleValue();
            dot += x * y;
            na += x * x;
            nb += y * y;
        }
        return na == 0 || nb == 0 ? 0 : dot / Math.sqrt(na * nb);
    }

    private static boolean glob(String pattern, String name) {
        return name.matches(Pattern.quote(pattern).replace("*", "\\E.*\\Q"));
    }

    private static Object source(JSONObject doc, Object spec) {
        JSONObject copy = new JSONObject(new LinkedHashMap<>(doc));
        if (spec instanceof Map) {
            clauses(((Map<?, ?>) spec).get("excludes")).forEach(e -> copy.keySet().removeIf(k -> glob(String.valueOf(e), k)));
            List<Object> includes = clauses(((Map<?, ?>) spec).get("includes"));
            if (!includes.isEmpty()) {
                copy.keySet().removeIf(k -> includes.stream().noneMatch(i -> glob(String.valueOf(i), k)));
            }
        }
        return copy;
    }

    private static Map<String, Object> missing(String index) {
        return error("index_not_found_exception", "no such index [" + index + "]");
    }

    private static Map<String, Object> error(String type, String reason) {
        Map<String, Object> cause = new LinkedHashMap<>();
        cause.put("type", type);
        cause.put("reason", reason);
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("error", cause);
        return error;
    }

    private static void write(HttpServletResponse response, int status, Object body) throws IOException {
        response.setStatus(status);
        response.setContentType("application/json;charset=UTF-8");
        response.getOutputStream().write(JSON.toJSONString(body).getBytes(StandardCharsets.UTF_8));
    }
}
