package com.nordero.lkb.common;

/**
 * 接口返回码
 */
public interface ResponseCode {

    /**
     * 成功，与 Constants.SC_OK_200 相同
     */
    int SUCCESS = 200;
}
