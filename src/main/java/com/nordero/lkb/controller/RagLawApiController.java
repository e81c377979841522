/*
 * Serves law-data lookups under /rag-law-api and hands each one to RagLawApiService in a single
 * call. It covers searches by title, by title with vectors, by content, by provision and by case
 * content, plus semantic full-text search. It also fetches records by id and lists files by
 * catalogue, with two graph queries. All thirteen handlers wrap the service result in a
 * DataResponseBody, but the status constant differs by endpoint. Search bodies are raw maps passed
 * through unchanged, and the two catalogue endpoints bind typed KmFileDcg or KmFile bodies
 * instead. The controller holds no state apart from the injected service.
 */
package com.nordero.lkb.controller;

import com.nordero.lkb.common.Constants;
import com.nordero.lkb.common.DataResponseBody;
import com.nordero.lkb.common.ResponseCode;
import com.nordero.lkb.entity.KmFile;
import com.nordero.lkb.entity.KmFileDcg;
import com.nordero.lkb.service.RagLawApiService;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 法律数据服务api
 */
@RestController
@RequestMapping("/rag-law-api")
public class RagLawApiController {
    /**
     * Filled by Spring field injection; it stays null if the controller is created without Spring.
     */
    @Autowired
    private RagLawApiService ragLawApiService;

    /**
     * 标题检索
     * @param params 参照文档
     * @return
     */
    @PostMapping(value = "/searchByTitle")
    public DataResponseBody<?> searchByTitle(@RequestBody Map<String,Object> params){
        // Most endpoints in this controller answer Constants.SUCCESS (0), while getLawDcg and
        // getLawDcgByRecursive answer ResponseCode.SUCCESS (200). Clients of this controller must
        // accept both.
        return new DataResponseBody<>(Constants.SUCCESS, "查询成功", ragLawApiService.searchByTitle(params));
    }

    /**
     * 标题检索，向量和简陋标题同时检索
     * @param params 参照文档
     * @return
     */
    @PostMapping(value = "/searchByTitleVector")
    public DataResponseBody<?> searchByTitleVector(@RequestBody Map<String,Object> params){
        // Uses the same Constants.SUCCESS code and "查询成功" message as searchByTitle.
        return new DataResponseBody<>(Constants.SUCCESS, "查询成功", ragLawApiService.searchByTitleVector(params));
    }

    /**
     * 按法条内容检索
     * @param params 参照文档
     * @return
     */
    @PostMapping(value = "/searchByContent")
    public DataResponseBody<?> searchByContent(@RequestBody Map<String,Object> params){
        return new DataResponseBody<>(Constants.SUCCESS, "查询成功", ragLawApiService.searchByContent(params));
    }

    /**
     * 按法向量召回条号检索
     * @param params 参照文档
     * @return
     */
    @PostMapping(value = "/searchByProvision")
    public DataResponseBody<?> searchByProvision(@RequestBody Map<String,Object> params){
        return new DataResponseBody<>(Constants.SUCCESS, "查询成功", ragLawApiService.searchByProvision(params));
    }


    /**
     * 按案件内容检索
     * @param params 参照文档
     * @return
     */
    @PostMapping(value = "/searchByCaseContent")
    public DataResponseBody<?> searchByCaseContent(@RequestBody Map<String,Object> params){
        // Shares the path suffix /searchByCaseContent with RagCaseApiController, but the different
        // class-level prefix keeps the two mappings distinct.
        return new DataResponseBody<>(Constants.SUCCESS, "查询成功", ragLawApiService.searchByCaseContent(params));
    }

    /**
     * 通过法规查询图谱图谱数据
     * @param params
     * @return
     */
    @PostMapping(value = "/getLawDcg")
    public DataResponseBody<?> getLawDcg(@RequestBody Map<String,Object> params){
        // Graph endpoint: answers with ResponseCode.SUCCESS and "操作成功" rather than the
        // search-style code and message.
        return new DataResponseBody<>(ResponseCode.SUCCESS, "操作成功", ragLawApiService.getLawDcg(params));
    }

    /**
     * 通过法规递归查询图谱图谱数据
     * @param params
     * @return
     */
    @PostMapping(value = "/getLawDcgByRecursive")
    public DataResponseBody<?> getLawDcgByRecursive(@RequestBody Map<String,Object> params){
        // Receives the same kind of map as getLawDcg; the recursion named in the path happens
        // inside the service, not in this controller.
        return new DataResponseBody<>(ResponseCode.SUCCESS, "操作成功", ragLawApiService.getLawDcgByRecursive(params));
    }

    /**
     * 全文检索，通过语义向量查询
     * @param params 参照文档
     * {"dataClassify":{"file":"法律法规/裁判规则类/规范指引类/类案库","title":"标题","content":"文件内容"},"nums":"返回问答数"}
     * {"dataClassify":"法律法规/裁判规则类/规范指引类/类案库","text":"文件内容","nums":"返回问答数"}
     * @return
     */
    @PostMapping(value = "/lawSearch")
    public DataResponseBody<?> fullTextSearch (@RequestBody Map<String,Object> params){
        // The Java method is named fullTextSearch, but clients reach it only through /lawSearch,
        // and it calls the service's lawSearch, not a method named fullTextSearch.
        return new DataResponseBody<>(Constants.SUCCESS, "查询成功", ragLawApiService.lawSearch(params));
    }

    /**
     * 通过问题查询法宝法规
     * @param params
     * @return
     */
    @PostMapping(value = "/fadaSearchByContent")
    public DataResponseBody<?> fadaSearchByContent(@RequestBody Map<String,Object> params){
        return new DataResponseBody<>(Constants.SUCCESS, "查询成功", ragLawApiService.fadaSearchByContent(params));
    }

    /**
     * 通过id查询法信全文&问答数据
     * @param paramMap {"type(1/法信法律法规 2/法信问答)","id(法信法律法规主键id或者文本对齐id)"}
     * @return
     */
    @PostMapping(value = "/lawSearchById")
    public DataResponseBody<?> lawSearchById(@RequestBody Map<String,Object> paramMap){
        // The type and id values described in the Javadoc are not read here; the whole map is
        // passed on as is.
        return new DataResponseBody<>(Constants.SUCCESS, "查询成功", ragLawApiService.lawSearchById(paramMap));
    }


    /**
     * 通过id查询法宝法规&问答数据
     * @param paramMap {"type(1/法宝法规 2/法宝问答)","id(法信法律法规主键id或者文本对齐id)"}
     * @return
     */
    @PostMapping(value = "/fadaSearchById")
    public DataResponseBody<?> fadaSearchById(@RequestBody Map<String,Object> paramMap){
        // Same pass-through as lawSearchById, routed to a different service method.
        return new DataResponseBody<>(Constants.SUCCESS, "查询成功", ragLawApiService.fadaSearchById(paramMap));
    }

    /**
     * 根据选择目录查询法宝法规文件
     * @param kmFileDcg
     * @return
     */
    @PostMapping(value = "/selectFadaList")
    public DataResponseBody<?> selectFadaList(@RequestBody KmFileDcg kmFileDcg){
        // Binds the body to a KmFileDcg entity rather than a map, so only fields that class
        // declares reach the service.
        return new DataResponseBody<>(Constants.SUCCESS, "查询成功", ragLawApiService.selectFadaList(kmFileDcg));
    }

    /**
     * 通过法宝目录id查询法规内容
     * @param kmFile
     * @return
     */
    @PostMapping(value = "/getFadaByFileDcgId")
    public DataResponseBody<?> getFadaByFileDcgId(@RequestBody KmFile kmFile){
        // Binds a KmFile body and forwards it whole, so the lookup can use any of its populated
        // fields.
        return new DataResponseBody<>(Constants.SUCCESS, "查询成功", ragLawApiService.getFadaByFileDcgId(kmFile));
    }
}
