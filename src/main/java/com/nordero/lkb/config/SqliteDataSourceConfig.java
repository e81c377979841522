/*
 * Builds the application's SQLite DataSource as a Hikari pool. The configured stroePath is made
 * absolute and its folder is created. One pooled connection then switches the database to WAL
 * journaling with NORMAL sync before the pool goes to Spring. Without the property, the file is
 * ./db/lkb.db under the working directory.
 */
package com.nordero.lkb.config;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Statement;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SqliteDataSourceConfig {

    private static final Logger log = LoggerFactory.getLogger(SqliteDataSourceConfig.class);

    @Value("${stroePath:./db/lkb.db}")
    private String stroePath;

    @Bean
    public DataSource sqliteDataSource() throws IOException {
        String resolvedPath = resolveDbPath(stroePath);
        // Creates any missing parent folders so the SQLite driver can create the database file
        // itself on first open.
        Files.createDirectories(Paths.get(resolvedPath).getParent());
        // busy_timeout makes a connection that finds the database locked wait up to 5000 ms before
        // failing.
        String jdbcUrl = "jdbc:sqlite:" + resolvedPath + "?busy_timeout=5000";
        HikariConfig config = new HikariConfig();
        config.setJdbcUrl(jdbcUrl);
        config.setDriverClassName("org.sqlite.JDBC");
        config.setConnectionTestQuery("SELECT 1");
        config.setPoolName("SQLitePool");

        HikariDataSource dataSource = new HikariDataSource(config);
        // 配置 SQLite 参数
        try (Connection conn = dataSource.getConnection();
             Statement stmt = conn.createStatement()) {
            stmt.execute("PRAGMA journal_mode = WAL;");
            stmt.execute("PRAGMA synchronous = NORMAL;");
        } catch (Exception e) {
            log.warn("设置 SQLite PRAGMA 失败", e);
        }
        log.info("初始化 SQLite 数据源成功，路径：{}", resolvedPath);
        return dataSource;
    }

    /**
     * Example: with working directory /srv/app, ./db/lkb.db becomes /srv/app/./db/lkb.db and
     * normalizes to /srv/app/db/lkb.db. An absolute path is only normalized.
     */
    private String resolveDbPath(String path) throws IOException {
        Path dbPath = Paths.get(path);
        // 如果不是绝对路径，则基于当前工作目录构造绝对路径
        if (!dbPath.isAbsolute()) {
            String root = new File(".").getCanonicalPath();  // 获取当前工作目录的规范路径
            dbPath = Paths.get(root, path);  // 拼接得到完整路径
        }
        return dbPath.normalize().toString(); // 规范化路径，避免 "./" 等相对路径符号
    }

}
