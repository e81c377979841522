/*
 * Runs OCR imports one at a time on a private single-thread executor and saves each file's result
 * on its KmFile row. submit queues the work and returns at once. The task stores the pages and
 * status 1 on success, or 0 pages and status 2 on failure. It then always stamps the update time
 * and calls updateById. shutdown drains the queue when the bean is destroyed.
 */
package com.nordero.lkb.util;

import com.nordero.lkb.entity.KmFile;
import com.nordero.lkb.mapper.KmFileMapper;
import com.nordero.lkb.service.IKmFileTextService;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;

@Component
public class OcrTaskExecutor {
    private static final Logger log = LoggerFactory.getLogger(OcrTaskExecutor.class);
    /**
     * A single thread means uploads are processed strictly in submission order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Autowired
    private IKmFileTextService kmFileTextService;
    @Autowired
    private KmFileMapper kmFileMapper;

    public void submit(KmFile kmFile, MultipartFile file) {
        executor.submit(() -> {
            try {
                int pages = kmFileTextService.getOcrToSqlite(kmFile, file);
                kmFile.setPages((long) pages);
                kmFile.setStatus(1);
            } catch (Exception e) {
                kmFile.setPages(0L);
                kmFile.setStatus(2);
                log.error("OCR 异常：{}", kmFile.getName(), e);
            } finally {
                String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
                kmFile.setUpdateTime(now);
                kmFileMapper.updateById(kmFile);
            }
        });
    }

    /**
     * 优雅关闭线程池的方法，确保程序退出时线程被正确回收
     */
    @PreDestroy
    public void shutdown() {
        log.info("正在关闭 OCR 线程池...");
        executor.shutdown();
        try {
            // Queued and running tasks get 30 seconds; after that, shutdownNow interrupts the
            // running task and drops any that have not started.
            if (!executor.awaitTermination(30, TimeUnit.SECONDS)) {
                log.warn("OCR线程池未能优雅关闭，尝试强制停止...");
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
            // Restores the interrupt flag for the thread running shutdown.
            Thread.currentThread().interrupt();
        }
    }
}
