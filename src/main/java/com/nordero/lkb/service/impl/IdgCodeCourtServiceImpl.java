/*
 * Resolves a court dictionary record from a case number. getByCaseNo extracts a code from the case
 * number text and passes it to getByCode, which looks up the single row whose code column equals
 * that code.
 */
package com.nordero.lkb.service.impl;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.nordero.lkb.entity.IdgCodeCourt;
import com.nordero.lkb.mapper.IdgCodeCourtMapper;
import com.nordero.lkb.service.IIdgCodeCourtService;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 案号法院字典表Service业务层处理
 *
 */
@Service("idgCodeCourtService")
public class IdgCodeCourtServiceImpl extends ServiceImpl<IdgCodeCourtMapper,IdgCodeCourt> implements IIdgCodeCourtService {

    @Autowired
    private IdgCodeCourtMapper idgCodeCourtMapper;

    @Override
    public IdgCodeCourt getByCaseNo(String caseNo) {
        // Blank or null input, and any text that does not match the whole pattern, yield null
        // without querying the database.
        if(StrUtil.isNotBlank(caseNo)){
            // 使用正则表达式匹配
            String regex = "\\((\\d+)\\)(\\p{L}+)(\\d+).*"; // \p{L}：匹配所有Unicode字母字符，比[\u4e00-\u9fa5]更广泛
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(caseNo);
            if (matcher.matches()) {
                // 返回拼接参数类型字符串和数字
                String code = matcher.group(2) + matcher.group(3);
                return this.getByCode(code);
            }
        }
        return null;
    }

    @Override
    public IdgCodeCourt getByCode(String code) {
        QueryWrapper<IdgCodeCourt> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("code",code);
        return idgCodeCourtMapper.selectOne(queryWrapper);
    }
}
