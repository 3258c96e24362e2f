/*
 * Encrypts and decrypts strings with DES. Both methods build a fresh cipher for each call and wrap
 * every checked failure in a RuntimeException, so callers see no checked exceptions.
 */
package com.mm.util.marshal;

import com.google.common.io.BaseEncoding;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES 加解密: 明文按 UTF-8 加密, 密文以 Base64 文本传输
 */
public class Des {

    public static String encryptDES(String data, String key) {
        try {
            byte[] bytes = cipher(Cipher.ENCRYPT_MODE, key).doFinal(data.getBytes(StandardCharsets.UTF_8));
            return BaseEncoding.base64().encode(bytes);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static String decryptDES(String data, String key) {
        try {
            // Trims first, so a trailing newline or spaces around the Base64 text do not break
            // decoding.
            byte[] bytes = cipher(Cipher.DECRYPT_MODE, key).doFinal(BaseEncoding.base64().decode(data.trim()));
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Cipher cipher(int mode, String key) throws Exception {
        // DESKeySpec uses the first 8 bytes of the UTF-8 key and throws InvalidKeyException on
        // fewer; the public methods rethrow that as RuntimeException.
        DESKeySpec spec = new DESKeySpec(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(spec));
        return cipher;
    }
}
