/*
 * Handles km_file_dcg records. List queries build MyBatis-Plus conditions from the fields of a
 * KmFileDcg probe object, and inserts and updates stamp ids, times and the creator or updater
 * before writing. Deletion first loads the record, picks a configured index name by its type and
 * reads its related km_file rows.
 */
package com.nordero.lkb.service.impl;

import cn.hutool.core.lang.UUID;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.nordero.lkb.entity.KmFile;
import com.nordero.lkb.entity.KmFileDcg;
import com.nordero.lkb.mapper.KmFileDcgMapper;
import com.nordero.lkb.mapper.KmFileMapper;
import com.nordero.lkb.service.IKmFileDcgService;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 文件庞大表Service业务层处理
 *
 */
@Service("kmFileDcgService")
public class KmFileDcgServiceImpl extends ServiceImpl<KmFileDcgMapper,KmFileDcg> implements IKmFileDcgService {

    private final KmFileDcgMapper kmFileDcgMapper;

    @Autowired
    private KmFileMapper kmFileMapper;

    @Value("${rag.caseIndex}")
    private String caseIndex;

    @Value("${rag.caseWenShuIndex}")
    private String caseWenShuIndex;

    @Value("${rag.similarCasesIndex}")
    private String similarCasesIndex;

    @Value("${lkb.search.clientType}")
    private String clientType;

    public KmFileDcgServiceImpl(KmFileDcgMapper kmFileDcgMapper) {
        this.kmFileDcgMapper = kmFileDcgMapper;
    }

    @Override
    public List<KmFileDcg> selectAllKmFileDcg(KmFileDcg kmFileDcg) {
        QueryWrapper<KmFileDcg> wrapper = new QueryWrapper<>();
        // Department and knowledge filters apply only when set to a non-empty value; without them,
        // every status-1 record is returned.
        if(!"".equals(kmFileDcg.getDepartId()) && kmFileDcg.getDepartId()!=null){
            wrapper.eq("depart_id",kmFileDcg.getDepartId());
        }
        if(!"".equals(kmFileDcg.getKnowledgeId()) && kmFileDcg.getKnowledgeId()!=null){
            wrapper.eq("knowledge_id",kmFileDcg.getKnowledgeId());
        }
        wrapper.eq("status",1);
        return kmFileDcgMapper.selectList(wrapper);
    }

    @Override
    public IPage<KmFileDcg> selectKmFileDcgList(KmFileDcg kmFileDcg) {
        QueryWrapper<KmFileDcg> wrapper = new QueryWrapper<>();
        // Only the first non-null scope among department, tenant and user is applied, so a
        // department id overrides the other two.
        if(kmFileDcg.getDepartId()!=null){
            wrapper.eq("depart_id",kmFileDcg.getDepartId());
        }else if(kmFileDcg.getTenantId()!=null){
            wrapper.eq("tenant_id",kmFileDcg.getTenantId());
        }else if(kmFileDcg.getUserId()!=null){
            wrapper.eq("user_id",kmFileDcg.getUserId());
        }
        if(!"".equals(kmFileDcg.getName()) && kmFileDcg.getName()!=null){
            wrapper.like("name", "%".concat(kmFileDcg.getName().trim()).concat("%"));
        }
        // Unlike the scope fields, knowledge_id is always added as a condition, together with
        // status 1, newest first; paging comes from the probe's page object.
        wrapper.eq("knowledge_id",kmFileDcg.getKnowledgeId());
        wrapper.eq("status",1);
        wrapper.orderByDesc("create_time");
        return kmFileDcgMapper.selectPage(kmFileDcg.getPage(),wrapper);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public int insertKmFileDcg(KmFileDcg kmFileDcg) {
        // A random UUID with hyphens removed is 32 hex characters, so the substring keeps all of
        // it.
        kmFileDcg.setId(UUID.randomUUID().toString().replace("-","").substring(0,32));
        // Times are stored as text in yyyy-MM-dd HH:mm:ss form, taken from the server clock.
        String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        kmFileDcg.setCreateTime(now);
        kmFileDcg.setCreateBy("admin");
        return kmFileDcgMapper.insert(kmFileDcg);
    }


    @Override
    @Transactional(rollbackFor = Exception.class)
    public int deleteKmFileDcg(String id) {
        KmFileDcg kmFileDcg = kmFileDcgMapper.selectById(id);
        // The record must exist, since its type is read right away.
        Integer type = kmFileDcg.getType();
        // 根据type选择对应的库
        Map<Integer, String> indexMap = new HashMap<>();
        indexMap.put(3, caseIndex);
        indexMap.put(4, caseWenShuIndex);
        indexMap.put(5, caseIndex);
        indexMap.put(6, caseWenShuIndex);
        String index = indexMap.get(type);

        QueryWrapper<KmFile> wrapper = new QueryWrapper<>();
        // Related km_file rows are those of this group whose name is "_id".
        wrapper.eq("file_dcg_id",id);
        wrapper.eq("name","_id");
        List<KmFile> kmFiles = kmFileMapper.selectList(wrapper);
        for (KmFile kmFile:kmFiles){
            String text = kmFile.getText();
        }
        // Only the km_file_dcg row is deleted here; the related km_file rows stay.
        return kmFileDcgMapper.deleteById(id);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public int updateKmFileDcg(KmFileDcg kmFileDcg) {
        // Uses the same time format and fixed updater as on insert; updateById matches on the
        // record's id.
        String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        kmFileDcg.setUpdateTime(now);
        kmFileDcg.setUpdateBy("admin");
        return kmFileDcgMapper.updateById(kmFileDcg);
    }

    @Override
    public KmFileDcg getKmFileDcg(String id) {
        return kmFileDcgMapper.selectById(id);
    }
}
