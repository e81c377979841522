/*
 * Manages km_file records. List queries turn the fields of a KmFile probe into MyBatis-Plus
 * conditions, and paged results get the configured local preview prefix added to each url. Inserts
 * and updates stamp ids, times and the author, and deletion can first remove the file's vectors
 * through RagBizApiService. Business file pages are delegated to custom mapper queries.
 */
package com.nordero.lkb.service.impl;

import cn.hutool.core.lang.UUID;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.nordero.lkb.dto.KmBizFileDTO;
import com.nordero.lkb.entity.KmFile;
import com.nordero.lkb.mapper.KmFileMapper;
import com.nordero.lkb.service.IKmFileService;
import com.nordero.lkb.service.RagBizApiService;
import com.nordero.lkb.vo.KmBizFileVO;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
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
@Service("kmFileService")
public class KmFileServiceImpl extends ServiceImpl<KmFileMapper, KmFile> implements IKmFileService {

    private final KmFileMapper kmFileMapper;

    @Value("${lkb.uploadType}")
    private String uploadType;

    @Value("${lkb.local.local_prev_url}")
    private String localPrevUrl;

    @Autowired
    private RagBizApiService ragBizApiService;

    public KmFileServiceImpl(KmFileMapper kmFileMapper) {
        this.kmFileMapper = kmFileMapper;
    }

    @Override
    public List<KmFile> selectAllKmFile(KmFile kmFile) {
        QueryWrapper<KmFile> wrapper = new QueryWrapper<>();
        // Only the first non-null scope among department, tenant and user is used, whereas
        // selectKmFileList applies each one that is set.
        if(kmFile.getDepartId()!=null){
            wrapper.eq("depart_id",kmFile.getDepartId());
        }else if(kmFile.getTenantId()!=null){
            wrapper.eq("tenant_id",kmFile.getTenantId());
        }else if(kmFile.getUserId()!=null){
            wrapper.eq("user_id",kmFile.getUserId());
        }
        if(kmFile.getFileDcgId()!=null){
            wrapper.eq("file_dcg_id",kmFile.getFileDcgId());
        }
        if(!"".equals(kmFile.getName()) && kmFile.getName()!=null){
            wrapper.like("name", "%".concat(kmFile.getName().trim()).concat("%"));
        }
        // Status narrows the result only when it is 2; any other value returns rows of every
        // status.
        if(kmFile.getStatus()==2){
            wrapper.eq("status",2);
        }
        return kmFileMapper.selectList(wrapper);
    }

    @Override
    public IPage<KmFile> selectKmFileList(KmFile kmFile) {
        // A knowledge id selects files by group: every file whose file_dcg_id belongs to a
        // km_file_dcg row with that knowledge id.
        if(kmFile.getKnowledgeId()!=null){
            // 构造 SQL 子查询
            String sql = "SELECT id FROM km_file_dcg WHERE knowledge_id = {0}";
            QueryWrapper<KmFile> wrapper = new QueryWrapper<>();
            if(kmFile.getDepartId()!=null){
                wrapper.eq("depart_id",kmFile.getDepartId());
            }
            if(kmFile.getTenantId()!=null){
                wrapper.eq("tenant_id",kmFile.getTenantId());
            }
            if(kmFile.getUserId()!=null){
                wrapper.eq("user_id",kmFile.getUserId());
            }
            if(!"".equals(kmFile.getName()) && kmFile.getName()!=null){
                wrapper.like("name", "%".concat(kmFile.getName().trim()).concat("%"));
            }
            if(kmFile.getStatus()==2){
                wrapper.eq("status",2);
            }
            // 添加 IN 条件
            wrapper.apply("file_dcg_id IN (" + sql + ")", kmFile.getKnowledgeId());
            wrapper.orderByDesc("create_time");
            Page<KmFile> kmFilePage = kmFileMapper.selectPage(kmFile.getPage(),wrapper);
            // 增加url前缀
            kmFilePage.getRecords().forEach(km -> {
                // The prefix is added per returned record; for example, prefix "/prev/" and url
                // "a.pdf" give "/prev/a.pdf".
                km.setUrl(localPrevUrl + km.getUrl());
            });

            // eq adds status 2 to the same wrapper, so this must run after selectPage. The count
            // is of status-2 rows among the filtered files and is stored as the page's maxLimit;
            // moving it earlier would limit the page itself to status 2.
            long maxLimit = kmFileMapper.selectCount(wrapper.eq("status",2)).intValue();
            kmFilePage.setMaxLimit(maxLimit);
            return kmFilePage;
        }else {
            QueryWrapper<KmFile> wrapper = new QueryWrapper<>();
            if(kmFile.getDepartId()!=null){
                wrapper.eq("depart_id",kmFile.getDepartId());
            }
            if(kmFile.getTenantId()!=null){
                wrapper.eq("tenant_id",kmFile.getTenantId());
            }
            if(kmFile.getUserId()!=null){
                wrapper.eq("user_id",kmFile.getUserId());
            }
            if(!"".equals(kmFile.getName()) && kmFile.getName()!=null){
                wrapper.like("name", "%".concat(kmFile.getName().trim()).concat("%"));
            }
            // Without a knowledge id, the group is chosen directly by file_dcg_id when one is
            // given.
            if(kmFile.getFileDcgId()!=null){
                wrapper.eq("file_dcg_id",kmFile.getFileDcgId());
            }
            if(kmFile.getStatus()==2){
                wrapper.eq("status",2);
            }
            wrapper.orderByDesc("create_time");
            Page<KmFile> kmFilePage = kmFileMapper.selectPage(kmFile.getPage(),wrapper);
            // 增加url前缀
            kmFilePage.getRecords().forEach(km -> {
                km.setUrl(localPrevUrl + km.getUrl());
            });

            long maxLimit = kmFileMapper.selectCount(wrapper.eq("status",2)).intValue();
            kmFilePage.setMaxLimit(maxLimit);
            return kmFilePage;
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public int insertKmFile(KmFile kmFile) {
        // The hyphen-free UUID is already 32 characters, so the substring keeps it whole; the
        // creator is fixed to admin.
        kmFile.setId(UUID.randomUUID().toString().replace("-","").substring(0,32));
        String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        kmFile.setCreateTime(now);
        kmFile.setCreateBy("admin");
        return kmFileMapper.insert(kmFile);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public int deleteKmFile(Map<String,Object> params) {
        // fileId is required; caseName is optional and treated as empty when absent.
        String id = params.get("fileId").toString();
        String caseName = params.getOrDefault("caseName","").toString();
        // 如果caseName存在并且不等于""，则删除向量
        if(!"".equals(caseName)){
            // Vectors are removed before the row, so an exception here leaves the row undeleted
            // and rolls the transaction back.
            ragBizApiService.deleteVectorByFile(params);
        }
        return kmFileMapper.deleteById(id);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public int updateKmFile(KmFile kmFile) {
        // Sets the fixed updater admin and the server-clock time, then updates by id.
        String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        kmFile.setUpdateTime(now);
        kmFile.setUpdateBy("admin");
        return kmFileMapper.updateById(kmFile);
    }

    @Override
    public KmFile getKmFile(String id) {
        return kmFileMapper.selectById(id);
    }

    @Override
    public IPage<KmBizFileVO> pageBizFile(Page<KmBizFileVO> page,KmBizFileDTO dto) {
        // Paging and filtering of business files are done by the mapper's own query for the DTO.
        return kmFileMapper.pageBizFile(page,dto);
    }

    @Override
    public List<KmBizFileVO> pageBizFileList(KmBizFileDTO dto){
        // The unpaged counterpart of pageBizFile takes only the DTO; the mapper query decides
        // which rows are returned.
        return kmFileMapper.pageBizFileList(dto);
    }
}
