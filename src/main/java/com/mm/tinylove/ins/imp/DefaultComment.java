/*
 * Wraps one ExCommentRet message as an IComment, exposing its content, agree count, role, time and
 * gender through synchronized getters. update swaps the entire message under the lock, and
 * equality compares whole messages.
 */
package com.mm.tinylove.ins.imp;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.mm.exchange.proto.ExCommon;
import com.mm.exchange.proto.ExTinyLove;
import com.mm.tinylove.ins.Contents;
import com.mm.tinylove.ins.IComment;

import java.io.Serializable;

public class DefaultComment implements IComment, Serializable {

    public DefaultComment(ExTinyLove.ExCommentRet comment) {
        this.comment = comment;
    }

    public DefaultComment(DefaultComment that) {
        // Takes the other instance's current message reference; a later update on either leaves
        // the other unchanged.
        this.comment = that.comment;
    }

    ExTinyLove.ExCommentRet comment;

    public synchronized void update(ExTinyLove.ExCommentRet ret) {
        this.comment = ret;
    }

    @Override
    public synchronized Contents.PlainCT comment() {
        return new Contents.PlainCT(comment.getContent());
    }

    @Override
    public synchronized long agreeNum() {
        return comment.getAgreeNum();
    }

    @Override
    public synchronized int hashCode() {
        return Objects.hashCode(comment, time(), role());
    }

    @Override
    public synchronized boolean equals(Object o) {
        // Compares full messages, so two comments with the same content but different agree counts
        // are unequal.
        return (o instanceof DefaultComment) ? Objects.equal(comment, ((DefaultComment)o).comment) : false;
    }

    @Override
    public synchronized String  toString() {
        // The content text is labelled "Tag" here; role, time and gender are left out of the
        // string.
        return MoreObjects.toStringHelper(getClass())
                .add("Tag", comment().display())
                .add("Agree", agreeNum())
                .toString();
    }

    @Override
    public synchronized Contents.RoleCT role() {
        return new Contents.RoleCT(comment.getRole());
    }

    @Override
    public synchronized long time() {
        return comment.getTime();
    }

    @Override
    public synchronized ExCommon.Gender gender() {
        return comment.getGender();
    }
}
