/*
 * Declares law searches over parameter maps, by title, title vector, content, provision and case
 * content, plus directory fetches and fada searches.
 */
package com.nordero.lkb.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.nordero.lkb.entity.KmFile;
import com.nordero.lkb.entity.KmFileDcg;
import com.nordero.lkb.entity.KmKnowledgeDcg;

import java.util.List;
import java.util.Map;

public interface RagLawApiService {

    List<Map<String, Object>> searchByTitle(Map<String, Object> kmKnowledgeDcg);

    List<Map<String, Object>> searchByTitleVector(Map<String, Object> kmKnowledgeDcg);

    List<Map<String, Object>> searchByContent(Map<String, Object> kmFileText);
    List<Map<String, Object>> searchByProvision(Map<String, Object> kmFileText);

    List<Map<String, Object>> searchByCaseContent(Map<String, Object> kmFileText);

    /**
     * Both directory fetches take a map and return KmKnowledgeDcg nodes rather than maps.
     */
    List<KmKnowledgeDcg> getLawDcg(Map<String, Object> kmKnowledgeDcg);
    List<KmKnowledgeDcg> getLawDcgByRecursive(Map<String, Object> kmKnowledgeDcg);


    List<Map<String, Object>> lawSearch(Map<String, Object> kmKnowledgeDcg);
    //通过内容查找相似的法答
    List<Map<String, Object>> fadaSearchByContent(Map<String, Object> kmKnowledgeDcg);
    //通过法规id查找
    List<Map<String, Object>> lawSearchById(Map<String, Object> kmKnowledgeDcg);
    List<Map<String, Object>> fadaSearchById(Map<String, Object> kmKnowledgeDcg);
    /**
     * Unlike the map-based searches, this and getFadaByFileDcgId take entity parameters and return
     * a page or a KmFile list.
     */
    IPage<KmFileDcg> selectFadaList(KmFileDcg param);
    List<KmFile> getFadaByFileDcgId(KmFile param);

}
