/*
 * Shows the current user's private conversations in a list, with a reply panel that opens over it.
 * Each time the screen resumes it fills the shared list from local storage, then replaces it with
 * the result of the remote query. The adapter reads that same list instance, so it is always
 * changed in place and followed by notifyDataSetChanged. Row clicks set currentPriMsg before
 * calling the base class's chat, reply or more-menu actions, and the success callbacks re-sort the
 * list and refresh the rows.
 */
package com.mm.tinylove.main.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.mm.tinylove.BaseProtocCallback;
import com.mm.tinylove.Constants;
import com.mm.tinylove.R;
import com.mm.tinylove.TinyLoveApplication;
import com.mm.tinylove.ins.IMood;
import com.mm.tinylove.ins.IPriMsg;
import com.mm.tinylove.ins.IUser;

import java.util.Collections;
import java.util.List;

public class MyPriMsgActivity extends ChatBaseActivity{
	
	/**
	 * Overlay that holds the reply panel; it is hidden at start and shown only while a reply is
	 * being written.
	 */
	private View layoutView;
	private ListView priMsgListView;
	private PriMsgAdapter adapter;
	/**
	 * Passed by reference to the adapter, so it must never be reassigned, only cleared and
	 * refilled.
	 */
	private List<IPriMsg> priList = Lists.newArrayList();
	
	/**
	 * Puts conversations with changes() present before those without, then sorts newest last
	 * message first. Example: A has changes at time 100 and B has none at time 200, so A comes
	 * first; with no changes on either, times 200 and 100 give 200 first.
	 */
	Ordering<IPriMsg> mOrderMsgList =  new Ordering<IPriMsg>() {

		@Override
		public int compare(IPriMsg left, IPriMsg right) {
			if(left.changes().isPresent() && !right.changes().isPresent()){
				return -1;
			}
			
			if(!left.changes().isPresent() && right.changes().isPresent()){
				return 1;
			}
			
			return Long.compare(right.lastMsg().timestamp(), left.lastMsg().timestamp());
		}
		
	};
	
	/**
	 * Tapping the overlay outside the panel cancels the reply by hiding both the panel and the
	 * overlay.
	 */
	private View.OnClickListener onPriViewClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			hidePublishView();
			layoutView.setVisibility(View.GONE);
		}
		
	};
	
	/**
	 * Each action except moodClick first records the row as currentPriMsg, which the later reply,
	 * delete and ignore callbacks act on.
	 */
	PriMsgAdapter.PriMsgEventListener listener = new PriMsgAdapter.PriMsgEventListener(){

		@Override
		public void msgClick(IPriMsg myPriMsg) {
			currentPriMsg = Optional.of(myPriMsg);
			Intent intent = new Intent(MyPriMsgActivity.this, ChatRecordActivity.class);
			intent.putExtra("pri_msg_id", myPriMsg.id());
			startActivityForResult(intent, Constants.CHAT_RECORD_REQUEST_CODE);
		}

		@Override
		public void replyClick(IPriMsg myPriMsg) {
			currentPriMsg = Optional.of(myPriMsg);
			layoutView.setVisibility(View.VISIBLE);
			showPublishView();
		}

		@Override
		public void moreClick(IPriMsg myPriMsg, View view) {
			currentPriMsg = Optional.of(myPriMsg);
			moreBtnClick(view);
		}

		@Override
		public void moodClick(IMood mood) {
			Intent intent = new Intent(MyPriMsgActivity.this, MoodDetailActivity.class);
			intent.putExtra("mood_id", mood.id());
			startActivity(intent);
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_pri_msg_layout);
		layoutView = findViewById(R.id.my_pri_msg_view);
		layoutView.setVisibility(View.GONE);
		layoutView.setOnClickListener(onPriViewClickListener);
		initPublishView();
		priMsgListView = (ListView)findViewById(R.id.my_pri_msg_listview);
		priMsgListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		adapter = new PriMsgAdapter(this, priList);
		adapter.setListener(listener);
		priMsgListView.setAdapter(adapter);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		queryMyPriMsgs();
	}
	
	/**
	 * The local result is shown at once so the list is not empty while the remote query runs. The
	 * callback then replaces the whole list rather than merging into it.
	 */
	private void queryMyPriMsgs(){
		IUser user = TinyLoveApplication.getInstance().getUser_2();
		List<IPriMsg> local = user.queryMyPriMsgFromLocal();
		priList.clear();
		priList.addAll(local);
		Collections.sort(priList, mOrderMsgList);
		adapter.notifyDataSetChanged();
		ListenableFuture<List<IPriMsg>> future = user.queryMyPriMsg();
		Futures.addCallback(future, new BaseProtocCallback<List<IPriMsg>>(this){

			@Override
			public void onSucessResult(List<IPriMsg> result) {
				priList.clear();
				priList.addAll(result);
				Collections.sort(priList, mOrderMsgList);
				adapter.notifyDataSetChanged();
			}
			
		});
	}


	@Override
	public void backClick(View view) {
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Collections.sort(priList, mOrderMsgList);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void replyMsgSuccess(IPriMsg.IPiece result) {
		super.replyMsgSuccess(result);
		hidePublishView();
		Collections.sort(priList, mOrderMsgList);
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void deleteConversationSuccess(String info) {
		super.deleteConversationSuccess(info);
		// Removes the conversation chosen by the last row action, which the delete flow depends on
		// having been set.
		priList.remove(currentPriMsg.get());
		Collections.sort(priList, mOrderMsgList);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void cancelIgnore(String info) {
		super.cancelIgnore(info);
		Collections.sort(priList, mOrderMsgList);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void ignoreSuccess(String info) {
		super.ignoreSuccess(info);
		Collections.sort(priList, mOrderMsgList);
		adapter.notifyDataSetChanged();
	}
}
