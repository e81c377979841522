/*
 * Looks up a user's role codes by joining user, user-role link and role tables on the username.
 */
package com.nordero.lkb.mapper;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * An unknown username, or a user with no role links, yields an empty list.
 */
@Mapper
public interface SysUserRoleMapper {

    /**
     * 查询用户的角色编码
     */
    @Select("SELECT r.role_code FROM sys_role r " +
            "JOIN sys_user_role ur ON ur.role_id = r.id " +
            "JOIN sys_user u ON u.id = ur.user_id " +
            "WHERE u.username = #{username}")
    List<String> getRoleByUserName(@Param("username") String username);
}
