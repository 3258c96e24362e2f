/*
 * Builds one DefaultPriMsg offline from protobuf builders. It holds the viewer's first message
 * "hi" on a mood whose role is 园丁, then a reply "hello" five minutes later, applied through update
 * as a polled change would be. The tests check how ChatAdapter labels, times and reuses rows, and
 * how queryHistoryMsgs pages the pieces already held. No server is started, so a network fetch in
 * this class fails.
 */
package com.mm.tinylove.main.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.mm.exchange.proto.ExCommon.Gender;
import com.mm.exchange.proto.ExTinyLove.ExMoodRet;
import com.mm.exchange.proto.ExTinyLove.ExPriMsg;
import com.mm.exchange.proto.ExTinyLove.ExPriMsgDetailChange.Pieces;
import com.mm.exchange.proto.ExTinyLove.ExPriMsgRet;
import com.mm.tinylove.R;
import com.mm.tinylove.TinyLoveApplication;
import com.mm.tinylove.ins.IPriMsg.IPiece;
import com.mm.tinylove.ins.imp.DefaultMood;
import com.mm.tinylove.ins.imp.DefaultPriMsg;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A chat the viewer started on someone else's mood, and a reply the 5 s poll brings in. */
@RunWith(RobolectricTestRunner.class)
public class ChatAdapterTest {

    /**
     * A fixed base time in milliseconds keeps the five- and six-minute offsets exact.
     */
    static final long T0 = 1400000000000L;
    DefaultPriMsg chat;

    @Before
    public void replyArrivesFiveMinutesAfterTheFirstMessage() {
        ExMoodRet mood = ExMoodRet.newBuilder().setId("7").setRole("园丁").setBgColor(-1).build();
        // the conversation's role and gender are the starter's, here the viewer's own
        chat = new DefaultPriMsg(new DefaultMood(mood), ExPriMsgRet.newBuilder().setPriMsgId("p").setRole("画家")
                .setGender(Gender.MALE).setAllPiecesSize(1)
                .addLatestMsgs(ExPriMsg.newBuilder().setSeq(0).setTime(T0).setIsSelf(true).setContent("hi")).build());
        // as DefaultUser.queryMyPriMsgChanges applies a polled change
        chat.update(Pieces.newBuilder().setPriMsgId("p").setAllPiecesSize(2)
                .addChanges(ExPriMsg.newBuilder().setSeq(1).setTime(T0 + 5 * 60 * 1000).setContent("hello")).build());
    }

    /** The reply's row, as ChatRecordActivity lists the changes it polled. */
    View replyRow() {
        // changes() holds only the pieces brought in by update, so position 0 is the reply
        // "hello".
        return new ChatAdapter(TinyLoveApplication.getInstance(), chat.changes().get(), chat).getView(0, null, null);
    }

    @Test
    public void theMoodCreatorsReplyIsLabelledWithTheMoodsRole() {
        // The reply is labelled with the first character of the mood's role, "园" from "园丁", not
        // with the conversation's role "画家".
        assertEquals("园", ((TextView) replyRow().findViewById(R.id.sender_info_value)).getText().toString());
    }

    @Test
    public void aPolledReplyAfterAGapShowsItsTime() {
        // The five-minute gap since "hi" is what makes this row show its time.
        assertEquals(View.VISIBLE, replyRow().findViewById(R.id.time_value).getVisibility());
    }

    /** Indices count back from the newest piece, as ChatRecordActivity pages the history. */
    @Test
    public void heldHistoryIsPagedLocallyFromTheNewestPiece() {
        // Both pieces are already held, so the future is complete at once without a request.
        ListenableFuture<List<IPiece>> both = chat.queryHistoryMsgs(0, 2);
        assertTrue(both.isDone());
        assertEquals(2, Futures.getUnchecked(both).size());
        // Counting back from the newest piece, index 1 is the oldest piece, "hi".
        assertEquals("hi", Futures.getUnchecked(chat.queryHistoryMsgs(1, 2)).get(0).display());
    }

    @Test
    public void aRecycledSelfSentRowIsReused() {
        ChatAdapter adapter = new ChatAdapter(TinyLoveApplication.getInstance(), chat.queryLocalMsgs(), chat);
        View row = adapter.getView(1, null, null); // "hi", sent by the viewer (newest first)
        // When the same row is drawn again with the old view passed in, the adapter reuses that
        // view instead of inflating a new one.
        assertSame(row, adapter.getView(1, row, null));
    }

    @Test
    public void aVoiceThatFailedToLoadLoadsAgainWhenItsRowIsRedrawn() throws Exception {
        // A voice piece is added whose fetch fails, since no server is running in this class.
        chat.update(Pieces.newBuilder().setPriMsgId("p").setAllPiecesSize(3)
                .addChanges(ExPriMsg.newBuilder().setSeq(2).setTime(T0 + 6 * 60 * 1000).setVoiceUri("/none.amr")).build());
        ChatAdapter adapter = new ChatAdapter(TinyLoveApplication.getInstance(), chat.queryLocalMsgs(), chat);
        View row = adapter.getView(0, null, null);
        TextView length = (TextView) row.findViewById(R.id.length_value);
        // Up to 200 rounds of 50 ms, running main-looper tasks each time so the failed fetch can
        // post "网络异常" to the row.
        for (int i = 0; i < 200 && !"网络异常".equals(length.getText().toString()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        adapter.getView(0, row, null); // the failed fetch is released before loading again
        // After the redraw the length shows "loading" again, meaning a new fetch was started
        // rather than the failure being kept.
        assertEquals("loading", length.getText().toString());
    }
}
