/*
 * Binds a list of IMood items to rows inflated from pic_mood_adapter0 and forwards clicks on row
 * widgets to a MoodEventListener. getView builds or reuses a MoodViewHolder through MoodUtil,
 * points it at the current mood and fills its buttons, image and text. MoodUtil receives this
 * adapter while the row is set up. onClick reads the holder back from the clicked view's tag and
 * forwards the holder's mood.
 */
package com.mm.tinylove.main.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.mm.exchange.proto.ExTinyLove.ExMoodList.MoodType;
import com.mm.tinylove.R;
import com.mm.tinylove.TinyLoveApplication;
import com.mm.tinylove.image.util.ImageFetcher;
import com.mm.tinylove.ins.IMood;
import com.mm.tinylove.utils.MoodUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MoodAdapter extends BaseAdapter implements View.OnClickListener{
	static Logger LOG = LoggerFactory.getLogger(MoodAdapter.class);
	private Context context;
	/**
	 * Kept by reference, not copied, so getCount and getItem index straight into the caller's
	 * list.
	 */
	private List<IMood> onViewMoods;
	private LayoutInflater inflater;
	private ImageFetcher fetcher;
	private Resources resources ;
	public MoodAdapter(Context context, List<IMood> moodList) {
		this.context = context;
		this.onViewMoods = moodList;
		inflater = LayoutInflater.from(context);
		// Taken from the application instance, so every row of every adapter shares one fetcher.
		fetcher = TinyLoveApplication.getInstance().getImageFetcher();
		resources = context.getResources();
	}

	@Override
	public int getCount() {
		return onViewMoods.size();
	}

	@Override
	public Object getItem(int position) {
		return onViewMoods.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * A holder is built only when no convertView is passed. It is stored as the view's tag so that
	 * a reused row can find it again.
	 */
	@SuppressLint("InflateParams") @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final IMood mood = (IMood)getItem(position);
		MoodViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.pic_mood_adapter0, null);
			holder = MoodUtil.initMoodView(convertView,this);
			 
			// The holder returned here replaces the one from initMoodView and is the one stored as
			// the tag.
			holder= MoodUtil.initMoodListBtn(convertView,holder,this);
			convertView.setTag(holder);
			
		} else {
			holder = (MoodViewHolder) convertView.getTag();
		}

		// A reused row still carries the holder of the mood it showed before, so the mood is set
		// again on every call. The fill steps and later clicks read holder.mood and would
		// otherwise act on the old item.
		holder.mood = mood;
		
		MoodUtil.fillMoodListBtn(holder);
		MoodUtil.fillAsyncMoodImage(context, fetcher, mood, holder); // 加载图片
		MoodUtil.fillMoodContent(context, mood, holder);

		return convertView;
	}

	private MoodEventListener listener;

	// 设置监听接口
	public void setListener(MoodEventListener listener) {
		this.listener = listener;
	}

	/**
	 * Does nothing until setListener has been called. The clicked view's tag must be a
	 * MoodViewHolder: a null tag ends the call, and ids not handled by the switch are ignored.
	 */
	@Override
	public void onClick(View v) {
		// 如果响应当点击事件
		if (listener != null) {
			
			MoodViewHolder holder = (MoodViewHolder) v.getTag();
			if(holder==null) return;
			MoodType type;
			switch (v.getId()) {
			
			case R.id.delete_btn:
				LOG.debug("moreClick:{}",holder.mood.id());
				listener.moreClick(holder.mood,holder.moreBtn);
				break;
			case R.id.content_view:
				 listener.moodClick(holder.mood);
				break;
			// The three filter buttons pass their current label text together with their MoodType:
			// ROLE, STATU or CITY.
			case R.id.mood_list_role_btn:
				type = MoodType.ROLE;
				listener.moodBtnClick(holder.mood,type,((Button)v).getText().toString());
				break;
			case R.id.mood_list_state_btn:
				type = MoodType.STATU;
				listener.moodBtnClick(holder.mood,type,((Button)v).getText().toString());
				break;
			case R.id.mood_list_location_btn:
				type = MoodType.CITY;
				listener.moodBtnClick(holder.mood,type,((Button)v).getText().toString());
				break;
			case R.id.comment_btn:
				listener.commentClick(holder.mood);
				break;
			// 点赞按钮
			case R.id.agree_btn:
				// The animation position is taken relative to the animation view's parent. The
				// value returned by showAgreeClickAnimation is stored on the clicked view under
				// agree_btn_anim before agreeClick runs, so the listener can read it from v.
				float[] pos = MoodUtil.getRelatePositionToRelateParent(
						holder.moodInfo, (View) holder.animBtn.getParent());
				v.setTag(R.id.agree_btn_anim,MoodUtil.showAgreeClickAnimation(holder.animBtn, pos[0], pos[1]));
				listener.agreeClick(holder.mood, v);
				
				break;
		    //私信按钮
			case R.id.pri_msg_btn:
				listener.msgClick(holder.mood,holder.msgBtn);
				break;
			}
		}

	}

	/**
	 * Each callback gets the mood of the clicked row. moreClick and msgClick get the holder's
	 * button rather than the clicked view, while agreeClick gets the clicked view itself.
	 */
	public interface MoodEventListener {
		void moreClick(IMood mood,View v);
		void moodClick(IMood mood);
		void moodBtnClick(IMood mood,MoodType type,String str);
		void commentClick(IMood mood);
		void agreeClick(IMood mood,View v);
		void msgClick(IMood mood, View v);
	}

}
