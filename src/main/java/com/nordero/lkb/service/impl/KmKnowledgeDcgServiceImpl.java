/*
 * Manages knowledge-base records (KmKnowledgeDcg) and the three layers linked beneath them:
 * knowledge rows by knowledge_dcg_id, file-group rows (KmFileDcg) by knowledge_id, and file rows
 * (KmFile) by file_dcg_id. Listing attaches each base's knowledge rows and a per-knowledge
 * file-group count. Deletion and the secrets update walk that same chain downward inside one
 * transaction. Deletion also removes matching vectors from a search index, using a client chosen
 * by the configured client type and disconnected afterwards. The department query puts a fixed
 * base with id "1" first, creating it if it is missing, then turns department tree nodes into
 * KmDepartKnowledgeDcg nodes recursively.
 */
package com.nordero.lkb.service.impl;

import cn.hutool.core.lang.UUID;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.nordero.lkb.client.ClientBase;
import com.nordero.lkb.config.ClientConfig;
import com.nordero.lkb.entity.KmDepartKnowledgeDcg;
import com.nordero.lkb.entity.KmFile;
import com.nordero.lkb.entity.KmFileDcg;
import com.nordero.lkb.entity.KmKnowledge;
import com.nordero.lkb.entity.KmKnowledgeDcg;
import com.nordero.lkb.entity.SysDepartTreeModel;
import com.nordero.lkb.mapper.KmFileDcgMapper;
import com.nordero.lkb.mapper.KmFileMapper;
import com.nordero.lkb.mapper.KmKnowledgeDcgMapper;
import com.nordero.lkb.mapper.KmKnowledgeMapper;
import com.nordero.lkb.service.IKmFileDcgService;
import com.nordero.lkb.service.IKmFileService;
import com.nordero.lkb.service.IKmKnowledgeDcgService;
import com.nordero.lkb.service.IKmKnowledgeService;
import com.nordero.lkb.service.ISysDepartService;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.beanutils.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("kmKnowledgeDcgService")
public class KmKnowledgeDcgServiceImpl extends ServiceImpl<KmKnowledgeDcgMapper, KmKnowledgeDcg> implements IKmKnowledgeDcgService {

    /**
     * Injected through the constructor, unlike the other collaborators, which are field-injected.
     */
    private final KmKnowledgeDcgMapper kmKnowledgeDcgMapper;

    @Autowired
    private KmKnowledgeMapper kmKnowledgeMapper;

    @Autowired
    private KmFileDcgMapper kmFileDcgMapper;

    @Autowired
    private KmFileMapper kmFileMapper;

    @Autowired
    private IKmKnowledgeService kmKnowledgeService;

    @Autowired
    private IKmFileDcgService kmFileDcgService;

    @Autowired
    private IKmFileService kmFileService;

    @Autowired
    private ISysDepartService sysDepartService;

    /**
     * Key passed to ClientConfig.getClient to pick the search client; only deleteKmKnowledgeDcg
     * reads it.
     */
    @Value("${lkb.search.clientType}")
    private String clientType;

    @Autowired
    private ClientConfig clientConfig;

    /**
     * Name of the index that deleteKmKnowledgeDcg checks and removes vectors from.
     */
    @Value("${rag.lawIndex}")
    private String lawIndex;


    public KmKnowledgeDcgServiceImpl(KmKnowledgeDcgMapper kmKnowledgeDcgMapper) {
        this.kmKnowledgeDcgMapper = kmKnowledgeDcgMapper;
    }

    /**
     * Returns only bases with status 1 that match the given filters, each carrying its knowledge
     * rows, and each knowledge carrying in files the number of file-group rows that point at it.
     * At most three queries run: bases, their knowledge rows, then those rows' file groups.
     * Example: base A has knowledge k1 with 3 file groups and k2 with none, so k1.files is 3 and
     * k2.files is 0.
     */
    @Override
    public List<KmKnowledgeDcg> selectAllKmKnowledgeDcg(KmKnowledgeDcg kmKnowledgeDcg) {
        QueryWrapper<KmKnowledgeDcg> wrapper = new QueryWrapper<>();

        // 处理 departId 和 userId 的条件
        if (kmKnowledgeDcg.getDepartId() != null && kmKnowledgeDcg.getUserId() != null) {
            // When both ids are given, this matches the department's shared rows (user_id NULL) or
            // that user's own rows in the same department, so each user also sees the department's
            // common knowledge bases. The two are nested in one group, so the type and status
            // filters below apply to both.
            wrapper.and(w -> w.and(i -> i.eq("depart_id", kmKnowledgeDcg.getDepartId()).isNull("user_id"))
                    .or(j -> j.eq("depart_id", kmKnowledgeDcg.getDepartId()).eq("user_id", kmKnowledgeDcg.getUserId())));
        } else {
            // Reached when at most one of the two ids is given; with neither, no owner filter is
            // added, so every department's active bases match.
            if (kmKnowledgeDcg.getDepartId() != null) {
                wrapper.eq("depart_id", kmKnowledgeDcg.getDepartId());
            }
            if (kmKnowledgeDcg.getUserId() != null) {
                wrapper.eq("user_id", kmKnowledgeDcg.getUserId());
            }
        }

        // 处理 type 条件
        if (kmKnowledgeDcg.getType() != null) {
            wrapper.eq("type", kmKnowledgeDcg.getType());
        }

        // 添加状态条件
        wrapper.eq("status", 1);

        // 查询知识库列表
        List<KmKnowledgeDcg> kmKnowledgeDcgs = kmKnowledgeDcgMapper.selectList(wrapper);
        // The early return also keeps the next query from being built with an empty IN list.
        if (kmKnowledgeDcgs.isEmpty()) {
            return kmKnowledgeDcgs;
        }

        // 提取知识库 ID 列表
        List<String> kmKnowledgeDcgIds = kmKnowledgeDcgs.stream()
                .map(KmKnowledgeDcg::getId)
                .collect(Collectors.toList());

        // 查询相关的知识文件
        QueryWrapper<KmKnowledge> knowledgeWrapper = new QueryWrapper<>();
        knowledgeWrapper.in("knowledge_dcg_id", kmKnowledgeDcgIds);
        List<KmKnowledge> knowledges = kmKnowledgeMapper.selectList(knowledgeWrapper);

        // 统计知识文件的数量
        Map<String, Integer> fileCounts = new HashMap<>();
        // Skips the file-group query when no knowledge rows were found, so no IN query is issued
        // with an empty list and fileCounts stays empty.
        if (!knowledges.isEmpty()) {
            List<String> knowledgeIds = knowledges.stream()
                    .map(KmKnowledge::getId)
                    .collect(Collectors.toList());

            QueryWrapper<KmFileDcg> fileDcgWrapper = new QueryWrapper<>();
            fileDcgWrapper.in("knowledge_id", knowledgeIds);
            List<KmFileDcg> fileDcgs = kmFileDcgMapper.selectList(fileDcgWrapper);

            // summingInt(e -> 1) counts rows per knowledge id. Knowledge ids with no file groups
            // get no key, which is why the lookup below defaults to 0.
            fileCounts = fileDcgs.stream()
                    .collect(Collectors.groupingBy(KmFileDcg::getKnowledgeId, Collectors.summingInt(e -> 1)));
        }

        // 将知识文件关联到知识库
        Map<String, List<KmKnowledge>> knowledgeMap = knowledges.stream()
                .collect(Collectors.groupingBy(KmKnowledge::getKnowledgeDcgId));

        // 设置每个知识库的文件数量和知识文件列表
        for (KmKnowledgeDcg knowledgeDcg : kmKnowledgeDcgs) {
            // A base with no knowledge rows gets a fresh empty list rather than null.
            List<KmKnowledge> knowledgeList = knowledgeMap.getOrDefault(knowledgeDcg.getId(), new ArrayList<>());
            for (KmKnowledge knowledge : knowledgeList) {
                knowledge.setFiles(fileCounts.getOrDefault(knowledge.getId(), 0));
            }
            knowledgeDcg.setKmKnowledges(knowledgeList);
        }

        return kmKnowledgeDcgs;
    }

    /**
     * Paged search whose filters are all ANDed. Unlike selectAllKmKnowledgeDcg it adds no status
     * filter, so inactive bases are included, and it can also filter by tenant and by name
     * substring. Paging size and index come from the Page object carried on the argument.
     */
    @Override
    public IPage<KmKnowledgeDcg> selectKmKnowledgeDcgList(KmKnowledgeDcg kmKnowledgeDcg) {
        // 构建查询条件
        QueryWrapper<KmKnowledgeDcg> wrapper = new QueryWrapper<>();
        if (kmKnowledgeDcg.getDepartId() != null) {
            wrapper.eq("depart_id", kmKnowledgeDcg.getDepartId());
        }
        if (kmKnowledgeDcg.getTenantId() != null) {
            wrapper.eq("tenant_id", kmKnowledgeDcg.getTenantId());
        }
        if (kmKnowledgeDcg.getUserId() != null) {
            wrapper.eq("user_id", kmKnowledgeDcg.getUserId());
        }
        if (kmKnowledgeDcg.getType() != null) {
            wrapper.eq("type", kmKnowledgeDcg.getType());
        }
        if (kmKnowledgeDcg.getName() != null) {
            wrapper.like("name", "%" + kmKnowledgeDcg.getName() + "%");
        }
        // 使用 page 对象进行分页查询
        return kmKnowledgeDcgMapper.selectPage(kmKnowledgeDcg.getPage(), wrapper);
    }

    /**
     * 添加知识库
     *
     * @param kmKnowledgeDcg
     * @return
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public int insertKmKnowledgeDcg(KmKnowledgeDcg kmKnowledgeDcg) {
        // A hyphenated UUID string has 36 characters; removing the 4 hyphens leaves 32 hex digits,
        // so substring(0, 32) keeps all of them. Any id set by the caller is overwritten.
        kmKnowledgeDcg.setId(UUID.randomUUID().toString().replace("-", "").substring(0, 32));
        // 获取当前日期和时间
        String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        // 设置创建时间
        kmKnowledgeDcg.setCreateTime(now);
        // 假设 createBy 字段是一个字符串，存储创建者的用户名
        kmKnowledgeDcg.setCreateBy("admin");
        // Returns the row count from the mapper, which is 1 when the insert succeeds.
        return kmKnowledgeDcgMapper.insert(kmKnowledgeDcg);
    }

    /**
     * 删除知识库
     *
     * @param id
     * @return
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public int deleteKmKnowledgeDcg(String id) {
        // Stays 0 when no base has this id or its row could not be deleted.
        int delete = 0;
        KmKnowledgeDcg knowledgeDcg = kmKnowledgeDcgMapper.selectById(id);
        if (knowledgeDcg != null) {
            delete = kmKnowledgeDcgMapper.deleteById(id);
            // The cascade runs only when the base row was actually removed. Files are deleted per
            // file group before the file groups, and file groups before the knowledge rows,
            // because each level is found through the ids of the level above it. Both wrappers are
            // reused for the deletes, so the rows removed are exactly the ones just selected by
            // those conditions.
            if (delete > 0) {
                QueryWrapper<KmKnowledge> knowledgeWrapper = new QueryWrapper<>();
                knowledgeWrapper.eq("knowledge_dcg_id", id);
                List<KmKnowledge> kmKnowledges = kmKnowledgeMapper.selectList(knowledgeWrapper);
                for (KmKnowledge kmKnowledge : kmKnowledges) {
                    QueryWrapper<KmFileDcg> fileDcgWrapper = new QueryWrapper<>();
                    fileDcgWrapper.eq("knowledge_id", kmKnowledge.getId());
                    List<KmFileDcg> kmFileDcgs = kmFileDcgMapper.selectList(fileDcgWrapper);
                    for (KmFileDcg kmFileDcg : kmFileDcgs) {
                        QueryWrapper<KmFile> fileWrapper = new QueryWrapper<>();
                        fileWrapper.eq("file_dcg_id", kmFileDcg.getId());
                        kmFileMapper.delete(fileWrapper);
                    }
                    kmFileDcgMapper.delete(fileDcgWrapper);
                }
                kmKnowledgeMapper.delete(knowledgeWrapper);
            }
            // Index cleanup runs whenever the base existed, even if the row delete returned 0. It
            // removes vectors whose file_name_txt.keyword equals the base name. Any failure is
            // rethrown unchecked, and under rollbackFor that also rolls back the database deletes
            // above.
            ClientBase deleteClient = clientConfig.getClient(clientType);
            try {
                if (deleteClient.indexExists(lawIndex)) {
                    deleteClient.deleteVectorByLaw("file_name_txt.keyword", lawIndex, knowledgeDcg.getName());
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            } finally {
                // The client is disconnected in finally, so it is released whether the index call
                // succeeds or throws.
                if (deleteClient != null) {
                    deleteClient.disconnect();
                }
            }
        }
        return delete;
    }

    /**
     * 编辑/保存知识库信息
     *
     * @param kmKnowledgeDcg
     * @return
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public int updateKmKnowledgeDcg(KmKnowledgeDcg kmKnowledgeDcg) {
        // 获取当前日期和时间
        String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        // Timestamps are stored as text in the yyyy-MM-dd HH:mm:ss form, matching
        // insertKmKnowledgeDcg, and the editor is always recorded as "admin".
        kmKnowledgeDcg.setUpdateTime(now);
        // 假设 updateBy 字段是一个字符串，存储更新者的用户名
        kmKnowledgeDcg.setUpdateBy("admin");
        return kmKnowledgeDcgMapper.updateById(kmKnowledgeDcg);
    }

    @Override
    public KmKnowledgeDcg getKmKnowledgeDcg(String id) {
        // Returns null when no row has this id.
        return kmKnowledgeDcgMapper.selectById(id);
    }

    /**
     * 修改知识库及其下属知识、文件的密级状态
     *
     * @param kmKnowledgeDcg
     * @return
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public int updateSecrets(KmKnowledgeDcg kmKnowledgeDcg) {
        // Copies the base's secrets value, which may be null, onto every knowledge, file group and
        // file beneath it. total adds the base's update count to the sizes of the lists sent to
        // each batch update, not the counts those updates return. Example: the base plus 2
        // knowledge rows, 3 file groups and 5 files gives 1 + 2 + 3 + 5 = 11.
        int total = 0;

        // 更新 KmKnowledgeDcg 实体
        total += kmKnowledgeDcgMapper.updateById(kmKnowledgeDcg);

        // 查询并更新相关的 KmKnowledge 实体
        List<String> knowledgeIds = new ArrayList<>();
        QueryWrapper<KmKnowledge> knowledgeWrapper = new QueryWrapper<>();
        knowledgeWrapper.eq("knowledge_dcg_id", kmKnowledgeDcg.getId());
        List<KmKnowledge> kmKnowledges = kmKnowledgeMapper.selectList(knowledgeWrapper);

        for (KmKnowledge kmKnowledge : kmKnowledges) {
            knowledgeIds.add(kmKnowledge.getId());
        }

        // With no knowledge rows nothing below can be linked, so only the base update counts.
        if (!knowledgeIds.isEmpty()) {
            Boolean secrets = kmKnowledgeDcg.getSecrets();
            List<KmKnowledge> updatedKmKnowledges = new ArrayList<>();

            for (KmKnowledge kmKnowledge : kmKnowledges) {
                kmKnowledge.setSecrets(secrets);
                updatedKmKnowledges.add(kmKnowledge);
            }

            // 批量更新相关的 KmKnowledge 实体
            kmKnowledgeService.updateBatchById(updatedKmKnowledges);
            total += updatedKmKnowledges.size();

            // 查询并更新相关的 KmFileDcg 实体
            QueryWrapper<KmFileDcg> fileDcgWrapper = new QueryWrapper<>();
            fileDcgWrapper.in("knowledge_id", knowledgeIds);
            List<KmFileDcg> kmFileDcgs = kmFileDcgMapper.selectList(fileDcgWrapper);

            // Each deeper level is queried only when the level above is non-empty, so no IN list
            // is ever empty.
            if (!kmFileDcgs.isEmpty()) {
                List<String> fileDcgIds = new ArrayList<>();
                List<KmFileDcg> updatedKmFileDcgs = new ArrayList<>();

                for (KmFileDcg kmFileDcg : kmFileDcgs) {
                    fileDcgIds.add(kmFileDcg.getId());
                    kmFileDcg.setSecrets(secrets);
                    updatedKmFileDcgs.add(kmFileDcg);
                }

                // 批量更新相关的 KmFileDcg 实体
                kmFileDcgService.updateBatchById(updatedKmFileDcgs);
                total += updatedKmFileDcgs.size();

                // 查询并更新相关的 KmFile 实体
                QueryWrapper<KmFile> fileWrapper = new QueryWrapper<>();
                fileWrapper.in("file_dcg_id", fileDcgIds);
                List<KmFile> kmFiles = kmFileMapper.selectList(fileWrapper);

                if (!kmFiles.isEmpty()) {
                    List<KmFile> updatedKmFiles = new ArrayList<>();

                    for (KmFile kmFile : kmFiles) {
                        kmFile.setSecrets(secrets);
                        updatedKmFiles.add(kmFile);
                    }

                    // 批量更新相关的 KmFile 实体
                    kmFileService.updateBatchById(updatedKmFiles);
                    total += updatedKmFiles.size();
                }
            }
        }

        // 返回更新的总记录数量
        return total;
    }

    /**
     * 根据部门ID递归查询知识库
     *
     * @param kmKnowledgeDcg
     * @return
     */
    @Override
    public List<KmDepartKnowledgeDcg> getKmKnowledgeDcgByDepartId(KmKnowledgeDcg kmKnowledgeDcg) {
        // The list always starts with the base whose id is "1", followed by one node per top-level
        // department from fetchDepartList, each with its children converted recursively.
        List<KmDepartKnowledgeDcg> list = new ArrayList<>();
        // 固定的知识库 ID
        KmKnowledgeDcg knowledgeDcg = kmKnowledgeDcgMapper.selectById("1");
        // On the first call with no row "1", the default base is inserted, so later calls read it
        // from the table instead.
        if (knowledgeDcg == null) {
            // 如果没有对应的数据库记录,构建一个默认的 KmKnowledgeDcg 对象
            knowledgeDcg = new KmKnowledgeDcg();
            knowledgeDcg.setId("1");
            knowledgeDcg.setDepartId("1");
            knowledgeDcg.setName("公共知识库");
            knowledgeDcg.setCode("KB_PUBLIC");
            knowledgeDcg.setType(0);
            knowledgeDcg.setRemark("公共知识库");
            kmKnowledgeDcgMapper.insert(knowledgeDcg);
        }

        // 转换为 KmDepartKnowledgeDcg 对象
        KmDepartKnowledgeDcg defaultKnowledgeDcg = new KmDepartKnowledgeDcg();
        // Key and value both hold the base id, and departName holds the base name, so the fixed
        // base sits in the list in the same shape as the department nodes.
        defaultKnowledgeDcg.setId(knowledgeDcg.getId());
        defaultKnowledgeDcg.setDepartName(knowledgeDcg.getName());
        defaultKnowledgeDcg.setKey(knowledgeDcg.getId());
        defaultKnowledgeDcg.setValue(knowledgeDcg.getId());
        list.add(defaultKnowledgeDcg);
        // The request's departId decides which part of the department tree is returned; see
        // fetchDepartList.
        String departId = kmKnowledgeDcg.getDepartId();
        List<SysDepartTreeModel> departList = fetchDepartList(departId);
        departList.forEach(depart -> {
            KmDepartKnowledgeDcg departKnowledgeDcg = copyDepartToKnowledgeDcg(depart);
            copyChildrenDepart(depart, departKnowledgeDcg, kmKnowledgeDcg.getUserId());
            list.add(departKnowledgeDcg);
        });
        return list;
    }

    private List<SysDepartTreeModel> fetchDepartList(String departId) {
        // Department "1" is treated as the root: the whole tree is returned without the root node
        // itself, its departments standing in its place. Any other id returns only the subtree
        // under that parent. addAll and removeIf need the service to return a mutable list.
        if ("1".equals(departId)) {
            List<SysDepartTreeModel> departList = sysDepartService.getDepartsTreeList();
            // The children of node "1" must be copied to the top level before removeIf drops node
            // "1" itself. Example: a tree [1 {A, B}] becomes [A, B].
            departList.addAll(departList.stream().filter(depart -> "1".equals(depart.getId()) && depart.getChildren() != null)
                    .flatMap(depart -> depart.getChildren().stream()).collect(Collectors.toList()));
            departList.removeIf(depart -> "1".equals(depart.getId()));
            return departList;
        } else {
            return sysDepartService.getDepartsTreeByParentId(departId);
        }
    }

    /**
     * Rebuilds the child list depth-first, so the whole subtree is converted. Every node,
     * including leaves, gets a non-null list, empty when the department has no children.
     */
    private void copyChildrenDepart(SysDepartTreeModel parentDepart, KmDepartKnowledgeDcg parentKnowledgeDcg, String userId) {
        List<KmDepartKnowledgeDcg> childrenKnowledgeDcgList = new ArrayList<>();
        if (parentDepart.getChildren() != null && !parentDepart.getChildren().isEmpty()) {
            parentDepart.getChildren().forEach(childDepart -> {
                KmDepartKnowledgeDcg childKnowledgeDcg = copyDepartToKnowledgeDcg(childDepart);
                copyChildrenDepart(childDepart, childKnowledgeDcg, userId);
                childrenKnowledgeDcgList.add(childKnowledgeDcg);
            });
        }
        parentKnowledgeDcg.setChildren(childrenKnowledgeDcgList);
    }

    /**
     * Commons BeanUtils takes the destination first, the reverse of Spring's copyProperties, and
     * copies the same-named readable properties from the department node. Any children value
     * copied here is replaced when copyChildrenDepart calls setChildren on the node.
     */
    private KmDepartKnowledgeDcg copyDepartToKnowledgeDcg(SysDepartTreeModel depart) {
        KmDepartKnowledgeDcg departKnowledgeDcg = new KmDepartKnowledgeDcg();
        try {
            BeanUtils.copyProperties(departKnowledgeDcg, depart);
        } catch (Exception e) {
            // Any reflection failure is rethrown unchecked, carrying only the original message.
            throw new RuntimeException(e.getMessage());
        }
        return departKnowledgeDcg;
    }
}
