/*
 * Forwards case-oriented searches to RagCaseApiService: related cases from case text, judgment
 * documents, batch file retrieval, chunk search and single-file full-text search. Each handler
 * passes the raw request body through unchanged, as a map or, for fileRetrieval, a list of maps.
 * The controller validates no keys itself, so the parameter shapes in the Javadoc are enforced, if
 * at all, in the service. Results are wrapped in DataResponseBody with ResponseCode.SUCCESS;
 * fileRetrieval uses the message "操作成功" and the others "查询成功".
 */
package com.nordero.lkb.controller;

import com.nordero.lkb.common.DataResponseBody;
import com.nordero.lkb.common.ResponseCode;
import com.nordero.lkb.service.RagCaseApiService;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 案件文件服务api
 */
@RestController
@RequestMapping("/rag-case-api")
public class RagCaseApiController {

    /**
     * Field injection: the reference is filled only when Spring builds the controller, so
     * constructing it directly, e.g. in a plain unit test, leaves it null.
     */
    @Autowired
    private RagCaseApiService ragCaseApiService;
    /**
     * 通过案件内容获取相关案例数据
     * @param params {"docType(文档类型)":"xx","text":"案情简介/文档内容/法律依据/案例内容","docRange":"1/类案，2/类案+文书，3/决策依据，4/决策依据+案例，5/法条法规","searchKeyWords":"相关检索关键词","getNumber":"获取数量"}
     * {"docType(文档类型)":"1","text":"飒飒大神飒飒大神"}
     * {"docType(文档类型)":"1,2,4","text":"飒飒大神飒飒大神"}
     * {"docType(文档类型)":"1,2,4","text":"飒飒大神飒飒大神","searchKeyWords":"xx,xx","docRange":"","getNumber":"10"}
     *
     * @return
     */
    @PostMapping(value = "/searchByCaseContent")
    public DataResponseBody<?> searchByCaseContent(@RequestBody Map<String,Object> params){
        return new DataResponseBody<>(ResponseCode.SUCCESS, "查询成功", ragCaseApiService.searchByCaseContent(params));
    }

    /**
     * 通过案件内容获取文书数据
     * @param params {"docType(文档类型)":"xx","text":"案情简介/涉案人/案由类型/罪名"}
     * @return
     */
    @PostMapping(value = "/searchByCaseContentWenShu")
    public DataResponseBody<?> searchByCaseContentWenShu(@RequestBody Map<String,Object> params){
        return new DataResponseBody<>(ResponseCode.SUCCESS, "查询成功", ragCaseApiService.searchByCaseContentWenShu(params));
    }


    /**
     * 批量处理word文档的文本
     * @param params [{"question":"案件有什么类型证据，如何制定收证计划？（字符串）","fileName":"《民事诉讼证据规则》.docx"},{"question":"","fileName":"《民事诉讼证据规则》.docx"}]
     * @return
     */
    @PostMapping(value = "/fileRetrieval")
    public DataResponseBody<?> fileRetrieval(@RequestBody  List<Map<String, Object>> params){
        // The body must be a JSON array; it binds to a list of maps, one per question/fileName
        // pair, and the whole list goes to the service in a single call.
        return new DataResponseBody<>(ResponseCode.SUCCESS, "操作成功", ragCaseApiService.fileRetrieval(params));
    }


    /**
     * 通过案件内容获取相关案例数据
     * @param params [{"docType":"1,2,3,4","text":"xx"}]
     * @return
     */
    @PostMapping(value = "/searchByCaseChunk")
    public DataResponseBody<?> searchByCaseChunk(@RequestBody Map<String,Object> params){
        // The body binds to a single JSON object here, not an array.
        return new DataResponseBody<>(ResponseCode.SUCCESS, "查询成功", ragCaseApiService.searchByCaseChunk(params));
    }


    /**
     * 单一文件搜索
     * @param params {"searchType": "1/bgeM3全文搜索，2/BM25全文搜索","query": "xxx ","fileName": "所属类案名"}
     * @return
     */
    @PostMapping(value = "/fullTextSearch")
    public DataResponseBody<?> fullTextSearch(@RequestBody Map<String,Object> params){
        // The path is /rag-case-api/fullTextSearch; RagLawApiController also has a method named
        // fullTextSearch, but it is mapped to /rag-law-api/lawSearch, so the two never clash.
        return new DataResponseBody<>(ResponseCode.SUCCESS, "查询成功", ragCaseApiService.fullTextSearch(params));
    }

    }
