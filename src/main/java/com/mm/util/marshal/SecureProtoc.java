/*
 * Wraps another IProtocSerial so that the string it produces is encrypted. DesWrapper passes that
 * string through Des with a key string. C2SWrapper and S2CWrapper RSA-encrypt its UTF-8 bytes in
 * blocks with a public or a private key, then turn the cipher bytes into text with a BSCoder.
 * Unmarshal reverses the steps: decode, decrypt, then hand the plain string to the inner
 * serializer. initKey makes the 2048-bit pair whose encoded keys feed the two RSA wrappers.
 */
package com.mm.util.marshal;

import com.google.protobuf.Message;

import java.io.ByteArrayOutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;

public class SecureProtoc {

    /**
     * Captured from Protoc.handle when this class initialises, so later changes to Protoc.handle
     * do not reach it. Unless it is reassigned, the static methods below give the same output as
     * Protoc.
     */
    static IProtocSerial s_delegate = Protoc.handle;

    public static class DesWrapper implements IProtocSerial {

        /**
         * The same string goes to Des for both encryption and decryption, so the writer and the
         * reader must hold the same value.
         */
        String encryptKey = "changeme";

        IProtocSerial delegate;

        public DesWrapper(IProtocSerial delegate) {
            this.delegate = delegate;
        }

        @Override
        public <K extends Message> String marshal(K k) {
            String s = delegate.marshal(k);
            return Des.encryptDES(s, encryptKey);
        }

        @Override
        public <K extends Message.Builder> String marshal(K k) {
            return marshal(k.build());
        }

        @Override
        public <K extends Message.Builder> K unmarshal(K _instance, String s) {
            // Order matters: the text is decrypted first, and only the recovered plain string is
            // parsed by the delegate.
            return delegate.unmarshal(_instance, Des.decryptDES(s, encryptKey));
        }
    }


    /**
     * 非对称加密算法RSA算法
     */
    public static final String KEY_ALGORTHM = "RSA";
    /**
     * 数字签名加密算法
     */
    public static final String SIGNATURE_ALGORITHM = "MD5withRSA";


    /**
     * One RSA block holds at most the key's size in bytes, less 11 bytes of padding when it is
     * encrypted, so longer data goes through block by block. Data that fits one block gives one
     * block, as a single doFinal does.
     */
    static byte[] doFinalInBlocks(Cipher cipher, Key key, int mode, byte[] data) throws Exception {
        // The modulus bit length is rounded up to whole bytes, so a 2048-bit key gives 256.
        // Encryption blocks then carry 245 input bytes and decryption blocks take 256.
        int keyBytes = (((RSAKey) key).getModulus().bitLength() + 7) / 8;
        int block = mode == Cipher.ENCRYPT_MODE ? keyBytes - 11 : keyBytes;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        // Worked example with a 2048-bit key: 600 plain bytes split into 245, 245 and 110, which
        // gives three 256-byte outputs, 768 bytes in all. Decrypting those 768 bytes takes three
        // 256-byte blocks. The do-while runs at least once, so empty input still makes one doFinal
        // call of length 0.
        do {
            // After each doFinal the cipher returns to its initialised state, so the same instance
            // can take the next block.
            out.write(cipher.doFinal(data, i, Math.min(block, data.length - i)));
            i += block;
        } while (i < data.length);
        return out.toByteArray();
    }

    /**
     * Encrypts with the public key and also decrypts with it. Its output is therefore read by an
     * S2CWrapper holding the matching private key, and it reads what that wrapper writes.
     */
    public static class C2SWrapper implements IProtocSerial {
        IProtocSerial delegate;
        private byte[] pub_key;
        private Protoc.BSCoder coder;

        public C2SWrapper(IProtocSerial in, byte[] pub, Protoc.BSCoder encode) {
            delegate = in;
            pub_key = pub;
            coder = encode;
        }

        /**
         * Rebuilds the public key from its X.509 bytes on every call. The transformation is just
         * "RSA", so the provider's default mode and padding apply. The 11-byte allowance in
         * doFinalInBlocks assumes that padding.
         */
        public byte[] encryptByPubKey(byte[] s) throws Exception {
            //初始化公钥
            //密钥材料转换
            X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(pub_key);
            //实例化密钥工厂
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORTHM);
            //产生公钥
            Key pubKey = keyFactory.generatePublic(x509KeySpec);
            //数据加密
            Cipher cipher = Cipher.getInstance(keyFactory.getAlgorithm());
            cipher.init(Cipher.ENCRYPT_MODE, pubKey);
            return doFinalInBlocks(cipher, pubKey, Cipher.ENCRYPT_MODE, s);
        }

        public byte[] decryptByPublicKey(byte[] data) throws Exception {
            //初始化公钥
            //密钥材料转换
            X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(pub_key);
            //实例化密钥工厂
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORTHM);
            //产生公钥
            Key publicKey = keyFactory.generatePublic(x509KeySpec);
            //数据解密
            Cipher cipher = Cipher.getInstance(keyFactory.getAlgorithm());
            cipher.init(Cipher.DECRYPT_MODE, publicKey);
            return doFinalInBlocks(cipher, publicKey, Cipher.DECRYPT_MODE, data);
        }


        @Override
        public <K extends Message> String marshal(K k) {
            try {
                String s = delegate.marshal(k);
                // The delegate's string becomes UTF-8 bytes, is encrypted, and is then encoded to
                // text by the coder. unmarshal undoes these steps in reverse order.
                return coder.encode(encryptByPubKey(s.getBytes("utf-8")));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public <K extends Message.Builder> String marshal(K k) {
            return marshal(k.build());
        }

        @Override
        public <K extends Message.Builder> K unmarshal(K _instance, String s) {
            try {
                return delegate.unmarshal(_instance, new String(decryptByPublicKey(coder.decode(s)), "utf-8"));
            } catch (Exception e) {
                // The undecoded input string becomes the exception message, which helps trace
                // which payload failed.
                throw new RuntimeException(s, e);
            }
        }
    }

    public static class S2CWrapper implements IProtocSerial {
        IProtocSerial delegate;
        private byte[] pri_key;
        private Protoc.BSCoder coder;

        public S2CWrapper(IProtocSerial in, byte[] pri, Protoc.BSCoder encode) {
            delegate = in;
            pri_key = pri;
            coder = encode;

        }

        /**
         * Expects PKCS#8 bytes, the form initKey stores under "PRI". The key is rebuilt on every
         * call.
         */
        public byte[] encryptByPrivateKey(byte[] data) throws Exception {
            //取得私钥
            PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(pri_key);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORTHM);
            //生成私钥
            Key privateKey = keyFactory.generatePrivate(pkcs8KeySpec);
            //数据加密
            Cipher cipher = Cipher.getInstance(keyFactory.getAlgorithm());
            cipher.init(Cipher.ENCRYPT_MODE, privateKey);
            return doFinalInBlocks(cipher, privateKey, Cipher.ENCRYPT_MODE, data);
        }

        public byte[] decryptByPrivateKey(byte[] s) throws Exception {
            //取得私钥
            PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(pri_key);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORTHM);
            //生成私钥
            Key privateKey = keyFactory.generatePrivate(pkcs8KeySpec);
            //数据解密
            Cipher cipher = Cipher.getInstance(keyFactory.getAlgorithm());
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            return doFinalInBlocks(cipher, privateKey, Cipher.DECRYPT_MODE, s);

        }

        @Override
        public <K extends Message> String marshal(K k) {
            try {
                return coder.encode(encryptByPrivateKey(delegate.marshal(k).getBytes("utf-8")));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public <K extends Message.Builder> String marshal(K k) {
            return marshal(k.build());
        }

        @Override
        public <K extends Message.Builder> K unmarshal(K _instance, String s) {
            try {
                // Decode, then private-key decrypt, then UTF-8 decode, then the delegate parses.
                // Any failure along the way surfaces as a RuntimeException.
                return delegate.unmarshal(_instance, new String(decryptByPrivateKey(coder.decode(s)), "utf-8"));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Generates a fresh 2048-bit pair each call. "PUB" holds X.509-encoded public bytes for
     * C2SWrapper and "PRI" holds PKCS#8 private bytes for S2CWrapper.
     */
    public static Map<String, byte[]> initKey() throws Exception {
        //实例化密钥生成器
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(KEY_ALGORTHM);
        //初始化密钥生成器
        keyPairGenerator.initialize(2048);
        //生成密钥对
        KeyPair keyPair = keyPairGenerator.generateKeyPair();
        //甲方公钥
        RSAPublicKey publicKey = (RSAPublicKey) keyPair.getPublic();
        //甲方私钥
        RSAPrivateKey privateKey = (RSAPrivateKey) keyPair.getPrivate();
        Map<String, byte[]> keys = new TreeMap<String, byte[]>();
        keys.put("PUB", publicKey.getEncoded());
        keys.put("PRI", privateKey.getEncoded());
        return keys;
    }

    public static void main(String[] args) throws Exception {
        initKey();
    }

    /**
     * These forward to s_delegate, so they encrypt only if it has been replaced by one of the
     * wrappers above.
     */
    public static <K extends Message> String marshal(K k) {
        return s_delegate.marshal(k);
    }

    public static <K extends Message.Builder> String marshal(K k) {
        return s_delegate.marshal(k);
    }

    public static <K extends Message.Builder> K unmarshal(K _instance, String s) {
        return s_delegate.unmarshal(_instance, s);
    }
}
