/*
 * Serves POST endpoints under /similar-cases-api that read a JSON body into a Map and pass it
 * unchanged to SimilarCasesApiService. Each endpoint except searchByDisputeFocus wraps the service
 * result in a DataResponseBody with Constants.SUCCESS and the fixed message "查询成功". The injected
 * service is the only state the controller holds.
 */
package com.nordero.lkb.controller;

import com.nordero.lkb.common.Constants;
import com.nordero.lkb.common.DataResponseBody;
import com.nordero.lkb.service.SimilarCasesApiService;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/similar-cases-api")
public class SimilarCasesApiController {
    @Autowired
    private SimilarCasesApiService similarCasesApiService;

    @PostMapping("/searchBySimilarCases")
    public DataResponseBody<?> searchBySimilarCases(@RequestBody Map<String, Object> params) {
        // The success code is set without looking at the result, so an empty or null result still
        // reports success; exceptions from the service are not caught here and go on to Spring's
        // error handling.
        return new DataResponseBody<>(Constants.SUCCESS, "查询成功", similarCasesApiService.searchBySimilarCases(params));
    }

    @PostMapping("/searchByDisputeFocus")
    public <T> Object searchByDisputeFocus(@RequestBody Map<String, Object> params) {
        // Returns the service result as the response body directly, with no DataResponseBody
        // wrapper, so the JSON shape is whatever the service returns.
        return similarCasesApiService.searchByDisputeFocus(params);
    }

    @PostMapping("/queryBySimilarCases")
    public DataResponseBody<?> queryBySimilarCases(@RequestBody Map<String, Object> params) {
    	 return new DataResponseBody<>(Constants.SUCCESS, "查询成功", similarCasesApiService.queryBySimilarCases(params));
    }

    @PostMapping("/searchByContent")
    public DataResponseBody<?> searchByContent(@RequestBody Map<String, Object> params) {
        return new DataResponseBody<>(Constants.SUCCESS, "查询成功", similarCasesApiService.searchByContent(params));
    }

    @PostMapping("/searchByJr")
    public DataResponseBody<?> searchByJr(@RequestBody Map<String, Object> params) {
        return new DataResponseBody<>(Constants.SUCCESS, "查询成功", similarCasesApiService.searchByJr(params));
    }

    @PostMapping("/searchById")
    public DataResponseBody<?> searchById(@RequestBody Map<String, Object> params) {
        return new DataResponseBody<>(Constants.SUCCESS, "查询成功", similarCasesApiService.searchById(params));
    }

    @PostMapping("/getOnlineSimilarCases")
    public DataResponseBody<?> getOnlineSimilarCases() {
        return new DataResponseBody<>(Constants.SUCCESS, "查询成功", similarCasesApiService.getOnlineSimilarCases());
    }

}
