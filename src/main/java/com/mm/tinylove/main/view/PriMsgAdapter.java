/*
 * Binds each private conversation to a recycled row and sends taps on parts of the row to a single
 * listener. Rows use a view holder stored as the tag of the row and of each clickable child.
 * Because of this, onClick can read the clicked view's tag and get the message that getView last
 * bound there. The list is the caller's own instance, so its changes appear after
 * notifyDataSetChanged.
 */
package com.mm.tinylove.main.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mm.exchange.proto.ExCommon;
import com.mm.tinylove.R;
import com.mm.tinylove.ins.IMood;
import com.mm.tinylove.ins.IPriMsg;
import com.mm.tinylove.utils.MoodUtil;
import com.mm.tinylove.widgets.MoodThumbnailView;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PriMsgAdapter extends BaseAdapter implements View.OnClickListener {
	
	static Logger LOG = LoggerFactory.getLogger(PriMsgAdapter.class);
	
	private LayoutInflater inflater;
	private List<IPriMsg> priMsgList;
	private Resources resource;
	private PriMsgEventListener listener;
	
	public PriMsgAdapter(Context context, List<IPriMsg> priList){
		inflater = LayoutInflater.from(context);
		resource = context.getResources();
		// Keeps a reference rather than a copy, so the activity's clear and addAll calls change
		// what is shown.
		priMsgList = priList;
	}

	@Override
	public int getCount() {
		return priMsgList.size();
	}

	@Override
	public Object getItem(int postion) {
		return priMsgList.get(postion);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		IPriMsg myPriMsg = (IPriMsg)getItem(position);
		IPriMsg.IPiece msg = myPriMsg.lastMsg();
		MsgViewHolder holder = null;
		// A new row is inflated when there is no view to recycle or when the recycled view carries
		// no holder.
		boolean needInit = false;
		if(convertView == null){
			needInit = true;
		} else {
			holder = (MsgViewHolder) convertView.getTag();
			if(holder == null){
				needInit = true;
			}
		}
		if(needInit){
			convertView = inflater.inflate(R.layout.pri_msg_adapter, null);
			holder = new MsgViewHolder();
			holder.chatView = convertView.findViewById(R.id.chat_view);
			holder.chatView.setOnClickListener(this);
			holder.chatView.setTag(holder);
			holder.chatValue = (TextView)convertView.findViewById(R.id.chat_content);
			holder.senderInfoValue = (TextView)convertView.findViewById(R.id.sender_info_value);
			holder.moodThumbnailView=(MoodThumbnailView)convertView.findViewById(R.id.mood_thumbnail_view);
			holder.moodThumbnailView.setTag(holder);
			holder.moodThumbnailView.setOnClickListener(this);
			holder.replyBtn = convertView.findViewById(R.id.reply_btn);
			holder.replyBtn.setOnClickListener(this);
			holder.replyBtn.setTag(holder);
			holder.moreBtn = convertView.findViewById(R.id.delete_btn);
			holder.moreBtn.setOnClickListener(this);
			holder.moreBtn.setTag(holder);
			holder.dotView = convertView.findViewById(R.id.refresh_icon);
			holder.timeValue = (TextView)convertView.findViewById(R.id.time_value);
			convertView.setTag(holder);
		}
		// Rebound on every call, so a recycled row's click handlers report the message now shown
		// in it.
		holder.myPriMsg = myPriMsg;
		// Voice messages show a fixed string in place of their text.
		if(!msg.voiceUri().isPresent()){
			holder.chatValue.setText(msg.display());
		}else{
			holder.chatValue.setText(resource.getString(R.string.audio_type_msg_display));
		}
		String time = MoodUtil.getDateTime(msg.timestamp());
		holder.timeValue.setText(time);
		String senderInfo = null;
		// Own last message shows the self format. When the mood belongs to the user, the other
		// party's role from the message is shown. Otherwise the mood's role is shown.
		if(msg.isSelf()){
			senderInfo = resource.getString(R.string.self_sender_format);
		}else if(myPriMsg.getMood().isSelfMood()){
			senderInfo = myPriMsg.role().toString();
		}else{
			senderInfo = myPriMsg.getMood().role().toString();
		}
		
		holder.moodThumbnailView.setThumbMood(myPriMsg.getMood());
		holder.moodThumbnailView.setVisibility(View.VISIBLE);
		holder.senderInfoValue.setText(senderInfo);
		// Reset on every bind so a recycled row does not keep an earlier highlight colour.
		holder.senderInfoValue.setTextColor(0xff333333);
		// Only changed conversations whose last message came from the other side are highlighted.
		// MALE gets the male colour, and any other gender gets the female colour.
		if(myPriMsg.changes().isPresent() && !msg.isSelf()){
			int color = 0;
			if(myPriMsg.gender() == ExCommon.Gender.MALE){
				color = resource.getColor(R.color.male_color_row_1);
			}else{
				color = resource.getColor(R.color.female_color_row_1);
			}
			holder.senderInfoValue.setTextColor(color);
		}
		return convertView;
	}
	
	public void setListener(PriMsgEventListener listener){
		this.listener = listener;
	}

	/**
	 * Does nothing when no listener is set, or when the view's id is not one of the four handled
	 * ones.
	 */
	@Override
	public void onClick(View v) {
		if(listener != null){
			MsgViewHolder holder = (MsgViewHolder)v.getTag();
			switch(v.getId()){
				case R.id.mood_thumbnail_view:{
					listener.moodClick(holder.myPriMsg.getMood());
					break;
				}
				case R.id.chat_view:{
					listener.msgClick(holder.myPriMsg);
					break;
				}
				case R.id.delete_btn:{
					// The more button is passed as the anchor view for the menu.
					listener.moreClick(holder.myPriMsg, holder.moreBtn);
					break;
				}
				case R.id.reply_btn:{
					listener.replyClick(holder.myPriMsg);
					break;
				}
			}
		}
	}
	
	/**
	 * Callbacks for taps on a row's text, reply button, more button and mood thumbnail.
	 */
	public interface PriMsgEventListener {
		void msgClick(IPriMsg myPriMsg);
		void replyClick(IPriMsg myPriMsg);
		void moreClick(IPriMsg myPriMsg, View view);
		void moodClick(IMood mood);
	}
	
	
	/**
	 * Caches a row's child views and the message bound to it, so views are looked up once per
	 * inflated row.
	 */
	private class MsgViewHolder{
		IPriMsg myPriMsg;
		View chatView;
		TextView chatValue;
		TextView senderInfoValue;
		View replyBtn;
		View moreBtn;
		View dotView;
		TextView timeValue;
		MoodThumbnailView moodThumbnailView;
	}
	
}
