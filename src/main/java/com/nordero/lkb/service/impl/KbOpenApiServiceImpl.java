/*
 * Manages knowledge bases keyed by bizId, the directories (KmFileDcg) under each base and the
 * files in those directories, and answers questions over indexed text chunks. An upload is
 * validated, hashed with MD5, checked for duplicates within its directory, written under
 * uploadPath/bizId with a free base name, converted to PDF when it is an image, stored as a KmFile
 * row, and then OCR'd into the text store with status 1 or 2. Deletes cascade downward: deleteKb
 * calls deleteDcg for each directory, and deleteDcg calls deleteFile for each file, which removes
 * disk copies, emptied folders, text rows, chunk rows and the file row. recall and recallByDcg
 * embed the question, run one bool plus kNN search per returned vector through a ClientBase, send
 * the hits to a ranking service, then sort, label and number the chunks. Tenant and user ids come
 * from request headers through RequestHeaderHandler, and mergeFiles hands stored file urls to an
 * external merge service.
 */
package com.nordero.lkb.service.impl;

import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpRequest;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nordero.lkb.client.ClientBase;
import com.nordero.lkb.config.ClientConfig;
import com.nordero.lkb.entity.KmFile;
import com.nordero.lkb.entity.KmFileDcg;
import com.nordero.lkb.entity.KmFileText;
import com.nordero.lkb.entity.KmKnowledge;
import com.nordero.lkb.entity.KmKnowledgeDcg;
import com.nordero.lkb.mapper.IdgCaseMapper;
import com.nordero.lkb.mapper.KbOpenApiMapper;
import com.nordero.lkb.mapper.KmFileChunkMapper;
import com.nordero.lkb.mapper.KmFileDcgMapper;
import com.nordero.lkb.mapper.KmFileMapper;
import com.nordero.lkb.mapper.KmFileTextMapper;
import com.nordero.lkb.mapper.KmKnowledgeDcgMapper;
import com.nordero.lkb.mapper.KmKnowledgeMapper;
import com.nordero.lkb.service.IIdgCodeCourtService;
import com.nordero.lkb.service.IKmFileDcgService;
import com.nordero.lkb.service.IKmFileService;
import com.nordero.lkb.service.IKmFileTextService;
import com.nordero.lkb.service.IKmKnowledgeDcgService;
import com.nordero.lkb.service.IKmKnowledgeService;
import com.nordero.lkb.service.KbOpenApiService;
import com.nordero.lkb.service.RagBizApiService;
import com.nordero.lkb.util.BusinessException;
import com.nordero.lkb.util.FileProcessTask;
import com.nordero.lkb.util.FileValidatorUtil;
import com.nordero.lkb.util.HttpUtils;
import com.nordero.lkb.util.OcrTaskExecutor;
import com.nordero.lkb.util.QueryBuilder;
import com.nordero.lkb.util.RequestHeaderHandler;
import com.nordero.lkb.util.UUIDGenerator;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

/**
 * Extends ServiceImpl over KbOpenApiMapper and KmKnowledge, but does its work through the injected
 * per-entity mappers and services below.
 */
@Service("kbOpenApiService")
public class KbOpenApiServiceImpl extends ServiceImpl<KbOpenApiMapper, KmKnowledge> implements KbOpenApiService {
    private static final Logger log = LoggerFactory.getLogger(KbOpenApiServiceImpl.class);
    /**
     * One Jackson mapper builds the embedding and ranking request bodies and reads the embedding
     * response.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();
    @Value("${lkb.file.fileNameReplaces}")
    String fileNameReplaces;
    /**
     * Endpoint that mergeFiles posts the JSON file list and target name to.
     */
    @Value("${lkb.file.mergeFiles}")
    String mergeFiles;
    @Value("${lkb.url}")
    String kmUrl;
    @Autowired
    private IKmKnowledgeService kmKnowledgeService;
    @Autowired
    private KmKnowledgeMapper kmKnowledgeMapper;
    @Autowired
    private IKmKnowledgeDcgService kmKnowledgeDcgService;
    @Autowired
    private KmKnowledgeDcgMapper kmKnowledgeDcgMapper;
    @Autowired
    private IKmFileDcgService kmFileDcgService;
    @Autowired
    private KmFileDcgMapper kmFileDcgMapper;
    @Autowired
    private IKmFileService kmFileService;
    @Autowired
    private KmFileMapper kmFileMapper;
    @Autowired
    private IdgCaseMapper idgCaseMapper;
    @Autowired
    private IIdgCodeCourtService idgCodeCourtService;
    @Autowired
    private RequestHeaderHandler requestHeaderHandler;
    @Autowired
    private RagBizApiService ragBizApiService;
    /**
     * Service that turns the question text into vectors; its answer is read as a list of double
     * lists.
     */
    @Value("${rag.embeddingUrl}")
    private String embeddingUrl;
    /**
     * Service that scores each candidate chunk against the question; its ranking_scores must line
     * up one-to-one with the candidates sent.
     */
    @Value("${rag.rankingUrl}")
    private String rankingUrl;
    /**
     * Selects which ClientBase clientConfig hands out for the index searches.
     */
    @Value("${lkb.search.clientType}")
    private String clientType;
    @Autowired
    private ClientConfig clientConfig;
    @Value("${rag.fullTextIndex}")
    private String fullTextIndex;
    /**
     * Root for stored files, defaulting to uploads; a relative value is resolved against the
     * working directory.
     */
    @Value("${uploadPath:uploads}")
    private String uploadPath;
    @Autowired
    private IKmFileTextService kmFileTextService;
    @Autowired
    private KmFileTextMapper kmFileTextMapper;
    @Autowired
    private KmFileChunkMapper kmFileChunkMapper;
    @Autowired
    private FileProcessTask fileProcessTask;
    @Autowired
    private OcrTaskExecutor ocrTaskExecutor;

    /**
     * Resolves the upload root to an absolute, normalized path: a relative value such as uploads
     * becomes the canonical working directory from new File(".") plus uploads, while an absolute
     * value is only normalized.
     */
    public static String getUploadBasePath(String uploadPath) throws IOException {
        Path basePath = Paths.get(uploadPath);

        // 判断 uploadPath 是否为绝对路径，不是就转为项目相对路径（获取项目根目录 + 相对路径）
        if (!basePath.isAbsolute()) {
            String projectRoot = new File(".").getCanonicalPath();
            basePath = Paths.get(projectRoot, uploadPath);
        }

        // Normalizing folds "." and ".." segments, so the result can be compared with other
        // normalized paths, as deleteFile does when it passes this as the stop point for removing
        // directories.
        return basePath.normalize().toString();
    }

    /**
     * Turns a stored KmFile url back into a File. fileEdit stores absolute paths, which are used
     * as they are; a relative url is resolved under the upload root.
     */
    static File resolveFilePath(String uploadPath, String fileUrl) throws IOException {
        Path path = Paths.get(fileUrl);
        if (path.isAbsolute()) {
            return path.toFile();
        } else {
            String basePath = getUploadBasePath(uploadPath);
            return Paths.get(basePath, fileUrl).normalize().toFile();
        }
    }

    /**
     * Walks upward from dir, deleting each empty directory, and stops at the first non-empty one,
     * at stopAt, at a directory that does not exist, or when a delete fails. Example: after the
     * last file of uploads/b1 is removed, uploads/b1 is deleted, then dir becomes uploads, which
     * equals stopAt, so the root stays. File.equals compares path strings, so stopAt only halts
     * the walk when it is spelled the same way as dir's ancestors.
     */
    private static void deleteEmptyParentDirs(File dir, File stopAt) {
        while (dir != null && dir.exists() && !dir.equals(stopAt)) {
            File[] files = dir.listFiles();
            // A null from listFiles, which happens when the path is not a readable directory, is
            // handled the same as an empty listing.
            if (files == null || files.length == 0) {
                boolean deleted = dir.delete();
                if (!deleted) {
                    log.warn("目录删除失败: {}", dir.getAbsolutePath());
                    break;
                }
                dir = dir.getParentFile();
            } else {
                break;
            }
        }
    }

    /**
     * Creates the knowledge base for kmKnowledge.getBizId() under the single KmKnowledgeDcg whose
     * code is KB_LAW_FIRM, creating that group with type 10 on first use. A bizId that already has
     * a base throws. Tenant, user and bizType always come from the headers, so the values in the
     * body are overwritten.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public KmKnowledge addKb(KmKnowledge kmKnowledge) {
        String tenantId = requestHeaderHandler.getTenantId();
        String userId = requestHeaderHandler.getUserId();
        // The bizType header must parse as an integer; otherwise Integer.valueOf throws before
        // anything is written.
        Integer bizType = Integer.valueOf(requestHeaderHandler.getBizType());
        QueryWrapper<KmKnowledgeDcg> knowledgeDcgWrapper = new QueryWrapper<>();
        knowledgeDcgWrapper.eq("code", "KB_LAW_FIRM");
        // selectOne expects at most one group with this code. A group created below is part of the
        // same transaction, so a later failure rolls it back too.
        KmKnowledgeDcg knowledgeDcg = kmKnowledgeDcgMapper.selectOne(knowledgeDcgWrapper);
        if (knowledgeDcg == null) {
            knowledgeDcg = new KmKnowledgeDcg();
            knowledgeDcg.setTenantId(tenantId);
            knowledgeDcg.setUserId(userId);
            knowledgeDcg.setName("律师律所知识库");
            knowledgeDcg.setCode("KB_LAW_FIRM");
            knowledgeDcg.setType(10);
            knowledgeDcg.setRemark("律师律所知识库");
            kmKnowledgeDcgService.insertKmKnowledgeDcg(knowledgeDcg);
        }
        String bizId = kmKnowledge.getBizId();
        QueryWrapper<KmKnowledge> knowledgeWrapper = new QueryWrapper<>();
        knowledgeWrapper.eq("biz_id", bizId);
        KmKnowledge knowledge = kmKnowledgeMapper.selectOne(knowledgeWrapper);
        // bizId is treated as unique across bases; every lookup by biz_id in this class uses
        // selectOne.
        if (knowledge != null) {
            throw new RuntimeException("该业务知识库已存在");
        }
        // For a newly created group this reads the id that the insert above left on knowledgeDcg.
        kmKnowledge.setKnowledgeDcgId(knowledgeDcg.getId());
        kmKnowledge.setTenantId(tenantId);
        kmKnowledge.setUserId(userId);
        kmKnowledge.setBizType(bizType);
        kmKnowledgeService.insertKmKnowledge(kmKnowledge);
        return kmKnowledge;
    }

    /**
     * Deletes the base found by bizId and then, only if that row was removed, each of its
     * directories through deleteDcg, which in turn deletes their files from disk and database.
     * Everything runs in one transaction: a failure rolls back the rows, but files already removed
     * from disk stay removed.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public int deleteKb(String bizId) {
        QueryWrapper<KmKnowledge> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("biz_id", bizId);
        KmKnowledge kmKnowledge = kmKnowledgeMapper.selectOne(queryWrapper);
        if (kmKnowledge == null) {
            throw new RuntimeException("该业务知识库不存在");
        }
        int delete = kmKnowledgeMapper.deleteById(kmKnowledge.getId());
        if (delete > 0) {
            QueryWrapper<KmFileDcg> dcgWrapper = new QueryWrapper<>();
            dcgWrapper.eq("knowledge_id", kmKnowledge.getId());
            // Directories are keyed by knowledge_id rather than bizId, so they are still found
            // after the base row is gone.
            List<KmFileDcg> fileDcgs = kmFileDcgMapper.selectList(dcgWrapper);
            for (KmFileDcg fileDcg : fileDcgs) {
                deleteDcg(bizId, fileDcg.getId());
            }
        }
        return delete;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public KmKnowledge updateKb(KmKnowledge kmKnowledge) {
        kmKnowledgeService.updateKmKnowledge(kmKnowledge);
        return kmKnowledge;
    }

    @Override
    public KmKnowledge kbDetail(String id) {
        return kmKnowledgeMapper.selectById(id);
    }

    /**
     * Returns every knowledge base; the wrapper carries no conditions, so the fields of the
     * argument do not filter the result.
     */
    @Override
    public List<KmKnowledge> kbList(KmKnowledge kmKnowledge) {
        QueryWrapper<KmKnowledge> queryWrapper = new QueryWrapper<>();
        return kmKnowledgeMapper.selectList(queryWrapper);
    }

    /**
     * Attaches a directory to the base found by kmFileDcg.getBizId(), setting knowledgeId and the
     * header tenant and user. An unknown bizId throws instead of inserting.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public KmFileDcg addDcg(KmFileDcg kmFileDcg) {
        String tenantId = requestHeaderHandler.getTenantId();
        String userId = requestHeaderHandler.getUserId();
        String bizId = kmFileDcg.getBizId();
        QueryWrapper<KmKnowledge> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("biz_id", bizId);
        KmKnowledge knowledge = kmKnowledgeMapper.selectOne(queryWrapper);
        if (knowledge != null) {
            kmFileDcg.setKnowledgeId(knowledge.getId());
            kmFileDcg.setTenantId(tenantId);
            kmFileDcg.setUserId(userId);
            kmFileDcgService.insertKmFileDcg(kmFileDcg);
            return kmFileDcg;
        }
        throw new RuntimeException("该业务知识库不存在");
    }

    /**
     * Deletes the directory row and then each file whose file_dcg_id matches, through deleteFile.
     * bizId is only passed along. An unknown id deletes nothing further and returns 0.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public int deleteDcg(String bizId, String id) {
        int delete = kmFileDcgMapper.deleteById(id);
        if (delete > 0) {
            QueryWrapper<KmFile> fileWrapper = new QueryWrapper<>();
            fileWrapper.eq("file_dcg_id", id);
            List<KmFile> kmFiles = kmFileMapper.selectList(fileWrapper);
            for (KmFile kmFile : kmFiles) {
                deleteFile(bizId, kmFile.getId());
            }
        }
        return delete;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public KmFileDcg updateDcg(KmFileDcg kmFileDcg) {
        kmFileDcgService.updateKmFileDcg(kmFileDcg);
        return kmFileDcg;
    }

    @Override
    public KmFileDcg dcgDetail(String id) {
        return kmFileDcgMapper.selectById(id);
    }

    /**
     * Returns the directories of the base for kmFileDcg.getBizId(), each filled with its files
     * through setKmFiles. An unknown bizId yields an empty list, not an error, and each directory
     * costs one extra file query.
     */
    @Override
    public List<KmFileDcg> dcgList(KmFileDcg kmFileDcg) {
        List<KmFileDcg> fileDcgs = new ArrayList<>();
        QueryWrapper<KmKnowledge> knowledgeWrapper = new QueryWrapper<>();
        knowledgeWrapper.eq("biz_id", kmFileDcg.getBizId());
        KmKnowledge knowledge = kmKnowledgeMapper.selectOne(knowledgeWrapper);
        if (knowledge != null) {
            QueryWrapper<KmFileDcg> dcgWrapper = new QueryWrapper<>();
            dcgWrapper.eq("knowledge_id", knowledge.getId());
            fileDcgs = kmFileDcgMapper.selectList(dcgWrapper);
            for (KmFileDcg dcg : fileDcgs) {
                QueryWrapper<KmFile> fileWrapper = new QueryWrapper<>();
                fileWrapper.eq("file_dcg_id", dcg.getId());
                List<KmFile> kmFiles = kmFileMapper.selectList(fileWrapper);
                dcg.setKmFiles(kmFiles);
            }
        }
        return fileDcgs;
    }

    /**
     * Looks the directory up once and uploads each part through uploadSingleFileWithOcr. Invalid
     * or duplicate files come back null and are left out, so the result can be shorter than files.
     * The first exception stops the loop and is rethrown with the file's original name.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public List<KmFile> uploadFile(List<MultipartFile> files, String bizId, String fileDcgId, String fileName) {
        KmFileDcg kmFileDcg = kmFileDcgMapper.selectById(fileDcgId);
        if (kmFileDcg == null) {
            throw new BusinessException("该业务目录不存在");
        }
        List<KmFile> uploadedFiles = new ArrayList<>();
        for (MultipartFile file : files) {
            try {
                KmFile kmFile = uploadSingleFileWithOcr(file, bizId, fileDcgId, fileName, kmFileDcg);
                if (kmFile != null) {
                    uploadedFiles.add(kmFile);
                }
            } catch (Exception e) {
                log.error("文件上传失败: {}", file.getOriginalFilename(), e);
                throw new RuntimeException("文件上传失败：" + file.getOriginalFilename() + e);
            }
        }
        return uploadedFiles;
    }

    /**
     * Saves the file and its row, then runs OCR into the text store and records the outcome on the
     * row: status 1 with the page count on success, or status 2 with 0 pages when OCR throws. An
     * OCR failure is logged and absorbed, so the stored file and its row are kept.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW, rollbackFor = Exception.class)
    public KmFile uploadSingleFileWithOcr(MultipartFile file, String bizId, String fileDcgId, String fileName, KmFileDcg kmFileDcg) throws Exception {
        KmFile kmFile = prepareAndSaveFile(file, bizId, fileDcgId, fileName, kmFileDcg);
        if (kmFile == null) {
            return null; // 文件重复或无效，跳过
        }

        try {
            int pages = kmFileTextService.getOcrToSqlite(kmFile, file);
            kmFile.setPages((long) pages);
            kmFile.setStatus(1);
        } catch (Exception e) {
            log.error("OCR 失败", e);
            kmFile.setPages(0L);
            kmFile.setStatus(2); // OCR失败
        }

        // The update time is stored as text in the pattern yyyy-MM-dd HH:mm:ss.
        kmFile.setUpdateTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        kmFileMapper.updateById(kmFile);
        return kmFile;
    }

    /**
     * Turns one upload into a stored file plus a KmFile row, or returns null when the bytes fail
     * validation or identical content is already in the directory. The steps run in order: name
     * cleanup, validation, hashing, path checks, duplicate check, free-name search, disk write,
     * then fileEdit inserts the row.
     */
    public KmFile prepareAndSaveFile(MultipartFile file, String bizId, String fileDcgId, String fileName, KmFileDcg kmFileDcg) throws Exception {
        // Step 1: 文件名处理
        String effectiveFileName = StringUtils.isNotBlank(fileName) ? fileName : file.getOriginalFilename();
        // Keeps only the part after the last slash, so a client path such as a/b/c.pdf becomes
        // c.pdf. substringAfterLast returns an empty string when there is no slash, and
        // defaultIfEmpty then keeps the whole name.
        effectiveFileName = StringUtils.defaultIfEmpty(
                StringUtils.substringAfterLast(effectiveFileName, "/"),
                effectiveFileName
        );

        // fileSuffix stays empty when the name has no dot or its only dot is the first character,
        // and validation then receives the empty suffix.
        String fileSuffix = "";
        if (effectiveFileName != null) {
            int dotIndex = effectiveFileName.lastIndexOf(".");
            // Only the part before the last dot is cleaned, and the extension keeps its
            // characters. Example: 'my report(1).PDF' becomes 'my_report_1_.PDF' with suffix PDF.
            if (dotIndex > 0) {
                String namePart = effectiveFileName.substring(0, dotIndex);
                String extPart = effectiveFileName.substring(dotIndex);
                // 保留中文、字母、数字、下划线，其它替换为下划线
                namePart = namePart.replaceAll("[^a-zA-Z0-9\\u4e00-\\u9fa5]", "_");
                effectiveFileName = namePart + extPart;
                fileSuffix = extPart.substring(1);
            }
        }

        // Step 2: 读取文件内容并校验
        byte[] fileBytes = file.getBytes();
        // FileValidatorUtil decides from the bytes and the suffix; a rejected file returns null
        // before anything is written or inserted.
        if (!FileValidatorUtil.isValidFile(fileBytes, fileSuffix)) {
            log.warn("无效或破损文件，跳过上传: {}", effectiveFileName);
            return null;
        }

        // Step 3: 计算 MD5
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(fileBytes);
        // The lowercase hex MD5 of the whole content is stored on the row and serves as the
        // duplicate key within a directory.
        String md5 = Hex.encodeHexString(md.digest());

        // Repeats the resolution done by getUploadBasePath: a relative uploadPath is placed under
        // the working directory.
        Path basePath = Paths.get(uploadPath);
        if (!basePath.isAbsolute()) {
            String projectRoot = new File(".").getCanonicalPath();
            basePath = Paths.get(projectRoot, uploadPath);
        }

        basePath = basePath.normalize();
        // bizId becomes a subdirectory of the root. After normalize, a value such as ../x lies
        // outside basePath, fails startsWith and is rejected before anything is written.
        Path bizPath = basePath.resolve(bizId).normalize();
        if (!bizPath.startsWith(basePath)) {
            throw new BusinessException("非法的业务标识: " + bizId);
        }
        // The file must land directly inside bizPath; a name that normalizes to another parent
        // fails the getParent check. Example: bizPath uploads/b1 with the name a.pdf gives
        // uploads/b1/a.pdf, whose parent equals bizPath.
        Path targetPath = bizPath.resolve(effectiveFileName).normalize();
        if (!bizPath.equals(targetPath.getParent())) {
            throw new BusinessException("非法的文件名: " + effectiveFileName);
        }
        File bizDir = bizPath.toFile();
        // mkdirs also creates a missing root. A directory that cannot be created shows up as an
        // exception from the FileOutputStream below.
        if (!bizDir.exists()) {
            bizDir.mkdirs();
        }

        // Step 4: 判断文件是否已存在（按目录和 md5），重复的文件不写盘
        KmFile existing = kmFileMapper.selectOne(new QueryWrapper<KmFile>()
                .eq("file_dcg_id", kmFileDcg.getId())
                .eq("md5", md5));
        // Duplicates are detected per directory only, so the same bytes uploaded into another
        // directory get their own copy and row.
        if (existing != null) {
            log.info("文件重复，跳过上传: {}", effectiveFileName);
            return null;
        }

        // 不计后缀同名的文件已在业务目录中时加序号，不覆盖其它记录的文件（删除按 baseName.* 匹配，图片另存同名 PDF）
        String namePart = StringUtils.substringBeforeLast(effectiveFileName, ".");
        // extPart keeps the dot, for example '.pdf'. For a name without a dot, substringBeforeLast
        // returns the whole name and extPart is empty.
        String extPart = effectiveFileName.substring(namePart.length());
        // Existing names are cut before their last dot, so report.pdf and report.png both block
        // the base name report whatever the new file's extension.
        Set<String> usedNames = Arrays.stream(bizDir.list()).map(name -> StringUtils.substringBeforeLast(name, ".")).collect(Collectors.toSet());
        String baseName = namePart;
        // Tries namePart, then namePart_1, namePart_2 and so on until a base name is free.
        // Example: with report.pdf and report_1.png present, an upload named report.pdf is stored
        // as report_2.pdf.
        for (int i = 1; usedNames.contains(baseName); i++) {
            baseName = namePart + "_" + i;
        }
        effectiveFileName = baseName + extPart;
        File targetFile = bizPath.resolve(effectiveFileName).toFile();
        // Writes the bytes already read for hashing rather than reading the upload again;
        // try-with-resources closes the stream even when write throws.
        try (FileOutputStream fos = new FileOutputStream(targetFile)) {
            fos.write(fileBytes);
        }

        // Step 5: 保存数据库记录
        return fileEdit(bizId, kmFileDcg, effectiveFileName, targetFile, md5);
    }

    /**
     * Builds and inserts the KmFile row for a file already on disk. An image is also rendered into
     * a one-page PDF beside it, and the row then points at the PDF; if conversion fails, the row
     * keeps the image. Every failure, including a missing knowledge base, is wrapped in a
     * RuntimeException so the caller's transaction rolls back.
     */
    private KmFile fileEdit(String bizId, KmFileDcg kmFileDcg, String fileName, File fileOnDisk, String md5) {
        try {
            // 提取文件后缀
            String fileSuffix = StringUtils.substringAfterLast(fileName, ".");

            // 查询知识库信息
            KmKnowledge knowledge = kmKnowledgeMapper.selectById(kmFileDcg.getKnowledgeId());
            // The directory's knowledgeId must still point at an existing base; otherwise no row
            // is inserted.
            if (knowledge == null) {
                throw new RuntimeException("该业务知识库不存在");
            }

            // 构建 KmFile 对象
            KmFile kmFile = new KmFile();
            kmFile.setFileDcgId(kmFileDcg.getId());
            kmFile.setName(fileName);
            // The absolute path is stored, so resolveFilePath later takes its absolute branch for
            // this row.
            kmFile.setUrl(fileOnDisk.getAbsolutePath()); // 本地路径
            kmFile.setMd5(md5); // 使用MD5值做标识
            kmFile.setType(fileSuffix);
            kmFile.setPages(0L);
            // size is the length of the original upload, even when the row is switched to the PDF
            // below.
            kmFile.setSize(fileOnDisk.length());

            if (isImageFile(fileName)) {
                // 生成 PDF 文件路径（同目录，同主文件名）
                String pdfFileName = fileName.replaceAll("\\.[^.]+$", ".pdf");
                Path pdfPath = fileOnDisk.toPath().getParent().resolve(pdfFileName);
                try (PDDocument document = new PDDocument();
                     InputStream imageStream = new FileInputStream(fileOnDisk)) {

                    BufferedImage image = ImageIO.read(imageStream);
                    // The page is sized to the image in pixels, so one pixel becomes one PDF point
                    // and drawing at 0,0 fills the page. ImageIO.read returns null for formats it
                    // cannot decode, and the resulting exception lands in the catch below.
                    PDPage page = new PDPage(new PDRectangle(image.getWidth(), image.getHeight()));
                    document.addPage(page);

                    // LosslessFactory embeds the pixels without lossy compression.
                    PDImageXObject pdImage = LosslessFactory.createFromImage(document, image);
                    try (PDPageContentStream contentStream = new PDPageContentStream(document, page)) {
                        contentStream.drawImage(pdImage, 0, 0);
                    }

                    // The PDF is saved before the row fields change, so a failed save leaves url
                    // and name pointing at the image.
                    document.save(pdfPath.toString());

                    // 更新 kmFile 中的路径和名称为 PDF
                    kmFile.setUrl(pdfPath.toString());
                    kmFile.setName(pdfFileName);
                } catch (Exception e) {
                    // 转换失败时保留图片路径
                    log.warn("图片转 PDF 失败", e);
                }
            }

            kmFileService.insertKmFile(kmFile);
            return kmFile;
        } catch (Exception e) {
            log.error("文件编辑异常", e);
            throw new RuntimeException("文件编辑失败", e);
        }
    }


    /**
     * Compares the extension, lowercased, with a fixed list of five formats. A name with no dot
     * gives an empty extension and returns false.
     */
    private boolean isImageFile(String fileName) {
        String ext = StringUtils.substringAfterLast(fileName, ".").toLowerCase();
        return Arrays.asList("png", "jpg", "jpeg", "bmp", "gif").contains(ext);
    }

    /**
     * Removes the file's disk copies, the directories this leaves empty up to the upload root, its
     * text and chunk rows, and finally its KmFile row. Disk work happens first, so if a later
     * database step fails the rows are rolled back but the deleted files stay gone.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public int deleteFile(String bizId, String id) {
        KmFile kmFile = kmFileMapper.selectById(id);
        if (kmFile == null) {
            throw new RuntimeException("文件不存在，无法删除");
        }
        try {
            // Step 1: 解析目标文件路径
            File file = resolveFilePath(uploadPath, kmFile.getUrl()); // 示例原路径为 uploads/xxx.pdf 或绝对路径
            File parentDir = file.getParentFile(); // 目录
            String fileName = file.getName();
            // baseName is everything before the last dot: report_2.pdf gives report_2.
            String baseName = fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf('.')) : fileName;

            // Step 2: 删除所有 baseName.* 格式的文件（如 pdf、xlsx）
            File[] matchingFiles = parentDir.listFiles((dir, name) -> name.startsWith(baseName + "."));
            // listFiles returns null when the directory is gone or unreadable, and in that case
            // there is nothing to delete.
            if (matchingFiles != null) {
                for (File f : matchingFiles) {
                    if (f.exists() && !f.delete()) {
                        log.warn("文件删除失败: {}", f.getAbsolutePath());
                    }
                }
            }

            // Step 3: 逐级向上删除空的父目录
            deleteEmptyParentDirs(parentDir, new File(getUploadBasePath(uploadPath)));

            // Step 4: 删除 OCR 和分块表记录
            QueryWrapper wrapper = new QueryWrapper();
            // One wrapper on file_id is reused for both the text table and the chunk table, which
            // both key their rows by file_id.
            wrapper.eq("file_id", id);
            kmFileTextMapper.delete(wrapper);

            kmFileChunkMapper.delete(wrapper);

            // Step 5: 删除数据库记录
            return kmFileMapper.deleteById(id);
        } catch (Exception e) {
            // Every failure, including an IOException from path resolution, becomes a
            // RuntimeException, which triggers rollback under rollbackFor.
            log.error("删除文件异常", e);
            throw new RuntimeException("删除文件失败", e);
        }
    }

    /**
     * Deletes a comma-separated list of ids and sums the rows removed. distinct drops repeats so a
     * repeated id cannot fail the lookup after its first deletion. Example: 'a,b,a' becomes [a,b];
     * if only a exists, selectBatchIds returns one row, 1 < 2, and nothing is deleted. An empty
     * ids string splits into one empty id, which is not found, so it throws.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public int deleteBatchFile(String bizId, String ids) {
        int delete = 0;
        String[] idArray = Arrays.stream(ids.split(",")).distinct().toArray(String[]::new);
        // Every id is looked up first: a missing one found after some files left the disk would roll
        // back their rows, but not bring the files back.
        if (kmFileMapper.selectBatchIds(Arrays.asList(idArray)).size() < idArray.length) {
            throw new RuntimeException("文件不存在，无法删除");
        }
        for (String id : idArray) {
            delete += this.deleteFile(bizId, id);
        }
        return delete;
    }

    /**
     * Forces status 1 before delegating, so any status sent by the caller is overwritten.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public KmFile updateFile(KmFile kmFile) {
        kmFile.setStatus(1);
        kmFileService.updateKmFile(kmFile);
        return kmFile;
    }

    @Override
    public KmFile fileDetail(String id) {
        return kmFileMapper.selectById(id);
    }

    /**
     * Lists the files of one directory by fileDcgId; the other fields of kmFile play no part.
     */
    @Override
    public List<KmFile> fileList(KmFile kmFile) {
        QueryWrapper<KmFile> fileWrapper = new QueryWrapper<>();
        fileWrapper.eq("file_dcg_id", kmFile.getFileDcgId());
        return kmFileMapper.selectList(fileWrapper);
    }

    /**
     * Pages through the files of every directory of the base for kmFile.getBizId(), optionally
     * narrowed by name. The page object comes from the request, and when the base has no
     * directories that object is returned without a query.
     */
    @Override
    public IPage<KmFile> filePageList(KmFile kmFile) {
        QueryWrapper<KmKnowledge> knowledgeWrapper = new QueryWrapper<>();
        knowledgeWrapper.eq("biz_id", kmFile.getBizId());
        KmKnowledge knowledge = kmKnowledgeMapper.selectOne(knowledgeWrapper);
        if (knowledge == null) {
            throw new RuntimeException("该业务知识库不存在");
        }
        QueryWrapper<KmFileDcg> fileDcgWrapper = new QueryWrapper<>();
        fileDcgWrapper.eq("knowledge_id", knowledge.getId());
        List<KmFileDcg> fileDcgs = kmFileDcgMapper.selectList(fileDcgWrapper);
        QueryWrapper<KmFile> fileWrapper = new QueryWrapper<>();
        if (kmFile.getName() != null && !kmFile.getName().isEmpty()) {
            fileWrapper.like("name", "%" + kmFile.getName() + "%");
        }
        // 知识库还没有目录时也没有文件，返回空页
        if (fileDcgs.isEmpty()) {
            return kmFile.getPage();
        }
        List<String> fileDcgIds = fileDcgs.stream().map(KmFileDcg::getId).collect(Collectors.toList());
        // in() with the directory ids limits the page to this base; the no-directory case returned
        // above before any in() was built.
        fileWrapper.in("file_dcg_id", fileDcgIds);
        return kmFileMapper.selectPage(kmFile.getPage(), fileWrapper);
    }

    /**
     * Answers a question from the index: embed the question, search once per returned vector, have
     * the ranking service score the hits, then sort and label them. response holds the body text
     * of the first two chunks as '[1] : ...' lines, source_documents holds every labelled chunk,
     * and source_documents_paged holds a 0 for each. params must contain question; biz_id,
     * knowledge_tree_name, excludeMaterialKey and sort shape the search and the ordering.
     */
    @Override
    public JSONObject recall(Map<String, Object> params) {
        JSONObject jsonObject = new JSONObject();
        // A missing question key throws here, before the try and before any remote call.
        String question = params.get("question").toString();
        StringBuffer response = new StringBuffer();
        List<String> source_documents = new ArrayList<>();
        List<Integer> source_documents_paged = new ArrayList<>();
        try {
            // The embedding and ranking bodies use only the part of the question before any $$ or
            // && marker, while the full question still drives the search clauses and kNN filters.
            String embeddingResponse = HttpUtils.httpPost(embeddingUrl, createEmbeddingParams(params));
            List<List<Double>> vectorList = jsonToListOfDouble(embeddingResponse);
            List<Map<String, Object>> esList = processVectorsBiz(vectorList,params);
            String rankingResponse = HttpUtils.httpPost(rankingUrl, createRankingParams(params, esList));
            JSONObject rankingJsonObject = JSONObject.parseObject(rankingResponse);
            // A ranking response without ranking_scores gives null, which
            // rankAndPackageResultsRecall turns into an empty result.
            JSONArray rankingScoresJsonArray = rankingJsonObject.getJSONArray("ranking_scores");
            List<Map<String, Object>> maps = rankAndPackageResultsRecall(params, esList, rankingScoresJsonArray);
            for (Map<String, Object> map : maps) {
                source_documents.add(map.get("chunk_txt").toString());
                source_documents_paged.add(0);
            }
            // extractBetweenDoubleNewlines keeps the text between the first two blank lines. For a
            // chunk shaped '出处 [1] a.pdf,第3页：\n\nbody\n\n相关度 0.9\n\n', that text is body, so the
            // header and score are dropped. When the body itself contains a blank line, only its
            // first paragraph is kept.
            for (int i = 0; i < 2 && i < source_documents.size(); i++) {
                response.append("[").append(i + 1).append("] : ").append(extractBetweenDoubleNewlines(source_documents.get(i))).append("\n");
            }
            jsonObject.put("question", question);
            jsonObject.put("response", response);
            jsonObject.put("source_documents", source_documents);
            jsonObject.put("source_documents_paged", source_documents_paged);
        } catch (Exception e) {
            log.error("Error during chunking process", e.getMessage());
            throw new RuntimeException("Failed to process chunks", e);
        }
        return jsonObject;
    }

    /**
     * Follows the same pipeline as recall, but the search comes from buildQueryByDcg, which adds
     * one doc_id clause for each file of params dcgId and does not parse hints in the bool part.
     */
    @Override
    public JSONObject recallByDcg(Map<String, Object> params) {
        JSONObject jsonObject = new JSONObject();
        String question = params.get("question").toString();
        StringBuffer response = new StringBuffer();
        List<String> source_documents = new ArrayList<>();
        List<Integer> source_documents_paged = new ArrayList<>();
        try {
            String embeddingResponse = HttpUtils.httpPost(embeddingUrl, createEmbeddingParams(params));
            List<List<Double>> vectorList = jsonToListOfDouble(embeddingResponse);
            List<Map<String, Object>> esList = processVectorsBizByDcg(vectorList,params);
            String rankingResponse = HttpUtils.httpPost(rankingUrl, createRankingParams(params, esList));
            JSONObject rankingJsonObject = JSONObject.parseObject(rankingResponse);
            JSONArray rankingScoresJsonArray = rankingJsonObject.getJSONArray("ranking_scores");
            List<Map<String, Object>> maps = rankAndPackageResultsRecall(params, esList, rankingScoresJsonArray);
            for (Map<String, Object> map : maps) {
                source_documents.add(map.get("chunk_txt").toString());
                source_documents_paged.add(0);
            }
            for (int i = 0; i < 2 && i < source_documents.size(); i++) {
                response.append("[").append(i + 1).append("] : ").append(extractBetweenDoubleNewlines(source_documents.get(i))).append("\n");
            }
            jsonObject.put("question", question);
            jsonObject.put("response", response);
            jsonObject.put("source_documents", source_documents);
            jsonObject.put("source_documents_paged", source_documents_paged);
        } catch (Exception e) {
            log.error("Error during chunking process", e.getMessage());
            throw new RuntimeException("Failed to process chunks", e);
        }
        return jsonObject;
    }

    /**
     * Builds {"text_list":[question]} with the question cut at the first $$ and then at the first
     * &&. Example: 'lease term$$Contract A' sends 'lease term'.
     */
    private String createEmbeddingParams(Map<String, Object> params) {
        try {
            Map<String, Object> embeddingParams = new HashMap<>();
            String question = params.get("question").toString();
            if (question.contains("$$")) {
                question = question.substring(0, question.indexOf("$$"));
            }
            if (question.contains("&&")) {
                question = question.substring(0, question.indexOf("&&"));
            }
            embeddingParams.put("text_list", new String[]{question});
            return objectMapper.writeValueAsString(embeddingParams);
        } catch (JsonProcessingException e) {
            log.error("Error during chunking process", e.getMessage());
            throw new RuntimeException("Failed to process chunks", e);
        }
    }

    /**
     * Expects a bare JSON array of vectors such as [[0.1,0.2]]; any other shape throws.
     */
    private List<List<Double>> jsonToListOfDouble(String jsonString) throws IOException {
        return objectMapper.readValue(jsonString, new TypeReference<List<List<Double>>>() {
        });
    }

    /**
     * Runs one search per vector against a fixed index and flattens all hits into maps with a
     * single chunk_txt key. Hits from different vectors are appended in turn, so the same chunk
     * can appear more than once. The client is disconnected in finally, also after an exception.
     */
    private List<Map<String, Object>> processVectorsBiz(List<List<Double>> vectorList, Map<String, Object> params) {
        List<Map<String, Object>> esList = new ArrayList<>();
        ClientBase clientBase = clientConfig.getClient(clientType);
        try {
            String index = "rag_320500_2024";
            for (List<Double> vector : vectorList) {
                String esResponse = clientBase.executeQuery(index, buildQuery(params, vector));
                JSONObject jsonObject = JSONObject.parseObject(esResponse);
                // A response with an error key or without hits is skipped rather than treated as a
                // failure.
                if (isQuerySuccessful(jsonObject)) {
                    JSONArray jsonArray = jsonObject.getJSONObject("hits").getJSONArray("hits");
                    for (int i = 0; i < jsonArray.size(); i++) {
                        JSONObject hit = jsonArray.getJSONObject(i);
                        JSONObject source = hit.getJSONObject("_source");
                        String fileNameKwd = source.getString("file_name_txt");
                        String pageNumInt = source.getString("page_num_int");
                        // Later steps depend on this layout: getVCandidate cuts at the first '：',
                        // extractBetweenDoubleNewlines at the blank lines, and the $$ reordering
                        // takes the file name up to the first comma, so a file name that contains
                        // a comma is cut there.
                        String chunkTxt = fileNameKwd + ",第" + pageNumInt + "页：\n\n" + source.getString("chunk_txt");
                        Map<String, Object> map = new HashMap<>();
                        map.put("chunk_txt", chunkTxt);
                        esList.add(map);
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (clientBase != null) {
                clientBase.disconnect();
            }
        }
        return esList;
    }

    /**
     * Same as processVectorsBiz except that each search body comes from buildQueryByDcg.
     */
    private List<Map<String, Object>> processVectorsBizByDcg(List<List<Double>> vectorList, Map<String, Object> params) {
        List<Map<String, Object>> esList = new ArrayList<>();
        ClientBase clientBase = clientConfig.getClient(clientType);
        try {
            String index = "rag_320500_2024";
            for (List<Double> vector : vectorList) {
                String esResponse = clientBase.executeQuery(index, buildQueryByDcg(params, vector));
                JSONObject jsonObject = JSONObject.parseObject(esResponse);
                if (isQuerySuccessful(jsonObject)) {
                    JSONArray jsonArray = jsonObject.getJSONObject("hits").getJSONArray("hits");
                    for (int i = 0; i < jsonArray.size(); i++) {
                        JSONObject hit = jsonArray.getJSONObject(i);
                        JSONObject source = hit.getJSONObject("_source");
                        String fileNameKwd = source.getString("file_name_txt");
                        String pageNumInt = source.getString("page_num_int");
                        String chunkTxt = fileNameKwd + ",第" + pageNumInt + "页：\n\n" + source.getString("chunk_txt");
                        Map<String, Object> map = new HashMap<>();
                        map.put("chunk_txt", chunkTxt);
                        esList.add(map);
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (clientBase != null) {
                clientBase.disconnect();
            }
        }
        return esList;
    }

    /**
     * Builds the search body for one vector: a bool query whose must part pins biz_id, kd_id (the
     * MD5 hex of knowledge_tree_name) and status_kwd 1 and matches chunk_txt, plus a kNN part
     * filtered by buildKnnFilters. The question may carry hints: text$$name1$$name2 adds should
     * match_phrase clauses on file_name_txt, and text&&id1&&id2 adds should term clauses on
     * doc_id. When both markers appear, $$ is used.
     */
    private String buildQuery(Map<String, Object> params, List<Double> vector) {
        List<Map<String, Object>> mustClauses = new ArrayList<>();
        List<Map<String, Object>> shouldClauses = new ArrayList<>();
        List<Map<String, Object>> mustNotClauses = new ArrayList<>();
        String bizId = (String) params.get("biz_id");
        String knowledgeTreeName = (String) params.get("knowledge_tree_name");
        mustClauses.add(Collections.singletonMap("term", Collections.singletonMap("biz_id", bizId)));
        mustClauses.add(Collections.singletonMap("term", Collections.singletonMap("kd_id", DigestUtils.md5Hex(knowledgeTreeName))));
        mustClauses.add(Collections.singletonMap("term", Collections.singletonMap("status_kwd", 1)));

        String question = params.get("question").toString();
        if (question.contains("$$")) {
            // Example: 'lease term$$Contract A$$' splits into ['lease term','Contract A'] because
            // split drops trailing empty strings. 'lease term' must match chunk_txt, 'Contract A'
            // becomes a should phrase, and blank parts are skipped.
            String[] parts = question.split("\\$\\$");
            mustClauses.add(Collections.singletonMap("match", Collections.singletonMap("chunk_txt", parts[0])));
            for (int i = 1; i < parts.length; i++) {
                if (!parts[i].trim().isEmpty()) {
                    Map<String, Object> matchMap = new HashMap<>();
                    matchMap.put("match_phrase", Collections.singletonMap("file_name_txt", parts[i].trim()));
                    shouldClauses.add(matchMap);
                }
            }
        } else if (question.contains("&&")) {
            // Same shape for ids: 'lease term&&f1&& f2' gives a must match on 'lease term' and
            // should terms doc_id f1 and f2 after trimming.
            String[] parts = question.split("&&");
            mustClauses.add(Collections.singletonMap("match", Collections.singletonMap("chunk_txt", parts[0])));
            for (int i = 1; i < parts.length; i++) {
                if (!parts[i].trim().isEmpty()) {
                    Map<String, Object> matchMap = new HashMap<>();
                    matchMap.put("term", Collections.singletonMap("doc_id", parts[i].trim()));
                    shouldClauses.add(matchMap);
                }
            }
        } else {
            mustClauses.add(Collections.singletonMap("match", Collections.singletonMap("chunk_txt", question)));
        }

        QueryBuilder queryBuilder = new QueryBuilder();

        // excludeMaterialKey is a semicolon-separated list of file-name phrases, each becoming a
        // must_not match_phrase on file_name_txt; 'a;b' excludes both. Values that are not
        // strings, or are empty, are ignored.
        Object excludeMaterialKeyObject = params.get("excludeMaterialKey");
        if (excludeMaterialKeyObject != null && excludeMaterialKeyObject instanceof String && !((String) excludeMaterialKeyObject).isEmpty()) {
            String excludeMaterialKeyString = (String) excludeMaterialKeyObject;
            String[] excludeMaterialKey = excludeMaterialKeyString.split(";");

            for (String key : excludeMaterialKey) {
                Map<String, Object> mustNotMap = new HashMap<>();
                mustNotMap.put("match_phrase", Collections.singletonMap("file_name_txt", key));
                mustNotClauses.add(mustNotMap);
            }

        }

        queryBuilder.boolMustWithShouldQuery(mustClauses, shouldClauses, mustNotClauses);
        List<Map<String, Object>> filters = buildKnnFilters(params);
        // The vector field is named from the vector's length, and the kNN part uses its own filter
        // list from buildKnnFilters rather than the bool clauses.
        queryBuilder.knnQuery(getVectorField(vector), vector, 10, 100, filters);
        log.info(queryBuilder.build());
        return queryBuilder.build();
    }

    /**
     * Like buildQuery but without hint parsing or exclusions in the bool part: the whole question
     * must match chunk_txt, and every file currently in params dcgId adds a should term on doc_id
     * equal to the file id. dcgId is required, and a directory with no files adds no should
     * clauses. buildKnnFilters still applies any $$ or && hints to the kNN part.
     */
    private String buildQueryByDcg(Map<String, Object> params, List<Double> vector) {
        List<Map<String, Object>> mustClauses = new ArrayList<>();
        List<Map<String, Object>> shouldClauses = new ArrayList<>();
        List<Map<String, Object>> mustNotClauses = new ArrayList<>();
        String bizId = (String) params.get("biz_id");
        String knowledgeTreeName = (String) params.get("knowledge_tree_name");
        mustClauses.add(Collections.singletonMap("term", Collections.singletonMap("biz_id", bizId)));
        mustClauses.add(Collections.singletonMap("term", Collections.singletonMap("kd_id", DigestUtils.md5Hex(knowledgeTreeName))));
        mustClauses.add(Collections.singletonMap("term", Collections.singletonMap("status_kwd", 1)));

        String question = params.get("question").toString();

        mustClauses.add(Collections.singletonMap("match", Collections.singletonMap("chunk_txt", question)));

        String dcgId = params.get("dcgId").toString();
        QueryWrapper<KmFile> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("file_dcg_id", dcgId);
        List<KmFile> kmFiles = kmFileMapper.selectList(queryWrapper);
        for (KmFile kmFile : kmFiles) {
            Map<String, Object> matchMap = new HashMap<>();
            matchMap.put("term", Collections.singletonMap("doc_id", kmFile.getId()));
            shouldClauses.add(matchMap);
        }


        QueryBuilder queryBuilder = new QueryBuilder();
        queryBuilder.boolMustWithShouldQuery(mustClauses, shouldClauses, mustNotClauses);
        List<Map<String, Object>> filters = buildKnnFilters(params);
        queryBuilder.knnQuery(getVectorField(vector), vector, 10, 100, filters);
        log.info(queryBuilder.build());
        return queryBuilder.build();
    }

    /**
     * Derives the field from the vector's dimension, so a vector of length 768 gives q_768_vec,
     * and an empty vector gives null.
     */
    public String getVectorField(List<Double> vector) {
        String vectorField = null;
        if (!vector.isEmpty()) {
            vectorField = "q_" + vector.size() + "_vec";
        }
        return vectorField;
    }

    /**
     * Turns params into kNN filters: knowledge_tree_name becomes a kd_id term on its MD5 hex,
     * biz_id becomes a biz_id term, and the question's $$ or && hints become one bool should
     * group. Other keys are ignored, and a status_kwd 1 term is always added last. Example: biz_id
     * b1 and question 'x&&f1' give a biz_id term, a should group with doc_id f1, and the status
     * term, the first two in the map's iteration order.
     */
    private List<Map<String, Object>> buildKnnFilters(Map<String, Object> params) {
        List<Map<String, Object>> filters = new ArrayList<>();

        for (Map.Entry<String, Object> entry : params.entrySet()) {
            String key = entry.getKey();
            // Every value must be non-null because each one is turned into a string; empty strings
            // are skipped.
            String value = entry.getValue().toString();
            if ("".equals(value)) {
                continue;
            }
            if ("knowledge_tree_name".equals(key)) {
                filters.add(Collections.singletonMap("term", Collections.singletonMap("kd_id", DigestUtils.md5Hex(value))));
            } else if ("question".equals(key)) {
                List<Map<String, Object>> shouldClauses = new ArrayList<>();
                if (value.contains("$$")) {
                    String[] parts = value.split("\\$\\$");
                    for (int i = 1; i < parts.length; i++) {
                        String part = parts[i];
                        if (!part.trim().isEmpty()) {
                            Map<String, Object> matchMap = new HashMap<>();
                            matchMap.put("match_phrase", Collections.singletonMap("file_name_txt", parts[i].trim()));
                            shouldClauses.add(matchMap);
                        }
                    }
                } else if (value.contains("&&")) {
                    String[] parts = value.split("&&");
                    for (int i = 1; i < parts.length; i++) {
                        String part = parts[i];
                        if (!part.trim().isEmpty()) {
                            Map<String, Object> matchMap = new HashMap<>();
                            matchMap.put("term", Collections.singletonMap("doc_id", parts[i].trim()));
                            shouldClauses.add(matchMap);
                        }
                    }
                }
                if (!shouldClauses.isEmpty()) {
                    // Wrapping the hints in a bool should means a kNN hit has to meet at least one
                    // of the hints, not all of them.
                    filters.add(Collections.singletonMap("bool", Collections.singletonMap("should", shouldClauses)));
                }
            } else if ("biz_id".equals(key)) {
                filters.add(Collections.singletonMap("term", Collections.singletonMap("biz_id", value)));
            }
        }

        filters.add(Collections.singletonMap("term", Collections.singletonMap("status_kwd", 1)));

        return filters;
    }

    /**
     * A response is usable only when it has no error key and has a hits key; the caller then reads
     * hits.hits.
     */
    private boolean isQuerySuccessful(JSONObject jsonObject) {
        if (jsonObject.containsKey("error")) {
            return false;
        }
        return jsonObject.containsKey("hits");
    }

    /**
     * Sends {query, candidate}, where query is the question cut at the hint markers as for
     * embedding and candidate lists the chunk bodies in esList order. The scores are matched back
     * to the hits by that position.
     */
    private String createRankingParams(Map<String, Object> params, List<Map<String, Object>> esList) {
        try {
            Map<String, Object> rankingParams = new HashMap<>();
            String question = params.get("question").toString();
            if (question.contains("$$")) {
                question = question.substring(0, question.indexOf("$$"));
            }
            if (question.contains("&&")) {
                question = question.substring(0, question.indexOf("&&"));
            }
            rankingParams.put("query", question);
            rankingParams.put("candidate", getVCandidate(esList));
            return objectMapper.writeValueAsString(rankingParams);
        } catch (JsonProcessingException e) {
            log.error("Error during chunking process", e.getMessage());
            throw new RuntimeException("Failed to process chunks", e);
        }
    }

    /**
     * Drops the file-and-page header by taking the text after the first '：', trimmed, so
     * 'a.pdf,第2页：\n\nbody' yields 'body'. A chunk without that colon is sent as an empty string,
     * which keeps positions aligned.
     */
    private List<String> getVCandidate(List<Map<String, Object>> esList) {
        return esList.stream().map(m -> {
            String chunkTxt = m.get("chunk_txt").toString();
            int index = chunkTxt.indexOf("：");
            return index != -1 ? chunkTxt.substring(index + 1).trim() : "";
        }).collect(Collectors.toList());
    }

    /**
     * Pairs each hit with the score at the same index. No hits, missing scores or a count mismatch
     * return an empty list rather than a wrong pairing, and scores that are not numbers count as
     * 0.0.
     */
    private List<Map<String, Object>> rankAndPackageResultsRecall(Map<String, Object> params, List<Map<String, Object>> esList, JSONArray rankingScoresJsonArray) {
        if (esList.isEmpty() || rankingScoresJsonArray == null) {
            return Collections.emptyList();
        }

        List<Double> scoreList = rankingScoresJsonArray.stream().map(item -> item instanceof Number ? ((Number) item).doubleValue() : 0.0).collect(Collectors.toList());

        if (esList.size() != scoreList.size()) {
            log.warn("Mismatch in lengths of text and score lists");
            return Collections.emptyList();
        }

        return createCombinedListRecall(params, esList, scoreList);
    }

    /**
     * Copies each hit with its score and original index, sorts by score from high to low, then
     * labels the chunks. With sort 'open', the default, it appends a relevance line, reorders when
     * there are $$ file hints, and then adds the '出处 [n] ' prefix by final position. Any other
     * sort value adds the prefix and the score in one pass.
     */
    private List<Map<String, Object>> createCombinedListRecall(Map<String, Object> params, List<Map<String, Object>> esList, List<Double> scoreList) {
        // 1. 创建带索引的临时对象
        List<Map<String, Object>> indexedList = IntStream.range(0, esList.size()).mapToObj(i -> {
            // Each map is copied, so the maps in esList are not changed.
            Map<String, Object> item = new HashMap<>(esList.get(i));
            double score = scoreList.get(i);
            item.put("score", score);
            item.put("originalIndex", i); // 记录原始位置
            return item;
        }).sorted(Comparator.comparingDouble((Map<String, Object> m) -> {
            Object scoreObj = m.get("score");
            // Scores were stored as Double just above, so the 0 fallback is not reached for these
            // items. Equal scores keep their hit order because sorted is stable on an ordered
            // stream.
            return scoreObj instanceof Double ? (double) scoreObj : 0;
        }).reversed()).collect(Collectors.toList());

        String sort = params.getOrDefault("sort", "open").toString();
        if ("open".equals(sort)) {
            IntStream.range(0, indexedList.size()).forEach(i -> {
                    Map<String, Object> item = indexedList.get(i);
                    String key = "chunk_txt";
                    if (item.containsKey(key)) {
                        Object value = item.get(key);
                        if (value instanceof String) {
                            // Example: 'a.pdf,第2页：\n\nx' becomes 'a.pdf,第2页：\n\nx\n\n相关度
                            // 0.87\n\n', the shape extractBetweenDoubleNewlines later reads.
                            item.put(key, ((String) value) + "\n\n相关度 " + item.get("score") + "\n\n");
                        }
                    }
                // 清理临时索引
                item.remove("originalIndex");
            });
            // With $$ hints the list is rebuilt: for each hint in turn, chunks whose file name
            // (the text before the first comma) contains the hint are taken, up to six in total,
            // skipping any score already taken.
            if (params.get("question").toString().contains("$$")) {
                String[] parts = params.get("question").toString().split("\\$\\$");
                List<Map<String, Object>> sortedList = new ArrayList<>();
                // Deduplication is by score value, so two different chunks with exactly the same
                // score count as one and only the first is taken.
                Set<Object> seenScores = new HashSet<>();
                int count = 0;
                outer:
                for (int i = 1; i < parts.length; i++) {
                    for (Map<String, Object> map : indexedList) {
                        String value = map.get("chunk_txt").toString();
                        String fileName = value.substring(0, value.indexOf(','));
                        Object score = map.get("score");
                        if (fileName.contains(parts[i]) && !seenScores.contains(score)) {
                            count++;
                            sortedList.add(map);
                            seenScores.add(score);
                            if (count >= 6) {
                                break outer;
                            }
                        }
                    }
                }
                // The remaining chunks are added only when there were more than six in all; with
                // six or fewer, only the hint-matched chunks remain. Example: 5 hits with 2
                // matches yield just those 2, while 8 hits with 2 matches yield those 2 followed
                // by the other 6 in score order.
                if (indexedList.size() > 6) {
                    for (Map<String, Object> map : indexedList) {
                        if (!seenScores.contains(map.get("score"))) {
                            sortedList.add(map);
                        }
                    }
                }
                indexedList.clear();
                indexedList.addAll(sortedList);
            }
            // Numbering comes after any reordering, so 出处 [1] always marks the first chunk
            // returned.
            for (int i = 0; i < indexedList.size(); i++) {
                indexedList.get(i).put("chunk_txt", "出处 [" + (i + 1) + "] " + indexedList.get(i).get("chunk_txt"));
            }
            return indexedList;
        } else {
            // Here the number comes straight from score order and goes before the file header,
            // giving '出处 [1] a.pdf,第2页：...'.
            IntStream.range(0, indexedList.size()).forEach(i -> {
                Map<String, Object> item = indexedList.get(i);
                String prefix = "出处 [" + (i + 1) + "] ";
                String key = "chunk_txt";
                if (item.containsKey(key)) {
                    Object value = item.get(key);
                    if (value instanceof String) {
                        item.put(key, prefix + value + "\n\n相关度 " + item.get("score") + "\n\n");
                    }
                }
                // 清理临时索引
                item.remove("originalIndex");
            });
            return indexedList;
        }
    }

    /**
     * Returns the text between the first and second blank lines ("\n\n"), or an empty string when
     * there are fewer than two. Example: 'h\n\nbody\n\ntail' gives 'body'.
     */
    private String extractBetweenDoubleNewlines(String chunkTxt) {
        String result = "";
        int firstDoubleNewlineIndex = chunkTxt.indexOf("\n\n");
        if (firstDoubleNewlineIndex != -1) {
            int secondDoubleNewlineIndex = chunkTxt.indexOf("\n\n", firstDoubleNewlineIndex + 2);
            if (secondDoubleNewlineIndex != -1) {
                result = chunkTxt.substring(firstDoubleNewlineIndex + 2, secondDoubleNewlineIndex);
            }
        }
        return result;
    }

    /**
     * Joins the stored OCR text of the file in params id in ascending page order with no
     * separator; a file with no text rows gives an empty string.
     */
    @Override
    public String getOcrById(Map<String, Object> params) {
        StringBuilder ocr = new StringBuilder();
        String fileId = params.get("id").toString();
        QueryWrapper<KmFileText> wrapper = new QueryWrapper<>();
        wrapper.eq("file_id", fileId);
        wrapper.orderByAsc("page");
        List<KmFileText> kmFileTexts = kmFileTextMapper.selectList(wrapper);
        for (KmFileText kmFileText : kmFileTexts) {
            ocr.append(kmFileText.getText());
        }
        return ocr.toString();
    }

    /**
     * Lists the directories of the base for params bizId without loading their files; an unknown
     * bizId gives an empty list.
     */
    @Override
    public List<KmFileDcg> getDcgByBizId(Map<String, Object> params) {
        List<KmFileDcg> fileDcgs = new ArrayList<>();
        String bizId = params.get("bizId").toString();
        QueryWrapper<KmKnowledge> wrapper = new QueryWrapper<>();
        wrapper.eq("biz_id", bizId);
        KmKnowledge kmKnowledge = kmKnowledgeMapper.selectOne(wrapper);
        if (kmKnowledge != null) {
            QueryWrapper<KmFileDcg> queryWrapper = new QueryWrapper<>();
            queryWrapper.eq("knowledge_id", kmKnowledge.getId());
            fileDcgs = kmFileDcgMapper.selectList(queryWrapper);
        }
        return fileDcgs;
    }

    /**
     * Lists the files of params fileDcgId, newest create_time first.
     */
    @Override
    public List<KmFile> getFileByDcgId(Map<String, Object> params) {
        String fileDcgId = params.get("fileDcgId").toString();
        QueryWrapper<KmFile> wrapper = new QueryWrapper<>();
        wrapper.eq("file_dcg_id", fileDcgId);
        wrapper.orderByDesc("create_time");
        return kmFileService.list(wrapper);
    }

    /**
     * Delegates the per-base file counts to a mapper query, which decides the keys of each map.
     */
    @Override
    public List<Map<String, Object>> getFileCountByBizIds(List<String> ids) {
        return kmFileMapper.getFileCountByBizIds(ids);
    }

    /**
     * Asks the merge service to combine the given files into one PDF and returns its location
     * under a month-stamped bucket, or null when bizId has no base. The target name joins the
     * bucket, bizId, tenant, user, base name and a generated id ending in 合并.pdf. File ids that
     * are not found are skipped, and the remaining urls keep the order of fileIds.
     */
    @Override
    public String mergeFiles(Map<String, Object> params) {
        String bizId = params.get("bizId").toString();
        String[] fileIds = params.get("fileIds").toString().split(",");
        QueryWrapper<KmKnowledge> wrapper = new QueryWrapper<>();
        wrapper.eq("biz_id", bizId);
        KmKnowledge kmKnowledge = kmKnowledgeMapper.selectOne(wrapper);

        if (kmKnowledge != null) {
            JSONObject mergeFilesJson = new JSONObject();
            List<String> fileList = new ArrayList<>();
            String tenantId = kmKnowledge.getTenantId();
            String userId = kmKnowledge.getUserId();
            String bizName = kmKnowledge.getName();
            LocalDate today = LocalDate.now();
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMM");
            String bucket = "weique-lowcode-" + today.format(formatter);
            String mergedFileName = bucket + "/" + bizId + "/" + tenantId + "/" + userId + "/" + bizName + "/" + UUIDGenerator.generate() + "合并.pdf";
            for (String fileId : fileIds) {
                KmFile kmFile = kmFileMapper.selectById(fileId);
                if (kmFile != null) {
                    fileList.add(kmFile.getUrl());
                }
            }
            mergeFilesJson.put("file_list", fileList);
            mergeFilesJson.put("merged_file_name", mergedFileName);
            // Any response code other than "200" throws with the raw body, and a body that is not
            // JSON fails inside parseObject.
            String mergeFilesRes = HttpRequest.post(mergeFiles).header("Content-Type", "application/json").body(mergeFilesJson.toJSONString()).execute().body();
            JSONObject jsonObject = JSONObject.parseObject(mergeFilesRes);
            String code = jsonObject.getString("code");
            if (!StrUtil.equals("200", code)) {
                throw new RuntimeException("merge-files错误" + mergeFilesRes);
            }
            JSONObject data = jsonObject.getJSONObject("data");
            String mergedFileUrl = data.getString("merged_file_url");
            // The part of the returned url before its first slash is replaced by this request's
            // bucket, so 'x/b1/m.pdf' becomes the bucket followed by '/b1/m.pdf'.
            mergedFileUrl = bucket + "/" + StringUtils.substringAfter(mergedFileUrl, "/");
            return mergedFileUrl;
        }
        return null;
    }

    /**
     * Updates the file row by id with the given object and returns it when a row changed,
     * otherwise null. Only the row changes; the stored file stays where it is on disk.
     */
    @Override
    public KmFile changeDcg(KmFile kmFile) {
        int update = kmFileMapper.updateById(kmFile);
        if (update > 0) {
            return kmFile;
        }
        return null;
    }

    /**
     * Loads the files of a base through a mapper query and fills each with its full OCR text
     * through getOcrById, which costs one text query per file.
     */
    @Override
    public List<KmFile> getFilesByBizId(Map<String, Object> params) {
        String bizId = params.get("bizId").toString();
        List<KmFile> list = kmFileMapper.getFilesByBizId(bizId);
        for (KmFile kmFile : list) {
            Map<String, Object> map = new HashMap<>();
            map.put("id", kmFile.getId());
            String text = getOcrById(map);
            kmFile.setText(text);
        }
        return list;
    }

}
