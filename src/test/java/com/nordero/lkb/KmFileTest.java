/*
 * Tests the /km-file endpoints. The first test runs a plain create, filter, update and delete
 * cycle. The second pages files by knowledge base, prefixing urls with the download address and
 * reporting a maxLimit figure. The third lists business files with sizes formatted for reading.
 * Rows for the listings are inserted directly through mappers, so status, url, size and creation
 * time can be set exactly.
 */
package com.nordero.lkb;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.nordero.lkb.entity.KmFile;
import com.nordero.lkb.entity.KmFileDcg;
import com.nordero.lkb.entity.KmKnowledge;
import com.nordero.lkb.mapper.KmFileDcgMapper;
import com.nordero.lkb.mapper.KmFileMapper;
import com.nordero.lkb.mapper.KmKnowledgeMapper;

import java.util.Arrays;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

class KmFileTest extends ServiceTest {

    @Autowired
    KmKnowledgeMapper kmKnowledgeMapper;
    @Autowired
    KmFileDcgMapper kmFileDcgMapper;
    @Autowired
    KmFileMapper kmFileMapper;

    @Test
    void fileRoundTrip() {
        String dcg = UUID.randomUUID().toString();
        post("/km-file", obj("fileDcgId", dcg, "name", "起诉状.pdf", "status", 1));
        post("/km-file", obj("fileDcgId", dcg, "name", "判决书.pdf", "status", 2));

        // Status 0 applies no filter and returns both rows, while status 2 narrows the result to
        // the failed one.
        JSONArray all = post("/km-file/selectAllKmFile", obj("fileDcgId", dcg, "status", 0)).getJSONArray("data");
        assertThat(all).hasSize(2);
        JSONArray failed = post("/km-file/selectAllKmFile", obj("fileDcgId", dcg, "status", 2)).getJSONArray("data");
        assertThat(failed).extracting(o -> ((JSONObject) o).getString("name")).containsExactly("判决书.pdf");

        String id = failed.getJSONObject(0).getString("id");
        // Moving the failed file to status 1 and reading it back checks both the change and the
        // updateTime stamp.
        json(HttpMethod.PUT, "/km-file", obj("id", id, "status", 1));
        JSONObject file = post("/km-file/getKmFile", obj("id", id)).getJSONObject("data");
        assertThat(file.getIntValue("status")).isEqualTo(1);
        assertThat(file.getString("updateTime")).isNotBlank();

        // Delete takes the id under the name fileId, unlike the other calls.
        assertThat(post("/km-file/deleteKmFile", obj("fileId", id)).getIntValue("data")).isEqualTo(1);
        assertThat(post("/km-file/getKmFile", obj("id", id)).get("data")).isNull();
    }

    @Test
    void pagedListPrefixesUrlsAndCountsFailures() {
        KmKnowledge knowledge = new KmKnowledge().setName("k");
        kmKnowledgeMapper.insert(knowledge);
        KmFileDcg dcg = new KmFileDcg().setKnowledgeId(knowledge.getId()).setName("d");
        kmFileDcgMapper.insert(dcg);
        // Three files with statuses 0, 1 and 2, created on consecutive days so that newer files
        // sort first.
        for (int status = 0; status < 3; status++) {
            kmFileMapper.insert(new KmFile().setFileDcgId(dcg.getId()).setName("f" + status + ".pdf").setUrl("uploads/f" + status + ".pdf")
                    .setStatus(status).setCreateTime("2026-01-0" + (status + 1) + " 00:00:00"));
        }
        // Listed urls are expected to be this address followed by the stored relative url.
        String prefix = "http://localhost:" + PORT + "/kb-open-api/fileLoad?filePath=";

        JSONObject page = post("/km-file/selectKmFileList",
                obj("knowledgeId", knowledge.getId(), "status", 0, "page", obj("current", 1, "size", 2))).getJSONObject("data");
        // Without a status filter the total is 3; sorted newest first, a page of two gives f2 then
        // f1.
        assertThat(page.getIntValue("total")).isEqualTo(3);
        assertThat(page.getJSONArray("records")).extracting(o -> ((JSONObject) o).getString("url"))
                .containsExactly(prefix + "uploads/f2.pdf", prefix + "uploads/f1.pdf");
        // maxLimit is 1 here, matching the single status-2 file in the knowledge base.
        assertThat(page.getIntValue("maxLimit")).isEqualTo(1);

        // Filtering by directory and status 2 keeps only f2.
        page = post("/km-file/selectKmFileList",
                obj("fileDcgId", dcg.getId(), "status", 2, "page", obj("current", 1, "size", 10))).getJSONObject("data");
        assertThat(page.getJSONArray("records")).extracting(o -> ((JSONObject) o).getString("url")).containsExactly(prefix + "uploads/f2.pdf");
    }

    @Test
    void businessFilesArePagedWithReadableSizes() {
        String biz = UUID.randomUUID().toString();
        KmKnowledge knowledge = new KmKnowledge().setName("k").setBizId(biz);
        kmKnowledgeMapper.insert(knowledge);
        KmFileDcg dcg = new KmFileDcg().setKnowledgeId(knowledge.getId()).setName("d");
        kmFileDcgMapper.insert(dcg);
        // The sizes are 1572864 bytes and 0 bytes, and the tags are stored as a comma-separated
        // string.
        kmFileMapper.insert(new KmFile().setFileDcgId(dcg.getId()).setName("合同.pdf").setUrl("u/合同.pdf").setTags("合同,证据")
                .setType("pdf").setSize(1572864L).setCreateTime("2026-01-02 00:00:00"));
        kmFileMapper.insert(new KmFile().setFileDcgId(dcg.getId()).setName("空白.docx").setTags("其他")
                .setType("docx").setSize(0L).setCreateTime("2026-01-01 00:00:00"));

        JSONObject page = post("/km-file/page-biz-file?pageNo=1&pageSize=1", obj("bizId", biz)).getJSONObject("data");
        assertThat(page.getIntValue("total")).isEqualTo(2);
        JSONObject first = page.getJSONArray("records").getJSONObject(0);
        // 1572864 is 1.5 × 1048576, so it shows as 1.5M; the newer file comes first in a page of
        // one.
        assertThat(first.getString("size")).isEqualTo("1.5M");
        assertThat(first.getString("createTime")).isEqualTo("2026-01-02 00:00:00");

        // Tags are sent as a list. The empty file matches 其他, and its size shows as 0 with no
        // unit.
        JSONArray tagged = post("/km-file/page-biz-file", obj("bizId", biz, "tags", Arrays.asList("其他"))).getJSONObject("data").getJSONArray("records");
        assertThat(tagged).extracting(o -> ((JSONObject) o).getString("size")).containsExactly("0");

        // The plain list filters by name fragment and returns the stored url without the download
        // prefix.
        JSONArray list = post("/km-file/page-biz-file-list", obj("bizId", biz, "fileName", "合同")).getJSONArray("data");
        assertThat(list).extracting(o -> ((JSONObject) o).getString("url")).containsExactly("u/合同.pdf");
    }
}
