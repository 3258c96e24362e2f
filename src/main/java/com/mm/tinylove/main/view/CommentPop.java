/*
 * A popup that pages through a mood's agrees, showing the user's own comment and letting the user
 * agree with a shown item or send new text. Each new page is built from the mood's locally held
 * agrees, minus those already recorded in pageHasShow. After the layout reports its views through
 * a future, the agrees with a nonzero count are recorded under the current page in pageComments
 * and added to pageHasShow. Last replays recorded pages, and Next replays a recorded page or
 * builds a new one. showMoodComment clears both records, so it must run before the buttons are
 * used.
 */
package com.mm.tinylove.main.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.mm.tinylove.BaseProtocCallback;
import com.mm.tinylove.R;
import com.mm.tinylove.TinyLoveApplication;
import com.mm.tinylove.ins.IAgree;
import com.mm.tinylove.ins.IMood;
import com.mm.tinylove.ins.IUser;
import com.mm.tinylove.ins.imp.DefaultAgree;
import com.mm.tinylove.utils.MoodUtil;
import com.mm.tinylove.utils.TileCenterLayout;
import com.mm.tinylove.utils.TileLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommentPop extends PopupWindow {
    static Logger LOG = LoggerFactory.getLogger(CommentPop.class);
    private Context context;
    private CommentAdapter adapter;

    private TileCenterLayout commentListView;
    private ImageButton lastBtn;
    private ImageButton nextBtn;

    private List<IAgree> commentList = new ArrayList<IAgree>();

    ///comment send
    private EditText contentField;
    private ImageButton sendBtn;
    private View selfCommentView;
    private TextView selfCommentValue;
    private TextView selfCommentNumValue;
    private View commentView;
    private IMood mood;
    int cur_page = 0;
    /**
     * Page index to the agrees recorded for that page. It is filled by showNextPageCommentList and
     * read by both paging buttons.
     */
    Map<Integer, List<IAgree>> pageComments = Maps.newHashMap();
    /**
     * Every agree recorded on any page. New pages leave these out, and showBtn compares its size
     * with the total tag count. Membership relies on IAgree's equals and hashCode.
     */
    Set<IAgree> pageHasShow = Sets.newHashSet();

    LayoutInflater inflater;

    /**
     * Inflates the layout into a full-width, content-high popup with a transparent background. It
     * is made focusable so the EditText can take typing.
     */
    public CommentPop(Context context, int layoutResourceId) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        View popWindowView = inflater.inflate(layoutResourceId, null);
        setContentView(popWindowView);
        setFocusable(true);
        setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        ColorDrawable dw = new ColorDrawable(context.getResources().getColor(
                android.R.color.transparent));
        setBackgroundDrawable(dw);

        commentListView = (TileCenterLayout) popWindowView.findViewById(R.id.comment_list);

        lastBtn = (ImageButton) popWindowView.findViewById(R.id.last_btn);
        lastBtn.setOnClickListener(onClickListener);

        nextBtn = (ImageButton) popWindowView.findViewById(R.id.next_btn);
        nextBtn.setOnClickListener(onClickListener);

        selfCommentView = popWindowView.findViewById(R.id.self_comment_view);
        selfCommentValue = (TextView) popWindowView.findViewById(R.id.self_comment_value);
        selfCommentNumValue = (TextView) popWindowView.findViewById(R.id.agree_num_value);

        sendBtn = (ImageButton) popWindowView.findViewById(R.id.send_btn);
        sendBtn.setOnClickListener(onClickListener);

        contentField = (EditText) popWindowView.findViewById(R.id.content_field);

        commentView = popWindowView.findViewById(R.id.comment_view);
    }

    private void showMyComment(String comment, long agreeNum) {
        commentView.setVisibility(View.GONE);
        selfCommentValue.setText(Html.fromHtml(context
                .getString(R.string.my_agree_format)
                + "<font color=\"#c557df\">" + TextUtils.htmlEncode(comment)
                + "</font>"));
        selfCommentView.setVisibility(View.VISIBLE);
        selfCommentNumValue.setText(MoodUtil.getAgreeNumString(agreeNum));
    }

    /**
     * Runs only when fewer than six items are listed and the mood is not agreed. It then appends
     * every default comment whose display text matches no listed item. It does not stop at six:
     * with 4 listed and 5 distinct defaults, the list ends with 9. It returns whether anything was
     * added.
     */
    private boolean fillCommentListWithDefaultQueryComments() {
        boolean hasFill = false;
        if (commentList.size() < 6 && !mood.hasAgree()//won't disturb self comment.
                ) {
            for (final IAgree c : mood.getDefaultQueryComments()) {

                // remove duplicate comments.
                boolean hasDup = false;
                for (IAgree cc : commentList) {
                    // Duplicates are matched by display text, not by equals. Items added earlier
                    // in this loop are checked too, so repeated defaults are added only once.
                    if (c.comment().display().equals(cc.comment().display())) {
                        hasDup = true;
                        break;
                    }
                }
                if (!hasDup) {
                    commentList.add(c);
                    hasFill = true;
                }
            }
        }
        return hasFill;
    }

    /**
     * Clears both page records and goes to page 0 with Last disabled, before building the first
     * page.
     */
    public void showMoodComment(final IMood mood) {
        this.mood = mood;
        pageComments.clear();
        pageHasShow.clear();
        cur_page = 0;
        lastBtn.setEnabled(false);

        if (mood.hasAgree()) {
            Optional<IAgree> selftag = mood.selfComment();
            if (selftag.isPresent()) {
                this.showMyComment(selftag.get().comment().toString(), selftag.get().agreeNum());
            }
        } else {
            selfCommentView.setVisibility(View.GONE);
        }

        // The returned future is not waited on. The page below is built from whatever
        // queryLocalAgree holds right now.
        mood.queryMoreAgree(0, (int) mood.getAllTagsNum() + 6);
        showNextPageCommentList();

    }

    /**
     * Replaces the list contents, tops them up with defaults, and rebuilds one tile per item. Each
     * tile is tagged with its IAgree so the click listener and the page recording can recover it.
     * It returns the layout's getShowViews future.
     */
    private ListenableFuture<List<View>> showCommentList(Collection<IAgree> comments) {

        commentList.clear();
        commentList.addAll(comments);

        fillCommentListWithDefaultQueryComments();
        commentListView.removeAllViews();

        for (final IAgree comment : commentList) {
            final View commentView = inflater.inflate(R.layout.comment_adapter, null);
            commentView.setTag(comment);
            commentView.setOnClickListener(onCommentClickListener);
            TileLayout.LayoutParams lp = new TileLayout.LayoutParams(12, 12);
            commentView.setLayoutParams(lp);
            commentListView.addView(commentView);
            TextView commentValue = (TextView) commentView.findViewById(R.id.content_field);
            TextView commentNumValue = (TextView) commentView.findViewById(R.id.comment_num_value);
            // An item with no agrees shows a blank count instead of zero.
            if (comment.agreeNum() == 0l) {
                commentNumValue.setText("");
            } else {
                commentNumValue.setText(MoodUtil.getAgreeNumString(comment.agreeNum()));
            }
            commentValue.setText(comment.comment().toString());

        }
        return commentListView.getShowViews();

    }

    /**
     * Builds a new page from the local agrees not yet in pageHasShow, then records the result when
     * the layout's future completes.
     */
    private void showNextPageCommentList() {

        List<IAgree> local = mood.queryLocalAgree();
        ListenableFuture<List<View>> showViews =
                this.showCommentList(Collections2.filter(local, Predicates.not(Predicates.in(pageHasShow))));

        Futures.addCallback(showViews, new FutureCallback<List<View>>() {

            @Override
            public void onSuccess(List<View> result) {

                // Maps each reported view back to its tagged IAgree and drops those with zero
                // agrees. Dropped items are never recorded, so later new pages can show them
                // again.
                List<IAgree> curShows = FluentIterable.from(result)
                        .transform(new Function<View, IAgree>() {

                            @Override
                            public IAgree apply(View input) {
                                return (IAgree) input.getTag();
                            }
                        }).filter(new Predicate<IAgree>() {
                            @Override
                            public boolean apply(IAgree input) {
                                return input.agreeNum() != 0;
                            }
                        }).toList();

                // This is keyed by cur_page, which Next has already advanced by the time this
                // runs.
                pageComments.put(cur_page, curShows);
                pageHasShow.addAll(curShows);
                // showBtn runs here only for an agreed mood. Otherwise just the input area is
                // shown, and the Next and Last states stay as they were.
                if (mood.hasAgree()) {
                    showBtn();
                } else {
                    commentView.setVisibility(View.VISIBLE);
                }
            }

            // On failure nothing is recorded, so pageComments gets no entry for this page.
            @Override
            public void onFailure(Throwable t) {
            }

        });

    }

    private void showBtn() {
        commentView.setVisibility(mood.hasAgree() ? View.GONE : View.VISIBLE);

        // Next is disabled only when every tag has been recorded and the current page is the last
        // recorded page. Example: 8 tags, 8 recorded, 2 pages, cur_page 1 gives disabled; on
        // cur_page 0 it stays enabled because page 1 can be replayed.
        if (mood.getAllTagsNum() <= pageHasShow.size()
                && cur_page >= pageComments.size() - 1) {
            //out of bound.
            nextBtn.setEnabled(false);
        } else {
            nextBtn.setEnabled(true);
        }

        if (cur_page == 0) {
            lastBtn.setEnabled(false);
        } else {
            lastBtn.setEnabled(true);
        }
    }

    /**
     * Sends the agree through the application's user. On success the input is cleared and the
     * popup closes.
     */
    private void agreeMood(IAgree tag) {
        LOG.debug("before agree mood: has agree" + mood.hasAgree());
        IUser user = TinyLoveApplication.getInstance().getUser_2();
        ListenableFuture<IMood> future = user.agreeMood(mood, tag);
        Futures.addCallback(future, new BaseProtocCallback<IMood>(context) {
            @Override
            public void onSucessResult(IMood result) {
                contentField.setText("");
                LOG.debug("after agree mood: has agree" + result.hasAgree());
                CommentPop.this.dismiss();
            }
        });
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.last_btn:
                    // cur_page is decremented before the rebuild. The recorded earlier page is
                    // shown again, and the buttons are refreshed for the page reached.
                    int last_queryPage = --cur_page;
                    LOG.debug("last btn:{}", cur_page);
                    List<IAgree> next = pageComments.get(last_queryPage);
                    showCommentList(next);
                    showBtn();
                    break;
                case R.id.next_btn:
                    // Last is enabled at once because the page about to be shown is at least 1.
                    lastBtn.setEnabled(true);
                    cur_page++;
                    LOG.debug("next btn:{}", cur_page);
                    // A recorded page is replayed as is. Otherwise a new page is built and
                    // recorded under this index.
                    List<IAgree> next_page = pageComments.get(cur_page);
                    if (null != next_page) {
                        showCommentList(next_page);
                    } else {
                        showNextPageCommentList();
                    }

                    break;
                case R.id.send_btn:
                    String content = contentField.getText().toString();
                    if (!TextUtils.isEmpty(content)) {
                        IAgree c = DefaultAgree.createEmpty(content);
                        agreeMood(c);
                    }
                    break;
            }
        }
    };

    /**
     * Reads the IAgree that showCommentList tagged on the tile. It agrees only while the input
     * area is visible, which means the mood is not yet agreed.
     */
    private View.OnClickListener onCommentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            IAgree comment = (IAgree) v.getTag();
            if (commentView.getVisibility() != View.GONE) {
                agreeMood(comment);
            }
        }
    };

    /**
     * Removing the tiles after closing means the next showMoodComment starts from an empty layout.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        commentListView.removeAllViews();
    }
}
