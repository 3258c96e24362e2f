/*
 * Offers three string forms for protobuf messages behind IProtocSerial: raw wire bytes passed
 * through a pluggable BSCoder, protobuf text format, and JSON. The static marshal and unmarshal
 * calls go through the shared handle, which starts as JSON. Each unmarshal merges into the builder
 * it is given and returns that same builder.
 */
package com.mm.util.marshal;

import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;
import com.googlecode.protobuf.format.JsonFormat;

@SuppressWarnings("deprecation")
public class Protoc {
    /**
     * Static and mutable, so reassigning it changes the format for every later static call here.
     * SecureProtoc copies it only once, when that class initialises.
     */
    public static IProtocSerial handle = new JsonFormatSerial();

    public static class RawFormatSerial implements IProtocSerial {

        /**
         * Converts wire bytes to text and back. unmarshal only restores the message if decode
         * exactly inverts encode.
         */
        BSCoder coder;

        public RawFormatSerial(BSCoder m_coder) {
            coder = m_coder;
        }

        @Override
        public <K extends Message> String marshal(K k) {
            return coder.encode(k.toByteArray());
        }

        @Override
        public <K extends Message.Builder> String marshal(K k) {
            return marshal(k.build());
        }

        @Override
        public <K extends Message.Builder> K unmarshal(K _instance, String s) {
            try {
                _instance.mergeFrom(coder.decode(s));
                return _instance;
            } catch (Exception e) {
                // Any failure, including one thrown by the coder, is wrapped with the builder's
                // class in the message.
                throw new RuntimeException("unmarshal:" + _instance.getClass(), e);
            }
        }
    }

    public interface BSCoder {
        String encode(byte[] bytes);

        byte[] decode(String s);
    }

    public static class TextFormatSerial implements IProtocSerial {

        @Override
        public <K extends Message> String marshal(K k) {
            return TextFormat.printToString(k);
        }

        @Override
        public <K extends Message.Builder> String marshal(K k) {
            // The builder is printed as it stands, without build(), so a builder with unset
            // required fields still prints. The JSON form below builds first and throws in that
            // case.
            return TextFormat.printToString(k);
        }

        @Override
        public <K extends Message.Builder> K unmarshal(K _instance, String s) {
            try {
                TextFormat.merge(s, _instance);
                return _instance;
            } catch (TextFormat.ParseException e) {
                throw new RuntimeException("ParserErrorMessageClass:" + _instance.getClass(), e);
            }
        }
    }

    public static class JsonFormatSerial implements IProtocSerial {
        @Override
        public <K extends Message> String marshal(K k) {
            return JsonFormat.printToString(k);
        }

        @Override
        public <K extends Message.Builder> String marshal(K k) {
            // build() throws if required fields are unset, before any JSON is produced.
            return JsonFormat.printToString(k.build());
        }

        @Override
        public <K extends Message.Builder> K unmarshal(K _instance, String s) {
            try {
                JsonFormat.merge(s, _instance);
                return _instance;
            } catch (JsonFormat.ParseException e) {
                throw new RuntimeException("ParserErrorMessageClass:" + _instance.getClass(), e);
            }
        }
    }

    /**
     * The three static methods just forward to whichever IProtocSerial handle holds at call time.
     */
    public static <K extends Message> String marshal(K k) {
        return handle.marshal(k);
    }

    public static <K extends Message.Builder> String marshal(K k) {
        return handle.marshal(k);
    }

    public static <K extends Message.Builder> K unmarshal(K _instance, String s) {
        return handle.unmarshal(_instance, s);
    }
}
