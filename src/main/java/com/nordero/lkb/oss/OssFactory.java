/*
 * Builds the storage service and reports the bucket or base path, using the active cloud-storage
 * row in the database and the lkb.uploadType property. Spring injects the property and
 * ISysOssService into instance fields, and init copies them into static fields for the static
 * methods. build and getBucketName therefore need this bean to be initialized first. Both methods
 * query the row with param_code CLOUD_STORAGE_CONFIG_KEY and status 1, then parse its JSON value
 * into a CloudStorageConfig with Gson.
 */
package com.nordero.lkb.oss;

import cn.hutool.core.date.DateUtil;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.google.gson.Gson;
import com.nordero.lkb.entity.SysOss;
import com.nordero.lkb.service.ISysOssService;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 文件上传Factory
 * @ClassName OssFactory
 */
@Component
public final class OssFactory {

    @Value("${lkb.uploadType}")
    private String uploadType;

    /**
     * Static copy of uploadType, set only in init.
     */
    private static String staticUploadType;

    @Autowired
    private ISysOssService injectedSysOssService;

    /**
     * Static copy of the injected service, set only in init.
     */
    private static ISysOssService sysOssService;

    public static String getUploadType() {
        return staticUploadType;
    }

    public static CloudStorageService build() {
        QueryWrapper<SysOss> wrapper = new QueryWrapper<>();
        wrapper.eq("param_code", "CLOUD_STORAGE_CONFIG_KEY");
        wrapper.eq("status", 1);
        //获取云存储配置信息
        SysOss sysOss = sysOssService.getOne(wrapper);
        // 解析配置信息为CloudStorageConfig对象
        CloudStorageConfig config = new CloudStorageConfig();
        // A blank value keeps the default config, with every field null.
        if(StringUtils.isNotBlank(sysOss.getValueCode())){
            config = new Gson().fromJson(sysOss.getValueCode(), CloudStorageConfig.class);
        }
        String uploadType = OssFactory.getUploadType();
        // Only "local" yields a service; any other upload type returns null.
        if("local".equals(uploadType)){
            return new LocalStorageService(config);
        }
        return null;
    }

    public static String getBucketName() {

        QueryWrapper<SysOss> wrapper = new QueryWrapper<>();
        wrapper.eq("param_code", "CLOUD_STORAGE_CONFIG_KEY");
        wrapper.eq("status", 1);
        //获取云存储配置信息
        SysOss sysOss = sysOssService.getOne(wrapper);
        // 解析配置信息为CloudStorageConfig对象
        CloudStorageConfig config = new CloudStorageConfig();
        if(StringUtils.isNotBlank(sysOss.getValueCode())){
            config = new Gson().fromJson(sysOss.getValueCode(), CloudStorageConfig.class);
        }
        String uploadType = OssFactory.getUploadType();
        if("local".equals(uploadType)){
            return config.getLocalPath();
        } else if("minio".equals(uploadType)){
            return config.getMinioBucketName() + "-" + DateUtil.format(DateUtil.date(), "yyyyMM");
        }
        return null;
    }

    // 将注入的配置与服务放入静态字段，供静态方法使用
    @PostConstruct
    public void init() {
        // Runs once after injection; until then both static fields are null.
        staticUploadType = this.uploadType;
        sysOssService = injectedSysOssService;
    }
}
