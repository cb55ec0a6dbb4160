/*
 * Returns a random UUID as 32 lowercase hex digits, its standard text form with hyphens removed.
 */
package com.briribex.common.util;

import java.util.UUID;

/**
 * uuid生成器
 */
public class UuidGenerator {
    /**
     * 生成随机uuid
     * 
     * @return
     */
    public static String randomUuid() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
