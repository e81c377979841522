/*
 * Before each test four cases are indexed into rag_similar_cases: two with the property-service
 * cause (sources 1 and 2), one heating case (source 2) and one divorce case (source 1). Each test
 * then posts to a /similar-cases-api endpoint and checks three things: which case_ids come back
 * and in what order, that no vector field reaches the caller, and, where the endpoint reranks,
 * that a hit's score equals rank of the query against that case's summary to within 1e-6.
 */
package com.nordero.lkb;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.offset;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.nordero.lkb.entity.IdgCaseCause;
import com.nordero.lkb.mapper.IdgCaseCauseMapper;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

class SimilarCasesApiTest extends ServiceTest {

    static final String PROPERTY = "物业服务合同纠纷";
    static final String HEATING = "供暖费纠纷";
    /**
     * These are the vector field names no answer may carry. similar() indexes only the first two,
     * so only those two can actually be caught by the checks.
     */
    static final String[] VECTORS = {"q_1024_vec", "q_fact_1024_vec", "q_claim_1024_vec", "q_conflict_1024_vec"};

    @Autowired
    IdgCaseCauseMapper idgCaseCauseMapper;
    @Value("${rag.onlineSimilarCases}")
    String onlineSimilarCases;

    @BeforeEach
    void cases() {
        similar("sim-1", PROPERTY, 1, "某物业公司诉张某物业服务合同纠纷案", "业主拖欠物业费两年，物业公司起诉追缴。");
        similar("sim-2", HEATING, 2, "某供暖公司诉李某供暖费纠纷案", "业主以供暖温度不达标为由拒交供暖费。");
        similar("sim-3", PROPERTY, 2, "孙某诉某物业公司物业服务合同纠纷案", "小区安保缺失致业主车辆被盗，业主请求物业公司赔偿。");
        similar("sim-4", "离婚纠纷", 1, "周某诉吴某离婚纠纷案", "夫妻感情确已破裂，一方起诉离婚并请求分割共同财产。");
    }

    /**
     * Every seeded id has five characters, so all four cases get the case number (2023)沪0101民初5号.
     * Summary and facts hold the same text, and both indexed vectors are vec(summary).
     */
    void similar(String id, String cause, int source, String title, String summary) {
        index("rag_similar_cases", id, obj("case_id", id, "case_title_txt", title, "case_no_txt", "(2023)沪0101民初" + id.length() + "号",
                "case_cause_kwd", cause, "case_type_kwd", "民事", "source_int", source, "case_facts_summary_txt", summary,
                "case_facts_txt", summary, "q_1024_vec", vec(summary), "q_fact_1024_vec", vec(summary)));
    }

    /**
     * The ids keep the answer's order, which is why containsExactly also checks the ranking order.
     */
    static Object[] ids(JSONArray hits) {
        return hits.stream().map(o -> ((JSONObject) o).getString("case_id")).toArray();
    }

    @Test
    void similarCasesAreRerankedWithinCauseAndSources() {
        String content = "业主拖欠物业费，物业公司起诉";
        JSONObject body = obj("content", content, "causeName", PROPERTY, "originType", Arrays.asList(1, 2));
        JSONArray hits = post("/similar-cases-api/searchBySimilarCases", body).getJSONArray("data");
        // The cause filter drops sim-2 and sim-4. The expected order, sim-1 before sim-3, is the
        // order after reranking.
        assertThat(ids(hits)).containsExactly("sim-1", "sim-3");
        assertThat(hits.getJSONObject(0)).doesNotContainKeys(VECTORS).containsEntry("case_title_txt", "某物业公司诉张某物业服务合同纠纷案");
        // The top score is rank(query, sim-1's summary), so the endpoint's score is the rerank
        // score and not the search store's.
        assertThat(hits.getJSONObject(0).getDoubleValue("score")).isCloseTo(rank(content, "业主拖欠物业费两年，物业公司起诉追缴。"), offset(1e-6));

        // A single origin type becomes a required source_int term.
        body.put("originType", Arrays.asList(2));
        // Of the two property cases, only sim-3 has source 2.
        assertThat(ids(post("/similar-cases-api/searchBySimilarCases", body).getJSONArray("data"))).containsExactly("sim-3");
    }

    @Test
    void disputeFocusPassesTheBodyToCasesSearchAndReturnsItsAnswer() {
        // The body carries only content, so the default score threshold applies.
        JSONObject answer = post("/similar-cases-api/searchByDisputeFocus", obj("content", "物业费"));
        assertThat(answer.getIntValue("code")).isEqualTo(200);
        assertThat(answer.getJSONArray("data").getJSONObject(0)).containsEntry("case_id", "sim-1").doesNotContainKeys(VECTORS);
        // A score given by the caller is kept, and cases-search drops every hit below it.
        assertThat(post("/similar-cases-api/searchByDisputeFocus", obj("content", "物业费", "score", 1000)).getJSONArray("data")).isEmpty();
    }

    @Test
    void onlineSimilarCasesIsTheConfiguredAddress() {
        // With a null body the answer's data is just the rag.onlineSimilarCases property.
        assertThat(post("/similar-cases-api/getOnlineSimilarCases", null).getString("data")).isEqualTo(onlineSimilarCases).isNotBlank();
    }

    @Test
    void queryBySimilarCasesSendsItsFiltersAndStripsVectors() {
        // The source is sent as the string "2". The case type 民事 matches all four cases, so the
        // cause and the source alone narrow the result to sim-3.
        JSONArray hits = post("/similar-cases-api/queryBySimilarCases", obj("caseCause", PROPERTY, "source", "2", "caseType", "民事")).getJSONArray("data");
        assertThat(ids(hits)).containsExactly("sim-3");
        assertThat(hits.getJSONObject(0)).doesNotContainKeys(VECTORS).containsKey("score");
        // Only sim-2's title contains 供暖费, and the empty fullText narrows nothing further.
        hits = post("/similar-cases-api/queryBySimilarCases", obj("caseTitle", "供暖费", "fullText", "")).getJSONArray("data");
        assertThat(ids(hits)).containsExactly("sim-2");
    }

    @Test
    void searchByContentWidensTheCauseToItsSubtreeAndRanks() {
        // Paths 9001 and 9002 extend 90 and 91 does not, so with flag 1 the parent cause should
        // bring back the property and heating cases but not sim-4.
        idgCaseCauseMapper.insert(new IdgCaseCause().setCause("物业供暖类纠纷").setPath("90"));
        idgCaseCauseMapper.insert(new IdgCaseCause().setCause(PROPERTY).setPath("9001"));
        idgCaseCauseMapper.insert(new IdgCaseCause().setCause(HEATING).setPath("9002"));
        idgCaseCauseMapper.insert(new IdgCaseCause().setCause("离婚纠纷").setPath("91"));
        String content = "业主拒交物业费";
        JSONArray hits = post("/similar-cases-api/searchByContent", obj("content", content, "caseCause", "物业供暖类纠纷", "flag", 1)).getJSONArray("data");
        assertThat(ids(hits)).containsExactlyInAnyOrder("sim-1", "sim-2", "sim-3");
        // Hits must come back in descending score order.
        assertThat(hits).extracting(o -> ((JSONObject) o).getDoubleValue("score")).isSortedAccordingTo((a, b) -> Double.compare(b, a));
        JSONObject best = hits.getJSONObject(0);
        assertThat(best.getDoubleValue("score")).isCloseTo(rank(content, best.getString("case_facts_summary_txt")), offset(1e-6));
        assertThat(best).doesNotContainKeys(VECTORS);

        // flag 0 matches the cause exactly; the trailing comma in source is skipped.
        hits = post("/similar-cases-api/searchByContent", obj("content", content, "caseCause", PROPERTY, "source", "1,")).getJSONArray("data");
        // Exact cause plus source 1 leaves sim-1, since sim-3 has source 2.
        assertThat(ids(hits)).containsExactly("sim-1");
    }

    @Test
    void searchByIdGivesOneCaseOrNull() {
        JSONObject found = post("/similar-cases-api/searchById", obj("id", "sim-2")).getJSONObject("data");
        assertThat(found).containsEntry("case_cause_kwd", HEATING).doesNotContainKeys(VECTORS);
        // An unknown id gives null data, not an error.
        assertThat(post("/similar-cases-api/searchById", obj("id", "sim-9")).get("data")).isNull();
    }
}
