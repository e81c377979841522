/*
 * Service for court code records, adding lookups by case number and by code to the base CRUD.
 */
package com.nordero.lkb.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.nordero.lkb.entity.IdgCodeCourt;

/**
 * 法院代字码(IdgCodeCourt)表服务接口
 */
public interface IIdgCodeCourtService extends IService<IdgCodeCourt> {

    IdgCodeCourt getByCaseNo(String caseNo);

    IdgCodeCourt getByCode(String code);

}
