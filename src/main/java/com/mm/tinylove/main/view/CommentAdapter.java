/*
 * Adapts a list of IAgree entries into rows showing the comment text and its agree count, reusing
 * row views through a view holder. The list is held by reference, not copied, so changes made by
 * the caller show up after notifyDataSetChanged.
 */
package com.mm.tinylove.main.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mm.tinylove.R;
import com.mm.tinylove.ins.IAgree;
import com.mm.tinylove.utils.MoodUtil;

import java.util.List;

public class CommentAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<IAgree> tags;

    public CommentAdapter(Context ctx, List<IAgree> tagsMap) {
        this.tags = tagsMap;
        inflater = LayoutInflater.from(ctx);
    }

    public int getCount() {
        return tags.size();
    }

    public Object getItem(int position) {
        return tags.get(position);
    }

    /**
     * Every row reports the same id, so callers cannot tell rows apart by id.
     */
    public long getItemId(int position) {
        return 0;
    }

    @SuppressLint("InflateParams")
    public View getView(int position, View view, ViewGroup parent) {
        CommentViewHolder h;
        // A new row is inflated and its two text views are looked up once, then kept in the tag so
        // recycled rows skip the lookups.
        if (view == null) {
            view = inflater.inflate(R.layout.comment_adapter, null);
            h = new CommentViewHolder();
            h.commentValue = (TextView) view.findViewById(R.id.content_field);
            h.commentNumValue = (TextView) view.findViewById(R.id.comment_num_value);
            view.setTag(h);
        } else {
            h = (CommentViewHolder) view.getTag();
        }

        IAgree comment = tags.get(position);

        h.commentValue.setText(comment.comment().toString());
        // A count of zero shows an empty field instead of "0"; other counts are formatted by
        // MoodUtil.
        if (comment.agreeNum() == 0) {
            h.commentNumValue.setText("");
        } else {
            h.commentNumValue.setText(MoodUtil.getAgreeNumString(comment.agreeNum()));
        }
        return view;
    }

    private class CommentViewHolder {
        TextView commentValue;
        TextView commentNumValue;
    }
}
