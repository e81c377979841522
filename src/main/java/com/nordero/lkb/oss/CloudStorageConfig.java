/*
 * Holds the storage settings for the local disk, MinIO and TOS back ends as a plain serializable
 * bean, which OssFactory fills by parsing a JSON config string with Gson. Most getters return the
 * stored value unchanged. The two bucket-name getters instead build a monthly name from the
 * current date on every call. The MinIO view URL falls back to the endpoint when it is unset.
 */
package com.nordero.lkb.oss;

import cn.hutool.core.date.DateUtil;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

public class CloudStorageConfig implements Serializable {

    private static final long serialVersionUID = 1L;


    /**
     * Base directory for local storage. LocalStorageService.deleteUrl prepends it to a relative
     * URL when no bucket is passed, and OssFactory.getBucketName returns it in local mode.
     */
    private String  localPath;

    private String minioAccessKey;

    /**
     * Stores only the base name; read it through the getter to get the name with the month
     * appended.
     */
    private String minioBucketName;

    private String minioEndpointUrl;

    private String minioPrefix;

    private String minioSecretKey;

    private String minioViewUrl;

    private String tosBucketName;

    private String tosEndpoint;

    private String tosRegion;

    private String tosAccessKey;

    private String tosSecretKey;

    private Integer type;

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getMinioAccessKey() {
        return minioAccessKey;
    }

    public void setMinioAccessKey(String minioAccessKey) {
        this.minioAccessKey = minioAccessKey;
    }

    // 桶名后追加当前年月
    public String getMinioBucketName() {
        // Computed on each call, so two calls on either side of a month boundary return different
        // names. For example, the base "docs" gives "docs-" followed by the four-digit year and
        // two-digit month.
        return minioBucketName + "-" + DateUtil.format(DateUtil.date(), "yyyyMM");
    }

    public void setMinioBucketName(String minioBucketName) {
        this.minioBucketName = minioBucketName;
    }

    public String getMinioEndpointUrl() {
        return minioEndpointUrl;
    }

    public void setMinioEndpointUrl(String minioEndpointUrl) {
        this.minioEndpointUrl = minioEndpointUrl;
    }

    public String getMinioPrefix() {
        return minioPrefix;
    }

    public void setMinioPrefix(String minioPrefix) {
        this.minioPrefix = minioPrefix;
    }

    public String getMinioSecretKey() {
        return minioSecretKey;
    }

    public void setMinioSecretKey(String minioSecretKey) {
        this.minioSecretKey = minioSecretKey;
    }

    // 未配置时使用endpoint地址
    public String getMinioViewUrl() {
        // isBlank treats null, empty and whitespace-only values as unset, so each of those returns
        // the endpoint instead.
        return StringUtils.isBlank(minioViewUrl)? minioEndpointUrl : minioViewUrl;
    }

    public void setMinioViewUrl(String minioViewUrl) {
        this.minioViewUrl = minioViewUrl;
    }

    public String getTosBucketName() {
        // Uses the same monthly suffix as the MinIO bucket name: the stored base, a dash, then the
        // current year and month as yyyyMM.
        return tosBucketName + "-" + DateUtil.format(DateUtil.date(), "yyyyMM");
    }

    public void setTosBucketName(String tosBucketName) {
        this.tosBucketName = tosBucketName;
    }

    public void setTosEndpoint(String tosEndpoint) {
        this.tosEndpoint = tosEndpoint;
    }

    public void setTosRegion(String tosRegion) {
        this.tosRegion = tosRegion;
    }

    public void setTosAccessKey(String tosAccessKey) {
        this.tosAccessKey = tosAccessKey;
    }

    public void setTosSecretKey(String tosSecretKey) {
        this.tosSecretKey = tosSecretKey;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String getTosEndpoint() {
        return tosEndpoint;
    }

    public String getTosRegion() {
        return tosRegion;
    }

    public String getTosAccessKey() {
        return tosAccessKey;
    }

    public String getTosSecretKey() {
        return tosSecretKey;
    }
}
