package com.nordero.lkb.client;

import java.util.List;
import java.util.Map;

/**
 * Client for a store holding file and vector indexes. Each generic search method returns a T
 * inferred at the call site, so a wrong target type fails only where the result is used.
 */
public interface ClientBase {

    void connect();

    void disconnect();

    boolean isConnected();

    <T> T searchFile(String indexName);

    <T> T searchFile(Map<String, Object> params);

    <T> T searchVector(List<List<Double>> embedder,int size,int start,Map<String, Object> params);

    <T> T searchVectorById(String id);

    void insertFile(String indexName, Map<String, Object> params);

    void insertVector(Map<String, Object> data);

    void deleteFile(String indexName);

    void delete(String indexName, String id);

    long deleteVectorByFile(String fileName, String dbId, String parseName);

    void deleteVector(String indexName);

    long deleteVectorByCase(String fileName, String dbId, String caseId);

    long deleteVectorByLaw(String fileName, String dbId, String lawId);

    void refreshFile(String indexName);

    void refreshVector(String ibm, List<Double> embedder, int i);

    String executeQuery(String indexName, String s);

    String getCount(String indexName, String escape);

    long updateStatus(String status, Map<String, String> params, Map<String, String> must);

    boolean indexExists(String indexName);


    Map<String, Object> getById(String indexName, String id);
}
