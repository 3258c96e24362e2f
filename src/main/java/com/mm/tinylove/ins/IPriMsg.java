/*
 * Conversation-level accessors combined with paged history and sending. queryHistoryMsgs pages by
 * offset and limit, and sendMsg takes its content as a future and completes with the resulting
 * piece. changes() is an Optional list of pieces, and clearChangesNotify is a separate call.
 */
package com.mm.tinylove.ins;

import com.google.common.base.Optional;
import com.google.common.util.concurrent.ListenableFuture;
import com.mm.exchange.proto.ExCommon;

import java.util.List;

/**
 * 做为上层对外抽象的“私聊”的接口
 * 
 */
public interface IPriMsg {

    public String id();

    public ExCommon.Gender gender();

    public Contents.RoleCT role();

    public boolean isIgnore();

    public IMood getMood();

    public IPiece lastMsg();

    public int allPriMsgSize();

    public List<IPiece> queryLocalMsgs();

    public ListenableFuture<List<IPiece>> queryHistoryMsgs(int offset, int limit);

    public ListenableFuture<IPiece> sendMsg(ListenableFuture<IContent> content);

    public Optional<List<IPiece>> changes();

    public void clearChangesNotify();

    /**
     * A piece is itself displayable content and links back to its conversation through primsg().
     * voiceUri() is Optional, so a piece need not carry a voice URI.
     */
    public static interface IPiece extends IContent {
        public long seq();

        public long timestamp();

        public IPriMsg primsg();

        public boolean isSelf();

        public boolean showTime();

        public Optional<String> voiceUri();

    }
}
