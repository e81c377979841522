/*
 * Converts a flat department list into a forest of tree nodes linked by parentId.
 */
package com.nordero.lkb.util;

import com.nordero.lkb.entity.SysDepart;
import com.nordero.lkb.entity.SysDepartTreeModel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * @ClassName FindsDepartsChildrenUtil
 * @Description 部门列表转部门树
 */
public class FindsDepartsChildrenUtil {

    /**
     * parentId 为空的部门为根节点，其余挂到上级部门下，保持入参顺序
     */
    public static List<SysDepartTreeModel> wrapTreeDataToTreeList(List<SysDepart> recordList) {
        // Indexing every node by id first lets a child attach even when its parent appears later
        // in the list. LinkedHashMap keeps input order, and a later duplicate id replaces the
        // earlier node.
        Map<String, SysDepartTreeModel> models = new LinkedHashMap<>();
        for (SysDepart depart : recordList) {
            models.put(depart.getId(), new SysDepartTreeModel(depart));
        }
        List<SysDepartTreeModel> roots = new ArrayList<>();
        for (SysDepartTreeModel model : models.values()) {
            // Only null or "" counts as empty; a whitespace parentId is looked up as an id.
            if (StringUtils.isEmpty(model.getParentId())) {
                roots.add(model);
                continue;
            }
            SysDepartTreeModel parent = models.get(model.getParentId());
            // A department whose parent is missing from the list is dropped. Example: A (root), B
            // (parent A), C (parent X) gives [A with children [B]].
            if (parent != null) {
                if (parent.getChildren() == null) {
                    parent.setChildren(new ArrayList<>());
                }
                parent.getChildren().add(model);
            }
        }
        return roots;
    }
}
