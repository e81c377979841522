/*
 * Tests the law, fada and law-catalogue endpoints. Before every test it puts four articles into
 * rag_law, reusing the same ids each time. Every article gets the same fixed vectors, so these
 * tests rest on text, filters and ids instead of vector ranking. The catalogue tests build
 * KmKnowledgeDcg, KmKnowledge, KmFileDcg and KmFile rows through the mappers, chaining the id each
 * insert assigns to the next row. They then read the rows back through /rag-law-api or delete them
 * through /km-knowledge-dcg. Random names and ids keep rows of different tests apart in the shared
 * database.
 */
package com.nordero.lkb;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.nordero.lkb.entity.KmFile;
import com.nordero.lkb.entity.KmFileDcg;
import com.nordero.lkb.entity.KmKnowledge;
import com.nordero.lkb.entity.KmKnowledgeDcg;
import com.nordero.lkb.mapper.KmFileDcgMapper;
import com.nordero.lkb.mapper.KmFileMapper;
import com.nordero.lkb.mapper.KmKnowledgeDcgMapper;
import com.nordero.lkb.mapper.KmKnowledgeMapper;

import java.util.Arrays;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

class RagLawApiTest extends ServiceTest {

    /**
     * CIVIL has three articles and CONTRACT one; article titles repeat across the two laws, so
     * searches that name a law must filter on file_name_txt.
     */
    static final String CIVIL = "中华人民共和国民法典";
    static final String CONTRACT = "中华人民共和国合同法";

    @Autowired
    KmKnowledgeDcgMapper kmKnowledgeDcgMapper;
    @Autowired
    KmKnowledgeMapper kmKnowledgeMapper;
    @Autowired
    KmFileDcgMapper kmFileDcgMapper;
    @Autowired
    KmFileMapper kmFileMapper;

    @BeforeEach
    void laws() {
        law("civil-1", CIVIL, "第一条", 1, "为了保护民事主体的合法权益，调整民事关系，维护社会和经济秩序。", "1");
        law("civil-2", CIVIL, "第二条", 2, "民法调整平等主体的自然人、法人和非法人组织之间的人身关系和财产关系。", "1");
        // The only article with status 0; searchByProvision depends on it.
        law("civil-3", CIVIL, "第三条", 3, "民事主体的人身权利、财产权利以及其他合法权益受法律保护。", "0");
        law("contract-1", CONTRACT, "第一条", 1, "为了保护合同当事人的合法权益，维护社会经济秩序。", "1");
    }

    /**
     * The page number is given separately from the title and becomes page_num_int, which decides
     * the order of searchByTitle.
     */
    void law(String id, String file, String title, int page, String content, String status) {
        // Every article gets [1, 0] as content vector and [0, 1] as title vector, so any vector
        // part scores them all alike.
        index("rag_law", id, obj("doc_id", id, "file_name_txt", file, "titles_ws", title, "page_num_int", page,
                "content_txt", content, "status_kwd", status, "sxx_kwd", "现行有效", "status_full_kwd", "现行有效",
                "rank_kwd", "法律", "no_txt", "主席令第45号", "q_1024_vec", new double[]{1, 0}, "q_title_1024_vec", new double[]{0, 1}));
    }

    @Test
    void searchByTitleFindsNumberedArticlesOfOneLawInPageOrder() {
        // A directory row whose remark names the second article; its code is expected on the
        // civil-2 hit, not on civil-1.
        kmFileDcgMapper.insert(new KmFileDcg().setName("民法典第二条").setRemark("第二条").setCode("MF-2"));
        // The titles are asked as "2,1", yet hits come back in page order, civil-1 then civil-2.
        JSONArray hits = post("/rag-law-api/searchByTitle", obj("fileName", CIVIL, "title", "2,1")).getJSONArray("data");
        assertThat(hits).extracting(o -> ((JSONObject) o).getString("doc_id")).containsExactly("civil-1", "civil-2");
        assertThat(hits.getJSONObject(1).getString("code")).isEqualTo("MF-2");
        // Each hit carries the number of hits as total.
        assertThat(hits.getJSONObject(0).getIntValue("total")).isEqualTo(2);
        assertThat(hits.getJSONObject(0).getString("sxx_kwd")).isEqualTo("现行有效");
        // Added within this test and not removed, so it stays in rag_law for later tests.
        law("civil-13", CIVIL, "第十三条", 13, "自然人从出生时起到死亡时止，具有民事权利能力。", "1");
        JSONArray thirteenth = post("/rag-law-api/searchByTitle", obj("fileName", CIVIL, "title", "13")).getJSONArray("data");
        // "13" must find only the thirteenth article, not the first or third.
        assertThat(thirteenth).extracting(o -> ((JSONObject) o).getString("doc_id")).containsExactly("civil-13");
    }

    @Test
    void fullTextContentSearchStaysInTheNamedLaw() {
        JSONArray hits = post("/rag-law-api/searchByContent", obj("type", 1, "fileName", CIVIL, "content", "财产关系")).getJSONArray("data");
        // Limited to CIVIL by fileName. The best text match, civil-2, comes first with a positive
        // score.
        assertThat(hits).extracting(o -> ((JSONObject) o).getString("doc_id")).contains("civil-2").doesNotContain("contract-1");
        assertThat(hits.getJSONObject(0).getString("doc_id")).isEqualTo("civil-2");
        assertThat(hits.getJSONObject(0).getDouble("score")).isPositive();
    }

    @Test
    void searchByProvisionGivesTheBestValidArticleForEach() {
        JSONArray hits = post("/rag-law-api/searchByProvision", obj("provision", "第三条,第二条")).getJSONArray("data");
        // 第三条 is only in force as status 0, so it finds nothing and 第二条 its one best hit.
        assertThat(hits).extracting(o -> ((JSONObject) o).getString("titles_ws")).containsExactly("第二条");
    }

    @Test
    void lookupsByIdStripVectors() {
        JSONArray law = post("/rag-law-api/lawSearchById", obj("id", "civil-1")).getJSONArray("data");
        assertThat(law).hasSize(1);
        // Both vector fields are dropped from the answer.
        assertThat(law.getJSONObject(0)).containsEntry("titles_ws", "第一条").doesNotContainKeys("q_1024_vec", "q_title_1024_vec");

        // Document ids f1 and f2 differ from data_id, and the lookup below finds f2 by asking for
        // "fada-2", so fadaSearchById matches on data_id.
        index("rag_fada", "f1", obj("data_id", "fada-1", "question_txt", "借款利息如何计算？", "file_name_txt", "问答", "q_1024_vec", new double[]{1, 0}));
        index("rag_fada", "f2", obj("data_id", "fada-2", "question_txt", "租赁合同能否解除？", "file_name_txt", "问答", "q_1024_vec", new double[]{0, 1}));
        JSONArray fada = post("/rag-law-api/fadaSearchById", obj("id", "fada-2")).getJSONArray("data");
        assertThat(fada).hasSize(1);
        assertThat(fada.getJSONObject(0)).containsEntry("question_txt", "租赁合同能否解除？").doesNotContainKey("q_1024_vec");
    }

    @Test
    void lawSearchSendsItsQueryAndReturnsSources() {
        // The body uses index field names. civil-3 also holds "合法权益" but is left out by titles_ws,
        // so only the two first articles match.
        JSONArray hits = post("/rag-law-api/lawSearch", obj("titles_ws", "第一条", "content_txt", "合法权益", "rank_kwd", "法律")).getJSONArray("data");
        assertThat(hits).extracting(o -> ((JSONObject) o).getString("doc_id")).containsExactlyInAnyOrder("civil-1", "contract-1");
        assertThat(hits.getJSONObject(0)).doesNotContainKeys("q_1024_vec", "q_title_1024_vec");
    }

    @Test
    void lawCataloguesAreListedWithTheirDirectories() {
        // The random suffix lets the test find its own catalogue among the catalogues other tests
        // leave behind.
        String name = "法规目录" + UUID.randomUUID();
        KmKnowledgeDcg catalogue = new KmKnowledgeDcg().setName(name).setType(1);
        kmKnowledgeDcgMapper.insert(catalogue);
        KmKnowledge civil = new KmKnowledge().setKnowledgeDcgId(catalogue.getId()).setName("民法");
        kmKnowledgeMapper.insert(civil);
        // A directory named like its knowledge entry, with code MF. The test expects its code on
        // the knowledge entry, while the flat listing omits the directory itself.
        KmFileDcg same = new KmFileDcg().setKnowledgeId(civil.getId()).setName("民法").setCode("MF").setParentId("0");
        KmFileDcg book = new KmFileDcg().setKnowledgeId(civil.getId()).setName("总则编").setParentId("0");
        kmFileDcgMapper.insert(same);
        kmFileDcgMapper.insert(book);
        // A child of the book; the flat list shows it beside the book, and the tree nests it under
        // the book.
        KmFileDcg chapter = new KmFileDcg().setKnowledgeId(civil.getId()).setName("第一章").setParentId(book.getId());
        kmFileDcgMapper.insert(chapter);

        JSONArray flat = post("/rag-law-api/getLawDcg", obj("name", name)).getJSONArray("data");
        JSONObject knowledge = flat.getJSONObject(0).getJSONArray("kmKnowledges").getJSONObject(0);
        assertThat(knowledge.getString("code")).isEqualTo("MF");
        assertThat(knowledge.getJSONArray("kmFileDcgs")).extracting(o -> ((JSONObject) o).getString("name")).containsExactlyInAnyOrder("总则编", "第一章");

        // The empty body lists every catalogue, so the test picks its own by name.
        JSONArray tree = post("/rag-law-api/getLawDcgByRecursive", obj()).getJSONArray("data");
        JSONObject ours = tree.stream().map(o -> (JSONObject) o).filter(o -> name.equals(o.getString("name"))).findFirst().orElseThrow();
        JSONArray roots = ours.getJSONArray("kmKnowledges").getJSONObject(0).getJSONArray("kmFileDcgs");
        JSONObject bookNode = roots.stream().map(o -> (JSONObject) o).filter(o -> "总则编".equals(o.getString("name"))).findFirst().orElseThrow();
        assertThat(bookNode.getJSONArray("children")).extracting(o -> ((JSONObject) o).getString("name")).containsExactly("第一章");
        // Unlike the flat list, the tree keeps the same-named directory as a root beside the book.
        assertThat(roots).hasSize(2);
    }

    @Test
    void fadaDirectoriesArePagedAndListTheirFiles() {
        // A random knowledge id, so only these three directories match the filter.
        String knowledge = UUID.randomUUID().toString();
        for (String name : Arrays.asList("借款合同", "租赁合同", "劳动争议")) {
            kmFileDcgMapper.insert(new KmFileDcg().setKnowledgeId(knowledge).setName(name).setCreateTime("2026-01-01 00:00:0" + name.length()));
        }
        // Two names contain "合同". With a page size of 1, total is 2 but there is one record, whose
        // id then parents the files.
        JSONObject page = post("/rag-law-api/selectFadaList", obj("knowledgeId", knowledge, "name", "合同", "page", obj("current", 1, "size", 1))).getJSONObject("data");
        assertThat(page.getIntValue("total")).isEqualTo(2);
        String dcg = page.getJSONArray("records").getJSONObject(0).getString("id");

        kmFileMapper.insert(new KmFile().setFileDcgId(dcg).setName("法宝1.pdf"));
        kmFileMapper.insert(new KmFile().setFileDcgId(dcg).setName("法宝2.pdf"));
        assertThat(post("/rag-law-api/getFadaByFileDcgId", obj("fileDcgId", dcg)).getJSONArray("data")).hasSize(2);
    }

    @Test
    void deletingALawCatalogueDeletesItsRowsAndLawVectors() {
        String depart = UUID.randomUUID().toString();
        String name = "待删法规" + depart;
        // Created through the API, so the id is looked up afterwards by the random departId.
        post("/km-knowledge-dcg", obj("name", name, "type", 1, "departId", depart));
        String id = post("/km-knowledge-dcg/selectAllKmKnowledgeDcg", obj("departId", depart)).getJSONArray("data").getJSONObject(0).getString("id");
        KmKnowledge knowledge = new KmKnowledge().setKnowledgeDcgId(id).setName("k");
        kmKnowledgeMapper.insert(knowledge);
        KmFileDcg fileDcg = new KmFileDcg().setKnowledgeId(knowledge.getId()).setName("d");
        kmFileDcgMapper.insert(fileDcg);
        KmFile file = new KmFile().setFileDcgId(fileDcg.getId()).setName("f.pdf");
        kmFileMapper.insert(file);
        // gone-1 carries the catalogue's exact name as file_name_txt. gone-2's name only starts
        // with it, and the test expects it to survive, so the vector delete matches the whole
        // name.
        law("gone-1", name, "第一条", 1, "将被删除", "1");
        law("gone-2", name + "（修订）", "第一条", 1, "名称不同，保留", "1");

        // The answer's data is 1, and the knowledge, directory and file rows under the catalogue
        // go with it.
        assertThat(((JSONObject) json(HttpMethod.DELETE, "/km-knowledge-dcg?id=" + id, null)).getIntValue("data")).isEqualTo(1);
        assertThat(kmKnowledgeDcgMapper.selectById(id)).isNull();
        assertThat(kmKnowledgeMapper.selectById(knowledge.getId())).isNull();
        assertThat(kmFileDcgMapper.selectById(fileDcg.getId())).isNull();
        assertThat(kmFileMapper.selectById(file.getId())).isNull();
        assertThat(post("/rag-law-api/lawSearchById", obj("id", "gone-1")).getJSONArray("data")).isEmpty();
        assertThat(post("/rag-law-api/lawSearchById", obj("id", "gone-2")).getJSONArray("data")).hasSize(1);
        // The id is gone now, and the law index still exists.
        assertThat(((JSONObject) json(HttpMethod.DELETE, "/km-knowledge-dcg?id=" + id, null)).getIntValue("data")).isEqualTo(0);
    }
}
