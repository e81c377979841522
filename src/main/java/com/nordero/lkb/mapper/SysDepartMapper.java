/*
 * Lists departments whose del_flag is '0', sorted by depart_order, optionally limited to those
 * whose path contains one of the given department IDs.
 */
package com.nordero.lkb.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.nordero.lkb.entity.SysDepart;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface SysDepartMapper extends BaseMapper<SysDepart> {

    /**
     * A department matches when /id/ appears in its path, so id 7 matches path /1/7/9/. The
     * OR-joined conditions are bracketed so that they do not escape the del_flag check. A null or
     * empty list returns every undeleted department.
     */
    @Select({"<script>",
            "SELECT * FROM sys_depart",
            "WHERE del_flag = '0'",
            "  <if test='departIds != null and departIds.size() > 0'>", // 检查列表是否为空
            "    AND (",
            "      <foreach collection='departIds' item='v' separator='or'>", // 使用 OR 连接多个条件
            "        path LIKE CONCAT('%/', #{v}, '/%')",
            "      </foreach>",
            "    )",
            "  </if>",
            "ORDER BY depart_order ASC",
            "</script>"})
    List<SysDepart> canSeeDeparts(@Param("departIds") List<String> departIds);
}
