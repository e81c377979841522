/*
 * Registers a Spring service for SysUserDepart records that inherits all CRUD and batch operations
 * from MyBatis-Plus ServiceImpl through SysUserDepartMapper and adds nothing of its own.
 */
package com.nordero.lkb.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.nordero.lkb.entity.SysUserDepart;
import com.nordero.lkb.mapper.SysUserDepartMapper;
import com.nordero.lkb.service.ISysUserDepartService;

import org.springframework.stereotype.Service;

@Service
public class SysUserDepartServiceImpl extends ServiceImpl<SysUserDepartMapper, SysUserDepart> implements ISysUserDepartService {
}
