/*
 * Contract for turning protobuf messages or builders into strings and merging strings back into a
 * builder.
 */
package com.mm.util.marshal;

import com.google.protobuf.Message;

public interface IProtocSerial {
    <K extends Message> String marshal(K k);

    <K extends Message.Builder> String marshal(K k);

    <K extends Message.Builder> K unmarshal(K _instance, String s);
}
