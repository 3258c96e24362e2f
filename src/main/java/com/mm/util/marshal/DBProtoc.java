/*
 * Turns protobuf messages or builders into their binary wire bytes and merges such bytes back into
 * a builder the caller supplies. Parse failures become unchecked exceptions.
 */
package com.mm.util.marshal;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;

import java.io.UnsupportedEncodingException;

public class DBProtoc {

    public static <K extends Message> byte[] marshal(K k) {
        return k.toByteArray();
    }

    public static <K extends Message.Builder> byte[] marshal(K k) {
        return k.build().toByteArray();
    }

    /**
     * The string's UTF-8 bytes are parsed as binary wire data. mergeFrom adds to whatever the
     * builder already holds, and the same builder is returned.
     */
    public static <K extends Message.Builder> K unmarshal(K _instance, String s) {
        try {
            _instance.mergeFrom(s.getBytes("utf-8"));
            return _instance;
        } catch (InvalidProtocolBufferException e) {
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Same merge as the string form, but it reads the bytes directly with no charset step.
     */
    public static <K extends Message.Builder> K unmarshal(K _instance, byte[] s) {
        try {
            _instance.mergeFrom(s);
            return _instance;
        } catch (InvalidProtocolBufferException e) {
            throw new RuntimeException(e);
        }
    }
}
