/*
 * Runs a file's OCR import on the fileExecutor pool and records the outcome on its KmFile row.
 * getOcrToSqlite returns the page count, after which the entity is marked status 1 with its pages
 * and update time. On any exception it is marked status 2 with zero pages instead, and in both
 * cases it is saved with updateById.
 */
package com.nordero.lkb.util;

import com.nordero.lkb.entity.KmFile;
import com.nordero.lkb.mapper.KmFileMapper;
import com.nordero.lkb.service.IKmFileTextService;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;

@Component
public class FileProcessTask {
    private static final Logger log = LoggerFactory.getLogger(FileProcessTask.class);
    @Autowired
    private IKmFileTextService kmFileTextService;
    @Autowired
    private KmFileMapper kmFileMapper;

    /**
     * Spring runs this asynchronously only when it is called through the bean proxy from another
     * bean; a call from inside this class runs on the caller's thread.
     */
    @Async("fileExecutor")
    public void process(KmFile kmFile, MultipartFile file) {
        try {
            int pages = kmFileTextService.getOcrToSqlite(kmFile, file);
            kmFile.setPages((long) pages);
            kmFile.setStatus(1);
            String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            kmFile.setUpdateTime(now);
            kmFileMapper.updateById(kmFile);
        } catch (Exception e) {
            log.error("文件异步处理失败: {}", kmFile.getName(), e);
            kmFile.setPages(0L);
            kmFile.setStatus(2);
            kmFile.setUpdateTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
            kmFileMapper.updateById(kmFile);
        }
    }
}
