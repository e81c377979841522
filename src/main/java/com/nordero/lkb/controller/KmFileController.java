/*
 * Exposes create, read, update, delete and listing for KmFile records under /km-file. The service
 * is injected through the constructor. Each handler wraps its service result in a DataResponseBody
 * with SUCCESS and 操作成功. Two routes serve business-file views: one paged by query parameters, one
 * returning the full matching list.
 */
package com.nordero.lkb.controller;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.nordero.lkb.common.DataResponseBody;
import com.nordero.lkb.common.ResponseCode;
import com.nordero.lkb.dto.KmBizFileDTO;
import com.nordero.lkb.entity.KmFile;
import com.nordero.lkb.service.IKmFileService;
import com.nordero.lkb.vo.KmBizFileVO;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/km-file")
public class KmFileController {

    /**
     * Final and set only by the constructor, so the controller cannot be built without the
     * service.
     */
    private final IKmFileService kmFileService;

    public KmFileController(IKmFileService kmFileService) {
        this.kmFileService = kmFileService;
    }

    /**
     * 查询所有
     */
    @PostMapping("/selectAllKmFile")
    public DataResponseBody<List<KmFile>> selectAllKmFile(@RequestBody KmFile kmFile) {
        return new DataResponseBody<>(ResponseCode.SUCCESS, "操作成功", kmFileService.selectAllKmFile(kmFile));
    }

    /**
     * 查询分页
     */
    @PostMapping("/selectKmFileList")
    public DataResponseBody<IPage<KmFile>> selectKmFileList(@RequestBody KmFile kmFile) {
        // Unlike page-biz-file, no paging parameters are read here; the KmFile body is all the
        // service receives.
        return new DataResponseBody<>(ResponseCode.SUCCESS, "操作成功", kmFileService.selectKmFileList(kmFile));
    }

    /**
     * 新增
     */
    @PostMapping
    public DataResponseBody<Integer> insertKmFile(@RequestBody KmFile kmFile, HttpServletRequest request) {
        return new DataResponseBody<>(ResponseCode.SUCCESS, "操作成功", kmFileService.insertKmFile(kmFile));
    }

    /**
     * 删除 根据id或biz_id
     */
    @PostMapping("/deleteKmFile")
    public DataResponseBody<Integer> deleteKmFile(@RequestBody Map<String, Object> params) {
        // The map is passed through untouched, so which keys select the rows to delete is decided
        // by the service.
        return new DataResponseBody<>(ResponseCode.SUCCESS, "操作成功", kmFileService.deleteKmFile(params));
    }

    /**
     * 修改
     */
    @PutMapping
    public DataResponseBody<Integer> updateKmFile(@RequestBody KmFile kmFile) {
        return new DataResponseBody<>(ResponseCode.SUCCESS, "操作成功", kmFileService.updateKmFile(kmFile));
    }

    /**
     * 详情
     */
    @PostMapping("/getKmFile")
    public DataResponseBody<KmFile> getKmFile(@RequestBody KmFile kmFile) {
        // Only the id from the body reaches the service; any other fields sent are ignored.
        return new DataResponseBody<>(ResponseCode.SUCCESS, "操作成功", kmFileService.getKmFile(kmFile.getId()));
    }

    /**
     * 导诊-资料信息分页
     */
    @PostMapping("/page-biz-file")
    public DataResponseBody<IPage<KmBizFileVO>> pageBizFile(@RequestBody KmBizFileDTO dto,
                                                  @RequestParam(defaultValue = "1") Integer pageNo,
                                                  @RequestParam(defaultValue = "10") Integer pageSize
    ) {
        // Page numbers start at 1: with no query parameters, the first 10 rows are requested. The
        // DTO body carries the filters.
        Page<KmBizFileVO> page = new Page<>(pageNo, pageSize);

        return new DataResponseBody<>(ResponseCode.SUCCESS, "操作成功", kmFileService.pageBizFile(page, dto));
    }

    /**
     * 导诊-资料信息列表(平台内置知识库)
     */
    @PostMapping("/page-biz-file-list")
    public DataResponseBody<List<KmBizFileVO>> pageBizFileList(@RequestBody KmBizFileDTO dto) {

        // Same DTO as page-biz-file but without a Page, so the service returns the whole matching
        // list.
        return new DataResponseBody<>(ResponseCode.SUCCESS, "操作成功", kmFileService.pageBizFileList(dto));
    }

}
