/*
 * Holds paging input; the getters repair out-of-range values and derive the row offset from page
 * and size.
 */
package com.nordero.lkb.util;

import java.io.Serializable;

import lombok.Data;

/**
 * @ClassName PageParams
 * @Description 分页参数
 */
@Data
public class PageParams implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 当前页数
     */
    private Integer curPage = 1;

    /**
     * 每页记录数，最大支持一次查询1000条记录
     */
    private Integer pageSize = 10;
    /**
     * 查询开始数
     */
    private Integer startNo;

    /**
     * 获取当前页，小于1时返回1
     */
    public Integer getCurPage() {
        return curPage < 1 ? 1 : curPage;
    }

    /**
     * 设置当前页
     */
    public void setCurPage(final Integer curPage) {
        this.curPage = curPage;
    }

    /**
     * 获取每页记录数，超过1000时返回10
     */
    public Integer getPageSize() {
        // Sizes above 1000 fall back to 10, not to 1000, so a request for 2000 gets 10.
        return pageSize > 1000 ? 10 : pageSize;
    }

    /**
     * 设置每页记录数
     */
    public void setPageSize(final Integer pageSize) {
        this.pageSize = pageSize;
    }

    /**
     * 获取开始行数
     */
    public Integer getStartNo() {
        // Always derived rather than read from the field: page 3 with size 20 gives (3 - 1) × 20 =
        // 40, and page 0 is treated as page 1.
        return (getCurPage() - 1) * getPageSize();
    }

    /**
     * 设置开始行数
     */
    public void setStartNo(final Integer startNo) {
        this.startNo = startNo;
    }
}
