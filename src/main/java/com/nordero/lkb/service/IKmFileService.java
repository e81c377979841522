package com.nordero.lkb.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.IService;
import com.nordero.lkb.dto.KmBizFileDTO;
import com.nordero.lkb.entity.KmFile;
import com.nordero.lkb.vo.KmBizFileVO;

import java.util.List;
import java.util.Map;

/**
 * 档案文件(KmFile)表服务接口
 */
public interface IKmFileService extends IService<KmFile> {

    /**
     * 查询
     * @param param
     */
    List<KmFile> selectAllKmFile(KmFile param);

    /**
     * 分页查询
     * @param param
     */
    IPage<KmFile> selectKmFileList(KmFile param);

    /**
     * 新增
     * @param param
     */
    int insertKmFile(KmFile param);

    /**
     * 删除
     * @param params
     */
    int deleteKmFile(Map<String, Object> params);

    /**
     * 修改
     * @param param
     */
    int updateKmFile(KmFile param);

    /**
     *获取指定记录
     */
    KmFile getKmFile(String id);


    /**
     * 业务表结合文件分页查询
     * @param page
     * @param query
     */
    IPage<KmBizFileVO> pageBizFile(Page<KmBizFileVO> page, KmBizFileDTO query);

    /**
     * 业务表结合文件列表
     * @param query
     */
    List<KmBizFileVO> pageBizFileList(KmBizFileDTO query);
}
