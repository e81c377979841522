package com.nordero.lkb.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.nordero.lkb.entity.SysOss;

/**
 * @Description: 文件上传表
 */
public interface ISysOssService extends IService<SysOss> {

}
