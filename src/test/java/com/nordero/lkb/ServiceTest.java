/*
 * Runs the whole service once per JVM for every subclass. A static initializer starts the search
 * store, model services and gateway, and reserves a port. @DynamicPropertySource then points the
 * application's properties at them before the Spring context starts, so the order is: servers
 * first, then properties, then context. The helpers wrap TestRestTemplate. call sends JSON; json,
 * post and postArray fail on any status but 200 and parse the body. vec, rank and index talk
 * straight to the model services and the store, so tests can seed data and compute expected scores
 * without going through the service.
 */
package com.nordero.lkb;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import standins.Gateway;
import standins.ModelServices;
import standins.SearchStore;

/**
 * One started service for every test: the stand-ins run in this JVM on free ports, the database
 * and uploads sit in a temporary folder, and the service listens on a free port of its own (the
 * gateway link calls back on server.port).
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
public abstract class ServiceTest {

    static final Path DATA;
    static final int PORT;
    static final String STORE;
    static final String MODELS;
    static final String GATEWAY;

    static {
        try {
            DATA = Files.createTempDirectory("lkb-test");
            // Binding port 0 makes the OS pick a free port. The socket closes when the try block
            // ends, which releases the port for the service to bind.
            try (ServerSocket socket = new ServerSocket(0)) {
                PORT = socket.getLocalPort();
            }
            // Each start call is given port 0 and returns the port it bound, which becomes part of
            // the address.
            STORE = "http://localhost:" + SearchStore.start(0);
            MODELS = "http://localhost:" + ModelServices.start(0, STORE, "rag_similar_cases", DATA.resolve("merged"));
            GATEWAY = "localhost:" + Gateway.start(0);
        } catch (Exception e) {
            // A failure here aborts class initialisation, so every test in the JVM that uses this
            // class errors instead of running against missing servers.
            throw new IllegalStateException(e);
        }
    }

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) {
        // With DEFINED_PORT the service listens on this port, which is why local_prev_url below
        // can point back at it.
        registry.add("server.port", () -> PORT);
        // The property name stroePath is kept exactly as the application reads it.
        registry.add("stroePath", () -> DATA.resolve("db/lkb.db").toString());
        registry.add("uploadPath", () -> DATA.resolve("uploads").toString());
        registry.add("lkb.search.url", () -> STORE);
        registry.add("lkb.ws.url", () -> "ws://" + GATEWAY + "/ws/");
        registry.add("lkb.notify.response", () -> "http://" + GATEWAY + "/notify");
        registry.add("lkb.file.mergeFiles", () -> MODELS + "/merge");
        registry.add("lkb.local.local_prev_url", () -> "http://localhost:" + PORT + "/kb-open-api/fileLoad?filePath=");
        for (String service : new String[]{"embedding", "ranking", "ocr"}) {
            // Gives rag.embeddingUrl, rag.rankingUrl and rag.ocrUrl, each MODELS followed by "/"
            // and the name.
            registry.add("rag." + service + "Url", () -> MODELS + "/" + service);
        }
        registry.add("rag.casesSearchUrl", () -> MODELS + "/cases-search");
    }

    @Autowired
    protected TestRestTemplate http;

    protected ResponseEntity<String> call(HttpMethod method, String url, Object body, HttpHeaders headers) {
        HttpHeaders all = new HttpHeaders();
        // JSON content type by default; headers passed in are added after it.
        all.setContentType(MediaType.APPLICATION_JSON);
        if (headers != null) {
            all.addAll(headers);
        }
        // A String body is sent as is and null sends no body; anything else is serialised with
        // fastjson, e.g. obj("id", "x") becomes {"id":"x"}.
        String json = body == null || body instanceof String ? (String) body : JSON.toJSONString(body);
        return http.exchange(url, method, new HttpEntity<>(json, all), String.class);
    }

    /**
     * Calls the service and reads the JSON answer, failing on any status but 200.
     */
    protected Object json(HttpMethod method, String url, Object body) {
        // Relative URLs resolve against the service's own port through TestRestTemplate, and
        // absolute ones go straight to the given host.
        ResponseEntity<String> response = call(method, url, body, null);
        if (response.getStatusCodeValue() != 200) {
            throw new AssertionError(method + " " + url + " -> " + response.getStatusCodeValue() + " " + response.getBody());
        }
        // JSON.parse gives a JSONObject or a JSONArray depending on the body, so post and
        // postArray cast to the shape they expect.
        return JSON.parse(response.getBody());
    }

    protected JSONObject post(String url, Object body) {
        return (JSONObject) json(HttpMethod.POST, url, body);
    }

    protected JSONArray postArray(String url, Object body) {
        return (JSONArray) json(HttpMethod.POST, url, body);
    }

    /**
     * The embedding stand-in's vector of the text, as documents in the search store carry it.
     */
    protected JSONArray vec(String text) {
        // Sends {"text_list":[text]} and takes the first vector of the array that comes back.
        return JSON.parseArray(call(HttpMethod.POST, MODELS + "/embedding", obj("text_list", new String[]{text}), null).getBody()).getJSONArray(0);
    }

    /**
     * The ranking stand-in's score of one candidate against the query.
     */
    protected double rank(String query, String candidate) {
        // Sends a single candidate, so the first entry of ranking_scores is its score.
        String body = call(HttpMethod.POST, MODELS + "/ranking", obj("query", query, "candidate", new String[]{candidate}), null).getBody();
        return JSON.parseObject(body).getJSONArray("ranking_scores").getDoubleValue(0);
    }

    /**
     * Puts a document into the search-store stand-in.
     */
    protected void index(String index, String id, Object doc) {
        // Goes to the store directly, not through the service, with the id as the document's _doc
        // id.
        http.put(STORE + "/" + index + "/_doc/" + id, new HttpEntity<>(JSON.toJSONString(doc), jsonHeaders()));
    }

    protected void dropIndex(String index) {
        http.delete(STORE + "/" + index);
    }

    protected static HttpHeaders jsonHeaders() {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        return headers;
    }

    /**
     * Builds an ordered JSONObject from key/value pairs, so serialised keys follow argument order,
     * e.g. obj("a", 1, "b", 2) gives {"a":1,"b":2}. Pairs must come in even number with String
     * keys, or the loop throws.
     */
    protected static JSONObject obj(Object... pairs) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < pairs.length; i += 2) {
            o.put((String) pairs[i], pairs[i + 1]);
        }
        return o;
    }

    /**
     * One file of a multipart upload.
     */
    record Part(String name, byte[] bytes) {
    }

    /**
     * Uploads the files into the directory through /kb-open-api/v1/file/upload.
     */
    protected JSONArray upload(String biz, String dcg, Part... parts) {
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        for (Part part : parts) {
            // ByteArrayResource has no filename of its own; overriding getFilename makes Spring
            // send each part as a named file upload.
            form.add("files", new ByteArrayResource(part.bytes()) {
                @Override
                public String getFilename() {
                    return part.name();
                }
            });
        }
        form.add("bizId", biz);
        form.add("fileDcgId", dcg);
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        // The form goes to the service's own port with a multipart content type.
        ResponseEntity<String> response = http.postForEntity("/kb-open-api/v1/file/upload", new HttpEntity<>(form, headers), String.class);
        assertThat(response.getStatusCodeValue()).isEqualTo(200);
        return JSON.parseObject(response.getBody()).getJSONArray("data");
    }

    /**
     * A PDF with one line of text on each page.
     */
    static byte[] pdf(String... pages) {
        // Each text gets its own page, drawn at (72, 700) in the standard Helvetica font, which
        // encodes only a limited character set; showText throws on other characters, and the catch
        // turns that into an IllegalStateException.
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (String text : pages) {
                PDPage page = new PDPage();
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.beginText();
                    content.setFont(PDType1Font.HELVETICA, 14);
                    content.newLineAtOffset(72, 700);
                    content.showText(text);
                    content.endText();
                }
            }
            // The content streams are closed before saving, and the bytes are taken only after
            // save completes.
            document.save(out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
