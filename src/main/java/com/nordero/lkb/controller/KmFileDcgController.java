/*
 * Serves REST endpoints under /km-file-dcg that list, page, create, update, delete and fetch
 * KmFileDcg records. Each handler passes its input straight to the injected IKmFileDcgService. It
 * then wraps whatever comes back in a DataResponseBody with ResponseCode.SUCCESS and the fixed
 * message "操作成功". No handler inspects the service result, so a zero count or a null record is
 * still returned under the success code. The controller keeps no state beyond the service
 * reference.
 */
package com.nordero.lkb.controller;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.nordero.lkb.common.DataResponseBody;
import com.nordero.lkb.common.ResponseCode;
import com.nordero.lkb.entity.KmFileDcg;
import com.nordero.lkb.service.IKmFileDcgService;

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
@RequestMapping("/km-file-dcg")
public class KmFileDcgController {

    /**
     * Set once in the constructor; because it is the only constructor, Spring uses it to inject
     * the service.
     */
    private final IKmFileDcgService kmFileDcgService;
    public KmFileDcgController(IKmFileDcgService kmFileDcgService) {
        this.kmFileDcgService = kmFileDcgService;
    }

    @PostMapping("/selectAllKmFileDcg")
    public DataResponseBody<List<KmFileDcg>> selectAllKmFileDcg(@RequestBody KmFileDcg kmFileDcg){
        return new DataResponseBody<List<KmFileDcg>>(ResponseCode.SUCCESS, "操作成功", kmFileDcgService.selectAllKmFileDcg(kmFileDcg));
    }


    /**
     * Takes the same JSON body as the unpaged list but returns an IPage, so any paging values have
     * to travel inside the KmFileDcg body.
     */
    @PostMapping("/selectKmFileDcgList")
    public DataResponseBody<IPage<KmFileDcg>> selectKmFileDcgList(@RequestBody KmFileDcg kmFileDcg){
        return new DataResponseBody<IPage<KmFileDcg>>(ResponseCode.SUCCESS, "操作成功", kmFileDcgService.selectKmFileDcgList(kmFileDcg));
    }

    /**
     * POST on the bare base path; the Integer in the response is exactly what the service returns
     * for the insert.
     */
    @PostMapping
    public DataResponseBody< Integer > insertKmFileDcg(@RequestBody KmFileDcg kmFileDcg, HttpServletRequest request){
        return new DataResponseBody<>(ResponseCode.SUCCESS, "操作成功", kmFileDcgService.insertKmFileDcg(kmFileDcg));
    }

    /**
     * DELETE on the base path with the id as a query parameter, e.g. /km-file-dcg?id=42; without
     * id, Spring rejects the request before the service runs.
     */
    @DeleteMapping
    public DataResponseBody< Integer > deleteKmFileDcg(@RequestParam String id){
        return new DataResponseBody<>(ResponseCode.SUCCESS, "操作成功", kmFileDcgService.deleteKmFileDcg(id));
    }

    @PutMapping
    public DataResponseBody<Integer> updateKmFileDcg(@RequestBody KmFileDcg kmFileDcg){
        return new DataResponseBody<>(ResponseCode.SUCCESS, "操作成功", kmFileDcgService.updateKmFileDcg(kmFileDcg));
    }

    @PostMapping("/getKmFileDcg")
    public DataResponseBody<KmFileDcg> getKmFileDcg(@RequestBody KmFileDcg kmFileDcg){
        // Only the posted body's id reaches the service; every other field in the body is ignored.
        return new DataResponseBody<>(ResponseCode.SUCCESS, "操作成功", kmFileDcgService.getKmFileDcg(kmFileDcg.getId()));
    }
}
