/*
 * Serves /km-knowledge and hands every request to IKmKnowledgeService. It covers listing, paging,
 * creating, updating, fetching, looking up by business id, deleting and cancelling KmKnowledge
 * entries. Every result is wrapped in a DataResponseBody with ResponseCode.SUCCESS and "操作成功",
 * whatever the service returned. Unlike the DELETE-by-query-parameter style of the other entity
 * controllers, deletion here is a POST carrying a free-form JSON map, and cancellation takes a
 * batch of ids. The controller holds only the injected service.
 */
package com.nordero.lkb.controller;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.nordero.lkb.common.DataResponseBody;
import com.nordero.lkb.common.ResponseCode;
import com.nordero.lkb.dto.IdsDTO;
import com.nordero.lkb.entity.KmKnowledge;
import com.nordero.lkb.service.IKmKnowledgeService;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controller
 */
@RestController
@RequestMapping("/km-knowledge")
public class KmKnowledgeController {

    /**
     * Injected through the only constructor and never reassigned.
     */
    private final IKmKnowledgeService kmKnowledgeService;
    public KmKnowledgeController(IKmKnowledgeService kmKnowledgeService) {
        this.kmKnowledgeService = kmKnowledgeService;
    }

    @PostMapping("/selectAllKmKnowledge")
    public DataResponseBody<List<KmKnowledge>> selectAllKmKnowledge(@RequestBody KmKnowledge kmKnowledge){
        return new DataResponseBody<List<KmKnowledge>>(ResponseCode.SUCCESS, "操作成功", kmKnowledgeService.selectAllKmKnowledge(kmKnowledge));
    }


    /**
     * Returns an IPage; the paging inputs must be carried inside the KmKnowledge body because no
     * separate page parameters are bound.
     */
    @PostMapping("/selectKmKnowledgeList")
    public DataResponseBody<IPage<KmKnowledge>> selectKmKnowledgeList(@RequestBody KmKnowledge kmKnowledge){
        return new DataResponseBody<IPage<KmKnowledge>>(ResponseCode.SUCCESS, "操作成功", kmKnowledgeService.selectKmKnowledgeList(kmKnowledge));
    }

    @PostMapping
    public DataResponseBody< Integer > insertKmKnowledge(@RequestBody KmKnowledge kmKnowledge, HttpServletRequest request){
        return new DataResponseBody<>(ResponseCode.SUCCESS, "操作成功", kmKnowledgeService.insertKmKnowledge(kmKnowledge));
    }

    /**
     * The JSON map is forwarded untouched, so this controller reads no keys; which keys decide
     * what gets deleted is left to the service.
     */
    @PostMapping("/deleteKmKnowledge")
    public DataResponseBody< Integer > deleteKmKnowledge(@RequestBody Map<String,Object> params){
        return new DataResponseBody<>(ResponseCode.SUCCESS, "操作成功", kmKnowledgeService.deleteKmKnowledge(params));
    }

    @PutMapping
    public DataResponseBody<Integer> updateKmKnowledge(@RequestBody KmKnowledge kmKnowledge){
        return new DataResponseBody<>(ResponseCode.SUCCESS, "操作成功", kmKnowledgeService.updateKmKnowledge(kmKnowledge));
    }

    @PostMapping("/getKmKnowledge")
    public DataResponseBody<KmKnowledge> getKmKnowledge(@RequestBody KmKnowledge kmKnowledge){
        // Only the id of the posted entity is passed on.
        return new DataResponseBody<>(ResponseCode.SUCCESS, "操作成功", kmKnowledgeService.getKmKnowledge(kmKnowledge.getId()));
    }

    @PostMapping("/getKmKnowledgeByBizId")
    public DataResponseBody<List<KmKnowledge>> getKmKnowledgeByBizId(@RequestBody KmKnowledge kmKnowledge){
        // Forwards the whole entity rather than a single field, so any of its populated fields can
        // act as the lookup filter; the result is a list, possibly with several matches.
        return new DataResponseBody<>(ResponseCode.SUCCESS, "操作成功", kmKnowledgeService.getKmKnowledgeByBizId(kmKnowledge));
    }

    @PostMapping("/cancelKmKnowledge")
    public DataResponseBody<Integer> cancelKmKnowledge(@RequestBody IdsDTO idsDTO){
        // Only the ids list of the IdsDTO is forwarded; the returned Integer is the service's own
        // count or status.
        return new DataResponseBody<>(ResponseCode.SUCCESS, "操作成功", kmKnowledgeService.cancelKmKnowledge(idsDTO.getIds()));
    }
}
