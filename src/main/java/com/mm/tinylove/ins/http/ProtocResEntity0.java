/*
 * Deprecated HttpURLConnection counterpart of ProtocResEntity, run by Tasks.httpTask0 to read the
 * response status, decode the body as UTF-8 into the builder and check its ExErrorCode. It maps
 * fewer codes to exceptions and closes nothing itself. Everything up to decoding sits inside one
 * catch of Throwable, so an HTTP status error is logged and then replaced by a ProtocException
 * with no message. The decoded builder is stored back into the res field, so after apply the
 * instance holds the reply rather than the builder it was given. Listeners registered with
 * ProtocNotify are notified the same way as in ProtocResEntity.
 */
package com.mm.tinylove.ins.http;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterators;
import com.google.common.io.ByteStreams;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.mm.exchange.ExConstant;
import com.mm.exchange.proto.ExCommon;
import com.mm.tinylove.ins.error.Errors;
import com.mm.util.marshal.IProtocSerial;

import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class ProtocResEntity0<K extends Message.Builder> implements Function<HttpURLConnection, K> {

    static Logger LOG = LoggerFactory.getLogger(ProtocReqEntity0.class);

    K res;

    IProtocSerial coder;

    public ProtocResEntity0(K res, IProtocSerial coder) {
        this.res = res;
        this.coder = coder;
    }

    @Override
    public K apply(HttpURLConnection input) {

        try {
            // getResponseCode connects if needed and reads the status line, so any request body
            // must already have been written.
            if (input.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // Thrown inside the try, so it is caught below and only the log keeps the status
                // text.
                throw new Errors.ProtocException("HttpResError:" + input.getResponseCode() + " " + input.getResponseMessage());
            }
            // Reads the whole body into memory before decoding.
            String data = new String(ByteStreams.toByteArray(input.getInputStream()), "utf-8");
            LOG.debug("ProtocRes:{}", data);
            // Reassigns the field, so the following checks and the return all use the decoded
            // builder.
            this.res = coder.unmarshal(res, data);
        } catch (Throwable e) {
            LOG.error("", e);
            throw new Errors.ProtocException();
        }
        // A reply that is itself an ExErrorCode builder is only checked for token codes; listeners
        // are not notified.
        if (res instanceof ExCommon.ExErrorCode.Builder) {
            this.switchExErrorCode(((ExCommon.ExErrorCode.Builder) res).build(), res);
            return this.res;
        } else {
            Iterator<Map.Entry<Descriptors.FieldDescriptor, Object>>
                    iterator = res.build().getAllFields().entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Descriptors.FieldDescriptor, Object> fd = iterator.next();
                if (fd.getValue() instanceof ExCommon.ExErrorCode) {
                    final ExCommon.ExErrorCode code = (ExCommon.ExErrorCode) fd.getValue();
                    // Token codes throw here, before any listener is notified.
                    switchExErrorCode(code, res);
                    if (code.hasNotify()) {
                        // getNotifys returns a copy and the predicate always returns true, so
                        // every listener registered at this moment is called.
                        Iterators.all(ProtocNotify.getNotifys().iterator(), new Predicate<ProtocNotify.INotify>() {
                            @Override
                            public boolean apply(ProtocNotify.INotify n) {
                                n.triggerNotify(code.getNotify());
                                return true;
                            }
                        });
                    } else {
                        Iterators.all(ProtocNotify.getNotifys().iterator(), new Predicate<ProtocNotify.INotify>() {
                            @Override
                            public boolean apply(ProtocNotify.INotify n) {
                                n.cleanNotify();
                                return true;
                            }
                        });
                    }
                    // The first set ExErrorCode field ends the scan.
                    return res;
                }
            }
            // Unlike the decode errors above, this one keeps a message naming the builder class.
            throw new Errors.ProtocException("ProtocRes not has Errorcode? : " + res.getClass());
        }
    }

    private void switchExErrorCode(ExCommon.ExErrorCode code, K res) {
        // Only TOKEN_NOT_SET_CODE and TOKEN_EXPIRED_CODE throw here; CANOT_CREATE_HAS_REMOVE is
        // returned like any other code.
        switch (code.getCode()) {
            case ExConstant.TOKEN_NOT_SET_CODE:
                throw new Errors.TokenNotSetException();
            case ExConstant.TOKEN_EXPIRED_CODE:
                throw new Errors.TokenExpiredException();
        }
    }

}
