/*
 * Gives generic MyBatis-Plus CRUD operations for SysOss entities through BaseMapper.
 */
package com.nordero.lkb.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.nordero.lkb.entity.SysOss;

public interface SysOssMapper extends BaseMapper<SysOss> {
}
