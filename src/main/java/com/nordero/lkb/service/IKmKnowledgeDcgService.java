/*
 * Service for the KmKnowledgeDcg directory tree. It combines the MyBatis-Plus base CRUD with tree,
 * paged and single-record queries and node insert, update and delete calls that return int
 * results. It also adds a secrets update and a per-department lookup.
 */
package com.nordero.lkb.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.IService;
import com.nordero.lkb.entity.KmDepartKnowledgeDcg;
import com.nordero.lkb.entity.KmKnowledgeDcg;

import java.util.List;

/**
 * 档案目录结构(KmKnowledgeDcg)表服务接口
 */
public interface IKmKnowledgeDcgService extends IService<KmKnowledgeDcg> {

    /**
     * 获取目录树
     * @param param
     */
    List<KmKnowledgeDcg> selectAllKmKnowledgeDcg(KmKnowledgeDcg param);

    /**
     * 分页查询
     * @param page
     */
    IPage<KmKnowledgeDcg> selectKmKnowledgeDcgList(KmKnowledgeDcg page);

    /**
     * 新增目录节点
     * @param param
     */
    int insertKmKnowledgeDcg(KmKnowledgeDcg param);

    /**
     * 删除目录节点
     * @param id
     */
    int deleteKmKnowledgeDcg(String id);

    /**
     * 修改目录节点
     * @param param
     */
    int updateKmKnowledgeDcg(KmKnowledgeDcg param);

    /**
     *获取指定记录
     */
    KmKnowledgeDcg getKmKnowledgeDcg(String id);

    /**
     * Takes the whole node entity rather than separate id and value arguments.
     */
    int updateSecrets(KmKnowledgeDcg param);

    /**
     * Takes a KmKnowledgeDcg as the query, but returns KmDepartKnowledgeDcg entries rather than
     * nodes.
     */
    List<KmDepartKnowledgeDcg> getKmKnowledgeDcgByDepartId(KmKnowledgeDcg param);
}
