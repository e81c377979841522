/*
 * Registers the MyBatis-Plus pagination interceptor and a Jackson mix-in, so that a serialized
 * Page also carries its maxLimit value.
 */
package com.nordero.lkb.config;

import com.baomidou.mybatisplus.annotation.DbType;
import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.PaginationInnerInterceptor;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.springframework.boot.autoconfigure.jackson.Jackson2ObjectMapperBuilderCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * MyBatis-Plus 分页插件：selectPage 与带 Page 参数的查询据此分页并统计总数
 */
@Configuration
public class MybatisPlusConfig {

    @Bean
    public MybatisPlusInterceptor mybatisPlusInterceptor() {
        MybatisPlusInterceptor interceptor = new MybatisPlusInterceptor();
        // The SQLite dialect decides how the limit and offset clauses and the count query are
        // written. A different database needs a different DbType.
        interceptor.addInnerInterceptor(new PaginationInnerInterceptor(DbType.SQLITE));
        return interceptor;
    }

    /**
     * 列表接口把失败数写在 Page 的 maxLimit 中，Page 只有 maxLimit() 而无 getter，需显式输出
     */
    @Bean
    public Jackson2ObjectMapperBuilderCustomizer pageMaxLimit() {
        return builder -> builder.mixIn(Page.class, PageMaxLimit.class);
    }

    /**
     * Never instantiated. Jackson copies its annotation onto Page, so the getter-less maxLimit()
     * method is written as the JSON property maxLimit.
     */
    abstract static class PageMaxLimit {
        @JsonProperty("maxLimit")
        abstract Long maxLimit();
    }
}
