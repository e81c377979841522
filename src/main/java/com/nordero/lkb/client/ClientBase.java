/*
 * Declares what a search-store client offers: connecting and disconnecting, and searching,
 * inserting, deleting and refreshing entries in a file index and a vector index. It also covers
 * raw queries, counts and updating status fields that match given criteria. Each generic search
 * method returns whatever type its call site assigns to. That cast is unchecked, so a wrong type
 * fails with ClassCastException only where the result is used.
 */
package com.nordero.lkb.client;

import java.util.List;
import java.util.Map;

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

    long deleteVectorByFile(String fieldName, String indexName, String fileId);

    void deleteVector(String indexName);

    long deleteVectorByCase(String fieldName, String indexName, String caseId);

    long deleteVectorByLaw(String fieldName, String indexName, String lawId);

    void refreshFile(String indexName);

    void refreshVector(String ibm, List<Double> embedder, int i);

    String executeQuery(String indexName, String query);

    String getCount(String indexName, String query);

    long updateStatus(String indexName, Map<String, String> criteria, Map<String, String> updates);

    boolean indexExists(String indexName);


    Map<String, Object> getById(String indexName, String id);
}
