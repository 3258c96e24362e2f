/*
 * Encodes a message with the given coder and sets it as a UTF-8 string body on an entity-carrying
 * request, returning the same request so doPost can pass it to doReq.
 */
package com.mm.tinylove.ins.http;

import com.google.common.base.Function;
import com.google.protobuf.Message;
import com.mm.util.marshal.IProtocSerial;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.entity.StringEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProtocReqEntity<T extends Message>  implements
        Function<HttpEntityEnclosingRequestBase, HttpEntityEnclosingRequestBase> {
    static Logger LOG = LoggerFactory.getLogger(ProtocReqEntity.class);

    public ProtocReqEntity(T send, IProtocSerial coder) {
        this.send = send;
        this.coder = coder;
    }

    T send;
    IProtocSerial coder;

    @Override
    public HttpEntityEnclosingRequestBase apply(HttpEntityEnclosingRequestBase input) {
        try {
            String data = coder.marshal(send);
            // The coder's string output is re-encoded as UTF-8 bytes, whatever charset the coder
            // assumed.
            input.setEntity(new StringEntity(data, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this wrapping is only there to satisfy the checked
            // exception.
            throw new RuntimeException(e);
        }
        return input;
    }

}
