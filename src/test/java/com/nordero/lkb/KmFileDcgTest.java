/*
 * Round-trips file directories through the /km-file-dcg endpoints: create, list by knowledge base,
 * page by name, update, read back and delete. A random knowledge id isolates this test's rows from
 * other runs.
 */
package com.nordero.lkb;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

class KmFileDcgTest extends ServiceTest {

    @Test
    void directoryRoundTrip() {
        String knowledge = UUID.randomUUID().toString();
        post("/km-file-dcg", obj("knowledgeId", knowledge, "name", "起诉材料", "parentId", "0", "type", 3));
        post("/km-file-dcg", obj("knowledgeId", knowledge, "name", "证据材料", "parentId", "0", "type", 4));
        // This row has another knowledge id but a matching name, and it must stay out of both
        // queries.
        post("/km-file-dcg", obj("knowledgeId", "other", "name", "证据材料"));

        JSONArray all = post("/km-file-dcg/selectAllKmFileDcg", obj("knowledgeId", knowledge)).getJSONArray("data");
        assertThat(all).extracting(o -> ((JSONObject) o).getString("name")).containsExactlyInAnyOrder("起诉材料", "证据材料");

        // Requests page 2 with size 1: the filter 材料 matches both names, so total stays 2 and one
        // record comes back.
        JSONObject page = post("/km-file-dcg/selectKmFileDcgList",
                obj("knowledgeId", knowledge, "name", "材料", "page", obj("current", 2, "size", 1))).getJSONObject("data");
        assertThat(page.getIntValue("total")).isEqualTo(2);
        assertThat(page.getJSONArray("records")).hasSize(1);

        // The listing order is not asserted, so id may belong to either directory; the remaining
        // checks hold for both.
        String id = all.getJSONObject(0).getString("id");
        json(HttpMethod.PUT, "/km-file-dcg", obj("id", id, "name", "庭审材料"));
        JSONObject dcg = post("/km-file-dcg/getKmFileDcg", obj("id", id)).getJSONObject("data");
        assertThat(dcg.getString("name")).isEqualTo("庭审材料");
        // The update is expected to stamp updateTime.
        assertThat(dcg.getString("updateTime")).isNotBlank();

        assertThat(((JSONObject) json(HttpMethod.DELETE, "/km-file-dcg?id=" + id, null)).getIntValue("data")).isEqualTo(1);
        assertThat(post("/km-file-dcg/getKmFileDcg", obj("id", id)).get("data")).isNull();
    }
}
