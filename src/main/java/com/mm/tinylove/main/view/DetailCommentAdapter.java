/*
 * An adapter that shows a list of comments one per row, with the comment text and the sender's
 * role followed by a colon. The role is colored by gender. Rows are recycled through a holder kept
 * in each view's tag.
 */
package com.mm.tinylove.main.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mm.exchange.proto.ExCommon;
import com.mm.tinylove.R;
import com.mm.tinylove.ins.IComment;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint({"NewApi", "RtlHardcoded"})
public class DetailCommentAdapter extends BaseAdapter {
    static Logger LOG = LoggerFactory.getLogger(DetailCommentAdapter.class);
    private LayoutInflater inflater;
    // Held by reference, so the caller's changes to this list appear after notifyDataSetChanged.
    private List<IComment> comments;
    private int totalAgreeNum;
    private boolean enableAgree;
    private Context context;

    public void setEnableAgree(boolean enableAgree) {
        this.enableAgree = enableAgree;
    }

    public DetailCommentAdapter(Context context, List<IComment> comments,
                                int totalAgreeNum, boolean enableAgree) {
        inflater = LayoutInflater.from(context);
        this.comments = comments;
        this.totalAgreeNum = totalAgreeNum;
        this.enableAgree = enableAgree;
        this.context = context;
    }

    @Override
    public int getCount() {
        return comments.size();
    }

    @Override
    public Object getItem(int position) {
        return comments.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so the id given to click callbacks cannot tell rows apart; use
        // the position instead.
        return 0;
    }

    private class DetailCommentHolder {
        TextView commentValue;
        TextView commentSenderValue;//comment role name.
        IComment tag;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        DetailCommentHolder holder = null;
        boolean needInit = false;
        // A recycled view is reused only if it carries a holder. Otherwise a fresh row is inflated
        // and gets one.
        if (convertView == null) {
            needInit = true;
        } else {
            holder = (DetailCommentHolder) convertView.getTag();
            if (holder == null) {
                needInit = true;

            }
        }
        if (needInit) {
            // Inflated without a parent, which the InflateParams suppression above covers.
            convertView =
                    inflater.inflate(R.layout.detail_comment_adapter, null);
            holder = new DetailCommentHolder();
            holder.commentValue = (TextView) convertView
                    .findViewById(R.id.comment_value);
            holder.commentSenderValue = (TextView) convertView
                    .findViewById(R.id.comment_sender_value);
            convertView.setTag(holder);
        }

        IComment comment = (IComment) getItem(position);
        // Rebound on each call, so a recycled row always points at the comment it is now showing.
        holder.tag = comment;

        holder.commentValue.setText(comment.comment().toString());

        setGenderColor(holder.commentSenderValue, comment.gender());
        holder.commentSenderValue.setText(comment.role().toString()
                + ":");
        return convertView;
    }

    private void setGenderColor(TextView tx, ExCommon.Gender gender) {

        // Only FEMALE gets the female color; any other value, null included, gets the male color.
        // The == comparison on null does not throw.
        int colorRes = gender == ExCommon.Gender.FEMALE
                ? R.color.female_color_row_3 : R.color.male_color_row_1;
        tx.setTextColor(context.getResources().getColor(colorRes));
    }
}
