/*
 * Checks the link through a gateway. Frames posted to the gateway's /send are expected to be run
 * as HTTP calls against this service, with their answers published on the gateway's /notify list.
 * The test waits until the link is up, then sends one untagged frame and two frames tagged g1 and
 * g2. It polls the notify list for the tagged answers and finally checks that no untagged answer
 * appeared.
 */
package com.nordero.lkb;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.nordero.lkb.entity.KmKnowledge;
import com.nordero.lkb.mapper.KmKnowledgeMapper;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;

class GatewayLinkTest extends ServiceTest {

    @Autowired
    KmKnowledgeMapper kmKnowledgeMapper;

    @Test
    void gatewayCallsAreAnsweredThroughTheNotifyAddress() throws Exception {
        KmKnowledge knowledge = new KmKnowledge().setName("网关知识库").setBizId(UUID.randomUUID().toString());
        kmKnowledgeMapper.insert(knowledge);
        // Polls up to 100 times at 100 ms intervals, about ten seconds, until a health frame
        // reports a nonzero sent count, which shows the link is up.
        for (int i = 0; i < 100 && send(obj("method", "GET", "path", "/health")) == 0; i++) {
            Thread.sleep(100);
        }

        // This frame has no messageId, so no answer should come back for it.
        send(obj("method", "GET", "path", "/kb-open-api/v1/kb/detail", "params", obj("id", knowledge.getId())));
        send(obj("messageId", "g1", "method", "GET", "path", "/kb-open-api/v1/kb/detail", "params", obj("id", knowledge.getId())));
        send(obj("messageId", "g2", "method", "POST", "path", "/km-knowledge/getKmKnowledgeByBizId", "data", obj("bizId", knowledge.getBizId())));

        JSONObject detail = answer("g1");
        assertThat(detail.getString("path")).isEqualTo("/kb-open-api/v1/kb/detail");
        assertThat(detail.getJSONObject("data").getIntValue("code")).isEqualTo(200);
        // The stored knowledge base's name sits three data levels deep in the answer.
        assertThat(detail.getJSONObject("data").getJSONObject("data").getJSONObject("data").getString("name")).isEqualTo("网关知识库");
        JSONObject byBiz = answer("g2");
        assertThat(byBiz.getJSONObject("data").getJSONObject("data").getJSONArray("data").getJSONObject(0).getString("id")).isEqualTo(knowledge.getId());
        // The frames are handled in order, so the one without messageId was done before g1: no answer.
        assertThat(notified()).allMatch(o -> ((JSONObject) o).getString("messageId") != null);
    }

    /**
     * Posts one JSON frame to the gateway and returns its sent field; getIntValue also yields 0
     * when that field is missing.
     */
    private int send(Object message) {
        return JSON.parseObject(http.postForObject("http://" + GATEWAY + "/send", new HttpEntity<>(JSON.toJSONString(message), jsonHeaders()), String.class))
                .getIntValue("sent");
    }

    /**
     * Reads every answer the gateway has received so far, as a JSON array.
     */
    private JSONArray notified() {
        return JSON.parseArray(http.getForObject("http://" + GATEWAY + "/notify", String.class));
    }

    /**
     * Scans the notify list every 100 ms for up to 100 rounds and returns the first entry with the
     * given messageId, failing after roughly ten seconds.
     */
    private JSONObject answer(String messageId) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (Object o : notified()) {
                if (messageId.equals(((JSONObject) o).getString("messageId"))) {
                    return (JSONObject) o;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no answer to " + messageId);
    }
}
