/*
 * Checks the knowledge-base endpoints against the database. Some knowledge bases are created
 * through the API and others through the mappers. Each is then read back through the endpoints.
 * The storeFile helper builds a full chain for one base: a KmFileDcg row, a file, its page text
 * and chunk, and a real file on disk. That lets delete and cancel be checked to remove every
 * level, including the upload folder but never the shared uploads root. Random UUIDs for group and
 * biz ids keep rows left by other tests out of every count.
 */
package com.nordero.lkb;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.nordero.lkb.entity.KmFile;
import com.nordero.lkb.entity.KmFileChunk;
import com.nordero.lkb.entity.KmFileDcg;
import com.nordero.lkb.entity.KmFileText;
import com.nordero.lkb.entity.KmKnowledge;
import com.nordero.lkb.mapper.KmFileChunkMapper;
import com.nordero.lkb.mapper.KmFileDcgMapper;
import com.nordero.lkb.mapper.KmFileMapper;
import com.nordero.lkb.mapper.KmFileTextMapper;
import com.nordero.lkb.mapper.KmKnowledgeMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

class KmKnowledgeTest extends ServiceTest {

    @Autowired
    KmKnowledgeMapper kmKnowledgeMapper;
    @Autowired
    KmFileDcgMapper kmFileDcgMapper;
    @Autowired
    KmFileMapper kmFileMapper;
    @Autowired
    KmFileTextMapper kmFileTextMapper;
    @Autowired
    KmFileChunkMapper kmFileChunkMapper;

    @Test
    void knowledgeBaseRoundTrip() {
        // Fresh group and biz ids mean the list and biz-id lookups below can see only the two
        // bases created here.
        String dcg = UUID.randomUUID().toString();
        String biz = UUID.randomUUID().toString();
        post("/km-knowledge", obj("knowledgeDcgId", dcg, "name", "合同纠纷", "bizId", biz, "bizType", 1));
        // The second base has no bizId, so the later getKmKnowledgeByBizId lookup must return
        // exactly one record, the first base.
        post("/km-knowledge", obj("knowledgeDcgId", dcg, "name", "劳动争议", "bizType", 1));

        JSONArray all = post("/km-knowledge/selectAllKmKnowledge", obj("knowledgeDcgId", dcg)).getJSONArray("data");
        assertThat(all).extracting(o -> ((JSONObject) o).getString("name")).containsExactlyInAnyOrder("合同纠纷", "劳动争议");

        JSONArray byBiz = post("/km-knowledge/getKmKnowledgeByBizId", obj("bizId", biz)).getJSONArray("data");
        assertThat(byBiz).hasSize(1);
        String id = byBiz.getJSONObject(0).getString("id");
        // The PUT carries only id and name. The read that follows checks that the name changed,
        // that updateTime was filled and that status reads true for a base with no files.
        json(HttpMethod.PUT, "/km-knowledge", obj("id", id, "name", "买卖合同纠纷"));
        JSONObject knowledge = post("/km-knowledge/getKmKnowledge", obj("id", id)).getJSONObject("data");
        assertThat(knowledge.getString("name")).isEqualTo("买卖合同纠纷");
        assertThat(knowledge.getString("updateTime")).isNotBlank();
        assertThat(knowledge.getBooleanValue("status")).isTrue();
    }

    @Test
    void pagedListCountsFilesAndFailures() {
        String dcg = UUID.randomUUID().toString();
        KmKnowledge failing = knowledge(dcg, "a");
        KmKnowledge empty = knowledge(dcg, "b");
        // Only the base named "a" gets a KmFileDcg with files, so the base named "b" must report
        // zero files.
        KmFileDcg fileDcg = new KmFileDcg().setKnowledgeId(failing.getId()).setName("d");
        kmFileDcgMapper.insert(fileDcg);
        kmFileMapper.insert(new KmFile().setFileDcgId(fileDcg.getId()).setName("ok.pdf").setStatus(1));
        // One file has status 1 and one has status 2. The assertions show that a single status-2
        // file turns the whole base's status false, while files still counts both.
        kmFileMapper.insert(new KmFile().setFileDcgId(fileDcg.getId()).setName("bad.pdf").setStatus(2));

        // A status of true does not narrow this list: both bases come back, total is 2, and one of
        // them reports status false.
        JSONObject page = post("/km-knowledge/selectKmKnowledgeList",
                obj("knowledgeDcgId", dcg, "status", true, "page", obj("current", 1, "size", 10))).getJSONObject("data");
        assertThat(page.getIntValue("total")).isEqualTo(2);
        JSONObject a = record(page, failing.getId());
        assertThat(a.getIntValue("files")).isEqualTo(2);
        assertThat(a.getBooleanValue("status")).isFalse();
        JSONObject b = record(page, empty.getId());
        assertThat(b.getIntValue("files")).isZero();
        assertThat(b.getBooleanValue("status")).isTrue();
        // maxLimit carries the number of knowledge bases with failed files.
        assertThat(page.getIntValue("maxLimit")).isEqualTo(1);

        // With status false, only the base holding the status-2 file is listed.
        page = post("/km-knowledge/selectKmKnowledgeList",
                obj("knowledgeDcgId", dcg, "status", false, "page", obj("current", 1, "size", 10))).getJSONObject("data");
        assertThat(page.getJSONArray("records")).extracting(o -> ((JSONObject) o).getString("id")).containsExactly(failing.getId());
    }

    @Test
    void cancelDeletesByBizIdWithEverythingBelow() throws Exception {
        String biz = UUID.randomUUID().toString();
        // The base is inserted through the mapper and then updated with a bizId, because cancel
        // selects bases by bizId rather than by primary key.
        KmKnowledge knowledge = knowledge("c", "cancel").setBizId(biz);
        kmKnowledgeMapper.updateById(knowledge);
        // The biz id doubles as the upload folder name, so each run writes to its own directory.
        Stored stored = storeFile(knowledge, biz);

        // Cancel takes a list of biz ids, and data reports how many bases were removed, here 1.
        assertThat(post("/km-knowledge/cancelKmKnowledge", obj("ids", Collections.singletonList(biz))).getIntValue("data")).isEqualTo(1);
        assertGone(stored);
    }

    @Test
    void deleteByIdRemovesEverythingBelow() throws Exception {
        KmKnowledge knowledge = knowledge("c", "delete");
        // The "del-" prefix plus the generated id gives this test an upload folder no other test
        // uses.
        Stored stored = storeFile(knowledge, "del-" + knowledge.getId());

        assertThat(post("/km-knowledge/deleteKmKnowledge", obj("knowledgeId", knowledge.getId())).getIntValue("data")).isEqualTo(1);
        assertGone(stored);
        // An unknown id removes nothing and answers 0 rather than failing.
        assertThat(post("/km-knowledge/deleteKmKnowledge", obj("knowledgeId", "no-such-id")).getIntValue("data")).isZero();
    }

    /**
     * The callers rely on the mapper's insert filling in the id of the passed entity, since they
     * read getId() straight afterwards.
     */
    private KmKnowledge knowledge(String dcg, String name) {
        KmKnowledge knowledge = new KmKnowledge().setKnowledgeDcgId(dcg).setName(name);
        kmKnowledgeMapper.insert(knowledge);
        return knowledge;
    }

    /**
     * Records are matched by id because the page order is not assumed. orElseThrow fails the test
     * when the base is missing from the page.
     */
    private static JSONObject record(JSONObject page, String id) {
        return page.getJSONArray("records").stream().map(o -> (JSONObject) o)
                .filter(o -> id.equals(o.getString("id"))).findFirst().orElseThrow();
    }

    /**
     * The stored file's url is its real path under DATA/uploads/<folder>, so assertGone can check
     * that deletion also reached the disk.
     */
    private Stored storeFile(KmKnowledge knowledge, String folder) throws Exception {
        KmFileDcg fileDcg = new KmFileDcg().setKnowledgeId(knowledge.getId()).setName("d");
        kmFileDcgMapper.insert(fileDcg);
        Path path = DATA.resolve("uploads").resolve(folder).resolve("a.pdf");
        // The per-test folder does not exist yet, so its directories must be created before
        // writing.
        Files.createDirectories(path.getParent());
        Files.writeString(path, "pdf");
        KmFile file = new KmFile().setFileDcgId(fileDcg.getId()).setName("a.pdf").setUrl(path.toString());
        kmFileMapper.insert(file);
        kmFileTextMapper.insert(new KmFileText().setFileId(file.getId()).setPage(1).setText("t"));
        kmFileChunkMapper.insert(new KmFileChunk().setFileId(file.getId()).setPage(1).setChunkId(1).setChunkTxt("t"));
        return new Stored(knowledge, fileDcg, file, path);
    }

    /**
     * Carries everything storeFile created, so assertGone can look each piece up again.
     */
    private record Stored(KmKnowledge knowledge, KmFileDcg fileDcg, KmFile file, Path path) {
    }

    /**
     * Text and chunk rows are counted by file_id, because they are not looked up by their own ids.
     * The file's folder must be gone while DATA/uploads itself must remain, so deletion has to
     * stop at the per-folder directory.
     */
    private void assertGone(Stored stored) {
        assertThat(kmKnowledgeMapper.selectById(stored.knowledge().getId())).isNull();
        assertThat(kmFileDcgMapper.selectById(stored.fileDcg().getId())).isNull();
        assertThat(kmFileMapper.selectById(stored.file().getId())).isNull();
        assertThat(kmFileTextMapper.selectCount(new QueryWrapper<KmFileText>().eq("file_id", stored.file().getId()))).isZero();
        assertThat(kmFileChunkMapper.selectCount(new QueryWrapper<KmFileChunk>().eq("file_id", stored.file().getId()))).isZero();
        assertThat(Files.exists(stored.path().getParent())).isFalse();
        assertThat(Files.exists(DATA.resolve("uploads"))).isTrue();
    }
}
