/*
 * Renders a list of MoodBean rows: each row shows the mood's thumbnail, its hot comment, and a
 * summary of recent agree and comment increases. Taps on the row body and on the delete button go
 * to this adapter's single onClick. That handler reads the row's holder from the view tag and
 * forwards the row's bean to the registered listener.
 */
package com.mm.tinylove.main.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.mm.exchange.proto.ExTinyLove;
import com.mm.tinylove.R;
import com.mm.tinylove.ins.IAgree;
import com.mm.tinylove.ins.IMood;
import com.mm.tinylove.ins.IMoodChange;
import com.mm.tinylove.main.MoodBean;
import com.mm.tinylove.widgets.MoodThumbnailView;

import java.util.List;

public class MyMoodAdapter extends BaseAdapter implements View.OnClickListener {
	LayoutInflater inflater;
	List<MoodBean> moods;
	ExTinyLove.ExMyMoodList.MyMoodType type;

	Resources resource;
	public MyMoodAdapter(Context context,List<MoodBean> moods,ExTinyLove.ExMyMoodList.MyMoodType type) {
		inflater = LayoutInflater.from(context);
		this.moods = moods;
		this.type = type;
		resource = context.getResources();
	}
	@Override
	public int getCount() {
		return moods.size();
	}

	@Override
	public Object getItem(int position) {
		return moods.get(position);
	}


	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MoodBean moodBean = (MoodBean) getItem(position);
		IMood mood = moodBean.getMood();
		MyMoodViewHolder holder = null;
		boolean needInit = false;
		// A recycled view is reused only if it carries a holder in its tag; otherwise a new row is
		// inflated.
		if (convertView == null) {
			needInit = true;
		} else {
			holder = (MyMoodViewHolder) convertView.getTag();
			if (holder == null) {
				needInit = true;
			}
		}
		if (needInit) {
			holder = new MyMoodViewHolder();
			convertView = inflater.inflate(R.layout.my_agree_mood_adapter, null);
			convertView.setTag(holder);
		}
		// The child views are looked up again on every call, even for reused rows, and the
		// holder's bean is replaced, so a later click refers to this position's mood.
		holder.myAgreeValue = (TextView)convertView.findViewById(R.id.my_agree_value);
		holder.myMoodView =  convertView.findViewById(R.id.my_mood_view);
		holder.myMoodView.setTag(holder);
		// This adapter handles clicks for both views and tells them apart by view id in onClick.
		holder.myMoodView.setOnClickListener(this);
		holder.agreeValue = (TextView)convertView.findViewById(R.id.agree_num_value);
		holder.followValue = (TextView)convertView.findViewById(R.id.follow_num_value);
		holder.hotAgreeValue = (TextView) convertView.findViewById(R.id.hot_agree_value);
		holder.moreBtn =  convertView.findViewById(R.id.delete_btn);
		holder.moreBtn.setTag(holder);
		holder.moreBtn.setOnClickListener(this);
		holder.moodView = (MoodThumbnailView)convertView.findViewById(R.id.mood_thumbnail_view);
		holder.commentChangeValue = (TextView)convertView.findViewById(R.id.comment_change_value);
		holder.moodBean = moodBean;
		Optional<IAgree> hotTag = mood.hotComment();
		// Without a hot comment, the field gets markup with no text, which clears any comment left
		// over from a reused row.
		if (!hotTag.isPresent()) {
			holder.hotAgreeValue.setText(Html.fromHtml("<font color=\"#999999\"></font>"));
		} else {
			holder.hotAgreeValue.setText(Html.fromHtml("<font color=\"#999999\"></font>" + hotTag.get().comment().toString()));
		}
		Optional<IMoodChange> iMoodChangeOptional = mood.recentChanges();
		if (iMoodChangeOptional.isPresent()) {
			IMoodChange change = iMoodChangeOptional.get();
			List<String> cs = Lists.newArrayList();
			// Only nonzero increases get a label: agreeAdd 3 and commentAdd 2 give "共鸣＋3,评论＋2",
			// while agreeAdd 3 and commentAdd 0 give only the first label.
			if (change.agreeAdd() != 0) {
				cs.add("共鸣＋" + change.agreeAdd());
			}
			if (change.commentAdd() != 0) {
				cs.add("评论＋" + change.commentAdd());
			}
			if (cs.size() != 0 ) {
				holder.commentChangeValue.setVisibility(View.VISIBLE);
				holder.commentChangeValue.setText(Joiner.on(",").join(cs));
			} else {
				// INVISIBLE hides the text but keeps its space in the layout.
				holder.commentChangeValue.setVisibility(View.INVISIBLE);
			}
		} else {
			holder.commentChangeValue.setVisibility(View.INVISIBLE);
		}
		holder.moodView.setThumbMood(mood);
		return convertView;
	}
	
	@Override
	public void onClick(View v) {
		MyMoodViewHolder holder = (MyMoodViewHolder)v.getTag();
		// Taps are ignored until a listener is set, or when the tapped view has no holder in its
		// tag.
		if (holder != null && listener != null) {
			switch (v.getId()) {
			case R.id.my_mood_view:
				listener.moodClick(holder.moodBean);
				break;
			case R.id.delete_btn:
				// The delete button itself is passed as the view argument.
				listener.moreClick(holder.moodBean, holder.moreBtn);
				break;
			}
		}
	}
	private MyMoodEventListener listener;
	public void setListener(MyMoodEventListener listener) {
		this.listener = listener;
	}

	public class MyMoodViewHolder {
		MoodThumbnailView moodView;
		View myMoodView;
		TextView myAgreeValue;
		TextView agreeValue;
		TextView followValue;
		TextView hotAgreeValue;
		TextView commentChangeValue;
		MoodBean moodBean;
		View moreBtn;
	}
	public interface MyMoodEventListener {
		void moreClick(MoodBean mood,View view);
		void moodClick(MoodBean mood);
	}
}
