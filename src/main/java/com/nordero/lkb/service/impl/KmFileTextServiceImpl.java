/*
 * Ingests an uploaded file for retrieval. The file is sent to the OCR service, and each returned
 * page's text is saved as a KmFileText row. Each saved page is split into overlapping chunks that
 * are embedded and stored through IKmFileChunkService, and the method returns the number of OCR
 * pages.
 */
package com.nordero.lkb.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.nordero.lkb.entity.KmFile;
import com.nordero.lkb.entity.KmFileText;
import com.nordero.lkb.mapper.KmFileTextMapper;
import com.nordero.lkb.service.IKmFileChunkService;
import com.nordero.lkb.service.IKmFileTextService;
import com.nordero.lkb.util.HttpUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * 案件知识文件内容表Service业务层处理
 *
 */
@Service("kmFileTextService")
public class KmFileTextServiceImpl extends ServiceImpl<KmFileTextMapper,KmFileText> implements IKmFileTextService {

    @Value("${rag.ocrUrl}")
    private String ocrUrl;

    @Value("${rag.chunkSize}")
    private int chunkSize;

    @Value("${rag.overlap}")
    private int overlap;

    @Autowired
    private KmFileTextMapper kmFileTextMapper;

    @Autowired
    private IKmFileChunkService kmFileChunkService;

    // 切片算法
    private List<String> splitTextIntoChunks(String text) {
        List<String> chunks = new ArrayList<>();
        // The window advances by chunkSize minus overlap, which must be positive. For example,
        // size 500, overlap 100 and 1200 characters give chunks 0-500, 400-900 and 800-1200; empty
        // text yields no chunks.
        for (int start = 0; start < text.length(); start += chunkSize - overlap) {
            int end = Math.min(start + chunkSize, text.length());
            String chunk = text.substring(start, end);
            chunks.add(chunk);
            // Stopping once the end is reached avoids a trailing chunk lying wholly inside the
            // previous one: with 900 characters, a further start at 800 would repeat 800-900.
            if (end == text.length()) break;
        }
        return chunks;
    }

    /**
     * 将文件OCR结果写入文本数据库，并将切片写入数据库
     * @param file
     */
    @Override
    public int getOcrToSqlite(KmFile kmFile,MultipartFile file){
        int chunkId = 0;
        try {
            // 发送OCR请求
            String result = HttpUtils.httpPostWithFile(ocrUrl, file);
            JSONObject json = new JSONObject(result);
            // The response must carry code 200 and a data array holding one text string per page,
            // in page order.
            if (json.getInt("code") != 200) {
                throw new RuntimeException("OCR返回异常: " + json.getString("msg"));
            }

            JSONArray dataArray = json.getJSONArray("data");
            int pages = dataArray.length();

            for (int i = 0; i < pages; i++) {
                int page = i + 1;
                String text = dataArray.getString(i);

                KmFileText kmFileText = new KmFileText();
                kmFileText.setFileId(kmFile.getId());
                kmFileText.setFileName(kmFile.getName());
                kmFileText.setPage(page);
                kmFileText.setText(text);
                int insert = kmFileTextMapper.insert(kmFileText);
                // Chunks are embedded only for a page whose text row was inserted.
                if(insert>0){
                    // 2. 分离文本为切片
                    List<String> chunks = splitTextIntoChunks(text);
                    // 3. 计算embedding
                    for (String chunkTxt : chunks) {
                        // Chunk ids run on across pages for the file rather than restarting per
                        // page: 3 chunks on page 1 take ids 1-3, and page 2 starts at 4.
                        ++chunkId;
                        kmFileChunkService.getEmbeddingToSqlite(
                                kmFile.getId(),
                                kmFile.getName(),
                                page,
                                chunkId,
                                chunkTxt);
                    }
                }
            }
            return pages;
        } catch (Exception e) {
            // Any OCR, JSON, insert or embedding failure ends processing and is rethrown unchecked
            // with its message.
            log.error("OCR写入失败: " + e.getMessage());
            throw new RuntimeException(e.getMessage());
        }
    }


}
