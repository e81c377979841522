/*
 * Service over KmKnowledge records that groups the open operations on knowledge bases, their
 * directories and their files. It also declares recall, OCR text, directory change and file merge
 * calls. Parameters are entities, id strings or loose maps, and results are entities, lists,
 * pages, JSON objects, strings or int values.
 */
package com.nordero.lkb.service;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.IService;
import com.nordero.lkb.entity.KmFile;
import com.nordero.lkb.entity.KmFileDcg;
import com.nordero.lkb.entity.KmKnowledge;

import java.util.List;
import java.util.Map;

import org.springframework.web.multipart.MultipartFile;

public interface KbOpenApiService extends IService<KmKnowledge> {

    KmKnowledge addKb(KmKnowledge knowledge);

    int deleteKb(String kbId);

    KmKnowledge updateKb(KmKnowledge knowledge);

    KmKnowledge kbDetail(String kbId);

    List<KmKnowledge> kbList(KmKnowledge knowledge);

    KmFileDcg addDcg(KmFileDcg dcg);

    /**
     * Deleting a directory takes both dcgId and kbId.
     */
    int deleteDcg(String dcgId,String kbId);

    KmFileDcg updateDcg(KmFileDcg dcg);

    KmFileDcg dcgDetail(String dcgId);

    List<KmFileDcg> dcgList(KmFileDcg param);

    /**
     * Takes a batch of multipart files together with kbId, dcgId and sign, and returns a KmFile
     * list.
     */
    List<KmFile> uploadFile(List<MultipartFile> files,String kbId,String dcgId,String sign);

    int deleteFile(String bizId,String kbId);

    /**
     * bizIds arrives as one String here, unlike the List taken by getFileCountByBizIds.
     */
    int deleteBatchFile(String bizIds,String kbId);

    KmFile updateFile(KmFile file);

    KmFile fileDetail(String kbId);

    List<KmFile> fileList(KmFile param);

    IPage<KmFile> filePageList(KmFile param);

    /**
     * The recall calls return raw fastjson JSONObject results rather than entities.
     */
    JSONObject recall(Map<String, Object> param);

    JSONObject recallByDcg(Map<String, Object> param);

    String getOcrById(Map<String, Object> param);

    List<KmFileDcg> getDcgByBizId(Map<String,Object> param);

    List<KmFile> getFileByDcgId(Map<String,Object> param);

    /**
     * Returns one map per row; this interface does not fix the map keys.
     */
    List<Map<String, Object>> getFileCountByBizIds(List<String> bizIds);

    String mergeFiles(Map<String, Object> param);

    KmFile changeDcg(KmFile kmFile);

    List<KmFile> getFilesByBizId(Map<String,Object> param);
}
