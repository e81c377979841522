/*
 * Service over KmFileText records, adding one method that takes a KmFile together with its
 * uploaded multipart content and returns an int.
 */
package com.nordero.lkb.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.nordero.lkb.entity.KmFile;
import com.nordero.lkb.entity.KmFileText;

import org.springframework.web.multipart.MultipartFile;

/**
 * （OCR后）档案文字内容(KmFileText)表服务接口
 */
public interface IKmFileTextService extends IService<KmFileText> {

    int getOcrToSqlite(KmFile file, MultipartFile multipartFile);
}
