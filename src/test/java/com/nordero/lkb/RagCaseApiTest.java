/*
 * Exercises the case-search endpoints end to end. Each test first seeds the database through the
 * mappers and the search store through index. It then posts JSON to /rag-case-api and checks
 * totals, ids, order and scores in the answer. loanCase writes a directory row and an index
 * document that share a title and a case number, so full-text pages can show directory names for
 * their hits. Vectors come from the embedding service through vec, and expected scores are
 * recomputed with rank instead of being fixed, so the assertions follow whatever those services
 * return.
 */
package com.nordero.lkb;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.offset;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.nordero.lkb.entity.IdgCodeCourt;
import com.nordero.lkb.entity.KmFileDcg;
import com.nordero.lkb.mapper.IdgCodeCourtMapper;
import com.nordero.lkb.mapper.KmFileDcgMapper;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class RagCaseApiTest extends ServiceTest {

    /**
     * The cause of every case that loanCases seeds except the fourth; requests filter on it
     * through causeName, so the fourth case shows what the cause filter excludes.
     */
    static final String LOAN = "民间借贷纠纷";

    @Autowired
    KmFileDcgMapper kmFileDcgMapper;
    @Autowired
    IdgCodeCourtMapper idgCodeCourtMapper;

    /**
     * Only rag_similar_cases is cleared. Rows inserted by the mappers stay, which is why each test
     * gives loanCases its own id prefix.
     */
    @BeforeEach
    void fresh() {
        // Each test puts in its own cases under the same cause.
        dropIndex("rag_similar_cases");
    }

    /**
     * Reads one field of each hit as a string, in hit order, so containsExactly also checks
     * ranking while containsExactlyInAnyOrder checks only membership. Numeric fields come back as
     * text, such as page "1".
     */
    static Object[] values(JSONArray hits, String key) {
        return hits.stream().map(o -> ((JSONObject) o).getString(key)).toArray();
    }

    /**
     * A case in the similar-cases index and its file directory (matched on title and number);
     * vectorField null leaves the case without vectors.
     */
    void loanCase(String index, String id, String cause, int source, String summary, String facts, String vectorField) {
        // The display name the tests check, e.g. id "ft-1" gives "借贷案ft-1".
        String title = "借贷案" + id;
        // Uses id.hashCode(), so different ids normally get different case numbers; the hash can
        // be negative and still appears inside the number.
        String no = "(2022)沪0101民初" + id.hashCode() + "号";
        kmFileDcgMapper.insert(new KmFileDcg().setName(title).setCode(no));
        JSONObject doc = obj("case_id", id, "case_title_txt", title, "case_no_txt", no, "case_cause_kwd", cause, "source_int", source,
                "case_facts_summary_txt", summary, "case_facts_txt", facts, "judge_kwd", "审判员" + id, "full_text", facts);
        // The vector goes into one named field only. A field starting with q_fact embeds the
        // facts, and any other field embeds the summary, so a case with vectors can be found by
        // just one kind of vector search.
        if (vectorField != null) {
            doc.put(vectorField, vec(vectorField.startsWith("q_fact") ? facts : summary));
        }
        index(index, id, doc);
    }

    /**
     * Four cases: 1 has a summary vector and source 1, 2 has a fact vector and source 2, 3 has no
     * vector and source 1, and 4 has a summary vector but another cause. The assertions below
     * follow from this mix.
     */
    void loanCases(String prefix) {
        loanCase("rag_similar_cases", prefix + "1", LOAN, 1, "借款到期后借款人未归还本金及利息。", "赵某向王某借款五万元，约定一年后归还，到期未还。", "q_1024_vec");
        loanCase("rag_similar_cases", prefix + "2", LOAN, 2, "出借人主张的借款利息过高。", "钱某出借款项时约定月息百分之五。", "q_fact_1024_vec");
        loanCase("rag_similar_cases", prefix + "3", LOAN, 1, "借款人称借条系伪造。", "孙某否认向李某借款，称借条上的签名不是本人所写。", null);
        loanCase("rag_similar_cases", prefix + "4", "买卖合同纠纷", 1, "买方以借款抵付货款。", "买方未付货款，称已借款给卖方。", "q_1024_vec");
    }

    @Test
    void caseContentFullTextCountsThenPagesDirectories() {
        loanCases("ft-");
        // Asks for pages of two. The three loan cases fill the first page and put one case on the
        // second, while case 4 is left out by the cause filter even though its text also holds
        // "借款".
        JSONObject body = obj("type", 1, "causeName", LOAN, "content", "借款", "from", 0, "size", 2);
        JSONObject first = post("/rag-case-api/searchByCaseContent", body).getJSONObject("data");
        body.put("from", 2);
        JSONObject second = post("/rag-case-api/searchByCaseContent", body).getJSONObject("data");
        // The total counts every match, not just the page, so it stays 3 on both pages.
        assertThat(first.getIntValue("total")).isEqualTo(3);
        assertThat(second.getIntValue("total")).isEqualTo(3);
        assertThat(first.getJSONArray("records")).hasSize(2);
        JSONArray all = new JSONArray();
        all.addAll(first.getJSONArray("records"));
        all.addAll(second.getJSONArray("records"));
        // The two pages together hold each loan case once, so paging by from neither repeats nor
        // skips a hit.
        assertThat(values(all, "name")).containsExactlyInAnyOrder("借贷案ft-1", "借贷案ft-2", "借贷案ft-3");

        // The body keeps from = 2; text that matches no case gives a total of zero.
        body.put("content", "租赁");
        assertThat(post("/rag-case-api/searchByCaseContent", body).getJSONObject("data").getIntValue("total")).isZero();
    }

    @Test
    void caseContentVectorSearchesPickTheFieldAndRerankOnSummaries() {
        loanCases("vec-");
        String content = "借款人到期未归还借款";
        // Of the loan cases, only vec-1 carries q_1024_vec, so it is the only semantic hit. Its
        // score equals rank(content, summary), which shows the hits are reranked on summaries.
        JSONArray semantic = post("/rag-case-api/searchByCaseContent", obj("type", 2, "causeName", LOAN, "content", content)).getJSONArray("data");
        assertThat(values(semantic, "case_id")).containsExactly("vec-1");
        assertThat(semantic.getJSONObject(0).getDoubleValue("score")).isCloseTo(rank(content, "借款到期后借款人未归还本金及利息。"), offset(1e-6));

        // A fact is embedded instead of the content and searched on q_fact_1024_vec.
        String fact = "约定月息百分之五";
        JSONArray byFact = post("/rag-case-api/searchByCaseContent", obj("type", 2, "causeName", LOAN, "content", content, "fact", fact)).getJSONArray("data");
        // Only vec-2 carries q_fact_1024_vec.
        assertThat(values(byFact, "case_id")).containsExactly("vec-2");

        // Hybrid adds the cause and source terms as a query beside the kNN part, so a case without
        // vectors is found too.
        JSONArray hybrid = post("/rag-case-api/searchByCaseContent", obj("type", 3, "causeName", LOAN, "content", content, "originType", Arrays.asList(1))).getJSONArray("data");
        // vec-2 drops out on source 2 and vec-4 on cause; vec-3, which has no vector, comes in
        // through the term query.
        assertThat(values(hybrid, "case_id")).containsExactlyInAnyOrder("vec-1", "vec-3");
        assertThat(hybrid).extracting(o -> ((JSONObject) o).getDoubleValue("score")).isSortedAccordingTo((a, b) -> Double.compare(b, a));
        // Without originType every source is searched.
        hybrid = post("/rag-case-api/searchByCaseContent", obj("causeName", LOAN, "content", content)).getJSONArray("data");
        assertThat(values(hybrid, "case_id")).containsExactlyInAnyOrder("vec-1", "vec-2", "vec-3");
    }

    @Test
    void wenShuSearchesOfEachTypeAndHybridReturnsJudgmentFieldsRankedOnFacts() {
        loanCases("ws-");
        String content = "借款到期未还";
        JSONObject page = post("/rag-case-api/searchByCaseContentWenShu", obj("type", 1, "causeName", LOAN, "content", "借款")).getJSONObject("data");
        assertThat(page.getIntValue("total")).isEqualTo(3);
        assertThat(values(page.getJSONArray("records"), "name")).containsExactlyInAnyOrder("借贷案ws-1", "借贷案ws-2", "借贷案ws-3");
        JSONArray semantic = post("/rag-case-api/searchByCaseContentWenShu", obj("type", 2, "causeName", LOAN, "content", content)).getJSONArray("data");
        // As on the other endpoint, only the case with q_1024_vec answers a plain semantic search.
        assertThat(values(semantic, "case_id")).containsExactly("ws-1");

        JSONArray hits = post("/rag-case-api/searchByCaseContentWenShu", obj("type", 3, "causeName", LOAN, "content", content, "originType", Arrays.asList(1))).getJSONArray("data");
        // Hits are told apart by judge_kwd, which loanCase builds from the id.
        assertThat(values(hits, "judge_kwd")).containsExactlyInAnyOrder("审判员ws-1", "审判员ws-3");
        JSONObject best = hits.getJSONObject(0);
        // Here the score equals rank against the hit's facts, not its summary as on
        // searchByCaseContent.
        assertThat(best.getDoubleValue("score")).isCloseTo(rank(content, best.getString("case_facts_txt")), offset(1e-6));
        // The seeded documents have no judgment result, and the answer is expected to hold the key
        // as an empty string.
        assertThat(best.getString("judgment_result_txt")).isEmpty();
        // With neither type nor originType, all three loan cases come back, as with the other
        // endpoint.
        hits = post("/rag-case-api/searchByCaseContentWenShu", obj("causeName", LOAN, "content", content)).getJSONArray("data");
        assertThat(values(hits, "judge_kwd")).containsExactlyInAnyOrder("审判员ws-1", "审判员ws-2", "审判员ws-3");
    }

    @Test
    void caseChunksOfOneFileComeGroupedByPageInOrder() {
        // The court code in the case number maps to region 310115. The test expects the chunk
        // index to be rag_<region>_<year>, so the case number below leads to rag_310115_2024.
        idgCodeCourtMapper.insert(new IdgCodeCourt().setCode("沪0115").setRegion("310115"));
        String index = "rag_310115_2024";
        // Written out of order on purpose. The answer must group by page_num_int and order by
        // chunk_id_int within a page, and c4 belongs to another file.
        chunk(index, "c1", "file-a", 2, 1);
        chunk(index, "c2", "file-a", 1, 2);
        chunk(index, "c3", "file-a", 1, 1);
        chunk(index, "c4", "file-b", 1, 1);
        JSONArray pages = post("/rag-case-api/searchByCaseChunk", obj("caseNo", "(2024)沪0115民初88号", "fileId", "file-a")).getJSONArray("data");
        // Pages come back ascending even though the page-2 chunk was indexed first.
        assertThat(values(pages, "page")).containsExactly("1", "2");
        JSONArray first = pages.getJSONObject(0).getJSONArray("chunks");
        // On page 1, chunk 1 (c3) comes before chunk 2 (c2).
        assertThat(values(first, "chunk_txt")).containsExactly("c3", "c2");
        assertThat(first.getJSONObject(0)).doesNotContainKey("q_1024_vec");
        assertThat(values(pages.getJSONObject(1).getJSONArray("chunks"), "chunk_txt")).containsExactly("c1");

        // Full-width parentheses do not match the case-number pattern: no index, no chunks.
        assertThat(post("/rag-case-api/searchByCaseChunk", obj("caseNo", "（2024）沪0115民初88号", "fileId", "file-a")).getJSONArray("data")).isEmpty();
    }

    /**
     * The text serves as both the document id and the chunk text. All chunks share one vector, so
     * only filters and sort order can tell them apart.
     */
    void chunk(String index, String text, String file, int page, int chunk) {
        index(index, text, obj("doc_id", file, "page_num_int", page, "chunk_id_int", chunk, "chunk_txt", text, "q_1024_vec", new double[]{1, 0}));
    }

    @Test
    void fullTextSearchTypeFourReadsWenShuIndexWithSourceOne() {
        // fts-1 is the only case in rag_case_wenshu with source 1; fts-2 has source 2 and fts-3
        // sits in rag_case. A total of exactly 1 shows type 4 reads only that index and only that
        // source.
        loanCase("rag_case_wenshu", "fts-1", LOAN, 1, "借款未还", "借款未还", null);
        loanCase("rag_case_wenshu", "fts-2", LOAN, 2, "借款未还", "借款未还", null);
        loanCase("rag_case", "fts-3", LOAN, 1, "借款未还", "借款未还", null);
        JSONObject page = post("/rag-case-api/fullTextSearch", obj("type", 4, "causeName", LOAN, "content", "借款")).getJSONObject("data");
        assertThat(page.getIntValue("total")).isEqualTo(1);
        assertThat(values(page.getJSONArray("records"), "name")).containsExactly("借贷案fts-1");
    }
}
