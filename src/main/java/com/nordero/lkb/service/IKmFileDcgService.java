package com.nordero.lkb.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.IService;
import com.nordero.lkb.entity.KmFileDcg;

import java.util.List;

/**
 * 文件目录结构(KmFileDcg)表服务接口
 */
public interface IKmFileDcgService extends IService<KmFileDcg> {

    /**
      * 获取目录树
      * @param param
    */
    List<KmFileDcg> selectAllKmFileDcg(KmFileDcg param);

    /**
     * 分页查询
     * @param param
     */
    IPage<KmFileDcg> selectKmFileDcgList(KmFileDcg param);

    /**
     * 新增目录节点
     * @param param
     */
    int insertKmFileDcg(KmFileDcg param);

    /**
     * 删除目录节点
     * @param id
     */
    int deleteKmFileDcg(String id);

    /**
     * 修改目录节点
     * @param param
     */
    int updateKmFileDcg(KmFileDcg param);

    /**
     *获取指定记录
     */
    KmFileDcg getKmFileDcg(String id);
}
