/*
 * Produces random 32-character hexadecimal identifiers by stripping the four hyphens from the text
 * form of a random UUID.
 */
package com.nordero.lkb.util;

import java.util.UUID;

/**
 * @ClassName UUIDGenerator
 * @Description 生成不含连字符的 32 位 UUID，可用于文件名
 */
public class UUIDGenerator {

    public static String generate() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
