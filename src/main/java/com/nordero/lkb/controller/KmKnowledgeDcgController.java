/*
 * Serves /km-knowledge-dcg for KmKnowledgeDcg records with the usual list, page, insert, update,
 * delete and get-by-id handlers, plus two extra ones. One updates secrets and one returns
 * department-level KmDepartKnowledgeDcg rows. Every handler delegates to IKmKnowledgeDcgService in
 * one call. Each wraps the service result in a DataResponseBody carrying ResponseCode.SUCCESS and
 * "操作成功". The only state is the service reference set by the constructor.
 */
package com.nordero.lkb.controller;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.nordero.lkb.common.DataResponseBody;
import com.nordero.lkb.common.ResponseCode;
import com.nordero.lkb.entity.KmDepartKnowledgeDcg;
import com.nordero.lkb.entity.KmKnowledgeDcg;
import com.nordero.lkb.service.IKmKnowledgeDcgService;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controller
 */
@RestController
@RequestMapping("/km-knowledge-dcg")
public class KmKnowledgeDcgController {

    /**
     * Set once by the single constructor, which Spring uses for injection.
     */
    private final IKmKnowledgeDcgService kmKnowledgeDcgService;
    public KmKnowledgeDcgController(IKmKnowledgeDcgService kmKnowledgeDcgService) {
        this.kmKnowledgeDcgService = kmKnowledgeDcgService;
    }

    @PostMapping("/selectAllKmKnowledgeDcg")
    public DataResponseBody<List<KmKnowledgeDcg>> selectAllKmKnowledgeDcg(@RequestBody KmKnowledgeDcg kmKnowledgeDcg){
        return new DataResponseBody<List<KmKnowledgeDcg>>(ResponseCode.SUCCESS, "操作成功", kmKnowledgeDcgService.selectAllKmKnowledgeDcg(kmKnowledgeDcg));
    }


    /**
     * Paged variant of the list call; paging values must be part of the posted KmKnowledgeDcg
     * since nothing else is bound.
     */
    @PostMapping("/selectKmKnowledgeDcgList")
    public DataResponseBody<IPage<KmKnowledgeDcg>> selectKmKnowledgeDcgList(@RequestBody KmKnowledgeDcg kmKnowledgeDcg){
        return new DataResponseBody<IPage<KmKnowledgeDcg>>(ResponseCode.SUCCESS, "操作成功", kmKnowledgeDcgService.selectKmKnowledgeDcgList(kmKnowledgeDcg));
    }

    @PostMapping
    public DataResponseBody< Integer > insertKmKnowledgeDcg(@RequestBody KmKnowledgeDcg kmKnowledgeDcg, HttpServletRequest request){
        return new DataResponseBody<>(ResponseCode.SUCCESS, "操作成功", kmKnowledgeDcgService.insertKmKnowledgeDcg(kmKnowledgeDcg));
    }

    /**
     * Expects the id as a query parameter, e.g. DELETE /km-knowledge-dcg?id=7; a request without
     * it is rejected by Spring before reaching the service.
     */
    @DeleteMapping
    public DataResponseBody< Integer > deleteKmKnowledgeDcg(@RequestParam String id){
        return new DataResponseBody<>(ResponseCode.SUCCESS, "操作成功", kmKnowledgeDcgService.deleteKmKnowledgeDcg(id));
    }

    @PutMapping
    public DataResponseBody<Integer> updateKmKnowledgeDcg(@RequestBody KmKnowledgeDcg kmKnowledgeDcg){
        return new DataResponseBody<>(ResponseCode.SUCCESS, "操作成功", kmKnowledgeDcgService.updateKmKnowledgeDcg(kmKnowledgeDcg));
    }

    @PostMapping("/getKmKnowledgeDcg")
    public DataResponseBody<KmKnowledgeDcg> getKmKnowledgeDcg(@RequestBody KmKnowledgeDcg kmKnowledgeDcg){
        // Only the body's id is used for the lookup.
        return new DataResponseBody<>(ResponseCode.SUCCESS, "操作成功", kmKnowledgeDcgService.getKmKnowledgeDcg(kmKnowledgeDcg.getId()));
    }

    /**
     * A separate POST from the general PUT update, though both take the full entity; which fields
     * this one writes is decided by the service.
     */
    @PostMapping("/updateSecrets")
    public DataResponseBody<Integer> updateSecrets(@RequestBody KmKnowledgeDcg kmKnowledgeDcg){
        return new DataResponseBody<>(ResponseCode.SUCCESS, "操作成功", kmKnowledgeDcgService.updateSecrets(kmKnowledgeDcg));
    }

    /**
     * Uses the posted KmKnowledgeDcg as the query input but returns rows of a different type,
     * KmDepartKnowledgeDcg, as built by the service.
     */
    @PostMapping("/getKmKnowledgeDcgByDepartId")
    public DataResponseBody<List<KmDepartKnowledgeDcg>> getKmKnowledgeDcgByDepartId(@RequestBody KmKnowledgeDcg kmKnowledgeDcg){
        return new DataResponseBody<List<KmDepartKnowledgeDcg>>(ResponseCode.SUCCESS, "操作成功", kmKnowledgeDcgService.getKmKnowledgeDcgByDepartId(kmKnowledgeDcg));
    }

}
