/*
 * Shows one private-message conversation as a list of pieces sorted by seq, with a header row for
 * the other party, pull-to-refresh for older history and polling for new pieces. onCreate loads
 * the conversation by the "pri_msg_id" intent extra, and its success callback sets currentPriMsg,
 * builds the adapter, adds the locally stored pieces, fetches history and starts the poller.
 * Local, history, polled and sent pieces all go through addIPiecesAndRefresh, which skips
 * duplicates and keeps msgList in seq order for the adapter. UpdateHandle posts a poll message
 * every five seconds, and the activity pauses, restarts and cancels it as it moves through its
 * lifecycle.
 */
package com.mm.tinylove.main.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.mm.exchange.proto.ExCommon.Gender;
import com.mm.tinylove.BaseProtocCallback;
import com.mm.tinylove.R;
import com.mm.tinylove.TinyLoveApplication;
import com.mm.tinylove.ins.IPriMsg;
import com.mm.tinylove.ins.IPriMsg.IPiece;
import com.mm.tinylove.ins.IUser;
import com.mm.tinylove.ins.imp.DefaultPriMsg;
import com.mm.tinylove.ins.imp.ProtocCallback.LogErrorHandle;
import com.mm.tinylove.ins.imp.Tasks;
import com.mm.tinylove.widgets.MoodThumbnailView;
import com.mm.tinylove.widgets.XListView;
import com.mm.tinylove.widgets.XListView.IXListViewListener;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class ChatRecordActivity extends ChatBaseActivity implements IXListViewListener {
    MoodThumbnailView chatterThumbnail;
    TextView chatterValue;

    XListView msgListView;
    ChatAdapter adapter;

    /**
     * Shared with ChatAdapter, which is given this same list, so it is changed only through
     * addIPiecesAndRefresh or cleared just before refilling, followed by notifyDataSetChanged.
     */
    LinkedList<IPiece> msgList = Lists.newLinkedList();
    /**
     * Sorts pieces by ascending seq, so with natural Long order pieces with seq 7, 3 and 5 end up
     * as 3, 5, 7.
     */
    Ordering<IPiece> mOrderMsgList = Ordering.natural().onResultOf(new Function<IPiece, Long>() {
        @Override
        public Long apply(IPiece input) {
            return input.seq();
        }
    });

    View moreBtn;

    View chatterView;
    
    static final int UPDATE_PRI_MSG = 1;
    /**
     * Delay between polls in milliseconds; the first poll fires 100 ms after scheduling.
     */
    static final int UPDATE_SCHEDULE_MILL = 5000;
    
    /**
     * Runs as the scheduled task on the executor thread, and each run only posts UPDATE_PRI_MSG,
     * so the poll itself is done in handleMessage on the handler's looper.
     */
    static class UpdateHandle extends Handler implements Runnable {
        ListenableFuture<?> mScheduleTask = null;
        /**
         * Once cancel clears this reference, messages already queued reach no activity and are
         * dropped.
         */
        private AtomicReference<ChatRecordActivity> mResponder;
        
        UpdateHandle(ChatRecordActivity act) {
            mResponder = new AtomicReference<ChatRecordActivity>(act);
            // Polling starts as soon as the handler is created, without waiting for onResume.
            start();
        }

        @Override
        public void handleMessage(Message msg) {
            ChatRecordActivity act = mResponder.get();
            if (act != null) {
                act.handleMessage(msg);
            }
        }

        @Override
        public void run() {
            sendEmptyMessage(UPDATE_PRI_MSG);
        }

        /**
         * Stops future runs and detaches the activity; after this, start would schedule again but
         * the messages would still be ignored.
         */
        public void cancel() {
            pause();
            mResponder.set(null);
        }

        /**
         * Does nothing if a task is already scheduled, so repeated onResume calls never stack a
         * second polling task.
         */
        public void start() {
            if (mScheduleTask == null) {
                mScheduleTask = Tasks.getTasksScheduleExecutorService().scheduleWithFixedDelay(this, 100,
                        UPDATE_SCHEDULE_MILL, TimeUnit.MILLISECONDS);
            }
        }

        public void pause() {
            if (mScheduleTask != null) {
                mScheduleTask.cancel(true);
                mScheduleTask = null;
            }
        }
        
    }

    /**
     * Absent until the conversation has loaded, so lifecycle callbacks that arrive before then do
     * nothing with it.
     */
    Optional<UpdateHandle> mUpdateHandle = Optional.absent();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_record_layout);
        initPublishView();

        // head view
        moreBtn = findViewById(R.id.btn_header_more);

        LayoutInflater mInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Header row for the other party, added to the list below so that it scrolls together with
        // the messages.
        chatterView = mInflater.inflate(R.layout.chat_record_header_view, null);
        chatterThumbnail = (MoodThumbnailView) chatterView.findViewById(R.id.mood_thumbnail_view);
        chatterValue = (TextView) chatterView.findViewById(R.id.chatter_value);
        
        msgListView = (XListView) findViewById(R.id.chat_record_listview);
        
        // hide the time in the pull-refresh header
        findViewById(R.id.xlistview_header_time).setVisibility(View.INVISIBLE);
        findViewById(R.id.xlistview_prefix_header_time).setVisibility(View.INVISIBLE);
        
        msgListView.addHeaderView(chatterView);
        msgListView.setXListViewListener(this);
        // Only pull-down refresh is used, and it loads older history; loading more at the bottom
        // is disabled and onLoadMore is empty.
        msgListView.setPullLoadEnable(false);
        msgListView.setPullRefreshEnable(true);
        msgListView.hideFooter();

        String priMsgId = getIntent().getStringExtra("pri_msg_id");
        IUser user = TinyLoveApplication.getInstance().getUser_2();
        Futures.addCallback(user.loadPriMsg(priMsgId), new BaseProtocCallback<IPriMsg>(this) {

            @Override
            public void onSucessResult(IPriMsg result) {
                // Everything that needs the conversation is set up inside this callback, because
                // currentPriMsg, the adapter and the poller do not exist before it runs.
                currentPriMsg = Optional.of(result);
                chatterThumbnail.setThumbMood(result.getMood());
                String colorValue;
                // The other party's role is colored by gender: female uses one color, and any
                // other value uses the second.
                if (result.gender() == Gender.FEMALE) {
                    colorValue = "<font color=\"#ff4081\">";
                } else {
                    colorValue = "<font color=\"#5899f3\">";
                }
                String role;
                // If the mood belongs to the current user, the role comes from the conversation;
                // otherwise it comes from the mood's own role.
                if (result.getMood().isSelfMood()) {
                    role = result.role().toString();
                } else {
                    role = result.getMood().role().toString();
                }
                chatterValue.setText(Html.fromHtml(getResources().getString(R.string.chatter_format1) + colorValue
                        + role + "</font>" + getResources().getString(R.string.chatter_format2)));
                sendMsgView.setCurrentPriMsg(currentPriMsg);
                
                adapter = new ChatAdapter(ChatRecordActivity.this, msgList, currentPriMsg.get());
                msgListView.setAdapter(adapter);
                
                // Pieces stored locally are shown first, then the server history is fetched and
                // the list scrolls to the bottom.
                addIPiecesAndRefresh(currentPriMsg.get().queryLocalMsgs());
                queryHistoryPriMsg(true);
                
                mUpdateHandle = Optional.of(new UpdateHandle(ChatRecordActivity.this));
            }
        });
    }

    public void moreClick(View v) {
        moreBtnClick(moreBtn);
    }

    /**
     * Returns how many pieces were new, judged by contains and so by IPiece equality; with seq 3
     * and 5 listed, adding seq 4 and 5 adds only seq 4, returns 1 and leaves seq 3, 4, 5. The list
     * is sorted and the adapter notified only when something was added, so adapter must already
     * exist by then.
     */
    private int addIPiecesAndRefresh(List<IPiece> result) {
        int addNum = 0;
        if (result.size() != 0) {
            for (IPiece p : result) {
                if (!msgList.contains(p)) {
                    msgList.add(p);
                    ++addNum;
                }
            }
            if (addNum > 0) {
                Collections.sort(msgList, mOrderMsgList);
                adapter.notifyDataSetChanged();
            }
        }
        return addNum;
    }
    
    private void scrollToBottom() {
        // Positions count the header row added in onCreate, so the target is offset by one past
        // the piece count.
        msgListView.smoothScrollToPosition(msgList.size() + 1);
    }

    /**
     * Requests the range from the current piece count to ten more, so each pull asks for the next
     * ten pieces after the ones already shown; the conversation must already be loaded.
     */
    private void queryHistoryPriMsg(final boolean scrollToBottom) {
        // Captured before the request so the callback can tell whether new messages arrived while
        // it was running.
        final int lastPriMsgSize = currentPriMsg.get().allPriMsgSize();
        Futures.addCallback(currentPriMsg.get().queryHistoryMsgs(msgList.size(), msgList.size() + 10),
                new BaseProtocCallback<List<IPiece>>(this) {

                    @Override
                    public void onSucessResult(List<IPiece> result) {
                        msgListView.stopRefresh();
                        // An empty result counts as "no more history" only for a user pull, not
                        // for the first load made from onCreate.
                        if (addIPiecesAndRefresh(result) == 0 && !scrollToBottom) {
                            showResult("没有历史私信可以加载了");
                        }
                        if (currentPriMsg.get().allPriMsgSize() != lastPriMsgSize) {
                            showResult("有新的私信");
                        }
                        if (scrollToBottom) {
                            scrollToBottom();
                        }                        
                    }

                    @Override
                    public void onNetworkException(Throwable t) {
                        // The refresh spinner is stopped on failure too, before the default
                        // failure handling.
                        msgListView.stopRefresh();
                        super.onNetworkException(t);
                    }
        });
    }

    void handleMessage(Message msg) {
        switch(msg.what) {
        case UPDATE_PRI_MSG:
            // The returned list is not read; the request is used to refresh the user's
            // conversations, after which this conversation's pending changes are read.
            Futures.addCallback(TinyLoveApplication.getInstance().getUser_2().queryMyPriMsgChanges(),
                    new LogErrorHandle<List<IPriMsg>>() {

                        @Override
                        public void onSucessResult(
                                List<IPriMsg> result) {
                            Optional<List<IPiece>> changes = currentPriMsg.get().changes();
                            if (changes.isPresent()) {
                                showResult(String.format("有%d条新的消息", changes.get().size()));
                                addIPiecesAndRefresh(changes.get()); 
                                ((DefaultPriMsg)currentPriMsg.get()).clearChangesNotify();
                                scrollToBottom();
                                // A second check may return a full replacement set of pieces,
                                // which discards the current list instead of merging into it.
                                ListenableFuture<Optional<List<IPiece>>> future = ((DefaultPriMsg)currentPriMsg.get()).checkIsNeedToForceUpdate();
                                Futures.addCallback(future, new LogErrorHandle<Optional<List<IPiece>>>(){

                                    @Override
                                    public void onSucessResult(
                                            Optional<List<IPiece>> result) {
                                        // An absent or empty result leaves the merged list as it
                                        // is.
                                        if (result.isPresent() && result.get().size() != 0) {
                                            msgList.clear();
                                            addIPiecesAndRefresh(result.get());
                                            scrollToBottom();
                                        }
                                    }
                                    
                                });
                            }
                        }
                        
                    });
            break;
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        if (mUpdateHandle.isPresent()) {
            mUpdateHandle.get().start();
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        if (mUpdateHandle.isPresent()) {
            mUpdateHandle.get().pause();
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancel also drops the activity reference, and the holder is reset so no later lifecycle
        // call touches the cancelled handler.
        if (mUpdateHandle.isPresent()) {
            mUpdateHandle.get().cancel();
            mUpdateHandle = Optional.absent();
        }
    }
    
    @Override
    public void onRefresh() {
        // the conversation may not be loaded yet
        if (!currentPriMsg.isPresent()) {
            msgListView.stopRefresh();
            return;
        }
        // Passes false so an empty result tells the user there is nothing older, and the list is
        // not scrolled.
        queryHistoryPriMsg(false);
    }

    @Override
    public void onLoadMore() {

    }
    
    @Override
    public void replyMsgSuccess(IPiece result) {
        super.replyMsgSuccess(result);
        // The sent piece is merged like any other, so if polling later returns the same piece it
        // is not added twice.
        addIPiecesAndRefresh(Lists.newArrayList(result));
        scrollToBottom();
    }
    
    @Override
    public void deleteConversationSuccess(String info) {
        super.deleteConversationSuccess(info);
        // Reports success to the calling screen before closing, since the conversation no longer
        // exists.
        setResult(RESULT_OK);
        finish();
    }
}
