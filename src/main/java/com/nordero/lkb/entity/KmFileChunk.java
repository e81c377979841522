/*
 * Holds one text chunk of a file, keyed by file id, page and chunk index, with a vector value
 * stored as text, as a MyBatis-Plus active-record entity. With no @TableName, the table name comes
 * from MyBatis-Plus naming rules for the class name.
 */
package com.nordero.lkb.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.extension.activerecord.Model;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class KmFileChunk extends Model<KmFileChunk> {

    private static final long serialVersionUID = 1L;

    @TableId(value = "id", type = IdType.ASSIGN_UUID)
    private String id;

    @TableField("file_id")
    private String fileId;

    @TableField("file_name")
    private String fileName;

    @TableField("page")
    private Integer page;

    @TableField("chunk_id")
    private Integer chunkId;

    @TableField("chunk_txt")
    private String chunkTxt;

    @TableField("vector")
    private String vector;

    /**
     * None of the three scores is a column; as primitives they start at 0.0 and are only set in
     * memory.
     */
    @TableField(exist = false)
    private double vectorScore;

    @TableField(exist = false)
    private double textScore;

    @TableField(exist = false)
    private double finalScore;

}
