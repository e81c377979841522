/*
 * Declares case searches over parameter maps, returning Object or a wildcard list. The exception
 * is fileRetrieval, which takes a list of maps and returns an int.
 */
package com.nordero.lkb.service;

import java.util.List;
import java.util.Map;

public interface RagCaseApiService {

    <T> Object searchByCaseContent(Map<String, Object> kmFile);

    <T> Object searchByCaseContentWenShu(Map<String, Object> kmFileContent);

    int fileRetrieval(List<Map<String, Object>> kmFileContent);
    List<?> searchByCaseChunk(Map<String, Object> kmFileContent);
    <T> Object fullTextSearch(Map<String, Object> kmFileContent);
}
