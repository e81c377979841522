/*
 * Builds department trees from department rows. getDepartsTreeList loads the departments a user
 * may see and links them into a forest by parentId. A user with the admin role gets every
 * department; any other user gets what canSeeDeparts returns for the departments linked to them.
 * getDepartsTreeByParentId finds departments whose path contains the given id and keeps the
 * shortest org codes within each three-character prefix. It then loads every non-deleted
 * department under those codes and hands the rows to FindsDepartsChildrenUtil for the tree.
 */
package com.nordero.lkb.service.impl;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.nordero.lkb.common.Constants;
import com.nordero.lkb.entity.SysDepart;
import com.nordero.lkb.entity.SysDepartTreeModel;
import com.nordero.lkb.entity.SysUserDepart;
import com.nordero.lkb.mapper.SysDepartMapper;
import com.nordero.lkb.mapper.SysUserRoleMapper;
import com.nordero.lkb.service.ISysDepartService;
import com.nordero.lkb.service.ISysUserDepartService;
import com.nordero.lkb.util.FindsDepartsChildrenUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SysDepartServiceImpl extends ServiceImpl<SysDepartMapper, SysDepart> implements ISysDepartService {

	@Autowired
	private ISysUserDepartService sysUserDepartService;

	@Autowired
	private SysUserRoleMapper sysUserRoleMapper;
	
	/**
	 * Returns an empty list when no departments are visible; otherwise each row is wrapped as a
	 * tree node before linking.
	 */
	@Override
	public List<SysDepartTreeModel> getDepartsTreeList() {
		List<SysDepart> ls = getDepartsNormalList();
		List<SysDepartTreeModel> listResult = new ArrayList<>();
		if (ls.size() > 0) {
			for (int i = 0; i < ls.size(); i++) {
				listResult.add(new SysDepartTreeModel(ls.get(i)));
			}
			listResult = transDepartsToTree(listResult);
		}
		return listResult;
	}

	public List<SysDepart> getDepartsNormalList() {
		String userId = ""; //TODO 当前用户ID
		String username = ""; //TODO 当前的登录用户名
		List<SysDepart> ls;
		// Null role codes and condition default to the single role "admin" with "or".
		if (isContainRole(username, null, null)) {
			QueryWrapper<SysDepart> q = new QueryWrapper<>();
			q.orderByAsc("depart_order");
			ls = this.list(q);

		} else {
			QueryWrapper<SysUserDepart> q = new QueryWrapper<>();
			q.eq("user_id", userId);
			List<SysUserDepart> userDeparts = sysUserDepartService.list(q);
			List<String> departIds = new ArrayList<>();
			for (SysUserDepart v : userDeparts) {
				departIds.add(v.getDepId());
			}
			ls = baseMapper.canSeeDeparts(departIds);
		}
		return ls;
	}

	/**
	 * Pairs every node with every other, so the cost grows with the square of the list size. A
	 * node with no children gets null, not an empty list. Roots are nodes whose parent is null or
	 * not in the list. With A (no parent), B (parent A) and C (parent X, not loaded), the roots
	 * are A and C, and B sits under A.
	 */
	@SuppressWarnings("all")
	private List<SysDepartTreeModel> transDepartsToTree(List<SysDepartTreeModel> list) {
		List<String> allDepart = new ArrayList<>();
		for (SysDepartTreeModel dept : list) {
			allDepart.add(dept.getId());
			List<SysDepartTreeModel> children = new ArrayList<>();
			for (SysDepartTreeModel deptTmp : list) {
				if (dept.getId().equals(deptTmp.getParentId())) {
					children.add(deptTmp);
				}
			}

			if (children.size() > 0) {
				dept.setChildren(children);
			} else {
				dept.setChildren(null);
			}
		}
		List<SysDepartTreeModel> resultList = new ArrayList<>();
		for (SysDepartTreeModel dept : list) {
			if (null == dept.getParentId() || !allDepart.contains(dept.getParentId())) {
				resultList.add(dept);
			}

		}
		return resultList;
	}

	@Override
	public List<SysDepartTreeModel> getDepartsTreeByParentId(String parentId) {
		List<SysDepart> list = new ArrayList();
		QueryWrapper<SysDepart> q = new QueryWrapper<>();
		// The like condition matches "/id/" anywhere in path.
		q.like("path", "/" + parentId + "/");
		list = list(q);
		if(list.size() > 0){
			String departIds = "";
			for(SysDepart v: list){
				departIds = departIds + v.getId() + ",";
			}
			// Cuts the trailing comma: ids d1 and d2 become "d1,d2".
			departIds = departIds.substring(0, departIds.length() - 1);
			List<SysDepartTreeModel> data = queryMyDeptTreeList(departIds);
			return data;
		}
		// Returns null, not an empty list, when no path matches.
		return null;
	}
	
	/**
	 * Prefix matching on the top org codes loads each whole subtree in depart_order.
	 */
	public List<SysDepartTreeModel> queryMyDeptTreeList(String departIds) {
		// 1.全部部门集合
		LambdaQueryWrapper<SysDepart> query = new LambdaQueryWrapper<>();
		// 2.父机构编码集合
		String[] codeArr = getMyDeptParentOrgCode(departIds);
		// Every department under the path is deleted: no tree.
		if (codeArr == null) {
			return new ArrayList<>();
		}
		// 3.引入父机构封装查询条件
		query.and(q -> {
			for (int i = 0; i < codeArr.length; i++) {
				// Each parent code is matched as a prefix and joined with or, so the whole subtree
				// under each code is loaded. The group keeps the del_flag filter on every code.
				q.or().likeRight(SysDepart::getOrgCode, codeArr[i]);
			}
		});
		query.eq(SysDepart::getDelFlag, Constants.DEL_FLAG_0.toString());
		query.orderByAsc(SysDepart::getDepartOrder);
		List<SysDepart> listDepts = this.list(query);
		// 4.部门集合设置父节点
		for (int i = 0; i < codeArr.length; i++) {
			for (SysDepart dept : listDepts) {
				// Clearing parentId on the top codes marks them as roots for
				// FindsDepartsChildrenUtil.
				if (dept.getOrgCode().equals(codeArr[i])) {
					dept.setParentId(null);
				}
			}
		}
		List<SysDepartTreeModel> listResult = FindsDepartsChildrenUtil.wrapTreeDataToTreeList(listDepts);
		return listResult;
	}

	/**
	 * @Description 获取【我的部门】数据权限（根据orgcode进行过滤，此处查询出最大节点的部门即可）
	 */
	private String[] getMyDeptParentOrgCode(String departIds) {
		// Sorting by org code keeps each prefix group in code order for getMinLengthNode. The
		// method returns null when none of the ids is a non-deleted department.
		LambdaQueryWrapper<SysDepart> query = new LambdaQueryWrapper<>();
		query.eq(SysDepart::getDelFlag, Constants.DEL_FLAG_0.toString());
		query.in(SysDepart::getId, Arrays.asList(departIds.split(",")));
		query.orderByAsc(SysDepart::getOrgCode);
		List<SysDepart> list = this.list(query);
		if (list == null || list.size() == 0) {
			return null;
		}
		String orgCode = getMyDeptParentNode(list);
		String[] codeArr = orgCode.split(",");
		return codeArr;
	}

	/**
	 * Groups codes by their first three characters, so every org code must have at least three
	 * characters, or substring throws. Codes A01, A01A01, B02 give the groups "A01,A01A01" and
	 * "B02". Each group is then cut to its shortest codes, giving "A01,B02" in HashMap order.
	 */
	private String getMyDeptParentNode(List<SysDepart> list) {
		Map<String, String> map = new HashMap(5);
		for (SysDepart dept : list) {
			// 当前公司org_code
			String code = dept.getOrgCode().substring(0, 3);
			String mapCode = "";
			if (map.containsKey(code)) {
				mapCode = map.get(code) + "," + dept.getOrgCode();
				map.put(code, mapCode);
			} else {
				map.put(code, dept.getOrgCode());
			}
		}
		StringBuffer parentOrgCode = new StringBuffer();
		for (String str : map.values()) {
			String[] arrStr = str.split(",");
			parentOrgCode.append(",").append(getMinLengthNode(arrStr));
		}
		// Drops the leading comma; the map is never empty because the caller passes a non-empty
		// list.
		return parentOrgCode.substring(1);
	}

	/**
	 * @return 长度不大于当前最小长度的机构编码，逗号分隔
	 */
	private String getMinLengthNode(String[] str) {
		// With ["A01","A01A01"] the result is "A01"; with ["A01A01","A01B01"] both are kept, since
		// they are equally long.
		int min = str[0].length();
		String orgCode = str[0];
		for (int i = 1; i < str.length; i++) {
			if (str[i].length() <= min) {
				min = str[i].length();
				orgCode = orgCode + "," + str[i];
			}
		}
		return orgCode;
	}

	/**
	 * With "or", the first held role returns true. With "and", every listed role must be held. Any
	 * other condition returns false. For example, roleCodes "admin,editor" with "and" and the user
	 * roles [admin] returns false.
	 */
	private Boolean isContainRole(String username, String roleCodes, String condition) {
		if (StrUtil.isBlank(roleCodes)) {
			roleCodes = "admin";
		}
		if (StrUtil.isBlank(condition)) {
			condition = "or";
		}
		List<String> roleList = sysUserRoleMapper.getRoleByUserName(username);
		String[] roles = roleCodes.split(",");
		if ("or".equals(condition)) {
			for (String role : roles) {
				if (roleList.contains(role)) {
					return true;
				}
			}
		} else if ("and".equals(condition)) {
			for (String role : roles) {
				if (!roleList.contains(role)) {
					return false;
				}
			}
			return true;
		}

		return false;
	}
	
}
