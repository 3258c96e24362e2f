/*
 * Shared error codes for the exchange protocol. Each ExErrorCode message is built once, at class
 * load, from a numeric code and an English error text. The plain int codes sit beside them so
 * callers can compare directly. Several messages read int fields declared further down. This works
 * because those ints are compile-time constants, so their values are fixed before any initializer
 * runs.
 */
package com.mm.exchange;

import com.mm.exchange.proto.ExCommon;

public class ExConstant {
    /** token过期 */
    public static final ExCommon.ExErrorCode TOKEN_EXPIRED = ExCommon.ExErrorCode.newBuilder()
            .setCode(ExConstant.TOKEN_EXPIRED_CODE)
            .setErr("need to Relogin").build();
    /** 成功CODE */
    @Deprecated
    public static final ExCommon.ExErrorCode OK_CODE = ExCommon.ExErrorCode.newBuilder()
            .setCode(ExConstant.ERR_CODE_OK).build();
    /** 成功CODE */
    public static final ExCommon.ExErrorCode EX_OK_CODE = ExCommon.ExErrorCode.newBuilder()
            .setCode(ExConstant.ERR_CODE_OK).build();
    /** token未设置 */
    public static final ExCommon.ExErrorCode TOKEN_NOT_SET = ExCommon.ExErrorCode.newBuilder()
            .setCode(ExConstant.TOKEN_NOT_SET_CODE)
            .setErr("need to set access_token at HttpHeader").build();
    /** 无效ID */
    public static final Long INVAID_TY_ID = -1L;

    /**
     * The non-zero codes run from -1000 to -1003, one per failure case. They must stay constant
     * expressions, because that is what lets the builders above read them before this line.
     */
    public static final int ERR_CODE_OK = 0;
    public static final int TOKEN_EXPIRED_CODE = -1000;
    public static final int TOKEN_NOT_SET_CODE = -1001;
    public static final int IS_SELF_MSG_CODE = -1002;
    public static final int CANOT_CREATE_HAS_REMOVE = -1003;

    /** 私信不允许给自己发信 */
    public static final ExCommon.ExErrorCode PRIMSG_NOT_ALLOW_TO_SELF = ExCommon.ExErrorCode.newBuilder()
            .setCode(ExConstant.IS_SELF_MSG_CODE)
            .setErr("pri msg not allow send to self").build();
    /** 已删除的私信不允许再创建 */
    public static final ExCommon.ExErrorCode PRIMSG_CAN_CREATE_HAS_REMOVE = ExCommon.ExErrorCode.newBuilder()
            .setCode(ExConstant.CANOT_CREATE_HAS_REMOVE)
            .setErr("pri msg not allow create which has remove").build();
    /**
     * All three fallbacks hold the same text, so callers cannot tell by value which kind of
     * unknown they got.
     */
    public static final String UNKNOW_CITY = "未知";
    public static final String UNKNOW_ROLE = "未知";
    public static final String UNKNOW_STATE = "未知";

}
