/*
 * Exercises the knowledge-base catalogue endpoints and the department tree built from sys_depart.
 * Catalogues are created over HTTP under a random department id, so other tests' rows never enter
 * the counts. Knowledge bases, directories, files and departments are inserted directly through
 * mappers or JDBC. The department tests share fixed ids across runs, so depart inserts only
 * missing ids, and each tree test deletes the rows that would change later results.
 */
package com.nordero.lkb;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.nordero.lkb.entity.KmFile;
import com.nordero.lkb.entity.KmFileDcg;
import com.nordero.lkb.entity.KmKnowledge;
import com.nordero.lkb.entity.SysDepart;
import com.nordero.lkb.mapper.KmFileDcgMapper;
import com.nordero.lkb.mapper.KmFileMapper;
import com.nordero.lkb.mapper.KmKnowledgeMapper;
import com.nordero.lkb.mapper.SysDepartMapper;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;

class KmKnowledgeDcgTest extends ServiceTest {

    @Autowired
    KmKnowledgeMapper kmKnowledgeMapper;
    @Autowired
    KmFileDcgMapper kmFileDcgMapper;
    @Autowired
    KmFileMapper kmFileMapper;
    @Autowired
    SysDepartMapper sysDepartMapper;
    @Autowired
    JdbcTemplate jdbcTemplate;

    @Test
    void healthAnswersOk() {
        assertThat(http.getForObject("/health", String.class)).isEqualTo("OK");
    }

    @Test
    void catalogueRoundTrip() {
        String depart = UUID.randomUUID().toString();
        assertThat(post("/km-knowledge-dcg", obj("name", "法律法规库", "type", 1, "departId", depart)).getIntValue("data")).isEqualTo(1);
        post("/km-knowledge-dcg", obj("name", "律所知识库", "type", 10, "departId", depart));

        // Both catalogues share the department, so total is 2 while a page size of 1 returns one
        // record.
        JSONObject page = post("/km-knowledge-dcg/selectKmKnowledgeDcgList",
                obj("departId", depart, "page", obj("current", 1, "size", 1))).getJSONObject("data");
        assertThat(page.getIntValue("total")).isEqualTo(2);
        assertThat(page.getJSONArray("records")).hasSize(1);

        // The name filter 法律 is expected to match only the first catalogue.
        String id = post("/km-knowledge-dcg/selectKmKnowledgeDcgList",
                obj("departId", depart, "name", "法律", "page", obj("current", 1, "size", 10)))
                .getJSONObject("data").getJSONArray("records").getJSONObject(0).getString("id");
        JSONObject dcg = post("/km-knowledge-dcg/getKmKnowledgeDcg", obj("id", id)).getJSONObject("data");
        assertThat(dcg.getString("name")).isEqualTo("法律法规库");
        // With no logged-in user, createBy and later updateBy are expected to read admin.
        assertThat(dcg.getString("createBy")).isEqualTo("admin");

        json(HttpMethod.PUT, "/km-knowledge-dcg", obj("id", id, "name", "法规库"));
        dcg = post("/km-knowledge-dcg/getKmKnowledgeDcg", obj("id", id)).getJSONObject("data");
        assertThat(dcg.getString("name")).isEqualTo("法规库");
        assertThat(dcg.getString("updateBy")).isEqualTo("admin");
        // updateTime is a plain yyyy-MM-dd HH:mm:ss string.
        assertThat(dcg.getString("updateTime")).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d");
    }

    @Test
    void deleteWithoutIdIsRejected() {
        assertThat(call(HttpMethod.DELETE, "/km-knowledge-dcg", null, null).getStatusCodeValue()).isEqualTo(400);
    }

    @Test
    void selectAllGivesSharedAndOwnCataloguesWithTheirKnowledgeBases() {
        String depart = UUID.randomUUID().toString();
        post("/km-knowledge-dcg", obj("name", "部门共享", "type", 0, "departId", depart));
        post("/km-knowledge-dcg", obj("name", "我的", "type", 0, "departId", depart, "userId", "u1"));
        post("/km-knowledge-dcg", obj("name", "别人的", "type", 0, "departId", depart, "userId", "u2"));
        post("/km-knowledge-dcg", obj("name", "共享法规", "type", 1, "departId", depart));
        JSONArray all = post("/km-knowledge-dcg/selectAllKmKnowledgeDcg", obj("departId", depart, "userId", "u1", "type", 0)).getJSONArray("data");
        assertThat(all).extracting(o -> ((JSONObject) o).getString("name")).containsExactlyInAnyOrder("部门共享", "我的");

        String shared = all.stream().map(o -> (JSONObject) o).filter(o -> "部门共享".equals(o.getString("name"))).findFirst().get().getString("id");
        // A knowledge base with two directories and no files goes under the shared catalogue. Its
        // files value is still 2, so that figure counts the directories.
        KmKnowledge knowledge = new KmKnowledge().setKnowledgeDcgId(shared).setName("k");
        kmKnowledgeMapper.insert(knowledge);
        kmFileDcgMapper.insert(new KmFileDcg().setKnowledgeId(knowledge.getId()).setName("d1"));
        kmFileDcgMapper.insert(new KmFileDcg().setKnowledgeId(knowledge.getId()).setName("d2"));
        all = post("/km-knowledge-dcg/selectAllKmKnowledgeDcg", obj("departId", depart, "userId", "u1", "type", 0)).getJSONArray("data");
        JSONObject withKnowledge = all.stream().map(o -> (JSONObject) o).filter(o -> shared.equals(o.getString("id"))).findFirst().get();
        assertThat(withKnowledge.getJSONArray("kmKnowledges").getJSONObject(0).getIntValue("files")).isEqualTo(2);
    }

    @Test
    void updateSecretsCarriesDownToKnowledgeBasesDirectoriesAndFiles() {
        String depart = UUID.randomUUID().toString();
        post("/km-knowledge-dcg", obj("name", "密级库", "type", 0, "departId", depart));
        String id = post("/km-knowledge-dcg/selectAllKmKnowledgeDcg", obj("departId", depart))
                .getJSONArray("data").getJSONObject(0).getString("id");
        KmKnowledge knowledge = new KmKnowledge().setKnowledgeDcgId(id).setName("k");
        kmKnowledgeMapper.insert(knowledge);
        KmFileDcg fileDcg = new KmFileDcg().setKnowledgeId(knowledge.getId()).setName("d");
        kmFileDcgMapper.insert(fileDcg);
        KmFile file = new KmFile().setFileDcgId(fileDcg.getId()).setName("a.pdf");
        kmFileMapper.insert(file);

        // Four rows change: the catalogue, its knowledge base, directory and file, each set to
        // secrets true.
        assertThat(post("/km-knowledge-dcg/updateSecrets", obj("id", id, "secrets", true)).getIntValue("data")).isEqualTo(4);
        assertThat(kmKnowledgeMapper.selectById(knowledge.getId()).getSecrets()).isTrue();
        assertThat(kmFileDcgMapper.selectById(fileDcg.getId()).getSecrets()).isTrue();
        assertThat(kmFileMapper.selectById(file.getId()).getSecrets()).isTrue();
    }

    @Test
    void departmentTreeStartsWithThePublicCatalogue() {
        depart("t1", null, "T01", 1, "/t1/");
        depart("t2", "t1", "T01A01", 2, "/t1/t2/");
        depart("t3", "t2", "T01A01A01", 3, "/t1/t2/t3/");
        depart("t4", "t1", "T01A02", 4, "/t1/t4/");

        // Asking for t2 yields the public entry with id 1 first, then t2 with only its own
        // subtree; t1 and t4 are absent.
        JSONArray tree = post("/km-knowledge-dcg/getKmKnowledgeDcgByDepartId", obj("departId", "t2", "userId", "u1")).getJSONArray("data");
        assertThat(tree.getJSONObject(0).getString("id")).isEqualTo("1");
        assertThat(tree.getJSONObject(0).getString("departName")).isEqualTo("公共知识库");
        assertThat(tree).hasSize(2);
        JSONObject t2 = tree.getJSONObject(1);
        assertThat(t2.getString("key")).isEqualTo("t2");
        assertThat(t2.getString("departName")).isEqualTo("部门t2");
        // Children carry the department id as value. t3 has no children, and its list is empty
        // rather than absent.
        assertThat(t2.getJSONArray("children")).extracting(o -> ((JSONObject) o).getString("value")).containsExactly("t3");
        assertThat(t2.getJSONArray("children").getJSONObject(0).getJSONArray("children")).isEmpty();

        // Department "1": the current user (no login yet: "") sees the departments it belongs to,
        // or, holding the role "admin", every one.
        jdbcTemplate.update("INSERT INTO sys_user_depart (id, user_id, dep_id) VALUES ('ud-t4', '', 't4')");
        // For department 1 the tree follows the current user: a sys_user_depart row for the empty
        // user id links it to t4 only.
        tree = post("/km-knowledge-dcg/getKmKnowledgeDcgByDepartId", obj("departId", "1")).getJSONArray("data");
        assertThat(tree).extracting(o -> ((JSONObject) o).getString("id")).containsExactly("1", "t4");
        jdbcTemplate.update("INSERT INTO sys_user (id, username) VALUES ('u-admin', '')");
        jdbcTemplate.update("INSERT INTO sys_role (id, role_code) VALUES ('r-admin', 'admin')");
        jdbcTemplate.update("INSERT INTO sys_user_role (id, user_id, role_id) VALUES ('ur-admin', 'u-admin', 'r-admin')");
        // Once a user with an empty username holds the admin role, every root shows. t1 therefore
        // appears after the public entry, with children t2 and t4 ordered by departOrder.
        tree = post("/km-knowledge-dcg/getKmKnowledgeDcgByDepartId", obj("departId", "1")).getJSONArray("data");
        assertThat(tree).extracting(o -> ((JSONObject) o).getString("id")).containsExactly("1", "t1");
        assertThat(tree.getJSONObject(1).getJSONArray("children")).extracting(o -> ((JSONObject) o).getString("id")).containsExactly("t2", "t4");
        // A root department "1" is left out, its departments standing in its place.
        depart("1", null, "R01", 0, "/1/");
        depart("t5", "1", "R01A01", 5, "/1/t5/");
        // The order follows departOrder, with t1 at 1 and t5 at 5.
        tree = post("/km-knowledge-dcg/getKmKnowledgeDcgByDepartId", obj("departId", "1")).getJSONArray("data");
        assertThat(tree).extracting(o -> ((JSONObject) o).getString("id")).containsExactly("1", "t1", "t5");
        // Cleanup removes the root 1, t5 and every user and role link, so later runs start without
        // the admin grant.
        jdbcTemplate.update("DELETE FROM sys_depart WHERE id IN ('1', 't5')");
        for (String table : new String[]{"sys_user_depart", "sys_user", "sys_role", "sys_user_role"}) {
            jdbcTemplate.update("DELETE FROM " + table);
        }
    }

    @Test
    void departmentTreeLeavesOutDeletedDepartments() {
        // Two companies under one path, each with a deleted department, and a path with only deleted ones.
        depart("x1", "q", "X01", 1, "/q/x1/");
        depart("x2", "x1", "X01A01", 2, "/q/x1/x2/");
        depart("x3", "x1", "X01A02", 3, "/q/x1/x3/", "1");
        depart("y1", "q", "Y01", 4, "/q/y1/");
        depart("y2", "y1", "Y01A01", 5, "/q/y1/y2/", "1");
        depart("z1", "r", "Z01", 6, "/r/z1/", "1");

        // Under q, the deleted x3 and y2 (delFlag 1) are left out, and y1 keeps an empty children
        // list.
        JSONArray tree = post("/km-knowledge-dcg/getKmKnowledgeDcgByDepartId", obj("departId", "q", "userId", "u1")).getJSONArray("data");
        assertThat(tree).extracting(o -> ((JSONObject) o).getString("id")).containsExactly("1", "x1", "y1");
        assertThat(tree.getJSONObject(1).getJSONArray("children")).extracting(o -> ((JSONObject) o).getString("id")).containsExactly("x2");
        assertThat(tree.getJSONObject(2).getJSONArray("children")).isEmpty();
        // Path r holds only the deleted z1, so only the public entry comes back.
        tree = post("/km-knowledge-dcg/getKmKnowledgeDcgByDepartId", obj("departId", "r", "userId", "u1")).getJSONArray("data");
        assertThat(tree).extracting(o -> ((JSONObject) o).getString("id")).containsExactly("1");
        // Deleting by path prefix clears every department these checks added.
        jdbcTemplate.update("DELETE FROM sys_depart WHERE path LIKE '/q/%' OR path LIKE '/r/%'");
    }

    /**
     * Inserts a live department, with delFlag 0.
     */
    private void depart(String id, String parentId, String orgCode, int order, String path) {
        depart(id, parentId, orgCode, order, path, "0");
    }

    /**
     * Inserts only when the id is absent, so reruns and tests that reuse ids such as t1 do not
     * fail on duplicate keys; an existing row keeps its old values.
     */
    private void depart(String id, String parentId, String orgCode, int order, String path, String delFlag) {
        if (sysDepartMapper.selectById(id) == null) {
            SysDepart depart = new SysDepart().setId(id).setParentId(parentId).setDepartName("部门" + id)
                    .setOrgCode(orgCode).setDepartOrder(order).setDelFlag(delFlag).setPath(path);
            sysDepartMapper.insert(depart);
        }
    }
}
