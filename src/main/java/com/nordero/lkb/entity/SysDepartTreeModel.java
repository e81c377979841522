/*
 * A department node copied from a SysDepart, with a children list so that nodes can nest.
 */
package com.nordero.lkb.entity;

import java.util.List;

import lombok.Data;

/**
 * 部门树节点，key 与 value 均为部门id
 */
@Data
public class SysDepartTreeModel {

    private String id;

    private String parentId;

    private String departName;

    private String key;

    private String value;

    private List<SysDepartTreeModel> children;

    /**
     * Copies only id, parentId and name; children stays null until FindsDepartsChildrenUtil
     * attaches a first child, so a leaf has null children, not an empty list.
     */
    public SysDepartTreeModel(SysDepart sysDepart) {
        this.id = sysDepart.getId();
        this.parentId = sysDepart.getParentId();
        this.departName = sysDepart.getDepartName();
        this.key = sysDepart.getId();
        this.value = sysDepart.getId();
    }
}
