/*
 * Tests the vector and hybrid searches of /rag-law-api on documents whose vectors come from the
 * embedding service through vec. Expected order therefore follows that service, and expected
 * scores are recomputed with rank instead of being fixed. Before each test three articles of LAW
 * are written: one with status 0 and one of rank 司法解释. A fourth article, of another law, repeats
 * LEND's text and title "第二条", so law-name filters can be seen working. The case-chunk and fada
 * searches seed their own indexes inside the test.
 */
package com.nordero.lkb;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.offset;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.nordero.lkb.entity.IdgCodeCourt;
import com.nordero.lkb.entity.KmFile;
import com.nordero.lkb.mapper.IdgCodeCourtMapper;
import com.nordero.lkb.mapper.KmFileMapper;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class RagLawVectorTest extends ServiceTest {

    static final String LAW = "中华人民共和国借贷测试法";
    /**
     * Shared by v1 and o1, so o1 would score as high as v1 if the law filter let it in.
     */
    static final String LEND = "借款人应当按照约定的期限返还借款。";

    @Autowired
    IdgCodeCourtMapper idgCodeCourtMapper;
    @Autowired
    KmFileMapper kmFileMapper;

    @BeforeEach
    void laws() {
        law("v1", LAW, "第一条", LEND, "1", "法律");
        law("v2", LAW, "第二条", "出租人应当按照约定将租赁物交付承租人。", "1", "司法解释");
        law("v3", LAW, "第三条", "借款的利息不得预先在本金中扣除。", "0", "法律");
        law("o1", "其他测试条例", "第二条", LEND, "1", "法律");
    }

    /**
     * The content vector embeds the content and the title vector embeds the title, so title and
     * content searches compare different text.
     */
    void law(String id, String file, String title, String content, String status, String rank) {
        index("rag_law", id, obj("doc_id", id, "file_name_txt", file, "titles_ws", title, "content_txt", content, "status_kwd", status,
                "rank_kwd", rank, "status_full_kwd", "现行有效", "q_1024_vec", vec(content), "q_title_1024_vec", vec(title)));
    }

    static Object[] ids(JSONArray hits) {
        return hits.stream().map(o -> ((JSONObject) o).getString("doc_id")).toArray();
    }

    /**
     * Passes when each score is no higher than the one before it.
     */
    static void descending(JSONArray hits) {
        assertThat(hits).extracting(o -> ((JSONObject) o).getDoubleValue("score")).isSortedAccordingTo((a, b) -> Double.compare(b, a));
    }

    @Test
    void titleVectorSearchGivesTheOneBestArticleOfTheLaw() {
        JSONArray hits = post("/rag-law-api/searchByTitleVector", obj("fileName", LAW, "content", "第二条")).getJSONArray("data");
        // o1 also has title "第二条" but belongs to another law, and only the single best article
        // comes back.
        assertThat(ids(hits)).containsExactly("v2");
        assertThat(hits.getJSONObject(0).getString("content_txt")).startsWith("出租人");
    }

    @Test
    void semanticContentSearchRanksEveryArticleOfTheLaw() {
        String content = "借款人按期返还借款";
        JSONArray hits = post("/rag-law-api/searchByContent", obj("type", 2, "fileName", LAW, "content", content)).getJSONArray("data");
        // v3 comes back despite status 0, and v2 despite its different rank; o1 is left out by the
        // law name.
        assertThat(ids(hits)).containsExactlyInAnyOrder("v1", "v2", "v3");
        assertThat(hits.getJSONObject(0).getString("doc_id")).isEqualTo("v1");
        // The top score equals rank(content, LEND), so the hits are reranked by the ranking
        // service.
        assertThat(hits.getJSONObject(0).getDoubleValue("score")).isCloseTo(rank(content, LEND), offset(1e-6));
        descending(hits);
    }

    @Test
    void hybridContentSearchRanksOnlyWhenAsked() {
        String content = "借款人应当按照约定";
        JSONObject body = obj("type", 3, "fileName", LAW, "content", content, "rankKwd", "司法解释", "isRank", false);
        // Unranked: v2 alone matches the text and rank filter, so its text score lifts it above
        // the nearer v1, which only the kNN part finds.
        JSONArray unranked = post("/rag-law-api/searchByContent", body).getJSONArray("data");
        assertThat(ids(unranked)).containsExactlyInAnyOrder("v1", "v2", "v3");
        assertThat(unranked.getJSONObject(0)).containsEntry("doc_id", "v2").containsEntry("rank_kwd", "司法解释");
        assertThat(unranked.getJSONObject(0).getDoubleValue("score")).isGreaterThan(1);

        // The same body, now reranked, puts the nearer v1 first with its ranking score.
        body.put("isRank", true);
        JSONArray ranked = post("/rag-law-api/searchByContent", body).getJSONArray("data");
        assertThat(ranked.getJSONObject(0).getString("doc_id")).isEqualTo("v1");
        assertThat(ranked.getJSONObject(0).getDoubleValue("score")).isCloseTo(rank(content, LEND), offset(1e-6));
        descending(ranked);
    }

    @Test
    void caseContentSearchesTheCaseChunkIndexByType() {
        // Maps the court code to region 110108, so the case number below leads to index
        // rag_110108_2024.
        idgCodeCourtMapper.insert(new IdgCodeCourt().setCode("京0108").setRegion("110108"));
        String caseNo = "(2024)京0108民初123号";
        KmFile file = new KmFile().setName("起诉状.pdf").setUrl("uploads/起诉状.pdf");
        kmFileMapper.insert(file);
        chunk("k1", caseNo, file.getId(), 1, "原告张三向被告李四出借十万元", "1");
        chunk("k2", caseNo, file.getId(), 2, "被告李四到期未归还借款", "1");
        // k3 has status 0 and k4 another case number, so neither should be found for caseNo.
        chunk("k3", caseNo, file.getId(), 3, "被告李四未归还借款已经和解", "0");
        chunk("k4", "(2024)京0108民初456号", file.getId(), 1, "被告李四未归还借款", "1");

        JSONArray keyword = post("/rag-law-api/searchByCaseContent", obj("type", 1, "caseNo", caseNo, "content", "未归还")).getJSONArray("data");
        assertThat(keyword).hasSize(1);
        // The answer renames chunk_txt to content_txt, gives the page as text and adds file_url
        // from the KmFile row whose id the chunk carries as doc_id.
        assertThat(keyword.getJSONObject(0)).containsEntry("content_txt", "被告李四到期未归还借款")
                .containsEntry("page_num_int", "2").containsEntry("file_url", "uploads/起诉状.pdf");

        String content = "李四未归还借款";
        JSONArray semantic = post("/rag-law-api/searchByCaseContent", obj("type", 2, "caseNo", caseNo, "content", content)).getJSONArray("data");
        // Only k1 and k2 pass the filters, ranked by vector nearness to the query.
        assertThat(semantic).extracting(o -> ((JSONObject) o).getString("content_txt")).containsExactly("被告李四到期未归还借款", "原告张三向被告李四出借十万元");

        // isRank is sent as the string "false", and a top score above 1 shows no reranking took
        // place.
        JSONArray hybrid = post("/rag-law-api/searchByCaseContent", obj("type", 3, "caseNo", caseNo, "content", "出借", "isRank", "false")).getJSONArray("data");
        assertThat(hybrid).extracting(o -> ((JSONObject) o).getString("page_num_int")).containsExactly("1", "2");
        assertThat(hybrid.getJSONObject(0).getDoubleValue("score")).isGreaterThan(1);

        // Full-width parentheses give no index name, so the search fails and nothing is found.
        assertThat(post("/rag-law-api/searchByCaseContent", obj("type", 1, "caseNo", "（2024）京0108民初123号", "content", "未归还")).getJSONArray("data")).isEmpty();
    }

    /**
     * kd_id is the MD5 hex of the case number, which ties a chunk to one case; every chunk has
     * chunk id 1.
     */
    void chunk(String id, String caseNo, String file, int page, String text, String status) {
        index("rag_110108_2024", id, obj("kd_id", DigestUtils.md5Hex(caseNo), "doc_id", file, "file_name_txt", "起诉状.pdf",
                "page_num_int", page, "chunk_id_int", 1, "chunk_txt", text, "status_kwd", status, "q_1024_vec", vec(text)));
    }

    @Test
    void fadaContentSearchRanksQuestionsAndStripsVectors() {
        String fada = "法宝测试问答";
        String[] questions = {"交通事故的赔偿标准是什么？", "交通事故责任如何认定？", "工伤认定需要哪些材料？"};
        for (int i = 0; i < questions.length; i++) {
            // data_id matches the document id, e.g. "fq0".
            index("rag_fada", "fq" + i, obj("data_id", "fq" + i, "question_txt", questions[i], "file_name_txt", fada, "q_1024_vec", vec(questions[i])));
        }
        String content = "交通事故赔偿标准";
        JSONArray hits = post("/rag-law-api/fadaSearchByContent", obj("fileName", fada, "content", content)).getJSONArray("data");
        // All three questions of the named file come back; fq0 is first with the ranking score of
        // its question.
        assertThat(hits).extracting(o -> ((JSONObject) o).getString("data_id")).containsExactlyInAnyOrder("fq0", "fq1", "fq2");
        assertThat(hits.getJSONObject(0)).containsEntry("data_id", "fq0").doesNotContainKey("q_1024_vec");
        assertThat(hits.getJSONObject(0).getDoubleValue("score")).isCloseTo(rank(content, questions[0]), offset(1e-6));
        descending(hits);
    }
}
