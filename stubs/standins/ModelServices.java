/*
 * service picks a handler by method and path. An empty body, or one fastjson cannot parse, gives
 * HTTP 400 with code and msg, as does a missing text_list or candidate. OCR, merge and search
 * failures instead come back inside HTTP 200, with code 500 in the body; merge's codes are the
 * strings "200" and "500", while the other endpoints use numbers. Because embed returns unit
 * vectors, a ranking score is the cosine of the two texts, between -1 and 1, and identical texts
 * score about 1. No state is kept between requests, and embedding narrows each value to float.
 * Cases search sends a best_fields multi_match over all fields, capped at 10 hits, to
 * similarCasesIndex. It drops hits whose _score is below the body's score (1.0 when absent),
 * removes every field ending in _vec and adds score.
 */
package standins;

import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.hwpf.extractor.WordExtractor;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

/**
 * Stand-in for the model services (embedding, ranking, OCR, PDF merge, cases search): not the real
 * models. Vectors are hashed character n-grams, ranking is their cosine, OCR is the text layer read
 * by PDFBox / POI or the tesseract command, merge joins PDFs with PDFBox under mergeRoot, and cases
 * search is a full-text query on the search store. All endpoints take POST with a JSON body, except
 * /ocr (multipart field "file").
 */
public class ModelServices extends HttpServlet {

    static final int DIM = 1024;
    private static final String JSON_TYPE = "application/json;charset=UTF-8";

    private final String searchStoreUrl;
    private final String similarCasesIndex;
    private final Path mergeRoot;

    private ModelServices(String searchStoreUrl, String similarCasesIndex, Path mergeRoot) {
        this.searchStoreUrl = searchStoreUrl;
        this.similarCasesIndex = similarCasesIndex;
        this.mergeRoot = mergeRoot.toAbsolutePath().normalize();
    }

    /**
     * Starts the model services on the port (0 picks a free one); merged PDFs are written under
     * mergeRoot. Returns the port.
     */
    public static int start(int port, String searchStoreUrl, String similarCasesIndex, Path mergeRoot) throws Exception {
        return StandIns.serve(port, new ModelServices(searchStoreUrl, similarCasesIndex, mergeRoot));
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String route = req.getMethod() + " " + req.getRequestURI();
        try {
            switch (route) {
                case "POST /embedding":
                    answer(resp, 200, embedding(readJson(req)));
                    break;
                case "POST /ranking":
                    answer(resp, 200, ranking(readJson(req)));
                    break;
                case "POST /ocr":
                    answer(resp, 200, ocr(req));
                    break;
                case "POST /merge":
                    answer(resp, 200, merge(req));
                    break;
                case "POST /cases-search":
                    answer(resp, 200, casesSearch(readJson(req)));
                    break;
                default:
                    answer(resp, 404, result(404, "no such endpoint: " + route));
            }
        } catch (JSONException | IllegalArgumentException e) {
            answer(resp, 400, result(400, "bad request: " + e.getMessage()));
        }
    }

    // ---- embedding and ranking

    private List<float[]> embedding(JSONObject body) {
        JSONArray texts = body.getJSONArray("text_list");
        if (texts == null) {
            throw new IllegalArgumentException("text_list is required");
        }
        List<float[]> vectors = new ArrayList<>();
        for (int i = 0; i < texts.size(); i++) {
            double[] v = embed(texts.getString(i));
            float[] f = new float[DIM];
            for (int d = 0; d < DIM; d++) {
                f[d] = (float) v[d];
            }
            vectors.add(f);
        }
        return vectors;
    }

    private JSONObject ranking(JSONObject body) {
        JSONArray candidates = body.getJSONArray("candidate");
        if (candidates == null) {
            throw new IllegalArgumentException("candidate is required");
        }
        double[] query = embed(body.getString("query"));
        List<Double> scores = new ArrayList<>();
        for (int i = 0; i < candidates.size(); i++) {
            double[] c = embed(candidates.getString(i));
            double dot = 0;
            for (int d = 0; d < DIM; d++) {
                dot += query[d] * c[d];
            }
            scores.add(dot);
        }
        return new JSONObject(true).fluentPut("ranking_scores", scores);
    }

    /**
     * Unigrams and bigrams of "^" + text + "$", each hashed to one of DIM slots with a sign, then
     * L2-normalised. The gram count is always odd, so no text gets the zero vector.
     */
    static double[] embed(String text) {
        int[] cps = ("^" + (text == null ? "" : text) + "$").codePoints().toArray();
        double[] v = new double[DIM];
        for (int n = 1; n <= 2; n++) {
            for (int i = 0; i + n <= cps.length; i++) {
                int h = mix(new String(cps, i, n).hashCode());
                v[h & (DIM - 1)] += (h & DIM) == 0 ? 1 : -1;
            }
        }
        double norm = 0;
        for (double x : v) {
            norm += x * x;
        }
        norm = Math.sqrt(norm);
        for (int d = 0; d < DIM && norm > 0; d++) {
            v[d] /= norm;
        }
        return v;
    }

    // murmur3's finaliser, so neighbouring characters land in unrelated slots
    private static int mix(int h) {
        h ^= h >>> 16;
        h *= 0x85ebca6b;
        h ^= h >>> 13;
        h *= 0xc2b2ae35;
        return h ^ (h >>> 16);
    }

    // ---- OCR

    private JSONObject ocr(HttpServletRequest req) {
        try {
            Part part = req.getPart("file");
            if (part == null || StrUtil.isBlank(part.getSubmittedFileName())) {
                return ocrResult(500, "multipart field file with a file name is required", new ArrayList<>());
            }
            String name = part.getSubmittedFileName();
            String suffix = StrUtil.subAfter(name, ".", true).toLowerCase();
            byte[] bytes = part.getInputStream().readAllBytes();
            List<String> pages = new ArrayList<>();
            switch (suffix) {
                case "pdf":
                    pages = pdfPages(bytes);
                    break;
                case "doc":
                    try (WordExtractor extractor = new WordExtractor(new ByteArrayInputStream(bytes))) {
                        pages.add(extractor.getText().trim());
                    }
                    break;
                case "docx":
                    try (XWPFWordExtractor extractor = new XWPFWordExtractor(new XWPFDocument(new ByteArrayInputStream(bytes)))) {
                        pages.add(extractor.getText().trim());
                    }
                    break;
                case "png", "jpg", "jpeg", "bmp", "gif", "tif", "tiff":
                    pages.add(tesseract(bytes, suffix));
                    break;
                default:
                    return ocrResult(500, "unsupported file type: " + name, new ArrayList<>());
            }
            return ocrResult(200, "success", pages);
        } catch (Exception e) {
            return ocrResult(500, "cannot read file: " + e, new ArrayList<>());
        }
    }

    private static JSONObject ocrResult(int code, String msg, List<String> pages) {
        return result(code, msg).fluentPut("data", pages);
    }

    // one text per page; a page without a text layer is rendered at 300 dpi and OCRed
    private static List<String> pdfPages(byte[] bytes) throws IOException, InterruptedException {
        List<String> pages = new ArrayList<>();
        try (PDDocument doc = PDDocument.load(bytes)) {
            PDFTextStripper stripper = new PDFTextStripper();
            PDFRenderer renderer = new PDFRenderer(doc);
            for (int page = 1; page <= doc.getNumberOfPages(); page++) {
                stripper.setStartPage(page);
                stripper.setEndPage(page);
                String text = stripper.getText(doc).trim();
                if (text.isEmpty()) {
                    BufferedImage image = renderer.renderImageWithDPI(page - 1, 300);
                    ByteArrayOutputStream png = new ByteArrayOutputStream();
                    ImageIO.write(image, "png", png);
                    text = tesseract(png.toByteArray(), "png");
                }
                pages.add(text);
            }
        }
        return pages;
    }

    // runs `tesseract <file> stdout -l chi_sim+eng` on the image bytes written to a temp file
    private static String tesseract(byte[] image, String suffix) throws IOException, InterruptedException {
        Path file = Files.createTempFile("ocr", "." + suffix);
        Path err = Files.createTempFile("ocr", ".log");
        try {
            Files.write(file, image);
            Process process = new ProcessBuilder("tesseract", file.toString(), "stdout", "-l", "chi_sim+eng")
                    .redirectError(err.toFile()).start();
            String text = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (!process.waitFor(5, TimeUnit.MINUTES)) {
                process.destroyForcibly();
                throw new IOException("tesseract timed out");
            }
            if (process.exitValue() != 0) {
                String log = new String(Files.readAllBytes(err), StandardCharsets.UTF_8).trim();
                throw new IOException("tesseract exit " + process.exitValue() + ": " + log);
            }
            // tesseract ends each page with a form feed
            return text.replace("\f", "").trim();
        } finally {
            Files.deleteIfExists(file);
            Files.deleteIfExists(err);
        }
    }

    // ---- PDF merge

    private JSONObject merge(HttpServletRequest req) throws IOException {
        JSONArray files;
        String name;
        try {
            JSONObject body = readJson(req);
            files = body.getJSONArray("file_list");
            name = body.getString("merged_file_name");
        } catch (Exception e) {
            return mergeFail("bad request: " + e.getMessage());
        }
        if (files == null || files.isEmpty() || StrUtil.isBlank(name)) {
            return mergeFail("file_list and merged_file_name are required");
        }
        Path target = mergeRoot.resolve(name).normalize();
        if (!target.startsWith(mergeRoot) || target.equals(mergeRoot)) {
            return mergeFail("merged_file_name must stay inside " + mergeRoot + ": " + name);
        }
        PDFMergerUtility merger = new PDFMergerUtility();
        for (int i = 0; i < files.size(); i++) {
            String file = files.getString(i);
            if (file == null || !Files.isRegularFile(Paths.get(file))) {
                return mergeFail("file not found: " + file);
            }
            merger.addSource(Paths.get(file).toFile());
        }
        try {
            Files.createDirectories(target.getParent());
            merger.setDestinationFileName(target.toString());
            merger.mergeDocuments(MemoryUsageSetting.setupMainMemoryOnly());
        } catch (Exception e) {
            // a source that is no PDF fails half way: drop the partial output
            Files.deleteIfExists(target);
            return mergeFail("cannot merge: " + e);
        }
        JSONObject data = new JSONObject(true).fluentPut("merged_file_url", name);
        return new JSONObject(true).fluentPut("code", "200").fluentPut("msg", "success").fluentPut("data", data);
    }

    private static JSONObject mergeFail(String msg) {
        return new JSONObject(true).fluentPut("code", "500").fluentPut("msg", msg);
    }

    // ---- cases search

    private JSONObject casesSearch(JSONObject body) {
        String content = StrUtil.nullToEmpty(body.getString("content"));
        double minScore = body.containsKey("score") ? body.getDoubleValue("score") : 1.0;
        JSONObject multiMatch = new JSONObject(true).fluentPut("query", content).fluentPut("type", "best_fields")
                .fluentPut("fields", new String[]{"*"});
        JSONObject query = new JSONObject(true).fluentPut("query", new JSONObject().fluentPut("multi_match", multiMatch))
                .fluentPut("size", 10);
        String answer;
        try (HttpResponse response = HttpRequest.post(searchStoreUrl + "/" + similarCasesIndex + "/_search")
                .body(query.toJSONString(), "application/json").timeout(60000).execute()) {
            answer = response.body();
        } catch (Exception e) {
            return result(500, "search store unreachable: " + e.getMessage()).fluentPut("data", new ArrayList<>());
        }
        List<JSONObject> cases = new ArrayList<>();
        JSONObject hits = null;
        try {
            hits = JSON.parseObject(answer, Feature.OrderedField).getJSONObject("hits");
        } catch (Exception e) {
            // not JSON: treated like an error answer
        }
        JSONArray list = hits == null ? null : hits.getJSONArray("hits");
        for (int i = 0; list != null && i < list.size(); i++) {
            JSONObject hit = list.getJSONObject(i);
            double score = hit.getDoubleValue("_score");
            if (score < minScore) {
                continue;
            }
            JSONObject one = new JSONObject(true);
            JSONObject source = hit.getJSONObject("_source");
            if (source != null) {
                source.forEach((k, v) -> {
                    if (!k.endsWith("_vec")) {
                        one.put(k, v);
                    }
                });
            }
            one.put("score", hit.get("_score"));
            cases.add(one);
        }
        return result(200, "success").fluentPut("data", cases);
    }

    // ---- plumbing

    private static JSONObject readJson(HttpServletRequest req) throws IOException {
        String text = new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject body = JSON.parseObject(text, Feature.OrderedField);
        if (body == null) {
            throw new IllegalArgumentException("a JSON object body is required");
        }
        return body;
    }

    private static JSONObject result(int code, String msg) {
        return new JSONObject(true).fluentPut("code", code).fluentPut("msg", msg);
    }

    private static void answer(HttpServletResponse resp, int status, Object body) throws IOException {
        resp.setStatus(status);
        resp.setContentType(JSON_TYPE);
        resp.getOutputStream().write(JSON.toJSONString(body, SerializerFeature.WriteMapNullValue).getBytes(StandardCharsets.UTF_8));
    }
}
