/*
 * Wraps one ExTagRet message (tag text plus agree count) as an IAgree, guarding that single field
 * with the instance lock so update can swap it while readers run. Equality keys on tag text alone.
 */
package com.mm.tinylove.ins.imp;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.mm.exchange.proto.ExTinyLove;
import com.mm.tinylove.ins.Contents;
import com.mm.tinylove.ins.IAgree;

import java.io.Serializable;

public class DefaultAgree implements IAgree, Serializable {

    ExTinyLove.ExTagRet comment;

    public DefaultAgree(ExTinyLove.ExTagRet comment) {
        this.comment = comment;
    }

    public DefaultAgree(Contents.PlainCT comment, Long agree) {
        // Builds a new message carrying the tag's toString() text and the given agree count.
        this.comment = ExTinyLove.ExTagRet.newBuilder().setAgreeNum(agree).setTagContent(comment.toString()).build();
    }

    public DefaultAgree(DefaultAgree that) {
        // Takes the other instance's current message reference; a later update on either instance
        // replaces only its own field.
        this.comment = that.comment;
    }

    public static IAgree createEmpty(String tag) {
        // For example, createEmpty("like") yields tag "like" with agree count 0.
        return new DefaultAgree(new Contents.PlainCT(tag), 0L);
    }

    /**
     * Replaces the whole message in one step, so readers see the old or new tag and count
     * together, never a mix.
     */
    public synchronized void update(ExTinyLove.ExTagRet ret) {
        this.comment = ret;
    }

    @Override
    public synchronized Contents.PlainCT comment() {
        return new Contents.PlainCT(comment.getTagContent());
    }

    @Override
    public synchronized long agreeNum() {
        return comment.getAgreeNum();
    }

    @Override
    public synchronized int hashCode() {
        return Objects.hashCode(comment().display());
    }

    @Override
    public synchronized boolean equals(Object o) {
        // Only tag text is compared: tags "like"/5 and "like"/9 count as equal.
        return (o instanceof DefaultAgree) ? Objects.equal(comment.getTagContent(),
                ((DefaultAgree) o).comment.getTagContent()) : false;
    }

    @Override
    public synchronized String  toString() {
        // The lock is reentrant, so comment() and agreeNum() here read the same message.
        return MoreObjects.toStringHelper(getClass())
                            .add("Tag", comment().display())
                            .add("Agree", agreeNum())
                            .toString();
    }
}
