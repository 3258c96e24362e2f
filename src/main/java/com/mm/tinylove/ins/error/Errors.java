/*
 * Groups the protocol-layer failures as nested subclasses of TyError, which extends Error rather
 * than Exception, so they are unchecked and pass through any handler that catches only Exception.
 */
package com.mm.tinylove.ins.error;

/**
 * 系统异常
 */
public class Errors {

    public static class TyError extends Error{

        public TyError() {
        }

        public TyError(String err) {
            super(err);
        }
    }

    /**
     * 协议类异常
     */
    public static class ProtocException extends TyError{
        public ProtocException() {
        }

        public ProtocException(String err) {
            super(err);
        }
    }

    public static class TokenExpiredException extends TyError{

    }

    public static class TokenNotSetException extends TyError{

    }

    /**
     * Thrown by ProtocResEntity when the server error code is CANOT_CREATE_HAS_REMOVE;
     * ProtocResEntity0 does not map that code.
     */
    public static class CannotCreatePrimsgHasRemoveException extends  TyError{}

    @Deprecated
    public static class ServerErrorException extends TyError{
        
        public ServerErrorException() {
        }

        public ServerErrorException(String err) {
            super(err);
        }
    }
    
}
