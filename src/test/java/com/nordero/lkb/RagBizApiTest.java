/*
 * Checks the RAG endpoints against a search store and the database. The chunk and page helpers
 * write documents straight into the chunk index and the full-text index, keyed by the MD5 of a
 * case number. Each test uses its own case number so its documents stay apart. The endpoints
 * receive the readable case number as knowledge_tree_name or caseName, and the assertions show
 * that they reach the same documents. Two tests instead go through the open API to create a base
 * and upload PDFs before recalling. Required parameters are checked by expecting status 500 when
 * one is left out.
 */
package com.nordero.lkb;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.nordero.lkb.entity.IdgCaseCategoryTag;
import com.nordero.lkb.entity.IdgCaseMaterialCategory;
import com.nordero.lkb.entity.IdgCodeCourt;
import com.nordero.lkb.mapper.IdgCaseCategoryTagMapper;
import com.nordero.lkb.mapper.IdgCaseMaterialCategoryMapper;
import com.nordero.lkb.mapper.IdgCodeCourtMapper;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

class RagBizApiTest extends ServiceTest {

    /** Court 京0105 lies in region 110105, so every case "(2024)京0105..." has its chunks in this index. */
    static final String CHUNKS = "rag_110105_2024";
    /**
     * All cases share this single full-text index, and their pages are told apart by the caseId
     * and fileId fields.
     */
    static final String FULL_TEXT = "rag_full_text";

    @Autowired
    IdgCodeCourtMapper idgCodeCourtMapper;
    @Autowired
    IdgCaseCategoryTagMapper idgCaseCategoryTagMapper;
    @Autowired
    IdgCaseMaterialCategoryMapper idgCaseMaterialCategoryMapper;

    /**
     * The court row persists between tests, so it is inserted only when missing; otherwise a
     * duplicate row for the same code would be added on each run.
     */
    @BeforeEach
    void court() {
        if (idgCodeCourtMapper.selectCount(new QueryWrapper<IdgCodeCourt>().eq("code", "京0105")) == 0) {
            idgCodeCourtMapper.insert(new IdgCodeCourt().setCode("京0105").setRegion("110105"));
        }
    }

    /**
     * For example, caseNo(101) gives "(2024)京0105民初101号".
     */
    static String caseNo(int n) {
        return "(2024)京0105民初" + n + "号";
    }

    /**
     * The document id is docId-chunkId, so chunks of one file do not overwrite each other. kd_id
     * holds the MD5 of the case number, the field later counted after a case delete. The fixed
     * biz_id "biz" matches the bizId that the requests send.
     */
    void chunk(int caseNo, String docId, String file, int page, int chunkId, String text, String status) {
        index(CHUNKS, docId + "-" + chunkId, obj("kd_id", DigestUtils.md5Hex(caseNo(caseNo)), "doc_id", docId, "file_name_txt", file,
                "file_type", "pdf", "page_num_int", page, "chunk_txt", text, "chunk_id_int", chunkId, "status_kwd", status,
                "file_dir_kwd", "证据", "tags", "借贷", "biz_id", "biz", "q_1024_vec", vec(text)));
    }

    /**
     * Defaults status_kwd to "1". As the chunking test shows, chunks with "0" are left out of
     * results.
     */
    void chunk(int caseNo, String docId, String file, int page, int chunkId, String text) {
        chunk(caseNo, docId, file, page, chunkId, text, "1");
    }

    /**
     * The document id is fileId-page, so each page of a file is its own document. Both caseNo and
     * caseId hold the case number's MD5.
     */
    void page(int caseNo, String fileId, String file, int page, String content) {
        String md5 = DigestUtils.md5Hex(caseNo(caseNo));
        index(FULL_TEXT, fileId + "-" + page, obj("caseNo", md5, "caseId", md5, "fileId", fileId, "fileName", file,
                "content", content, "page", page, "status", 1));
    }

    /**
     * Counts documents with an exact term match by querying the store's _count endpoint directly,
     * so deletions are checked without going through the service.
     */
    long count(String index, String field, String value) {
        String body = JSON.toJSONString(obj("query", obj("term", obj(field, value))));
        return JSON.parseObject(http.postForObject(STORE + "/" + index + "/_count", new HttpEntity<>(body, jsonHeaders()), String.class)).getLongValue("count");
    }

    /**
     * Returns the raw body, for endpoints that answer with a plain string instead of a JSON
     * envelope.
     */
    String plain(String url, Object body) {
        return call(HttpMethod.POST, url, body, null).getBody();
    }

    /**
     * Returns only the status code, for requests that are expected to be rejected.
     */
    int status(String url, Object body) {
        return call(HttpMethod.POST, url, body, null).getStatusCodeValue();
    }

    /**
     * Keeps the hits in their returned order, so containsExactly can check ranking.
     */
    static List<String> field(JSONArray hits, String name) {
        return hits.stream().map(o -> ((JSONObject) o).getString(name)).collect(Collectors.toList());
    }

    @Test
    void chunkingRanksTheLiveChunksOfTheCaseAndLabelsTheirSource() {
        chunk(101, "k-a", "借款合同", 1, 1, "出借人向借款人出借人民币十万元。");
        chunk(101, "k-b", "借条", 2, 1, "借款人确认收到借款十万元。");
        // k-c has the same text but status "0", and k-d belongs to case 191, so neither may appear
        // and only two hits remain.
        chunk(101, "k-c", "旧借条", 1, 1, "借款人确认收到借款十万元。", "0");
        chunk(191, "k-d", "借条", 1, 1, "借款人确认收到借款十万元。");

        JSONArray hits = post("/rag-biz-api/chunking", obj("bizId", "biz", "question", "收到借款十万元", "knowledge_tree_name", caseNo(101))).getJSONArray("data");
        // The chunk whose text matches the question ranks first. Each chunk_txt is prefixed with a
        // source label that carries its rank, the file name with ".pdf" appended and the page
        // number.
        assertThat(field(hits, "file_name_txt")).containsExactly("借条", "借款合同");
        assertThat(hits.getJSONObject(0).getString("chunk_txt")).isEqualTo("出处[1]借条.pdf，第2页：\n\n借款人确认收到借款十万元。");
        assertThat(hits.getJSONObject(1).getString("chunk_txt")).startsWith("出处[2]借款合同.pdf，第1页：");
        assertThat(hits.getJSONObject(0).getDouble("score")).isGreaterThan(hits.getJSONObject(1).getDouble("score"));
        // Stored fields such as file_dir_kwd and tags are passed through unchanged in each hit.
        assertThat(hits.getJSONObject(0)).containsEntry("file_dir_kwd", "证据").containsEntry("tags", "借贷");

        assertThat(status("/rag-biz-api/chunking", obj("bizId", "biz", "knowledge_tree_name", caseNo(101)))).isEqualTo(500);
    }

    @Test
    void retrieveByKeywordFindsTheWordAndByVectorTheWholeCase() {
        chunk(102, "q-a", "借款合同", 1, 1, "借款金额十万元，月利息百分之二。");
        chunk(102, "q-b", "租赁合同", 1, 1, "租金每月三千元，押金一万元。");
        chunk(102, "q-c", "借条", 1, 1, "今借到十万元，利息按月支付。");

        // With type 1, only chunks containing the word "利息" match. With type 2, every live chunk
        // of the case comes back, including the lease text that shares no word with the question.
        JSONArray keyword = post("/rag-biz-api/retrieve", obj("bizId", "biz", "question", "利息", "knowledge_tree_name", caseNo(102), "type", 1)).getJSONArray("data");
        assertThat(field(keyword, "file_name_txt")).containsExactlyInAnyOrder("借款合同", "借条");
        JSONArray vector = post("/rag-biz-api/retrieve", obj("bizId", "biz", "question", "利息", "knowledge_tree_name", caseNo(102), "type", 2)).getJSONArray("data");
        assertThat(field(vector, "file_name_txt")).containsExactlyInAnyOrder("借款合同", "租赁合同", "借条");

        assertThat(status("/rag-biz-api/retrieve", obj("question", "利息", "knowledge_tree_name", caseNo(102)))).isEqualTo(500);
    }

    @Test
    void questionSuffixesAndExclusionsNarrowTheFilesOfEverySearchType() {
        chunk(110, "s-a", "借款合同", 1, 1, "借款金额十万元，月利息百分之二。");
        chunk(110, "s-b", "租赁合同", 1, 1, "租金每月三千元，押金一万元。");
        chunk(110, "s-c", "借条", 1, 1, "今借到十万元，利息按月支付。");
        String base = caseNo(110);

        // A "$$" suffix on the question keeps only files with that name, and a "&&" suffix keeps
        // only the given doc id. excludeMaterialKey is split on ";" and drops 租赁合同 through the
        // partial name "租赁".
        JSONArray byName = post("/rag-biz-api/retrieve", obj("bizId", "biz", "question", "利息$$借条", "knowledge_tree_name", base)).getJSONArray("data");
        assertThat(field(byName, "file_name_txt")).containsExactly("借条");
        JSONArray byDoc = post("/rag-biz-api/retrieve", obj("bizId", "biz", "question", "利息&&s-a", "knowledge_tree_name", base, "type", 1)).getJSONArray("data");
        assertThat(field(byDoc, "file_name_txt")).containsExactly("借款合同");
        JSONArray excluded = post("/rag-biz-api/retrieve", obj("bizId", "biz", "question", "利息", "knowledge_tree_name", base, "type", 2, "excludeMaterialKey", "借条;租赁")).getJSONArray("data");
        assertThat(field(excluded, "file_name_txt")).containsExactly("借款合同");

        // A knowledge-tree name that is no case number names no index, and so finds nothing.
        assertThat(post("/rag-biz-api/retrieve", obj("bizId", "biz", "question", "利息", "knowledge_tree_name", "借款纠纷")).getJSONArray("data")).isEmpty();
    }

    /**
     * The tenantId, userId and bizType headers go with the create call. The random bizId it
     * returns is what uploads and recall use afterwards.
     */
    String knowledgeBase() {
        String biz = UUID.randomUUID().toString();
        HttpHeaders headers = new HttpHeaders();
        headers.add("tenantId", "t1");
        headers.add("userId", "u1");
        headers.add("bizType", "1");
        assertThat(call(HttpMethod.POST, "/kb-open-api/v1/kb/add", obj("bizId", biz, "name", "借款纠纷"), headers).getStatusCodeValue()).isEqualTo(200);
        return biz;
    }

    /**
     * Creates a KmFileDcg named 证据 under the base and uploads the parts into it, returning the
     * stored file records.
     */
    JSONArray upload(String biz, Part... files) {
        String dcg = post("/kb-open-api/v1/dcg/add", obj("bizId", biz, "name", "证据")).getJSONObject("data").getString("id");
        return upload(biz, dcg, files);
    }

    @Test
    void recallMatchesTheChunksOfUploadedFiles() throws IOException {
        String biz = knowledgeBase();
        JSONArray files = upload(biz,
                new Part("loan.pdf", pdf("The borrower received one hundred thousand yuan.", "Monthly interest was agreed at two percent.")),
                new Part("lease.pdf", pdf("The tenant rented the flat for two years.")));
        // Every uploaded file must report status 1, in upload order.
        assertThat(files).extracting(o -> ((JSONObject) o).getIntValue("status")).containsExactly(1, 1);

        // The question equals page 2 of loan.pdf. That page must come first among the three
        // sources, with its page number also first in source_documents_paged and its text first in
        // the numbered response.
        JSONObject recall = post("/rag-biz-api/recall", obj("bizId", biz, "question", "Monthly interest was agreed at two percent."));
        JSONArray sources = recall.getJSONArray("source_documents");
        assertThat(sources).hasSize(3);
        assertThat(sources.getString(0)).isEqualTo("[1] : loan.pdf, 第2页： Monthly interest was agreed at two percent. 相关度 3.7");
        assertThat(recall.getJSONArray("source_documents_paged").getIntValue(0)).isEqualTo(2);
        assertThat(recall.getString("response")).startsWith("[1] : Monthly interest was agreed at two percent. [2] : ");

        // The "$$lease" suffix is stripped from the echoed question and limits the sources to
        // lease.pdf.
        JSONObject lease = post("/rag-biz-api/recall", obj("bizId", biz, "question", "The tenant rented the flat.$$lease"));
        assertThat(lease.getString("question")).isEqualTo("The tenant rented the flat.");
        assertThat(lease.getJSONArray("source_documents")).hasSize(1);
        assertThat(lease.getJSONArray("source_documents").getString(0)).startsWith("[1] : lease.pdf, 第1页： The tenant rented the flat");

        // Below the vector threshold and without a shared word, no chunk is taken.
        assertThat(post("/rag-biz-api/recall", obj("bizId", biz, "question", "天气预报")).getJSONArray("source_documents")).isEmpty();

        assertThat(status("/rag-biz-api/recall", obj("question", "interest"))).isEqualTo(500);
    }

    @Test
    void recallByTagKeepsToTheFilesOfTheTagAndCanWidenPassages() {
        // A tag named 诉讼材料 with a child tag named 起诉状. Only file r-a is linked to the child, so
        // r-b stays out of the results even though its text overlaps the question.
        IdgCaseCategoryTag parent = new IdgCaseCategoryTag().setTag("诉讼材料");
        idgCaseCategoryTagMapper.insert(parent);
        IdgCaseCategoryTag claim = new IdgCaseCategoryTag().setPid(parent.getId()).setTag("起诉状");
        idgCaseCategoryTagMapper.insert(claim);
        idgCaseMaterialCategoryMapper.insert(new IdgCaseMaterialCategory().setFileId("r-a").setCateId(claim.getId()));
        chunk(103, "r-a", "起诉状", 1, 1, "原告张三诉称：");
        chunk(103, "r-a", "起诉状", 2, 2, "被告李四向原告借款十万元，到期未还。");
        chunk(103, "r-a", "起诉状", 2, 3, "请求判令被告归还借款及利息。");
        chunk(103, "r-b", "答辩状", 1, 1, "被告李四辩称借款十万元已经归还。");
        JSONObject params = obj("bizId", "biz", "knowledge_tree_name", caseNo(103), "question", "借款十万元，到期未还", "tagId", claim.getId());

        // Without a chunk parameter, each source is a single chunk, and the best is chunk 2 on
        // page 2. The label format "出处 [n] name,第p页" differs from the chunking endpoint's format.
        JSONObject closed = post("/rag-biz-api/recallByTag", params);
        JSONArray sources = closed.getJSONArray("source_documents");
        assertThat(sources).hasSize(3).allMatch(s -> ((String) s).contains("起诉状,第"));
        assertThat(sources.getString(0)).startsWith("出处 [1] 起诉状,第2页：\n\n被告李四向原告借款十万元，到期未还。\n\n相关度 ");
        assertThat(closed.getString("response")).startsWith("[1] : 被告李四向原告借款十万元，到期未还。\n[2] : ");

        // With chunk "open", the best passage grows to all three chunks of r-a joined in order. It
        // is then labeled with page 1, the page of its first chunk.
        params.put("chunk", "open");
        JSONObject widened = post("/rag-biz-api/recallByTag", params);
        assertThat(widened.getJSONArray("source_documents").getString(0))
                .startsWith("出处 [1] 起诉状,第1页：\n\n原告张三诉称：被告李四向原告借款十万元，到期未还。请求判令被告归还借款及利息。\n\n相关度 ");
        assertThat(widened.getString("response")).startsWith("[1] : 原告张三诉称：被告李四向原告借款十万元，到期未还。请求判令被告归还借款及利息。\n");

        // The parent tag takes in the files of the tags below it, in both halves of the query.
        params.put("tagId", parent.getId());
        assertThat(post("/rag-biz-api/recallByTag", params).getJSONArray("source_documents")).hasSize(3).allMatch(s -> ((String) s).contains("起诉状,第"));

        params.remove("tagId");
        assertThat(status("/rag-biz-api/recallByTag", params)).isEqualTo(500);
    }

    @Test
    void longRecallWidensTheBestChunkByCountsOfNeighbours() {
        chunk(104, "l-a", "判决书", 1, 1, "经审理查明：");
        chunk(104, "l-a", "判决书", 1, 2, "被告向原告借款十万元，约定一年后归还。");
        chunk(104, "l-a", "判决书", 2, 3, "被告至今未还。");
        chunk(104, "l-a", "判决书", 2, 4, "本院认为，借款合同合法有效。");
        chunk(104, "l-b", "笔录", 1, 1, "原告陈述借款事实。");

        // forward 1 and backward 2 around the best chunk 2 take one chunk before it and two after
        // it. Chunks 1 to 4 are joined with no separator, under one source labeled with the best
        // chunk's page and text.
        JSONObject recall = post("/rag-biz-api/longRecall", obj("bizId", "biz", "knowledge_tree_name", caseNo(104),
                "question", "被告向原告借款十万元，约定一年后归还。", "forward", 1, "backward", 2));
        assertThat(recall.getString("response")).isEqualTo("经审理查明：被告向原告借款十万元，约定一年后归还。被告至今未还。本院认为，借款合同合法有效。");
        assertThat(recall.getJSONArray("source_documents")).hasSize(1);
        assertThat(recall.getJSONArray("source_documents").getString(0)).startsWith("出处 [1] 判决书,第1页：\n\n被告向原告借款十万元");

        // A name that is not a case number yields an empty response and no sources rather than an
        // error.
        JSONObject none = post("/rag-biz-api/longRecall", obj("bizId", "biz", "knowledge_tree_name", "借款纠纷", "question", "借款"));
        assertThat(none.getString("response")).isEmpty();
        assertThat(none.getJSONArray("source_documents")).isEmpty();
    }

    @Test
    void textInterceptCutsOneFileBetweenPhrasesAndDropsPageNumbers() {
        // Each page ends with a page-number line such as "\n1", which must not appear in the
        // output. File t-b belongs to the same case and must not be mixed in.
        page(105, "t-a", "判决书", 1, "北京市朝阳区人民法院\n民事判决书\n原告张三，被告李四。\n1");
        page(105, "t-a", "判决书", 2, "本院认为，借款关系合法有效。\n2");
        page(105, "t-a", "判决书", 3, "判决如下：被告于十日内偿还借款。\n审判长王五\n3");
        page(105, "t-b", "判决书副本", 1, "副本首页");
        page(105, "t-b", "判决书副本", 4, "副本末页");
        String url = "/rag-biz-api/textIntercept";

        // begin is a comma-separated list. The first phrase is missing, so the next one is used.
        // The text starts right after the phrase, and an empty end runs on to the end of the file.
        assertThat(plain(url, obj("caseName", caseNo(105), "fileName", "判决书", "begin", "不存在,本院认为", "end", "")))
                .isEqualTo("借款关系合法有效。\n判决如下：被告于十日内偿还借款。\n审判长王五\n");
        // An empty begin starts at the top of the file, and the text stops just before the end
        // phrase.
        assertThat(plain(url, obj("caseName", caseNo(105), "fileName", "判决书", "begin", "", "end", "判决如下")))
                .isEqualTo("北京市朝阳区人民法院\n民事判决书\n原告张三，被告李四。\n本院认为，借款关系合法有效。\n");
        assertThat(plain(url, obj("caseName", caseNo(105), "fileName", "判决书", "begin", "原告张三", "end", "判决如下")))
                .isEqualTo("被告李四。\n本院认为，借款关系合法有效。\n");
        // The end phrase is looked for after the begin phrase, so in "原告张三，被告李四。" only "张三，" lies
        // between the two.
        assertThat(plain(url, obj("caseName", caseNo(105), "fileName", "判决书", "begin", "原告", "end", "被告")))
                .isEqualTo("张三，");

        // An end phrase that comes before the begin phrase yields a message as the body rather
        // than an error status.
        assertThat(plain(url, obj("caseName", caseNo(105), "fileName", "判决书", "begin", "判决如下", "end", "本院认为")))
                .isEqualTo("end关键字不能出现在begin关键字之前");

        // A begin phrase that ends its page is found; the text starts on the next page.
        page(105, "t-c", "裁定书", 1, "民事裁定书\n");
        // The begin phrase fills page 1 up to its newline, so the result starts on page 2. With
        // end "撤诉", the text is cut just before that phrase.
        page(105, "t-c", "裁定书", 2, "准许原告撤诉。\n2");
        assertThat(plain(url, obj("caseName", caseNo(105), "fileName", "裁定书", "begin", "民事裁定书", "end", ""))).isEqualTo("准许原告撤诉。\n");
        assertThat(plain(url, obj("caseName", caseNo(105), "fileName", "裁定书", "begin", "民事裁定书", "end", "撤诉"))).isEqualTo("准许原告");
    }

    @Test
    void updateStatusHidesOneFileFromVectorAndFullTextSearches() {
        chunk(106, "u-a", "起诉状", 1, 1, "原告请求被告归还借款。");
        chunk(106, "u-b", "证据目录", 1, 1, "证据一：借条。");
        page(106, "u-a", "起诉状", 1, "诉讼请求：归还借款。");
        page(106, "u-b", "证据目录", 1, "证据一：借条。");

        // Status 0 is applied to both the chunk and the full-text page of 起诉状, and the reply
        // counts one document in each index.
        assertThat(plain("/rag-biz-api/updateStatus", obj("caseName", caseNo(106), "fileName", "起诉状", "status", 0)))
                .isEqualTo("Update operation initiated successfully: vector 1 documents, file 1 documents.");
        // Afterwards the vector search returns only the other file, and textIntercept no longer
        // finds the hidden file's text.
        JSONArray hits = post("/rag-biz-api/retrieve", obj("bizId", "biz", "question", "借款", "knowledge_tree_name", caseNo(106), "type", 2)).getJSONArray("data");
        assertThat(field(hits, "file_name_txt")).containsExactly("证据目录");
        assertThat(plain("/rag-biz-api/textIntercept", obj("caseName", caseNo(106), "fileName", "起诉状", "begin", "诉讼请求", "end", "")))
                .isEqualTo("该案件没有匹配到begin：[诉讼请求]");

        assertThat(status("/rag-biz-api/updateStatus", obj("fileName", "证据目录", "status", 0))).isEqualTo(500);
    }

    @Test
    void deleteVectorByFileRemovesOnlyThatFile() {
        // Each file gets two chunks and one page, so deleting one file should report 2 vector and
        // 1 text documents.
        for (String file : new String[]{"d-a", "d-b"}) {
            chunk(107, file, file, 1, 1, "第一段" + file);
            chunk(107, file, file, 1, 2, "第二段" + file);
            page(107, file, file, 1, "全文" + file);
        }

        JSONObject deleted = post("/rag-biz-api/deleteVectorByFile", obj("caseName", caseNo(107), "fileId", "d-a"));
        assertThat(deleted.getString("data")).isEqualTo("Deleted Vector 2 documents, Deleted Text 1 documents.");
        assertThat(count(CHUNKS, "doc_id", "d-a") + count(FULL_TEXT, "fileId", "d-a")).isZero();
        assertThat(count(CHUNKS, "doc_id", "d-b")).isEqualTo(2);

        // A case name without a court code names no vector index: only the full text goes.
        deleted = post("/rag-biz-api/deleteVectorByFile", obj("caseName", "借款纠纷", "fileId", "d-b"));
        assertThat(deleted.getString("data")).isEqualTo("Deleted Vector 0 documents, Deleted Text 1 documents.");
        assertThat(count(CHUNKS, "doc_id", "d-b")).isEqualTo(2);
    }

    @Test
    void deleteVectorByCaseRemovesOnlyThatCase() {
        // Case 109's chunk and page must survive the case 108 delete, giving a remaining count of
        // 2.
        chunk(108, "e-a", "起诉状", 1, 1, "案件一起诉状");
        chunk(108, "e-b", "答辩状", 1, 1, "案件一答辩状");
        chunk(109, "e-c", "起诉状", 1, 1, "案件二起诉状");
        page(108, "e-a", "起诉状", 1, "案件一起诉状");
        page(109, "e-c", "起诉状", 1, "案件二起诉状");

        JSONObject deleted = post("/rag-biz-api/deleteVectorByCase", obj("caseName", caseNo(108)));
        assertThat(deleted.getIntValue("code")).isEqualTo(200);
        assertThat(deleted.getString("data")).isEqualTo("Deleted Vector 2 documents, Deleted Text 1 documents.");
        assertThat(count(CHUNKS, "kd_id", DigestUtils.md5Hex(caseNo(109))) + count(FULL_TEXT, "caseId", DigestUtils.md5Hex(caseNo(109)))).isEqualTo(2);

        // A name that is not a case number deletes nothing from either index.
        assertThat(post("/rag-biz-api/deleteVectorByCase", obj("caseName", "借款纠纷")).getString("data"))
                .isEqualTo("Deleted Vector 0 documents, Deleted Text 0 documents.");
    }

    @Test
    void getOcrByIdJoinsTheStoredPagesOfOneFile() throws IOException {
        String biz = knowledgeBase();
        JSONArray files = upload(biz, new Part("a.pdf", pdf("First page.", "Second page.")), new Part("b.pdf", pdf("Other file.")));

        // The file's pages are joined with no separator, and an unknown id yields an empty string.
        assertThat(post("/rag-biz-api/getOcrById", obj("id", files.getJSONObject(0).getString("id"))).getString("data"))
                .isEqualTo("First page.Second page.");
        assertThat(post("/rag-biz-api/getOcrById", obj("id", "no-such-file")).getString("data")).isEmpty();
    }

    @Test
    void getScoreByTextKeepsTargetsStrictlyAboveTheScore() {
        // The comparison is strict: identical text scores 1.0 and passes at 0.5, but at 1.0 no
        // target passes and status turns false.
        JSONObject params = obj("sourceText", "借款合同纠纷", "targetText", List.of("借款合同纠纷", "借款合同纠纷案件", "房屋租赁合同解除"), "score", 0.5);

        JSONObject result = post("/rag-biz-api/getScoreByText", params).getJSONObject("data");
        assertThat(result.getBooleanValue("status")).isTrue();
        assertThat(result.getJSONArray("texts")).containsExactly("借款合同纠纷", "借款合同纠纷案件");
        assertThat(result.getJSONArray("scores").getDouble(0)).isEqualTo(1.0);
        assertThat(result.getJSONArray("scores").getDouble(1)).isBetween(0.5, 1.0);

        params.put("score", 1.0);
        result = post("/rag-biz-api/getScoreByText", params).getJSONObject("data");
        assertThat(result.getBooleanValue("status")).isFalse();
        assertThat(result.getJSONArray("texts")).isEmpty();
    }
}
