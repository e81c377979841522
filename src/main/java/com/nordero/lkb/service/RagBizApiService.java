/*
 * Declares map-in operations for chunking, retrieval, recall, text interception, status updates,
 * single-file upload, vector deletion by file or case, OCR lookup and scoring.
 */
package com.nordero.lkb.service;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

public interface RagBizApiService {

    List<Map<String, Object>> chunking(Map<String, Object> params);

    List<Map<String, Object>> retrieve(Map<String, Object> params);

    JSONObject recall(Map<String, Object> params);
    JSONObject recallByTag(Map<String, Object> params);
    JSONObject longRecall(Map<String, Object> params);

    String textIntercept(Map<String, Object> params);

    String updateStatus(Map<String, Object> params);

    String singleFileUpload(Map<String, Object> params);

    String deleteVectorByFile(Map<String, Object> params);

    String deleteVectorByCase(Map<String, Object> params);

    String getOcrById(Map<String, Object> params);

    /**
     * The only method here declared to throw a checked exception.
     */
    Map<String, Object> getScoreByText(Map<String, Object> params) throws Exception;
}
