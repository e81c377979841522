/*
 * Turns one text chunk into an embedding vector and stores it. The chunk is posted to the
 * configured embedding service, and the first vector of the returned two-dimensional array is
 * serialized back to JSON. A KmFileChunk row holding the file id, name, page, chunk id, text and
 * that JSON is then inserted.
 */
package com.nordero.lkb.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nordero.lkb.entity.KmFileChunk;
import com.nordero.lkb.mapper.KmFileChunkMapper;
import com.nordero.lkb.service.IKmFileChunkService;
import com.nordero.lkb.util.HttpUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 文件切片表Service业务层处理
 *
 */
@Service("kmFileChunkService")
public class KmFileChunkServiceImpl extends ServiceImpl<KmFileChunkMapper,KmFileChunk> implements IKmFileChunkService {

    private final ObjectMapper objectMapper = new ObjectMapper();

    @Value("${rag.embeddingUrl}")
    private String embeddingUrl;

    @Autowired
    private KmFileChunkMapper kmFileChunkMapper;


    /**
     * 将文件切片向量结果写入向量库中，并保存文本切片
     * @param fileId
     * @param fileName
     * @param page
     * @param chunkId
     * @param chunkTxt
     */
    @Override
    public void getEmbeddingToSqlite(String fileId,String fileName,int page,int chunkId,String chunkTxt) {
        try {
            // 构建embedding参数
            Map<String, Object> embeddingParams = new HashMap<>();
            // The service takes a list of texts, so the single chunk is wrapped in a one-element
            // array, giving a body like {"text_list":["..."]}.
            embeddingParams.put("text_list", new String[]{chunkTxt});
            String params = objectMapper.writeValueAsString(embeddingParams);
            // 发送embedding请求
            String result = HttpUtils.httpPost(embeddingUrl, params);

            // 使用TypeReference正确解析二维数组
            TypeReference<List<List<Double>>> typeRef = new TypeReference<List<List<Double>>>() {};
            List<List<Double>> outerList = objectMapper.readValue(result, typeRef);

            // One vector comes back per input text; a null or empty response, or a null first
            // entry, is treated as a failure.
            if (outerList == null || outerList.isEmpty() || outerList.get(0) == null) {
                throw new RuntimeException("Embedding返回为空: " + result);
            }
            List<Double> embedding = outerList.get(0);
            // The vector is stored as a JSON array string; for example, a response [[0.1,0.2]]
            // leaves "[0.1,0.2]" in the vector column.
            String vector = objectMapper.writeValueAsString(embedding);

            KmFileChunk kmFileChunk = new KmFileChunk();
            kmFileChunk.setFileId(fileId);
            kmFileChunk.setFileName(fileName);
            kmFileChunk.setPage(page);
            kmFileChunk.setChunkId(chunkId);
            kmFileChunk.setChunkTxt(chunkTxt);
            kmFileChunk.setVector(vector);
            kmFileChunkMapper.insert(kmFileChunk);

        } catch (Exception e) {
            // Every failure, including HTTP and JSON errors, is logged and rethrown unchecked with
            // only the original message.
            log.error("Embedding写入失败: " + e.getMessage());
            throw new RuntimeException(e.getMessage());
        }
    }
}
