/*
 * Service over KmFileChunk records, adding one method that takes kbId, bizId, page, part_num and
 * PDF text content.
 */
package com.nordero.lkb.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.nordero.lkb.entity.KmFileChunk;

public interface IKmFileChunkService extends IService<KmFileChunk> {

    void getEmbeddingToSqlite(String kbId, String bizId, int page, int part_num, String pdfContent);
}
