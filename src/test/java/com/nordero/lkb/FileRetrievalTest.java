/*
 * Runs the file-retrieval endpoint end to end against a real database and broker. The test seeds a
 * case, a court row and two source files marked as failed, each stored on disk under the downloads
 * folder. It then posts one entry per file and reads the parse queue back, expecting one message
 * per entry in posting order. Each message should carry the case, the region of the court whose
 * code appears in the case number, and the matching source-file row. Afterwards each file row
 * should be reset from its failed state.
 */
package com.nordero.lkb;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.nordero.lkb.common.Constants;
import com.nordero.lkb.entity.IdgCase;
import com.nordero.lkb.entity.IdgCaseSourceFile;
import com.nordero.lkb.entity.IdgCodeCourt;
import com.nordero.lkb.entity.KmFile;
import com.nordero.lkb.mapper.IdgCaseMapper;
import com.nordero.lkb.mapper.IdgCaseSourceFileMapper;
import com.nordero.lkb.mapper.IdgCodeCourtMapper;
import com.nordero.lkb.mapper.KmFileMapper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Needs the broker: Debian's rabbitmq-server on localhost:5672.
 */
class FileRetrievalTest extends ServiceTest {

    @Autowired
    IdgCaseMapper idgCaseMapper;
    @Autowired
    IdgCaseSourceFileMapper idgCaseSourceFileMapper;
    @Autowired
    IdgCodeCourtMapper idgCodeCourtMapper;
    @Autowired
    KmFileMapper kmFileMapper;
    @Autowired
    RabbitTemplate rabbitTemplate;
    @Autowired
    AmqpAdmin amqpAdmin;

    @Test
    void eachEntryHandsItsFileToTheParseQueue() throws Exception {
        // A random number keeps the case number distinct across runs; its court-code part must
        // match the court row seeded below.
        String caseNo = "(2024)苏0508民初" + (int) (Math.random() * 100000) + "号";
        idgCaseMapper.insert(new IdgCase().setCaseNo(caseNo).setCaseName("借款合同纠纷"));
        // The court row is inserted only when missing, because every run uses the same code.
        if (idgCodeCourtMapper.selectCount(new QueryWrapper<IdgCodeCourt>().eq("code", "苏0508")) == 0) {
            idgCodeCourtMapper.insert(new IdgCodeCourt().setCode("苏0508").setRegion("320500"));
        }
        // Purging drops messages left by earlier runs, so the two receives below see only this
        // test's messages; false makes the call wait for the purge to finish.
        amqpAdmin.purgeQueue(Constants.FILE_PARSE_QUEUE, false);

        List<String> fileIds = new ArrayList<>();
        for (String name : Arrays.asList("起诉状.pdf", "证据目录.docx")) {
            // One id keys both the source-file row and the km file row, so the single fileId in
            // each entry reaches both.
            String id = UUID.randomUUID().toString().replace("-", "");
            // The relative url looks like 2024/<id>-起诉状.pdf. The year 2024 appears both here and
            // in the case number, so the year check below holds either way.
            String url = "2024/" + id + "-" + name;
            Path stored = Paths.get(Constants.FIEL_DOWNLOADS, url);
            Files.createDirectories(stored.getParent());
            // Writes the file name as its content so that a real file exists under that path.
            Files.writeString(stored, name);
            idgCaseSourceFileMapper.insert(new IdgCaseSourceFile().setId(id).setFileNameOld(name).setFileUrl(url));
            // Status 2 with a failure remark is the starting state that the endpoint is expected
            // to clear.
            kmFileMapper.insert(new KmFile().setId(id).setName(name).setStatus(2).setRemark("OCR失败"));
            fileIds.add(id);
        }

        List<Object> entries = new ArrayList<>();
        for (String id : fileIds) {
            entries.add(obj("caseName", caseNo, "fileDcgId", "dcg", "fileId", id));
        }
        // The response data counts the entries handed on, so 2 means both entries were accepted.
        assertThat(post("/rag-case-api/fileRetrieval", entries).getIntValue("data")).isEqualTo(2);

        for (int i = 0; i < 2; i++) {
            // Each receive waits up to 5000 ms and returns null on timeout, which the next
            // assertion turns into a failure.
            Message message = rabbitTemplate.receive(Constants.FILE_PARSE_QUEUE, 5000);
            assertThat(message).isNotNull();
            JSONObject body = JSON.parseObject(new String(message.getBody(), StandardCharsets.UTF_8));
            // Index i ties each message to the entry posted at the same position, so the queue
            // order is part of the check.
            assertThat(body.getString("fileName")).isEqualTo(i == 0 ? "起诉状.pdf" : "证据目录.docx");
            assertThat(body.getString("fileSuffix")).isEqualTo(i == 0 ? "pdf" : "docx");
            assertThat(body.getString("year")).isEqualTo("2024");
            assertThat(body.getJSONObject("idgCase").getString("caseNo")).isEqualTo(caseNo);
            assertThat(body.getJSONObject("idgCodeCourt").getString("region")).isEqualTo("320500");
            assertThat(body.getJSONObject("newCaseSourceFile").getString("id")).isEqualTo(fileIds.get(i));
        }
        // After dispatch, each file is expected back at status 0 with an empty remark.
        for (String id : fileIds) {
            KmFile file = kmFileMapper.selectById(id);
            assertThat(file.getStatus()).isZero();
            assertThat(file.getRemark()).isEmpty();
        }
    }
}
