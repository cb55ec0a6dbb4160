/*
 * Builds a random 32-digit lowercase hex id by splitting a random UUID's text on hyphens and
 * joining the five groups, the same form as UuidGenerator.randomUuid.
 */
package com.briribex.common.util;

import java.util.UUID;

/**
 * uuid
 */
public class UuidHelper {
    /**
     * 生成随机uuid
     * 
     * @return
     */
    public static String randomHexId() {
        StringBuffer value = new StringBuffer();
        UUID uuid = UUID.randomUUID();
        String[] temp = uuid.toString().split("-");
        for (String str : temp) {
            value.append(str);
        }
        return value.toString();
       
    }
}
