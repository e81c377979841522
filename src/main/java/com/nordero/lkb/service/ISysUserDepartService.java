package com.nordero.lkb.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.nordero.lkb.entity.SysUserDepart;

/**
 * @Description: 用户部门中间表
 */
public interface ISysUserDepartService extends IService<SysUserDepart> {
}
