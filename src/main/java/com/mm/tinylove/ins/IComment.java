/*
 * Read-only comment entry: author gender, role, agree count, plain text and a numeric time.
 */
package com.mm.tinylove.ins;

import com.mm.exchange.proto.ExCommon;

public interface IComment {

    public ExCommon.Gender  gender();

    public Contents.RoleCT  role();

    public long    agreeNum();

    public Contents.PlainCT comment();

    public long    time();
}
