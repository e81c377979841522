/*
 * Writes files to the local filesystem and serves as the local-mode back end that OssFactory.build
 * returns. The three upload overloads follow one flow: create any missing parent directories,
 * write the content to the given path, then return that path with backslashes turned into forward
 * slashes. If an IOException is caught, they return an empty string instead. The remaining upload
 * and download overloads return null. Deletion resolves a URL against a base directory and refuses
 * any target whose canonical path lies outside that base.
 */
package com.nordero.lkb.oss;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.FileCopyUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * 本地保存文件
 * @ClassName LocalStorageService
 */
public class LocalStorageService extends CloudStorageService {

    private static final Logger log = LoggerFactory.getLogger(LocalStorageService.class);

    /**
     * The config field is inherited from CloudStorageService; deleteUrl reads its local path.
     */
    public LocalStorageService(CloudStorageConfig config){
        this.config = config;
    }

    @Override
    public String upload(byte[] data, String path) {
        // Stays empty if writing fails, so callers receive "" rather than an exception.
        String fileUrl = "";
        try {
            File savefile = new File(path);
            File parentDir = savefile.getParentFile();

            // parentDir is null for a bare file name such as "a.txt". The result of mkdirs is not
            // checked; if it fails, the FileOutputStream constructor throws and the method returns
            // "".
            if (parentDir != null && !parentDir.exists()) {
                parentDir.mkdirs();
            }
            // Try-with-resources closes the stream even when write throws. An existing file at
            // this path is overwritten.
            try (FileOutputStream fos = new FileOutputStream(savefile)) {
                fos.write(data);
            }
            // Normalizes Windows separators, e.g. "files\\docs\\a.pdf" becomes "files/docs/a.pdf".
            fileUrl = path.replace("\\", "/");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return fileUrl;
    }

    @Override
    public String upload(InputStream inputStream, String path) {
        String fileUrl = "";
        try {
            File savefile = new File(path);
            File parentDir = savefile.getParentFile();

            if (parentDir != null && !parentDir.exists()) {
                parentDir.mkdirs();
            }
            try (FileOutputStream fos = new FileOutputStream(savefile)) {
                // Copies in 1024-byte chunks until read returns -1. The input stream is never
                // closed here, so the caller keeps ownership of it.
                byte[] buffer = new byte[1024];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    fos.write(buffer, 0, bytesRead);
                }
            }
            fileUrl = path.replace("\\", "/");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return fileUrl;
    }

    @Override
    public String upload(MultipartFile multipartFile, String path) {
        String fileUrl = "";
        try {
            File savefile = new File(path);
            File parentDir = savefile.getParentFile();

            if (parentDir != null && !parentDir.exists()) {
                parentDir.mkdirs();
            }
            // getBytes loads the whole upload into memory, then FileCopyUtils writes it, creating
            // or overwriting the file.
            FileCopyUtils.copy(multipartFile.getBytes(), savefile);
            fileUrl = path.replace("\\", "/");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return fileUrl;
    }

    @Override
    public String uploadFile(InputStream inputStream, String prefix, String fileName) {
        return null;
    }

    @Override
    public String uploadSuffix(byte[] data, String suffix) {
        return null;
    }

    @Override
    public String uploadSuffix(InputStream inputStream, String suffix) {
        return null;
    }

    @Override
    public String download(String fileName,String path) {
        return null;
    }

    @Override
    public InputStream download(String fileName) {
        return null;
    }

    @Override
    public void deleteUrl(String url,String bucket) {
        // A null or empty bucket argument falls back to the configured local path.
        String newBucket = config.getLocalPath();
        if(StringUtils.isNotEmpty(bucket)){
            newBucket = bucket;
        }
        // Plain concatenation with no separator inserted, e.g. base "/data/" plus "kb/a.pdf" gives
        // "/data/kb/a.pdf", but base "/data" would give "/datakb/a.pdf".
        String filePath = newBucket + url;
        File file = new File(filePath);
        try {
            // Canonical paths resolve ".." and symbolic links, so a url such as "../x" that
            // escapes the base is rejected before any delete.
            if (!isInsideDirectory(new File(newBucket), file)) {
                log.warn("local文件路径超出存储目录，未删除：" + filePath);
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // delete returns false when the file is missing or cannot be removed; the result is only
        // logged.
        boolean delete = file.delete();
        log.info("local文件删除file.delete：" + delete);
    }

    private static boolean isInsideDirectory(File baseDir, File target) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        // The trailing separator stops a sibling such as /data/kb2 from matching base /data/kb by
        // prefix. It also means the base directory itself never counts as inside.
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return target.getCanonicalPath().startsWith(basePath);
    }

}
