package com.nordero.lkb.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.nordero.lkb.entity.SysOss;
import com.nordero.lkb.mapper.SysOssMapper;
import com.nordero.lkb.service.ISysOssService;

import org.springframework.stereotype.Service;

/**
 * Oss文件上传 服务实现类
 *
 */
@Service("sysOssService")
public class SysOssServiceImpl extends ServiceImpl<SysOssMapper, SysOss> implements ISysOssService {

}
