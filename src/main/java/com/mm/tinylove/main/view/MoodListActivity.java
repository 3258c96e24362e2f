/*
 * Shows a scrolling list of moods for one mood type and tag, with the shown moods held in a single
 * linked list that the adapter renders. Pulling down runs refreshToTop, which first re-syncs the
 * leading moods and then pushes the results of queryMoreTagMoods onto the front. Pulling up runs
 * loadMore, which asks for a page anchored at the last shown mood's id and appends it. Each
 * adapter callback stores the tapped mood in currentMood, and later removal paths act on that
 * field rather than on their arguments. Changing the type or tag, from a new intent or from a
 * mood's button, clears the list and runs both loads again.
 */
package com.mm.tinylove.main.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.google.common.base.Verify;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.mm.exchange.proto.ExTinyLove;
import com.mm.tinylove.BaseProtocCallback;
import com.mm.tinylove.Constants;
import com.mm.tinylove.R;
import com.mm.tinylove.TinyLoveApplication;
import com.mm.tinylove.ins.IAgree;
import com.mm.tinylove.ins.IMood;
import com.mm.tinylove.ins.IUser;
import com.mm.tinylove.ins.imp.DefaultSync;
import com.mm.tinylove.ins.imp.ProtocCallback;
import com.mm.tinylove.utils.MoodUtil;
import com.mm.tinylove.widgets.XListView;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class MoodListActivity extends MoodBaseActivity implements
		XListView.IXListViewListener, AbsListView.OnScrollListener {

	public MoodAdapter adapter;
	public CommentPop commentPop;
	public IMood currentMood;

	/**
	 * Passed to the adapter at creation; index 0 is the top row. Code here changes it and then
	 * calls notifyDataSetChanged so the list redraws.
	 */
	public final LinkedList<IMood> moodOnView = Lists.newLinkedList();
	/**
	 * Page size for loadMore queries, and also the number of leading moods re-synced on refresh.
	 */
	public int load_mood_count = 6;

	public TextView lastRefreshTimeView;
	public View header;

	public View publishBtn;
	public XListView moodListView;
	/**
	 * Overwritten in onCreate from the intent, so this default only holds until then.
	 */
	public ExTinyLove.ExMoodList.MoodType type = ExTinyLove.ExMoodList.MoodType.RECOMMAND;
	String tag = null;

	Button typeValue;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.mood_list_activity);
		initBase();
		// Enum.valueOf throws for a null or unknown name, so a launch without a valid mood_type
		// extra fails here.
		type = ExTinyLove.ExMoodList.MoodType.valueOf(this.getIntent().getStringExtra("mood_type"));
		tag = getIntent().getStringExtra("mood_tag");
		Verify.verifyNotNull(type);
		// The mood_tag extra is required; if it is absent, verification throws a VerifyException.
		Verify.verifyNotNull(tag);
		
		
		header = this.findViewById(R.id.main_header);
		typeValue = (Button)this.findViewById(R.id.type_value);
		typeValue.setText(tag);
		
		publishBtn = findViewById(R.id.publish_btn);

		TinyLoveApplication.getInstance().initImageFetcher(this);

		moodListView = (XListView) this.findViewById(R.id.mood_list_view);
		lastRefreshTimeView = (TextView) this.findViewById(R.id.xlistview_header_time);

		adapter = new MoodAdapter(this, moodOnView);
		adapter.setListener(moodListener);
		moodListView.setAdapter(adapter);
		moodListView.setXListViewListener(this);
		moodListView.setOnScrollListener(this);
		// Pull-up loading stays off and the footer stays hidden until loadMore receives a
		// non-empty page.
		moodListView.setPullLoadEnable(false);
		moodListView.hideFooter();
		moodListView.setPullRefreshEnable(true);

		commentPop = new CommentPop(this, R.layout.comment_layout);
		// Both loads start asynchronously: a page is appended by loadMore, and newer moods are
		// pushed to the front by onRefresh.
		onLoadMore();
		this.onRefresh();
	}

	@Override
	protected void onResume() {
		super.onResume();
		int oldSize = this.moodOnView.size();
		// Drops moods whose isIgnore flag became set while the screen was away, using the
		// iterator's own remove so the loop does not throw ConcurrentModificationException.
		for (Iterator<IMood> iter = this.moodOnView.iterator(); iter.hasNext(); ) {
			IMood mood = iter.next();
			if (mood.isIgnore()) {
				iter.remove();
			}
		}
		// Redraws only when at least one mood was removed.
		if (this.moodOnView.size() != oldSize) {
			this.adapter.notifyDataSetChanged();
		}
	}

	public void publishMood(View view) {
		this.startActivity(new Intent(this, PublishMoodActivity.class));
	}

	private MoodAdapter.MoodEventListener moodListener = new MoodAdapter.MoodEventListener() {

		@Override
		public void commentClick(IMood mood) {
			currentMood = mood;
			// Adds one to skip a leading row ahead of the data; if the mood is no longer listed,
			// indexOf gives -1 and the selection goes to 0.
			int pos = moodOnView.indexOf(currentMood);
			moodListView.setSelection(pos + 1);
			// A new popup is built on every tap and replaces the one created in onCreate.
			commentPop = new CommentPop(MoodListActivity.this, R.layout.comment_layout);
			commentPop.showAsDropDown(header, 0, 0);
			commentPop.showMoodComment(mood);
			commentPop.setOnDismissListener(new PopupWindow.OnDismissListener() {

				@Override
				public void onDismiss() {
					adapter.notifyDataSetChanged();
				}
			});
		}

		@Override
		public void moodClick(IMood mood) {
			currentMood = mood;
			// 跳转到详情界面
			Intent intent = new Intent(MoodListActivity.this, MoodDetailActivity.class);
			intent.putExtra("mood_id", mood.id());
			MoodListActivity.this.startActivityForResult(intent, Constants.MOOD_DETAIL_REMOVE_REQUEST_CODE);
		}

		@Override
		public void msgClick(IMood mood, View view) {
			currentMood = mood;
			msgBtnClick(mood);
		}

		@Override
		public void moreClick(IMood mood, View view) {
			currentMood = mood;
			moreBtnClick(mood, view);
		}
		@Override
		public void agreeClick(final IMood mood, final View view) {
			currentMood = mood;
			// Agreeing only happens when the mood has a hot comment, which becomes currentTag and
			// is sent along with the agree.
			Optional<IAgree> hotTag = mood.hotComment();
			if (hotTag.isPresent()) {
				currentTag = hotTag.get();
				IUser user = TinyLoveApplication.getInstance().getUser_2();
				ListenableFuture<IMood> future = user.agreeMood(mood, currentTag);
				Futures.addCallback(future, new BaseProtocCallback<IMood>(MoodListActivity.this) {
					@Override
					public void onSucessResult(IMood result) {
						// The tapped view is expected to carry a Runnable under the agree_btn_anim
						// tag; it runs only after the agree succeeds.
						Runnable anim = (Runnable)view.getTag(R.id.agree_btn_anim);
						anim.run();
						adapter.notifyDataSetChanged();
					}
				});
			}
		}
		@Override
		public void moodBtnClick(IMood mood, ExTinyLove.ExMoodList.MoodType type, String tag) {
			// If the same type and tag are picked again, only a tip is shown; otherwise the screen
			// switches to the new pair and reloads.
			if(type.equals(MoodListActivity.this.type) && tag.equals(MoodListActivity.this.tag)) {
				MoodListActivity.this.showResult(getString(R.string.tip_recommand_mood_list_result, tag));
			} else {
				MoodListActivity.this.type = type;
				MoodListActivity.this.tag = tag;
				refreshNewTypeTag();
			}
		}

	};

	@Override
	public void handleDelete(IMood result) {
		// Removes currentMood, which was set by the last callback, rather than the result
		// argument.
		this.moodOnView.remove(currentMood);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void showMsgDialog() {
		sendMsgPopWindow.showAsDropDown(header);
		sendMsgPopWindow.update();
	}

	@Override
	public void backClick(View view) {
		this.finish();
	}

	public void headerClick(View view) {
		this.moodListView.smoothScrollToPosition(0);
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
		// The loading dialog appears only for an empty list; with rows already shown, the pull
		// header is the only indicator.
		if (moodOnView.size() == 0) {
			this.showLoadingDialog();
		}
		// getUnchecked blocks the calling thread until the stored last-access time resolves.
		Optional<String> lastAccessTime = Futures
				.getUnchecked(DefaultSync.getLastAccessTimeProp().query());
		// The stored millisecond time is shown only when one exists, and is then replaced with
		// now; when none is stored, this method never writes one.
		if (lastAccessTime.isPresent()) {
			this.lastRefreshTimeView.setText(MoodUtil.getHumanReadTime(Long
					.parseLong(lastAccessTime.get())));
			DefaultSync.getLastAccessTimeProp().refresh(
					String.format("%d", System.currentTimeMillis()));
		}
		IUser user = TinyLoveApplication.getInstance().getUser_2();
		// With a page size of 6 and 10 rows shown, rows 0 to 5 are re-synced; with 5 rows shown,
		// no re-sync is sent.
		if (this.moodOnView.size() >= this.load_mood_count) {
			ListenableFuture<List<IMood>> updateSecretList = user
					.updateMoodList(moodOnView.subList(0, load_mood_count));
			Futures.addCallback(updateSecretList,
					new ProtocCallback.LogErrorHandle<List<IMood>>() {

						@Override
						public void onSucessResult(List<IMood> result) {
							adapter.notifyDataSetChanged();
						}
					});
		}
		// The dialog is hidden and the pull header stopped on success, on a network error and on
		// an expired token alike.
		ListenableFuture<List<IMood>> future = user.queryMoreTagMoods(type, tag);
		Futures.addCallback(future,
				new BaseProtocCallback<List<IMood>>(MoodListActivity.this) {

					@Override
					public void onNetworkException(Throwable t) {
						MoodListActivity.this.hideLoadingDialog();
						super.onNetworkException(t);
						stopRefresh();
					}

					@Override
					public void onSucessResult(List<IMood> result) {
						MoodListActivity.this.hideLoadingDialog();
						stopRefresh();
						if (result.size() == 0) {
							MoodListActivity.this.showResult(getString(R.string.tip_recommand_mood_list_empty_result,MoodListActivity.this.tag));
						} else {
							MoodListActivity.this.showResult(getString(R.string.tip_recommand_mood_list_suc_result,result.size(),MoodListActivity.this.tag));
							// Adding the reversed result at the head keeps the server's order:
							// [a,b,c] is added as c, then b, then a, so the list starts a,b,c.
							for (IMood m : Lists.reverse(result)) {
								MoodListActivity.this.moodOnView.addFirst(m);
							}
						}
						MoodListActivity.this.moodListView.smoothScrollToPosition(0);
						adapter.notifyDataSetChanged();
					}
					@Override
					public void onTokenExpired() {
						MoodListActivity.this.hideLoadingDialog();
						stopRefresh();
						super.onTokenExpired();
					}
				});
	}

	private void stopRefresh() {
		moodListView.stopRefresh();
	}

	private void loadMore() {
		IUser user = TinyLoveApplication.getInstance().getUser_2();
		// When getLastMoodsSize reports zero, no query is sent, and the footer and load-more
		// spinner are cleared.
		if (user.getLastMoodsSize(type, tag) == 0) {
			this.moodListView.hideFooter();
			this.moodListView.stopLoadMore();
		} else {
			// The page is anchored at the last shown mood's id, or at INVAILD_MOOD_ID when nothing
			// is shown.
			ListenableFuture<List<IMood>> future = user.queryLastTagMoods(type, tag, moodOnView
					.size() == 0 ? Constants.INVAILD_MOOD_ID : moodOnView.getLast().id(),
					load_mood_count, false);
			Futures.addCallback(future, new BaseProtocCallback<List<IMood>>(MoodListActivity.this) {
				@Override
				public void onSucessResult(List<IMood> result) {
					// A non-empty page enables pull-up loading; an empty page shows a tip and
					// disables it.
					if (result.size() != 0) {
						moodListView.showFooter();
						moodListView.setPullLoadEnable(true);
						moodOnView.addAll(result);
						adapter.notifyDataSetChanged();
					} else {
						showResult(getString(R.string.tip_recommand_mood_list_history_result,MoodListActivity.this.tag));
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

				@Override
				public void onTyError(Throwable t) {
					super.onNetworkException(t);
					moodListView.stopLoadMore();
				}
			});
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		this.setIntent(intent);//Must calling setIntent method,getIntent method return old intent if not call.
		type = ExTinyLove.ExMoodList.MoodType.valueOf(this.getIntent().getStringExtra("mood_type"));
		tag = getIntent().getStringExtra("mood_tag");
		refreshNewTypeTag();
	}
	/**
	 * Clearing first means loadMore anchors at INVAILD_MOOD_ID, and onRefresh sees an empty list
	 * and shows the loading dialog.
	 */
	void refreshNewTypeTag() {
		typeValue.setText(tag);
		moodOnView.clear();
		loadMore();
		onRefresh();
		moodListView.smoothScrollToPosition(0);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled result only triggers a redraw.
		if (resultCode == RESULT_CANCELED) {
			this.adapter.notifyDataSetChanged();
			return;
		}
		switch (requestCode) {
			// MOOD_DETAIL_REMOVE_REQUEST_CODE comes from moodClick.
			case Constants.MOOD_DETAIL_REMOVE_REQUEST_CODE :
				removeMood(currentMood);
				break;
			case Constants.CHAT_RECORD_REQUEST_CODE :
				this.adapter.notifyDataSetChanged();
				break;
		};
		// Every result that is not cancelled is redrawn here, including request codes that match
		// no case.
		this.adapter.notifyDataSetChanged();
	}
	private void removeMood(IMood mood) {
		if (mood != null) {
			// Nothing happens if it is null or no longer listed.
			int pos = this.moodOnView.indexOf(mood);
			if (pos != -1) {
				this.moodOnView.remove(pos);
				adapter.notifyDataSetChanged();
			}
		}
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Image loading is paused during a fling and resumed on idle or touch scrolling, so
		// decoding does not run while rows fly past.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
			getImageFetcher().setPauseWork(true);
		} else {
			getImageFetcher().setPauseWork(false);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

}
