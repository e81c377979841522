/*
 * Declares similar-case searches that each take a parameter map and return Object, plus one
 * no-argument call returning a String.
 */
package com.nordero.lkb.service;

import java.util.Map;

public interface SimilarCasesApiService {

    <T> Object searchBySimilarCases(Map<String, Object> kmFile);

    <T> Object searchByDisputeFocus(Map<String, Object> kmFileContent);

    <T> Object queryBySimilarCases(Map<String, Object> kmFileContent);

    <T> Object searchByContent(Map<String, Object> kmFileContent);

    <T> Object searchByJr(Map<String, Object> kmFileContent);

    <T> Object searchById(Map<String, Object> kmFileContent);

    String getOnlineSimilarCases();
}
