/*
 * A tree node with a self-typed children list, so nested departments and their knowledge bases
 * form a tree of any depth.
 */
package com.nordero.lkb.entity;

import java.util.List;

import lombok.Data;

/**
 * 部门知识库树节点。setter 不可链式返回：commons BeanUtils 只认返回 void 的 setter
 */
@Data
public class KmDepartKnowledgeDcg {

    private String id;

    private String departName;

    private String key;

    private String value;

    private List<KmDepartKnowledgeDcg> children;
}
