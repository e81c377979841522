/*
 * Drives the open knowledge-base API over HTTP. It covers knowledge bases keyed by a business id,
 * their directories, and file upload with text extraction, chunking and embedding. It also covers
 * deletion down to the disk, PDF merging, file download and recall. Each test creates its own
 * business id from a random UUID, so rows from other tests never match its queries. Knowledge
 * bases and directories are created with the tenant, user and biz-type headers, and the later
 * checks on t1 and u1 show that these values are stored. Uploaded files land under
 * DATA/uploads/<bizId>, and deletions are checked against that folder as well as the database.
 */
package com.nordero.lkb;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.nordero.lkb.entity.KmFileChunk;
import com.nordero.lkb.entity.KmFileText;
import com.nordero.lkb.mapper.KmFileChunkMapper;
import com.nordero.lkb.mapper.KmFileTextMapper;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

class KbOpenApiTest extends ServiceTest {

    @Autowired
    KmFileTextMapper kmFileTextMapper;
    @Autowired
    KmFileChunkMapper kmFileChunkMapper;

    /**
     * Walks one knowledge base through add, duplicate add, update, detail, list and delete. The
     * delete is expected to remove the directory and the business upload folder with it.
     */
    @Test
    void knowledgeBaseJobs() {
        String biz = UUID.randomUUID().toString();
        JSONObject kb = addKb(biz, "张三诉李四借款合同纠纷");
        assertThat(kb.getString("tenantId")).isEqualTo("t1");
        // The header sends bizType as the string 2, and it reads back as the number 2.
        assertThat(kb.getIntValue("bizType")).isEqualTo(2);
        assertThat(kb.getString("knowledgeDcgId")).isNotBlank();
        // The same business knowledge base twice is refused.
        assertThat(call(HttpMethod.POST, "/kb-open-api/v1/kb/add", obj("bizId", biz, "name", "again"), kbHeaders()).getStatusCodeValue()).isEqualTo(500);

        json(HttpMethod.PUT, "/kb-open-api/v1/kb/update", obj("id", kb.getString("id"), "name", "借款合同纠纷"));
        JSONObject detail = ((JSONObject) json(HttpMethod.GET, "/kb-open-api/v1/kb/detail?id=" + kb.getString("id"), null)).getJSONObject("data");
        assertThat(detail.getString("name")).isEqualTo("借款合同纠纷");
        assertThat(post("/kb-open-api/v1/kb/list", obj()).getJSONArray("data"))
                .extracting(o -> ((JSONObject) o).getString("bizId")).contains(biz);

        JSONObject dcg = addDcg(biz, "证据");
        // The upload creates the business upload folder, so the folder's absence at the end shows
        // that delete clears the disk.
        upload(biz, dcg.getString("id"), new Part("a.pdf", pdf("delete with the knowledge base")));
        // Delete goes by bizId rather than by id.
        assertThat(((JSONObject) json(HttpMethod.DELETE, "/kb-open-api/v1/kb/delete?bizId=" + biz, null)).getIntValue("data")).isEqualTo(1);
        assertThat(((JSONObject) json(HttpMethod.GET, "/kb-open-api/v1/kb/detail?id=" + kb.getString("id"), null)).get("data")).isNull();
        assertThat(((JSONObject) json(HttpMethod.GET, "/kb-open-api/v1/dcg/detail?id=" + dcg.getString("id"), null)).get("data")).isNull();
        assertThat(Files.exists(DATA.resolve("uploads").resolve(biz))).isFalse();
    }

    @Test
    void directoryJobs() {
        String biz = UUID.randomUUID().toString();
        addKb(biz, "kb");
        JSONObject dcg = addDcg(biz, "证据");
        addDcg(biz, "诉状");
        assertThat(dcg.getString("tenantId")).isEqualTo("t1");
        // A directory can only be added under an existing business knowledge base; any other bizId
        // answers 500.
        assertThat(call(HttpMethod.POST, "/kb-open-api/v1/dcg/add", obj("bizId", "no-such-biz", "name", "x"), kbHeaders()).getStatusCodeValue()).isEqualTo(500);

        json(HttpMethod.PUT, "/kb-open-api/v1/dcg/update", obj("id", dcg.getString("id"), "name", "证据材料"));
        JSONObject detail = ((JSONObject) json(HttpMethod.GET, "/kb-open-api/v1/dcg/detail?id=" + dcg.getString("id"), null)).getJSONObject("data");
        assertThat(detail.getString("name")).isEqualTo("证据材料");

        String fileId = upload(biz, dcg.getString("id"), new Part("a.pdf", pdf("in the directory"))).getJSONObject(0).getString("id");
        JSONArray list = post("/kb-open-api/v1/dcg/list", obj("bizId", biz)).getJSONArray("data");
        assertThat(list).hasSize(2);
        // The list order is not asserted, so the directory is found by id.
        JSONObject withFile = list.stream().map(o -> (JSONObject) o).filter(o -> dcg.getString("id").equals(o.getString("id"))).findFirst().orElseThrow();
        assertThat(withFile.getJSONArray("kmFiles")).extracting(o -> ((JSONObject) o).getString("id")).containsExactly(fileId);
        assertThat(postArray("/kb-open-api/getDcgByBizId", obj("bizId", biz))).hasSize(2);

        assertThat(((JSONObject) json(HttpMethod.DELETE, "/kb-open-api/v1/dcg/delete?bizId=" + biz + "&id=" + dcg.getString("id"), null)).getIntValue("data")).isEqualTo(1);
        assertThat(((JSONObject) json(HttpMethod.GET, "/kb-open-api/v1/file/detail?id=" + fileId, null)).get("data")).isNull();
        // Only the directory without files remains.
        assertThat(post("/kb-open-api/v1/dcg/list", obj("bizId", biz)).getJSONArray("data")).hasSize(1);
    }

    @Test
    void uploadStoresOcrsChunksAndEmbedsFiles() throws Exception {
        String biz = UUID.randomUUID().toString();
        addKb(biz, "kb");
        String dcg = addDcg(biz, "证据").getString("id");
        byte[] pdf = pdf("Loan contract signed in March", "The borrower repaid nothing");

        JSONArray uploaded = upload(biz, dcg, new Part("合同 (1).pdf", pdf), new Part("scan.png", png("HELLO 123")), new Part("broken.pdf", "not a pdf".getBytes()));
        // Names are sanitized: the space and both parentheses become underscores, so 合同 (1).pdf is
        // stored as 合同__1_.pdf. The PNG is expected to be stored as scan.pdf, and the broken PDF
        // is dropped entirely.
        assertThat(uploaded).extracting(o -> ((JSONObject) o).getString("name")).containsExactly("合同__1_.pdf", "scan.pdf");
        JSONObject contract = uploaded.getJSONObject(0);
        // Status 1 marks a processed file, pages counts the PDF pages (2 here), and md5 is the hex
        // digest of the exact bytes sent.
        assertThat(contract.getIntValue("status")).isEqualTo(1);
        assertThat(contract.getIntValue("pages")).isEqualTo(2);
        assertThat(contract.getString("type")).isEqualTo("pdf");
        assertThat(contract.getString("md5")).isEqualTo(DigestUtils.md5Hex(pdf));
        assertThat(Paths.get(contract.getString("url"))).isEqualTo(DATA.resolve("uploads").resolve(biz).resolve("合同__1_.pdf"));
        assertThat(Files.readAllBytes(Paths.get(contract.getString("url")))).isEqualTo(pdf);
        // The rejected file leaves nothing behind on disk.
        assertThat(Files.exists(DATA.resolve("uploads").resolve(biz).resolve("broken.pdf"))).isFalse();

        List<KmFileText> texts = kmFileTextMapper.selectList(new QueryWrapper<KmFileText>().eq("file_id", contract.getString("id")).orderByAsc("page"));
        // Text is kept in one row per PDF page, read back in page order.
        assertThat(texts).extracting(KmFileText::getText).containsExactly("Loan contract signed in March", "The borrower repaid nothing");
        List<KmFileChunk> chunks = kmFileChunkMapper.selectList(new QueryWrapper<KmFileChunk>().eq("file_id", contract.getString("id")).orderByAsc("chunk_id"));
        // Two pages give two chunks numbered from 1, and each vector is a JSON array of 1024
        // numbers.
        assertThat(chunks).extracting(KmFileChunk::getChunkId).containsExactly(1, 2);
        assertThat(JSON.parseArray(chunks.get(1).getVector())).hasSize(1024);

        JSONObject scan = uploaded.getJSONObject(1);
        assertThat(scan.getIntValue("status")).isEqualTo(1);
        assertThat(scan.getString("url")).endsWith("scan.pdf");
        // For the image, the recognized text should contain the drawn string. For the text PDF,
        // getOcrById joins the page texts with no separator.
        assertThat(post("/kb-open-api/getOcrById", obj("id", scan.getString("id"))).getString("data")).contains("HELLO 123");
        assertThat(post("/kb-open-api/getOcrById", obj("id", contract.getString("id"))).getString("data"))
                .isEqualTo("Loan contract signed in MarchThe borrower repaid nothing");

        // The same file again is skipped and not written; new content under a taken name gets a new name.
        assertThat(upload(biz, dcg, new Part("again.pdf", pdf))).isEmpty();
        // A duplicate is detected by its content, so even under a new name nothing is written.
        assertThat(Files.exists(DATA.resolve("uploads").resolve(biz).resolve("again.pdf"))).isFalse();
        // The same name with different content gets a _1 suffix before the extension, and the
        // first file's bytes stay untouched.
        assertThat(upload(biz, dcg, new Part("合同 (1).pdf", pdf("revised"))).getJSONObject(0).getString("name")).isEqualTo("合同__1__1.pdf");
        assertThat(Files.readAllBytes(Paths.get(contract.getString("url")))).isEqualTo(pdf);
    }

    @Test
    void fileJobs() {
        String biz = UUID.randomUUID().toString();
        addKb(biz, "kb");
        String dcg = addDcg(biz, "证据").getString("id");
        String other = addDcg(biz, "诉状").getString("id");
        JSONArray files = upload(biz, dcg, new Part("one.pdf", pdf("first file")), new Part("two.pdf", pdf("second file")),
                new Part("three.pdf", pdf("third file")));
        String one = files.getJSONObject(0).getString("id");
        String two = files.getJSONObject(1).getString("id");
        String three = files.getJSONObject(2).getString("id");

        // The update also sends status 2, but detail still reports 1, so status is expected to be
        // left unchanged by this endpoint.
        json(HttpMethod.PUT, "/kb-open-api/v1/file/update", obj("id", one, "name", "首份.pdf", "status", 2));
        JSONObject detail = ((JSONObject) json(HttpMethod.GET, "/kb-open-api/v1/file/detail?id=" + one, null)).getJSONObject("data");
        assertThat(detail.getString("name")).isEqualTo("首份.pdf");
        assertThat(detail.getIntValue("status")).isEqualTo(1);
        assertThat(post("/kb-open-api/v1/file/list", obj("fileDcgId", dcg)).getJSONArray("data")).hasSize(3);

        // The name filter t matches two.pdf and three.pdf but not the renamed 首份.pdf, so total is
        // 2 while a page size of 1 returns one record.
        JSONObject page = post("/kb-open-api/v1/file/pageList", obj("bizId", biz, "name", "t", "page", obj("current", 1, "size", 1))).getJSONObject("data");
        assertThat(page.getIntValue("total")).isEqualTo(2);
        assertThat(page.getJSONArray("records")).hasSize(1);
        // Paging an unknown bizId fails with 500, while a known business with no directories
        // yields a total of 0.
        assertThat(call(HttpMethod.POST, "/kb-open-api/v1/file/pageList", obj("bizId", "no-such-biz", "page", obj()), null).getStatusCodeValue()).isEqualTo(500);
        String empty = UUID.randomUUID().toString();
        addKb(empty, "no directories");
        assertThat(post("/kb-open-api/v1/file/pageList", obj("bizId", empty, "page", obj())).getJSONObject("data").getIntValue("total")).isZero();

        assertThat(postArray("/kb-open-api/getFileByDcgId", obj("fileDcgId", dcg))).hasSize(3);
        // changeDcg returns the moved file carrying its new directory id.
        JSONObject moved = post("/kb-open-api/changeDcg", obj("id", three, "fileDcgId", other)).getJSONObject("data");
        assertThat(moved.getString("fileDcgId")).isEqualTo(other);
        assertThat(postArray("/kb-open-api/getFileByDcgId", obj("fileDcgId", other))).extracting(o -> ((JSONObject) o).getString("id")).containsExactly(three);

        // Only known businesses get an entry, and moving a file between directories of the same
        // business keeps its count at 3.
        JSONArray counts = postArray("/kb-open-api/getFileCountByBizIds", Arrays.asList(biz, "no-such-biz"));
        assertThat(counts).hasSize(1);
        assertThat(counts.getJSONObject(0).getIntValue("fileCount")).isEqualTo(3);
        assertThat((JSONArray) json(HttpMethod.GET, "/kb-open-api/getFileByBizId?bizId=" + biz, null)).hasSize(3);
        JSONArray withText = post("/kb-open-api/getFilesByBizId", obj("bizId", biz)).getJSONArray("data");
        // getFilesByBizId attaches each file's extracted text, which is one page per file here.
        assertThat(withText).extracting(o -> ((JSONObject) o).getString("text")).containsExactlyInAnyOrder("first file", "second file", "third file");

        assertThat(((JSONObject) json(HttpMethod.DELETE, "/kb-open-api/v1/file/delete?bizId=" + biz + "&id=" + one, null)).getIntValue("data")).isEqualTo(1);
        // A single delete also removes the file's page text rows.
        assertThat(kmFileTextMapper.selectCount(new QueryWrapper<KmFileText>().eq("file_id", one))).isZero();
        // A missing id refuses the whole batch before any file leaves the disk.
        assertThat(call(HttpMethod.DELETE, "/kb-open-api/v1/file/deleteBatch?bizId=" + biz + "&ids=" + two + ",no-such-file", null, null).getStatusCodeValue()).isEqualTo(500);
        assertThat(Files.exists(Paths.get(files.getJSONObject(1).getString("url")))).isTrue();
        assertThat(((JSONObject) json(HttpMethod.DELETE, "/kb-open-api/v1/file/deleteBatch?bizId=" + biz + "&ids=" + two + "," + three, null)).getIntValue("data")).isEqualTo(2);
        // With all three files gone, the business upload folder itself is removed.
        assertThat(Files.exists(DATA.resolve("uploads").resolve(biz))).isFalse();
        // Deleting an id that is already gone answers 500.
        assertThat(call(HttpMethod.DELETE, "/kb-open-api/v1/file/delete?bizId=" + biz + "&id=" + one, null, null).getStatusCodeValue()).isEqualTo(500);
    }

    @Test
    void mergeJoinsUploadedPdfs() throws Exception {
        String biz = UUID.randomUUID().toString();
        addKb(biz, "案卷");
        String dcg = addDcg(biz, "证据").getString("id");
        JSONArray files = upload(biz, dcg, new Part("p1.pdf", pdf("page one")), new Part("p2.pdf", pdf("page two", "page three")));

        String url = post("/kb-open-api/mergeFiles", obj("bizId", biz, "fileIds", files.getJSONObject(0).getString("id") + "," + files.getJSONObject(1).getString("id"))).getString("data");
        // The returned path is relative to DATA/merged. It is built from a six-digit prefix, the
        // biz id, tenant t1, user u1 and the knowledge base name, and ends in 32 hex characters
        // followed by 合并.pdf, the same shape UUIDGenerator produces.
        assertThat(url).matches("weique-lowcode-\\d{6}/" + biz + "/t1/u1/案卷/[0-9a-f]{32}合并\\.pdf");
        try (PDDocument merged = PDDocument.load(DATA.resolve("merged").resolve(url).toFile())) {
            assertThat(merged.getNumberOfPages()).isEqualTo(3);
        }
    }

    @Test
    void fileLoadServesOnlyFilesUnderTheUploadFolder() throws Exception {
        // A bare relative name, resolved against the upload folder by the request.
        Path file = Paths.get("fileload-" + UUID.randomUUID() + ".txt");
        Files.createDirectories(DATA.resolve("uploads"));
        Files.writeString(DATA.resolve("uploads").resolve(file), "downloadable");
        ResponseEntity<String> ok = http.getForEntity("/kb-open-api/fileLoad?filePath=" + file, String.class);
        assertThat(ok.getBody()).isEqualTo("downloadable");
        // The content type is expected to follow the extension, so .txt gives text/plain.
        assertThat(ok.getHeaders().getContentType().toString()).startsWith("text/plain");
        assertThat(ok.getHeaders().getFirst("Content-Disposition")).contains(file.getFileName().toString());
        assertThat(http.getForEntity("/kb-open-api/fileLoad?filePath=../../etc/passwd", String.class).getStatusCodeValue()).isEqualTo(404);
        assertThat(http.getForEntity("/kb-open-api/fileLoad?filePath=none.txt", String.class).getStatusCodeValue()).isEqualTo(404);
        assertThat(http.getForEntity("/kb-open-api/fileLoad?filePath=pom.xml", String.class).getStatusCodeValue()).isEqualTo(404);
    }

    @Test
    void recallRanksChunksOfTheBusinessKnowledgeBase() {
        String biz = UUID.randomUUID().toString();
        String tree = "案件知识树";
        chunk("r1", biz, tree, "file-a", "借款合同约定月利率百分之二，借款人到期未还款");
        chunk("r2", biz, tree, "file-b", "租赁合同约定租期三年，承租人拖欠租金");
        chunk("r3", "other-biz", tree, "file-c", "借款合同约定月利率百分之二，借款人到期未还款");

        // The question shares words with r1's text, and the first source is expected to be file-a.
        JSONObject recall = post("/kb-open-api/recall", obj("question", "借款合同利率", "biz_id", biz, "knowledge_tree_name", tree));
        JSONArray sources = recall.getJSONArray("source_documents");
        assertThat(sources).hasSize(2);
        // Each source is labelled with its rank, file name and page, followed by the text, and it
        // includes a relevance mark.
        assertThat(sources.getString(0)).startsWith("出处 [1] file-a,第1页：\n\n借款合同约定月利率").contains("相关度");
        assertThat(recall.getString("response")).startsWith("[1] : 借款合同约定月利率百分之二");
        assertThat(recall.getJSONArray("source_documents_paged")).containsExactly(0, 0);

        // Even with a directory that holds no files, recallByDcg must echo the question and never
        // return the other business's chunk.
        JSONObject byDcg = post("/kb-open-api/recallByDcg", obj("question", "租金", "biz_id", biz, "knowledge_tree_name", tree, "dcgId", "no-files-here"));
        assertThat(byDcg.getString("question")).isEqualTo("租金");
        assertThat(byDcg.getJSONArray("source_documents")).allMatch(s -> !s.toString().contains("file-c"));
    }

    /**
     * Writes one chunk straight into the index rag_320500_2024 with status 1 and page 1. Its
     * knowledge-tree id is the MD5 hex of the tree name, so the recall request's
     * knowledge_tree_name must give the same digest.
     */
    private void chunk(String id, String biz, String tree, String file, String text) {
        index("rag_320500_2024", id, obj("doc_id", id, "biz_id", biz, "kd_id", DigestUtils.md5Hex(tree), "status_kwd", 1,
                "file_name_txt", file, "page_num_int", 1, "chunk_txt", text, "q_1024_vec", vec(text)));
    }

    /**
     * Tenant, user and biz-type headers that the add endpoints are expected to record on the new
     * rows.
     */
    private HttpHeaders kbHeaders() {
        HttpHeaders headers = new HttpHeaders();
        headers.add("tenantId", "t1");
        headers.add("userId", "u1");
        headers.add("bizType", "2");
        return headers;
    }

    /**
     * Posts the add with those headers and returns the created record under data, including its
     * generated id.
     */
    private JSONObject addKb(String biz, String name) {
        return JSON.parseObject(call(HttpMethod.POST, "/kb-open-api/v1/kb/add", obj("bizId", biz, "name", name), kbHeaders()).getBody()).getJSONObject("data");
    }

    private JSONObject addDcg(String biz, String name) {
        return JSON.parseObject(call(HttpMethod.POST, "/kb-open-api/v1/dcg/add", obj("bizId", biz, "name", name), kbHeaders()).getBody()).getJSONObject("data");
    }

    /**
     * Draws black bold 64-point text on a 600 by 160 white image and encodes it as PNG, so
     * recognition has clear input.
     */
    static byte[] png(String text) throws Exception {
        BufferedImage image = new BufferedImage(600, 160, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 600, 160);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 64));
        g.drawString(text, 30, 105);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
