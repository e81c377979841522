/*
 * Manages knowledge-base records: filtered lookups, a paged listing that recomputes and saves each
 * row's file count and health status, inserts and updates stamped with the current time and the
 * fixed user "admin", and cascading deletion. Deleting by knowledge id and cancelling by biz id
 * both end in deleteKnowledges. It walks from knowledge to file directories to files, removes
 * their text and chunk rows, empties each file's folder on disk under the upload root, then
 * deletes file, directory and knowledge rows in that order. The public write methods roll back on
 * any exception, but disk removals are not undone by a rollback.
 */
package com.nordero.lkb.service.impl;

import cn.hutool.core.lang.UUID;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.nordero.lkb.entity.KmFile;
import com.nordero.lkb.entity.KmFileDcg;
import com.nordero.lkb.entity.KmKnowledge;
import com.nordero.lkb.entity.KmKnowledgeDcg;
import com.nordero.lkb.mapper.KmFileChunkMapper;
import com.nordero.lkb.mapper.KmFileDcgMapper;
import com.nordero.lkb.mapper.KmFileMapper;
import com.nordero.lkb.mapper.KmFileTextMapper;
import com.nordero.lkb.mapper.KmKnowledgeDcgMapper;
import com.nordero.lkb.mapper.KmKnowledgeMapper;
import com.nordero.lkb.service.IKmKnowledgeService;
import com.nordero.lkb.service.RagBizApiService;

import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 知识库基础信息表(KmKnowledge)表服务实现类
 */
@Service("kmKnowledgeService")
public class KmKnowledgeServiceImpl extends ServiceImpl<KmKnowledgeMapper, KmKnowledge> implements IKmKnowledgeService {
    @Autowired
    private KmKnowledgeMapper kmKnowledgeMapper;
    @Autowired
    private KmFileDcgMapper kmFileDcgMapper;
    @Autowired
    private KmFileMapper kmFileMapper;
    @Autowired
    private KmKnowledgeDcgMapper kmKnowledgeDcgMapper;
    @Autowired
    private RagBizApiService ragBizApiService;
    @Autowired
    private KmFileTextMapper kmFileTextMapper;
    @Autowired
    private KmFileChunkMapper kmFileChunkMapper;

    /**
     * 文件上传根目录（默认 uploads）。
     */
    @Value("${uploadPath:uploads}")
    private String uploadPath;


    public KmKnowledgeServiceImpl(KmKnowledgeMapper kmKnowledgeMapper) {
        this.kmKnowledgeMapper = kmKnowledgeMapper;
    }

    /**
     * 按部门、租户或用户查询启用的知识库
     */
    @Override
    public List<KmKnowledge> selectAllKmKnowledge(KmKnowledge kmKnowledge) {
        // Only one owner filter applies, chosen in the order department, tenant, user; with both
        // departId and userId set, only depart_id is matched.
        QueryWrapper<KmKnowledge> wrapper = new QueryWrapper<>();
        if (kmKnowledge.getDepartId() != null) {
            wrapper.eq("depart_id", kmKnowledge.getDepartId());
        } else if (kmKnowledge.getTenantId() != null) {
            wrapper.eq("tenant_id", kmKnowledge.getTenantId());
        } else if (kmKnowledge.getUserId() != null) {
            wrapper.eq("user_id", kmKnowledge.getUserId());
        }
        if (kmKnowledge.getKnowledgeDcgId() != null) {
            wrapper.eq("knowledge_dcg_id", kmKnowledge.getKnowledgeDcgId());
        }
        // Only enabled rows (status 1) are returned, whatever else is set.
        wrapper.eq("status",1);
        return kmKnowledgeMapper.selectList(wrapper);
    }

    @Override
    public IPage<KmKnowledge> selectKmKnowledgeList(KmKnowledge kmKnowledge) {
        QueryWrapper<KmKnowledge> wrapper = new QueryWrapper<>();

        // Same department, tenant, user precedence as selectAllKmKnowledge.
        if (kmKnowledge.getDepartId() != null) {
            wrapper.eq("depart_id", kmKnowledge.getDepartId());
        } else if (kmKnowledge.getTenantId() != null) {
            wrapper.eq("tenant_id", kmKnowledge.getTenantId());
        } else if (kmKnowledge.getUserId() != null) {
            wrapper.eq("user_id", kmKnowledge.getUserId());
        }
        if (kmKnowledge.getName() != null && !kmKnowledge.getName().isEmpty()) {
            wrapper.like("name", "%" + kmKnowledge.getName() + "%");
        }
        wrapper.eq("knowledge_dcg_id", kmKnowledge.getKnowledgeDcgId());
        // A false status limits the page to rows in error (status 0); a true status adds no status
        // filter.
        if (!kmKnowledge.getStatus()){
            wrapper.eq("status", 0);
        }
        wrapper.orderByDesc("create_time");
        // With no page supplied, the first page of 10 rows is used.
        Page<KmKnowledge> kmKnowledgePage = kmKnowledge.getPage() == null ? new Page<>(1, 10) : kmKnowledge.getPage();
        kmKnowledgePage = kmKnowledgeMapper.selectPage(kmKnowledgePage, wrapper);
        List<KmKnowledge> records = kmKnowledgePage.getRecords();
        if (!records.isEmpty()) {
            List<String> knowledgeIds = records.stream().map(KmKnowledge::getId).collect(Collectors.toList());
            if (!knowledgeIds.isEmpty()) {
                Map<String, Integer> fileCountMap = new HashMap<>();
                Map<String, Integer> errorCountMap = new HashMap<>();
                // Each returned map holds knowledgeId, fileCount and errorCount. Values are read
                // through toString, so any numeric type the mapper returns parses.
                List<Map<String, Object>> fileCountAndErrorCount = kmFileMapper.getFileCountAndErrorCount(knowledgeIds);
                for (Map<String, Object> map : fileCountAndErrorCount) {
                    fileCountMap.put(map.get("knowledgeId").toString(), Integer.parseInt(map.get("fileCount").toString()));
                    errorCountMap.put(map.get("knowledgeId").toString(), Integer.parseInt(map.get("errorCount").toString()));
                }
                for (KmKnowledge knowledge : records) {
                    // Knowledge under directory id "1" gets the count of all KmKnowledgeDcg rows
                    // of type 1 instead of its own file count, so every such row shows the same
                    // number.
                    if ("1".equals(knowledge.getKnowledgeDcgId())) {
                        QueryWrapper<KmKnowledgeDcg> knowledgeDcgWrapper = new QueryWrapper<>();
                        knowledgeDcgWrapper.eq("type", 1);
                        knowledge.setFiles(Math.toIntExact(kmKnowledgeDcgMapper.selectCount(knowledgeDcgWrapper)));
                    } else {
                        Integer fileCount = fileCountMap.getOrDefault(knowledge.getId(), 0);
                        knowledge.setFiles(fileCount);
                    }
                    Integer errorCount = errorCountMap.getOrDefault(knowledge.getId(), 0);
                    // Health follows the error count: 0 errors gives status true, and 2 errors
                    // gives false; a knowledge with no file rows defaults to 0 and is healthy.
                    knowledge.setStatus(errorCount <= 0);
                }
                // The recomputed files and status values are written back for the rows on this
                // page only.
                kmKnowledgeMapper.updateBatch(records);
            }
        }
        // Reuses the listing filters plus status 0, after the batch update, so the count reflects
        // the statuses just saved. The number of rows in error is returned to the caller in the
        // page's maxLimit.
        wrapper.eq("status", 0);
        long errorCount = kmKnowledgeMapper.selectCount(wrapper);
        kmKnowledgePage.setMaxLimit(errorCount);
        return kmKnowledgePage;
    }

    /**
     * 新增用户知识库
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public int insertKmKnowledge(KmKnowledge kmKnowledge) {
        // A random UUID's 36-character text minus its 4 hyphens is exactly 32 hex characters, so
        // the substring keeps all of it.
        kmKnowledge.setId(UUID.randomUUID().toString().replace("-", "").substring(0, 32));
        // The time is stored as text with second precision in the yyyy-MM-dd HH:mm:ss layout.
        String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        kmKnowledge.setCreateTime(now);
        kmKnowledge.setCreateBy("admin");
        return kmKnowledgeMapper.insert(kmKnowledge);
    }

    /**
     * 通过知识库id删除知识库
     * 传入 caseName 时同时删除对应的向量数据
     *
     * @return 影响条数
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public int deleteKmKnowledge(Map<String, Object> params) {

        // params must hold knowledgeId, or toString fails before anything is deleted.
        String id = params.get("knowledgeId").toString();
        // A missing caseName becomes "", which skips the vector deletion.
        String caseName = params.getOrDefault("caseName", "").toString();
        if (!"".equals(caseName)){
            // Vector removal takes the whole params map and runs before the knowledge lookup, so
            // it happens even when no such knowledge exists.
            ragBizApiService.deleteVectorByCase(params);
        }
        KmKnowledge kmKnowledge = kmKnowledgeMapper.selectById(id);
        // Returns 0 for an unknown id; otherwise the number of knowledge rows removed.
        return kmKnowledge == null ? 0 : deleteKnowledges(Collections.singletonList(kmKnowledge));
    }

    /**
     * 修改用户知识库
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public int updateKmKnowledge(KmKnowledge kmKnowledge) {

        String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        kmKnowledge.setUpdateTime(now);
        kmKnowledge.setUpdateBy("admin");
        // The caller's object must carry the id; the update stamps are set on it before saving.
        return kmKnowledgeMapper.updateById(kmKnowledge);
    }

    /**
     * 通过知识库id查询知识库
     */
    @Override
    public KmKnowledge getKmKnowledge(String id) {
        return kmKnowledgeMapper.selectById(id);
    }

    /**
     * 通过知识库bizId查询知识库
     */
    @Override
    public List<KmKnowledge> getKmKnowledgeByBizId(KmKnowledge kmKnowledge) {
        QueryWrapper<KmKnowledge> wrapper = new QueryWrapper<>();
        wrapper.eq("biz_id", kmKnowledge.getBizId());
        return kmKnowledgeMapper.selectList(wrapper);
    }

    /**
     * 退订知识库
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public int cancelKmKnowledge(List<String> ids) {
        QueryWrapper<KmKnowledge> kmKnowledgeWrapper = new QueryWrapper<>();
        // The ids are biz ids; every knowledge row sharing any of them is deleted with its files.
        kmKnowledgeWrapper.in("biz_id", ids);
        return deleteKnowledges(kmKnowledgeMapper.selectList(kmKnowledgeWrapper));
    }

    /**
     * 删除知识库及其目录、文件、文件文字、切片和磁盘文件
     */
    private int deleteKnowledges(List<KmKnowledge> kmKnowledges) {
        int count = 0;
        Set<String> fileIds = new HashSet<>();
        Set<String> kmFileDcgIds = new HashSet<>();
        Set<String> kmFileIds = new HashSet<>();
        // The first pass only collects ids, so the deletes below can run in batches and in
        // dependency order.
        for (KmKnowledge kmKnowledge : kmKnowledges) {
            QueryWrapper<KmFileDcg> kmFileDcgWrapper = new QueryWrapper<>();
            kmFileDcgWrapper.eq("knowledge_id", kmKnowledge.getId());
            List<KmFileDcg> kmFileDcgs = kmFileDcgMapper.selectList(kmFileDcgWrapper);
            for (KmFileDcg kmFileDcg : kmFileDcgs) {
                kmFileDcgIds.add(kmFileDcg.getId());
                QueryWrapper<KmFile> kmFileWrapper = new QueryWrapper<>();
                kmFileWrapper.eq("file_dcg_id", kmFileDcg.getId());
                List<KmFile> kmFiles = kmFileMapper.selectList(kmFileWrapper);
                for (KmFile kmFile : kmFiles) {
                    fileIds.add(kmFile.getId());
                    kmFileIds.add(kmFile.getId());// 删除磁盘文件：直接用file表里的id就行
                }
            }
        }
        // 删除 file_text 及 file_chunk
        if (!fileIds.isEmpty()) {
            // Text and chunk rows go first, keyed by file id, before the file rows they refer to.
            kmFileTextMapper.deleteByFileIds(new ArrayList<>(fileIds));
            kmFileChunkMapper.deleteByFileIds(new ArrayList<>(fileIds));
        }

        // 删除磁盘文件所在文件夹，并清理上传根目录下的空父目录
        for (String kmFileId : kmFileIds) {
            // The file row is read again for its url, so this loop must run before the file rows
            // are deleted below.
            KmFile kmFile = kmFileMapper.selectById(kmFileId);
            if (kmFile != null) {
                try {
                    // Each file is handled in its own try, so a bad path or disk error is logged
                    // and the remaining files and row deletes still proceed.
                    File file = KbOpenApiServiceImpl.resolveFilePath(uploadPath, kmFile.getUrl());
                    File parentDir = file.getParentFile();
                    // The whole folder holding the file is emptied, including any other entries in
                    // it.
                    if (parentDir.isDirectory()) {
                        deleteDirectoryContents(parentDir);
                        // Once emptied, the folder and any empty ancestors are removed, stopping
                        // at the upload root.
                        deleteEmptyParentDirs(parentDir, new File(KbOpenApiServiceImpl.getUploadBasePath(uploadPath)));
                    }
                } catch (Exception e) {
                    log.error("删除文件夹及文件失败，文件 ID: " + kmFileId, e);
                }
            }
        }
        // 删除 kmFile
        if (!kmFileIds.isEmpty()) {
            // Rows are removed child first: files, then file directories, then knowledge.
            kmFileMapper.deleteBatchIds(kmFileIds);
        }
        // 删除 kmFileDcg
        if (!kmFileDcgIds.isEmpty()) {
            kmFileDcgMapper.deleteBatchIds(kmFileDcgIds);
        }

        if (!kmKnowledges.isEmpty()) {
            // The returned count covers knowledge rows only, not the files or directories removed
            // with them.
            count = kmKnowledgeMapper.deleteBatchIds(kmKnowledges.stream().map(KmKnowledge::getId).collect(Collectors.toList()));
        }

        return count;
    }
    /**
     * Deletes everything inside dir depth first, emptying each subdirectory before deleting it,
     * but leaves dir itself in place. A failed delete is logged and the walk continues; nothing is
     * thrown.
     */
    private void deleteDirectoryContents(File dir) {
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        deleteDirectoryContents(file);
                    }
                    if (file.exists() && !file.delete()) {
                        log.warn("删除文件失败: " + file.getAbsolutePath());
                    }
                }
            }
        }
    }

    private void deleteEmptyParentDirs(File dir, File baseDir) {
        // Stops at baseDir, at a path that is not an existing directory, or at the first folder
        // that still has entries. File.equals compares paths as written, so baseDir must be given
        // in the same form as dir.
        if (dir != null && dir.exists() && dir.isDirectory() && !dir.equals(baseDir)) {
            File[] files = dir.listFiles();
            if (files == null || files.length == 0) {
                if (!dir.delete()) {
                    log.warn("删除空目录失败: " + dir.getAbsolutePath());
                }
                // Climbs one level per call: emptying uploads/a/b deletes b, then a if it is now
                // empty, and stops at uploads.
                deleteEmptyParentDirs(dir.getParentFile(), baseDir);
            }
        }
    }
}
