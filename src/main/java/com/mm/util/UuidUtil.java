/*
 * Packs a UUID into 16 big-endian bytes, the most significant long first, then the least
 * significant.
 */
package com.mm.util;

import java.nio.ByteBuffer;
import java.util.UUID;

public class UuidUtil {

    /** uuid 的 16 个字节 */
    public static byte[] asByteArray(UUID uuid) {
        return ByteBuffer.allocate(16)
                .putLong(uuid.getMostSignificantBits())
                .putLong(uuid.getLeastSignificantBits())
                .array();
    }
}
