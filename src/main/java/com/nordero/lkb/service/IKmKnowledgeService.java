/*
 * Service for KmKnowledge records. It adds list, paged, single-record, insert, map-driven delete
 * and update calls to the base CRUD, plus a lookup by bizId and a batch cancel.
 */
package com.nordero.lkb.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.IService;
import com.nordero.lkb.entity.KmKnowledge;

import java.util.List;
import java.util.Map;

/**
 * 档案基本信息(KmKnowledge)表服务接口
 */
public interface IKmKnowledgeService extends IService<KmKnowledge> {

    /**
     * 查询
     * @param param
     */
    List<KmKnowledge> selectAllKmKnowledge(KmKnowledge param);

    /**
     * 分页查询
     * @param page
     */
    IPage<KmKnowledge> selectKmKnowledgeList(KmKnowledge page);

    /**
     * 新增
     * @param param
     */
    int insertKmKnowledge(KmKnowledge param);

    /**
     * 删除
     * @param params
     */
    int deleteKmKnowledge(Map<String, Object> params);

    /**
     * 修改
     * @param param
     */
    int updateKmKnowledge(KmKnowledge param);

    /**
     *获取指定记录
     */
    KmKnowledge getKmKnowledge(String id);

    /**
     * Takes a whole entity as the query, not a bare bizId string.
     */
    List<KmKnowledge> getKmKnowledgeByBizId(KmKnowledge kmKnowledge);

    /**
     * Acts on a list of ids in one call and returns an int.
     */
    int cancelKmKnowledge(List<String> knowledgeIds);
}
