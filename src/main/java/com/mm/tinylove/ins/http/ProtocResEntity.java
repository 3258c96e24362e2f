/*
 * Turns an Apache HttpClient response into the caller's protobuf builder and checks the protocol
 * error code it carries. A non-200 status drains the body and throws ProtocException; otherwise
 * the body is read as UTF-8 and unmarshalled by the coder. If the result is itself an ExErrorCode
 * builder its code is checked directly; otherwise the first set top-level field holding an
 * ExErrorCode is checked, and every registered ProtocNotify listener is either given that code's
 * notification or told to clean. The response is closed in every case, and failures surface as
 * TyError subclasses that fail ProtocHttp's future.
 */
package com.mm.tinylove.ins.http;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterators;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.mm.exchange.ExConstant;
import com.mm.exchange.proto.ExCommon;
import com.mm.tinylove.ins.error.Errors;
import com.mm.util.marshal.IProtocSerial;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProtocResEntity<K extends Message.Builder> implements Function<HttpResponse, K> {

    static Logger LOG = LoggerFactory.getLogger(ProtocReqEntity.class);

    K res;

    IProtocSerial coder;

    public ProtocResEntity(K res, IProtocSerial coder) {
        this.res = res;
        this.coder = coder;
    }

    @Override
    public K apply(HttpResponse resp) {
        // Requires the response from Tasks.httpTask to be a CloseableHttpResponse; the cast runs
        // before the try, so a failed cast skips the close.
        CloseableHttpResponse input = (CloseableHttpResponse) resp;
        try {
            if (resp.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                HttpEntity entity = input.getEntity();
                if (entity != null) {
                    try {
                        // Consuming the body releases the connection; an IOException here is
                        // ignored so the status error is the one reported.
                        entity.consumeContent();
                    } catch (IOException ex) {
                        // ignore
                    }
                }
                // For example a 404 gives the message "HttpResError:404 Not Found".
                throw new Errors.ProtocException("HttpResError:" + resp.getStatusLine().getStatusCode() + " " + resp.getStatusLine().getReasonPhrase());
            }
            Message.Builder res = null;
            try {
                String s = EntityUtils.toString(resp.getEntity(),"utf-8");
                LOG.debug("ProtocRes:{}", s);
                // Any failure in reading or decoding, even an Error, becomes a ProtocException
                // with no message.
                res = coder.unmarshal(this.res,s);
            } catch (Throwable e) {
                throw new Errors.ProtocException();
            }
            K r = (K) res;
            // A reply that is itself an ExErrorCode only has its code checked; no listeners are
            // notified.
            if (res instanceof ExCommon.ExErrorCode.Builder) {
                switchExErrorCode(((ExCommon.ExErrorCode.Builder) res).build(), r);
            } else {
                Iterator<Map.Entry<Descriptors.FieldDescriptor, Object>>
                        iterator = r.build().getAllFields().entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<Descriptors.FieldDescriptor, Object> fd = iterator.next();
                    if (fd.getValue() instanceof ExCommon.ExErrorCode) {
                        final ExCommon.ExErrorCode code = (ExCommon.ExErrorCode) fd.getValue();
                        // The code is checked first, so a token or removed-message code throws
                        // before any listener is notified.
                        switchExErrorCode(code, r);
                        if (code.hasNotify()) {
                            // The predicate always returns true, so Iterators.all visits every
                            // listener; getNotifys returns a copy, so registering during a
                            // callback does not affect this loop.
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
                        // The first matching field decides the result; later ExErrorCode fields
                        // are ignored.
                        return (K) res;
                    }
                }
                // A reply with no set ExErrorCode field is treated as a protocol error naming the
                // builder class.
                throw new Errors.ProtocException("ProtocRes not has Errorcode? : " + res.getClass());
            }
            return (K) res;
        } finally {
            try {
                // Runs after success and after every throw above, releasing the response; close
                // errors are ignored.
                input.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    private void switchExErrorCode(ExCommon.ExErrorCode code, K res) {
        // Codes other than these three fall through, and the reply is returned normally for the
        // caller to inspect.
        switch (code.getCode()) {
            case ExConstant.TOKEN_NOT_SET_CODE:
                throw new Errors.TokenNotSetException();
            case ExConstant.TOKEN_EXPIRED_CODE:
                throw new Errors.TokenExpiredException();
            case ExConstant.CANOT_CREATE_HAS_REMOVE:
                throw new Errors.CannotCreatePrimsgHasRemoveException();
        }
    }

}
