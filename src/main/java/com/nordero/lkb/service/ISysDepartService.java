/*
 * Department service that returns departments as SysDepartTreeModel trees, either the full tree or
 * only the part under one parent.
 */
package com.nordero.lkb.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.nordero.lkb.entity.SysDepart;
import com.nordero.lkb.entity.SysDepartTreeModel;

import java.util.List;

/**
 * @Description: 部门表
 */
public interface ISysDepartService extends IService<SysDepart> {
    /**
     * 查询所有部门
     */
    List<SysDepartTreeModel> getDepartsTreeList();

    /**
     * Takes the parent id as a plain string.
     */
    List<SysDepartTreeModel> getDepartsTreeByParentId(String parentId);
}
