/*
 * Abstract base for storage backends. Subclasses read their settings from the protected config
 * field and implement upload, download and delete.
 */
package com.nordero.lkb.oss;

import java.io.InputStream;

import org.springframework.web.multipart.MultipartFile;

/**
 * 文件存储服务基类，由 OssFactory 按上传方式创建
 */
public abstract class CloudStorageService {

    /**
     * 存储配置
     */
    protected CloudStorageConfig config;

    /**
     * The upload overloads take bytes, a stream or a multipart file, plus a target path. The
     * uploadSuffix variants get only a suffix, so the subclass chooses the name.
     */
    public abstract String upload(byte[] data, String path);

    public abstract String upload(InputStream inputStream, String path);

    public abstract String upload(MultipartFile multipartFile, String path);

    public abstract String uploadFile(InputStream inputStream, String prefix, String fileName);

    public abstract String uploadSuffix(byte[] data, String suffix);

    public abstract String uploadSuffix(InputStream inputStream, String suffix);

    public abstract String download(String fileName, String path);

    public abstract InputStream download(String fileName);

    public abstract void deleteUrl(String url, String bucket);
}
