/*
 * Shows the recommended mood feed in a pull-to-refresh list backed by moodOnView, which the
 * adapter renders directly, so every change to that list is followed by notifyDataSetChanged.
 * onCreate preloads cached moods asynchronously. Once that settles (isPreloadOK), a later onResume
 * runs one full sync that replaces the list with the newest page and then fetches newer moods,
 * either merging them at once or holding them in syncMoreMoods until the user pulls down. Pulling
 * up pages older moods after the last shown id. Item callbacks record currentMood so that
 * returning screens and deletions act on it.
 */
package com.mm.tinylove.main.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.mm.exchange.proto.ExCommon.ExErrorCode;
import com.mm.exchange.proto.ExCommon.Notification;
import com.mm.exchange.proto.ExTinyLove.ExMoodList.MoodType;
import com.mm.tinylove.BaseProtocCallback;
import com.mm.tinylove.Constants;
import com.mm.tinylove.R;
import com.mm.tinylove.TinyLoveApplication;
import com.mm.tinylove.ToastHelper;
import com.mm.tinylove.ins.IAgree;
import com.mm.tinylove.ins.IMood;
import com.mm.tinylove.ins.IUser;
import com.mm.tinylove.ins.imp.DefaultSync;
import com.mm.tinylove.ins.imp.DefaultUser;
import com.mm.tinylove.ins.imp.ProtocCallback;
import com.mm.tinylove.main.view.SelectionDialog.OnSelectionDialogClickListener;
import com.mm.tinylove.utils.MoodUtil;
import com.mm.tinylove.widgets.RefreshedButton;
import com.mm.tinylove.widgets.XListView;
import com.mm.tinylove.widgets.XListView.IXListViewListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MainActivity extends MoodBaseActivity implements IXListViewListener, OnScrollListener {

    /**
     * Shared with the adapter, which gets it in onCreate. A LinkedList because new moods go in
     * with addFirst and paging reads getLast.
     */
    final LinkedList<IMood> moodOnView = Lists.newLinkedList();

    private static final int REFRESH_TIME = 2000;

    private List<String> mainMoreArrays = new ArrayList<String>();

    /**
     * These four indices are positions in mainMoreArrays, so they must follow the append order in
     * initMenuViews.
     */
    private static final int LOGOUT_INDEX = 0;

    private static final int RESET_USER_INFO_INDEX = 1;

    private static final int UPDATE_INDEX = 2;

    private static final int FEEDBACK_INDEX = 3;

    RefreshedButton myMoodBtn;

    View mainRoot;

    View publishBtn;

    RefreshedButton msgBtn;

    XListView moodListView;

    TextView lastRefreshTimeView;

    @Deprecated
    MoodType type = MoodType.RECOMMAND;

    LayoutInflater inflater;

    /**
     * Time of the last back press that showed the exit alert. Starting at 0 makes the first press
     * always warn.
     */
    private long exitTime = 0l;

    MoodAdapter adapter;

    View refreshView;
    TextView refreshValue;

    /**
     * Page size for queryLastTagMoods, and the length of the head slice sent to updateMoodList in
     * refreshToTop.
     */
    int load_mood_count = 6;

    /**
     * Set true on every preload outcome (success, expired token, network error). onResume starts
     * no sync before that.
     */
    boolean isPreloadOK = false;

    /**
     * Newer moods fetched but not yet shown. Null or empty means nothing is pending. syncAllMoods
     * consumes and nulls it.
     */
    List<IMood> syncMoreMoods = null;

    /**
     * The mood the user last acted on through the adapter listener. onActivityResult and
     * handleDelete act on it instead of on any returned data.
     */
    IMood currentMood;

    SelectionDialog mainMoreMenu;

    CommentPop commentPop;

    View header;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initBase();
        mainRoot = findViewById(R.id.main_root);
        header = findViewById(R.id.main_header);
        publishBtn = findViewById(R.id.publish_btn);
        refreshView = findViewById(R.id.refresh_tip_view);
        refreshValue = (TextView) findViewById(R.id.refresh_tip_value);
        TinyLoveApplication.getInstance().initImageFetcher(this);
        msgBtn = (RefreshedButton) findViewById(R.id.msg_btn);
        msgBtn.setOnClickListener(onMyMsgClickListener);
        myMoodBtn = (RefreshedButton) findViewById(R.id.my_mood_btn);
        myMoodBtn.setOnClickListener(myMoodClickListener);
        moodListView = (XListView) findViewById(R.id.mood_list_view);
        lastRefreshTimeView = (TextView) findViewById(R.id.xlistview_header_time);
        adapter = new MoodAdapter(this, moodOnView);
        adapter.setListener(moodListener);
        moodListView.setAdapter(adapter);
        moodListView.setXListViewListener(this);
        moodListView.setOnScrollListener(this);
        // Load-more stays off and the footer hidden until the first full sync succeeds and enables
        // both.
        moodListView.setPullLoadEnable(false);
        moodListView.hideFooter();
        moodListView.setPullRefreshEnable(true);
        final IUser user = TinyLoveApplication.getInstance().getUser_2();
        // The cast needs the application user to be a DefaultUser, or it throws
        // ClassCastException. The same holds for every DefaultUser cast below.
        final ListenableFuture<List<IMood>> preloadCache = ((DefaultUser) user).preLoadMoods();
        showLoadingDialog();
        Futures.addCallback(preloadCache, new BaseProtocCallback<List<IMood>>(this) {
            @Override
            public void onSucessResult(List<IMood> result) {
                /**
                 * 通过try-get的方式来预加载缓存
                 * 并显示在UI上面
                 */
                try {
                    // Reads from the already-completed future instead of the result argument. If
                    // get throws, the preload cache is released and the list is left as it was.
                    List<IMood> preLoadMoods = preloadCache.get();
                    moodOnView.addAll(preLoadMoods);
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    ((DefaultUser) user).cleanPreloadMoodsForGC();
                }

                // Menu texts and the comment popup are built only on this success path, once per
                // activity.
                initMenuViews();
                commentPop = new CommentPop(MainActivity.this, R.layout.comment_layout);
                cleanNotify();
                hideLoadingDialog();
                // Set last, so a later onResume syncs only after the preloaded moods are in the
                // list.
                isPreloadOK = true;
            }

            @Override
            public void onTokenExpired() {
                // The preload has settled even though it failed, so a later resume may still sync.
                isPreloadOK = true;
                hideLoadingDialog();
                ((DefaultUser) user).cleanPreloadMoodsForGC();
                super.onTokenExpired();
            }

            @Override
            public void onNetworkException(Throwable t) {
                showResult(getString(R.string.net_work_error));
                hideLoadingDialog();
                isPreloadOK = true;
            }
        });
    }

    /**
     * Becomes true only after both sync queries succeed. It keeps onResume from syncing again and
     * sends refreshToTop down its merge path.
     */
    boolean isSync = false;

    private View.OnClickListener onMyMsgClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startActivity(new Intent(MainActivity.this, MyPriMsgActivity.class));
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        // onResume usually runs before the preload callback, so the first sync normally happens on
        // a later resume. Once isSync is true, this block is skipped for good.
        if (!isSync && isPreloadOK) {
            {
                boolean tooLongToOpen = true;
                // Blocks the UI thread until the stored value is read. The value is the
                // epoch-millisecond string written after each sync.
                final Optional<String> lastAccessTime = Futures.getUnchecked(DefaultSync.getLastAccessTimeProp().query());
                if (lastAccessTime.isPresent()) {
                    // Example: stored 1,000,000 and now 1,600,000 gives 600,000 ms, which is 600
                    // s. If that is under TIME_TOO_LONG_OPEN_SEC, the app was opened recently.
                    Long diffMill = System.currentTimeMillis() - Long.parseLong(lastAccessTime.get());
                    if (TimeUnit.SECONDS.convert(diffMill, TimeUnit.MILLISECONDS) < Constants.TIME_TOO_LONG_OPEN_SEC) {
                        tooLongToOpen = false;
                    }
                    lastRefreshTimeView.setText(MoodUtil.getHumanReadTime(Long.parseLong(lastAccessTime.get())));
                }

                // A recent open keeps the newer moods pending behind a count tip (waitUserRefresh
                // true). A long absence, or no stored time, merges them at once.
                if (!tooLongToOpen) {
                    syncOperation(true);
                } else {
                    syncOperation(false);
                }
            }
        }

        {
            // Runs on every resume: moods flagged isIgnore are dropped, and the list is redrawn
            // only if the size changed.
            int oldSize = moodOnView.size();
            // Removing through the iterator avoids the ConcurrentModificationException that
            // removing from the list inside a for-each would cause.
            Iterator<IMood> moodIterator = moodOnView.iterator();
            while (moodIterator.hasNext()) {
                if (moodIterator.next().isIgnore()) {
                    moodIterator.remove();
                }
            }

            if (moodOnView.size() != oldSize) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    public void headerClick(View view) {
        moodListView.smoothScrollToPosition(0);
    }

    /**
     * Returns true only when pending moods were merged. Reversing and then adding each one first
     * keeps their order: pending [A,B,C] goes in as C, then B, then A, giving [A,B,C, old...].
     * Clearing and nulling makes a second call return false.
     */
    private boolean syncAllMoods() {
        boolean moved = true;
        if (syncMoreMoods == null || syncMoreMoods.size() == 0) {
            moved = false;
        } else {
            showResult(getString(R.string.refresh_suc_tip, syncMoreMoods.size()));
            for (IMood m : Lists.reverse(syncMoreMoods)) {
                moodOnView.addFirst(m);
            }
            syncMoreMoods.clear();
            syncMoreMoods = null;
            adapter.notifyDataSetChanged();
        }
        return moved;
    }

    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            refreshView.setVisibility(View.GONE);
        }
    };

    /**
     * A new tip replaces the text and restarts the hide timer.
     */
    private void showRefreshTip(String info) {
        if (!TextUtils.isEmpty(info)) {
            refreshValue.setText(info);
            refreshView.setVisibility(View.VISIBLE);
            // Hides the tip REFRESH_TIME (2000 ms) after the latest one is shown; empty text shows
            // nothing.
            refreshView.removeCallbacks(hideRunnable);
            refreshView.postDelayed(hideRunnable, REFRESH_TIME);
        }
    }

    /**
     * 同步到客户端
     */
    private void syncOperation(final boolean waitUserRefresh) {
        final IUser user = TinyLoveApplication.getInstance().getUser_2();
        // With a non-empty recommend cache, the first page is queried without forcing, so the
        // cache may serve it.
        boolean isForceSync = true;
        if (user.getLastMoodsCacheSize(MoodType.RECOMMAND, null) > 0) {
            isForceSync = false;
        }
        // Fetches the newest page of load_mood_count moods, anchored at Constants.INVAILD_MOOD_ID
        // instead of a real mood id.
        final ListenableFuture<List<IMood>> last_future = user.queryLastTagMoods(MoodType.RECOMMAND, null,
                Constants.INVAILD_MOOD_ID, load_mood_count, isForceSync);
        Futures.addCallback(last_future, new BaseProtocCallback<List<IMood>>(MainActivity.this) {
            @Override
            public void onSucessResult(List<IMood> result) {
                // The size check comes first, so subList never goes past the end. Example: 3 shown
                // and 6 returned gives 3 < 6, which is true, and subList is not evaluated. The
                // recommend data is then written to the DB again whenever the shown head differs
                // from the fresh page.
                if (moodOnView.size() < result.size()
                        || !Objects.equal(moodOnView.subList(0, result.size()), result)) {
                    /**
                     * 再次强制更新到DB
                     */
                    ((DefaultUser) TinyLoveApplication.getInstance().getUser_2()).syncRecommendToDB();
                }
                // The shown list, preloaded items included, is replaced wholesale by the fresh
                // page.
                moodOnView.clear();
                moodOnView.addAll(result);
                adapter.notifyDataSetChanged();

                /**
                 * 无论如何都去获取最新的一次推荐
                 */
                final ListenableFuture<List<IMood>> more_future = user.queryMoreTagMoods(MoodType.RECOMMAND, null);
                Futures.addCallback(more_future, new BaseProtocCallback<List<IMood>>(MainActivity.this) {
                    @Override
                    public void onSucessResult(List<IMood> result) {
                        syncMoreMoods = result;

                        // A null or empty result only shows the empty tip. A non-empty one is held
                        // with a count tip or merged at once, depending on waitUserRefresh.
                        if (syncMoreMoods == null || syncMoreMoods.size() == 0) {
                            showRefreshTip(getString(R.string.refresh_empty_tip));
                            syncMoreMoods = null;
                        } else {
                            if (waitUserRefresh) {
                                showRefreshTip(getString(R.string.refresh_tip_format, syncMoreMoods.size()));
                            } else {
                                syncAllMoods();
                            }
                        }
                        // Any pull-refresh spinner stops and the list returns to the top, because
                        // the list may have just gained items at its head.
                        stopRefresh();
                        moodListView.smoothScrollToPosition(0);
                        moodListView.setPullRefreshEnable(true);
                        adapter.notifyDataSetChanged();
                        // Full sync is done. From here, pull-down goes through the merge path and
                        // pull-up paging is enabled.
                        isSync = true;
                        moodListView.setPullLoadEnable(true);
                        moodListView.showFooter();
                        // Stores the current epoch milliseconds, which the next onResume compares
                        // against TIME_TOO_LONG_OPEN_SEC.
                        DefaultSync.getLastAccessTimeProp().refresh(String.format("%d", System.currentTimeMillis()));
                        /**
                         * fire queries
                         */
                        DefaultSync.preQuery();
                        user.switchCity(user.getLocation());
                    }

                    @Override
                    public void onNetworkException(Throwable t) {
                        // isSync stays false, so the next resume or pull-down tries the full sync
                        // again.
                        super.onNetworkException(t);
                        stopRefresh();
                        moodListView.setPullRefreshEnable(true);
                    }
                });
            }

            @Override
            public void onNetworkException(Throwable t) {
                // Failure of the first query skips the newer-moods query entirely.
                super.onNetworkException(t);
                stopRefresh();
                moodListView.setPullRefreshEnable(true);
            }
        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_MENU:
            break;
        case KeyEvent.KEYCODE_BACK:
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // Example: a press at t warns and is consumed. A second press at t+1500 is within
                // 2000 ms, so the fetchers close and the activity finishes. A press at t+2500
                // would warn again instead.
                if ((System.currentTimeMillis() - exitTime) > 2000) {
                    ToastHelper.makeToast(getString(R.string.exit_alert));
                    exitTime = System.currentTimeMillis();
                    return true;
                } else {
                    TinyLoveApplication.getInstance().closeImageFetcher();
                    TinyLoveApplication.getInstance().closeThumbFetcher();
                    TinyLoveApplication.getInstance().closeFileFetcher();
                    finish();
                }
            }
        }
        // The menu key, a finishing back press and non-DOWN back events all reach the default
        // handling.
        return super.onKeyDown(keyCode, event);
    }

    List<View> myMoodMenuArray;

    @SuppressLint("InflateParams")
    private void initMenuViews() {
        // Only called from the preload success callback. mainMoreArrays is appended to, so a
        // second call would duplicate its entries.
        inflater = LayoutInflater.from(this);
        String[] myMoodArray = getResources().getStringArray(R.array.my_mood_menu_array);
        myMoodMenuArray = new ArrayList<View>();
        for (int index = 0; index < myMoodArray.length; index++) {
            View view = inflater.inflate(R.layout.menu_view, null);
            TextView menuValue = (TextView) view.findViewById(R.id.menu_value);
            menuValue.setText(myMoodArray[index]);
            myMoodMenuArray.add(view);
        }

        // The append order sets the indices LOGOUT_INDEX (0) through FEEDBACK_INDEX (3) that the
        // menu listener switches on.
        mainMoreArrays.add(getString(R.string.logout));
        mainMoreArrays.add(getString(R.string.reset_user));
        mainMoreArrays.add(getString(R.string.update_format, "1.1"));
        mainMoreArrays.add(getString(R.string.feedback));
    }

    private OnSelectionDialogClickListener onMainMoreMenuClickListener = new OnSelectionDialogClickListener() {
        @Override
        public void onFunctionBtnClick(int index) {
            final IUser user = TinyLoveApplication.getInstance().getUser_2();
            switch (index) {
            case LOGOUT_INDEX:
                Futures.addCallback(user.logout(), new BaseProtocCallback<ExErrorCode>(MainActivity.this) {
                    @Override
                    public void onSucessResult(ExErrorCode result) {
                        showResult(getString(R.string.tip_logout));
                        // The activity closes only after the logout request succeeds.
                        finish();
                    }
                });
                break;
            case RESET_USER_INFO_INDEX:
                Futures.addCallback(user.resetUserInfo(), new BaseProtocCallback<IUser>(MainActivity.this) {
                    @Override
                    public void onSucessResult(IUser result) {
                        showResult(getString(R.string.tip_reset));
                        // With the list now empty, refreshToTop skips the head update when already
                        // synced, because the size is under load_mood_count. It then only asks for
                        // newer moods. When not yet synced, it runs a full merge sync.
                        moodOnView.clear();
                        adapter.notifyDataSetChanged();
                        refreshToTop();
                    }
                });
                break;
            case UPDATE_INDEX:

                break;
            case FEEDBACK_INDEX:

                break;

            default:
                break;
            }

        }
    };

    public void topMoreClick(View view) {
        // The dialog is created once and reused. Its items are reset from mainMoreArrays on each
        // show.
        if (mainMoreMenu == null) {
            mainMoreMenu = new SelectionDialog(this, R.layout.selection_dialog);
            mainMoreMenu.setOnSelectionDialogClickListener(onMainMoreMenuClickListener);
        }
        mainMoreMenu.setSelectionResources(mainMoreArrays);
        mainMoreMenu.show();
    }

    private OnClickListener myMoodClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            startActivity(new Intent(MainActivity.this, MyMoodActivity.class));
        }
    };

    private MoodAdapter.MoodEventListener moodListener = new MoodAdapter.MoodEventListener() {
        @Override
        public void commentClick(IMood mood) {
            currentMood = mood;
            // indexOf returns -1 for a mood not in the list, which makes the selection 0. The +1
            // allows for the list's header row.
            int pos = moodOnView.indexOf(currentMood);
            moodListView.setSelection(pos + 1);

            // A fresh popup replaces the one built after preload on every comment tap.
            commentPop = new CommentPop(MainActivity.this, R.layout.comment_layout);
            commentPop.showAsDropDown(header, 0, 0);

            commentPop.showMoodComment(mood);
            // Redraws on dismiss so comments added in the popup show in the list.
            commentPop.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss() {
                    adapter.notifyDataSetChanged();
                }
            });
        }

        public void moodClick(IMood mood) {
            currentMood = mood;
            Intent intent = new Intent(MainActivity.this, MoodDetailActivity.class);
            intent.putExtra("mood_id", mood.id());
            // A result code other than RESULT_CANCELED removes currentMood in onActivityResult.
            startActivityForResult(intent, Constants.MOOD_DETAIL_REMOVE_REQUEST_CODE);
        }

        public void msgClick(IMood mood, View view) {
            currentMood = mood;
            msgBtnClick(mood);
        }

        public void moreClick(final IMood mood, View view) {
            currentMood = mood;
            moreBtnClick(mood, view);
        };

        @Override
        public void agreeClick(final IMood mood, final View view) {
            currentMood = mood;
            Optional<IAgree> hotTag = mood.hotComment();
            // Agreeing needs a hot comment. With none, the tap does nothing. currentTag is an
            // inherited field.
            if (hotTag.isPresent()) {
                currentTag = hotTag.get();
                IUser user = TinyLoveApplication.getInstance().getUser_2();
                ListenableFuture<IMood> future = user.agreeMood(mood, currentTag);
                Futures.addCallback(future, new BaseProtocCallback<IMood>(MainActivity.this) {
                    @Override
                    public void onSucessResult(IMood result) {
                        // Relies on the adapter having stored a Runnable under agree_btn_anim on
                        // this view.
                        Runnable anim = (Runnable) view.getTag(R.id.agree_btn_anim);
                        anim.run();
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }

        public void moodBtnClick(IMood mood, MoodType type, String tag) {
            Intent intent = new Intent(MainActivity.this, MoodListActivity.class);
            intent.putExtra("mood_type", type.name());
            intent.putExtra("mood_tag", tag);
            startActivity(intent);
        };
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // RESULT_CANCELED only redraws. Any other code removes currentMood for
        // MOOD_DETAIL_REMOVE_REQUEST_CODE.
        switch (resultCode) {
        // A cancelled result redraws regardless of requestCode.
        case RESULT_CANCELED:
            adapter.notifyDataSetChanged();
            break;

        default:
            switch (requestCode) {
            // currentMood is the mood set by moodClick before the detail screen opened.
            case Constants.MOOD_DETAIL_REMOVE_REQUEST_CODE:// mood detail for result
                removeMood(currentMood);
                break;
            case Constants.CHAT_RECORD_REQUEST_CODE:
                adapter.notifyDataSetChanged();
                break;
            }
            // Any non-cancelled result redraws, even for other request codes.
            adapter.notifyDataSetChanged();
            break;
        }
    }

    @Deprecated
    private void removeMood(IMood mood) {
        // Null or absent moods are ignored. Matching uses equals, and only the first match is
        // removed.
        if (mood != null) {
            int pos = moodOnView.indexOf(mood);
            if (pos != -1) {
                moodOnView.remove(pos);
                adapter.notifyDataSetChanged();
            }
        }
    }

    public void publishMood(View view) {
        startActivity(new Intent(this, PublishMoodActivity.class));
    }

    @Override
    public void onRefresh() {
        refreshToTop();
    }

    @Override
    public void onLoadMore() {
        loadMore();
    }

    private void refreshToTop() {
        // The label shows the previous access time, and the stored time is refreshed only when one
        // already exists. Otherwise it stays empty until a full sync writes it.
        final Optional<String> lastAccessTime = Futures.getUnchecked(DefaultSync.getLastAccessTimeProp().query());
        if (lastAccessTime.isPresent()) {
            lastRefreshTimeView.setText(MoodUtil.getHumanReadTime(Long.parseLong(lastAccessTime.get())));
            DefaultSync.getLastAccessTimeProp().refresh(String.format("%d", System.currentTimeMillis()));
        }

        // Before the first full sync, a pull-down runs it with immediate merging.
        if (!isSync) {
            syncOperation(false);
        } else {
            /**
             * try to find any way to sync
             */
            if (syncAllMoods()) {
                stopRefresh();
            } else {
                final IUser user = TinyLoveApplication.getInstance().getUser_2();
                // Re-fetches the first load_mood_count shown moods to update them. Example: with 6
                // shown and a count of 6, subList(0, 6) is sent. With 5 shown, this step is
                // skipped.
                if (moodOnView.size() >= load_mood_count) {
                    ListenableFuture<List<IMood>> updateSecretList = user.updateMoodList(moodOnView.subList(0,
                            load_mood_count));

                    // The update only triggers a redraw. It does not change the list's contents
                    // here.
                    Futures.addCallback(updateSecretList, new ProtocCallback.LogErrorHandle<List<IMood>>() {
                        @Override
                        public void onSucessResult(List<IMood> result) {
                            adapter.notifyDataSetChanged();
                        }
                    });
                }

                final ListenableFuture<List<IMood>> future = user.queryMoreTagMoods(MoodType.RECOMMAND, null);
                Futures.addCallback(future, new BaseProtocCallback<List<IMood>>(this) {
                    @Override
                    public void onNetworkException(Throwable t) {
                        super.onNetworkException(t);
                        stopRefresh();
                    }

                    @Override
                    public void onSucessResult(List<IMood> result) {
                        stopRefresh();
                        // An empty result only tips. Otherwise the newer moods are prepended in
                        // their original order, as in syncAllMoods.
                        if (result.size() == 0) {
                            showResult(getString(R.string.refresh_empty_tip));
                        } else {
                            showResult(getString(R.string.after_refesh_tip, result.size()));
                            for (IMood m : Lists.reverse(result)) {
                                moodOnView.addFirst(m);
                            }
                            adapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onTokenExpired() {
                        super.onTokenExpired();
                        stopRefresh();
                    }

                });
            }
        }
    }

    private void stopRefresh() {
        moodListView.stopRefresh();
    }

    private void loadMore() {
        final IUser user = TinyLoveApplication.getInstance().getUser_2();
        // With no older recommended moods known, the load-more spinner stops without a query.
        if (user.getLastMoodsSize(MoodType.RECOMMAND, null) == 0) {
            moodListView.stopLoadMore();
        } else {
            // The last shown mood's id anchors the older page. An empty list uses INVAILD_MOOD_ID,
            // since getLast on an empty LinkedList throws NoSuchElementException.
            ListenableFuture<List<IMood>> future = user.queryLastTagMoods(MoodType.RECOMMAND, null,
                    moodOnView.size() == 0 ? Constants.INVAILD_MOOD_ID : moodOnView.getLast().id(), load_mood_count,
                    false);

            Futures.addCallback(future, new BaseProtocCallback<List<IMood>>(this) {
                @Override
                public void onSucessResult(List<IMood> result) {
                    // An empty page turns pull-load off. Only the success callback of a full sync
                    // turns it back on.
                    if (result.size() != 0) {
                        moodListView.showFooter();
                        moodListView.setPullLoadEnable(true);
                        moodOnView.addAll(result);
                        adapter.notifyDataSetChanged();
                    } else {
                        showResult(getString(R.string.after_load_history_tip));
                        moodListView.hideFooter();
                        moodListView.setPullLoadEnable(false);
                    }
                    moodListView.stopLoadMore();
                }

                @Override
                public void onNetworkException(Throwable t) {
                    super.onNetworkException(t);
                    moodListView.stopLoadMore();
                }
            });
        }
    }

    @Override
    public void triggerNotify(Notification n) {
        super.triggerNotify(n);
        // Updates the header buttons from the incoming flags after the base class handles the
        // notification.
        refreshTopBtn(n);
    }

    @Override
    public void cleanNotify() {
        super.cleanNotify();
        // An all-false notification clears both header indicators.
        refreshTopBtn(Notification.newBuilder().setNotifyMyComment(false).setNotifyMyFollowMood(false)
                .setNotifyMyMood(false).setNotifyMyPriMsg(false).build());
    }

    private void refreshTopBtn(Notification notify) {
        // The message button reflects only private messages. The my-mood button lights if any of
        // its three flags is set.
        msgBtn.showRefresh(notify.getNotifyMyPriMsg());
        myMoodBtn.showRefresh(notify.getNotifyMyMood() || notify.getNotifyMyComment() || notify.getNotifyMyFollowMood());
    }

    /**
     * scroll callback
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Image loading is paused only while flinging and resumes on any other scroll state.
        if (scrollState == OnScrollListener.SCROLL_STATE_FLING) {
            /**
             * list view状态为fling的情况下，暂停图片Image的加载动作，否则可以继续加载
             */
            getImageFetcher().setPauseWork(true);
        } else {
            getImageFetcher().setPauseWork(false);
        }
    }

    /**
     * ignore for loading images
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Deprecated
    static final int SCHEDULE_UPDATE_VISIBLE_MILL = 5000;
    /**
     * Runs on the thread that creates the activity, so the runnable below touches the adapter from
     * there.
     */
    Handler mUpdateVisibleMoods = new Handler();
    @Deprecated
    Runnable mUpdateRunnable = new Runnable() {
        public void run() {
            adapter.notifyDataSetChanged();
            /**
             * fire the next time
             */
            MainActivity.this.mUpdateVisibleMoods.postDelayed(mUpdateRunnable, SCHEDULE_UPDATE_VISIBLE_MILL);
        }
    };

    @Deprecated
    public void resumeUpdate() {
        /**
         * remove any pending run before posting again
         */
        mUpdateVisibleMoods.removeCallbacks(mUpdateRunnable);
        // Because pending runs are removed first, only one self-rescheduling chain is active at a
        // time.
        mUpdateVisibleMoods.post(mUpdateRunnable);
    }

    @Deprecated
    public void cancelUpdate() {
        /**
         * cancel the update visible moods 
         */
        mUpdateVisibleMoods.removeCallbacks(mUpdateRunnable);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the last toast so it does not stay on screen after this activity is destroyed.
        ToastHelper.cancelLastToast();
    }

    @Override
    public void showMsgDialog() {
        // sendMsgPopWindow is inherited. It is anchored under the header and refreshed after
        // showing.
        sendMsgPopWindow.showAsDropDown(header);
        sendMsgPopWindow.update();
    }

    @Override
    public void handleDelete(IMood result) {
        // Removes currentMood, not the result argument, using an equals match on its first
        // occurrence.
        moodOnView.remove(currentMood);
        adapter.notifyDataSetChanged();
    }
}
