/*
 * Starts the Spring Boot application with DataSource auto-configuration switched off, and
 * registers the MyBatis mapper interfaces found in the mapper package.
 */
package com.nordero.lkb;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;

@SpringBootApplication(exclude = { DataSourceAutoConfiguration.class })
@MapperScan("com.nordero.lkb.mapper")
public class LkbApplication {

    public static void main(String[] args) {
        SpringApplication.run(LkbApplication.class, args);
    }
}
