/*
 * Shows one category of the user's moods, picked by a MyMoodType from the arguments bundle, in a
 * list that loads more on demand. Creating the view fills the moods list from locally stored
 * moods, then replaces it with a server page covering at least as many items. Each load-more asks
 * for the next ten items after the current list size and appends only beans not already present.
 * The moods list is the same one MyMoodAdapter was built with, so each change is followed by
 * notifyDataSetChanged. Clicks come back through an adapter listener that records the clicked bean
 * in static fields, which later removal reads.
 */
package com.mm.tinylove.main.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.google.common.base.Function;
import com.google.common.collect.Ordering;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.mm.exchange.proto.ExTinyLove;
import com.mm.tinylove.BaseProtocCallback;
import com.mm.tinylove.Constants;
import com.mm.tinylove.R;
import com.mm.tinylove.TinyLoveApplication;
import com.mm.tinylove.ToastHelper;
import com.mm.tinylove.ins.IMood;
import com.mm.tinylove.ins.IUser;
import com.mm.tinylove.ins.imp.DefaultMood;
import com.mm.tinylove.main.MoodBean;
import com.mm.tinylove.widgets.XListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MoodFragment extends Fragment implements XListView.IXListViewListener, AbsListView.OnScrollListener {
	public static Logger LOG = LoggerFactory.getLogger(MoodFragment.class);

	/**
	 * Sorts newest first by timestamp, but a mood with recent changes maps to Long.MAX_VALUE and
	 * goes ahead of all others: timestamps 5 and 9 order as 9, 5, while if the mood at 5 has
	 * changes the order is 5, 9.
	 */
	public static final Ordering<MoodBean> MYMOOD_ORDERING = Ordering.<Long> natural().reverse().onResultOf(new Function<MoodBean, Long>() {
		@Override
		public Long apply(MoodBean input) {
			return input.getMood().recentChanges().isPresent() ? Long.MAX_VALUE : input.getMood().timestamp();
		}
	});

	/**
	 * The type is stored by enum name because onCreate reads it back with valueOf, so a fragment
	 * built without these arguments would fail there.
	 */
	public static MoodFragment newInstance(ExTinyLove.ExMyMoodList.MyMoodType type) {
		MoodFragment fragment = new MoodFragment();
		Bundle args = new Bundle();
		args.putString("type", type.name());
		fragment.setArguments(args);
		return fragment;
	}

	MyMoodAdapter adapter;

	// current mood operator fields
	static IMood currentMood;
	/**
	 * Static, so every MoodFragment instance shares the last clicked bean, and removeMoodFromList
	 * removes that bean from whichever fragment calls it.
	 */
	static MoodBean currentBean;

	List<MoodBean> moods = new ArrayList<MoodBean>();
	ExTinyLove.ExMyMoodList.MyMoodType type;
	/**
	 * Only tested for null in getMoodBeanList; while it is null, beans keep their default refresh
	 * flag.
	 */
	List<ExTinyLove.ExMyMoodChange> moodChanges;

	XListView myMoodListView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		type = ExTinyLove.ExMyMoodList.MyMoodType.valueOf(getArguments().getString("type"));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so onCreateView can restore the type after the fragment is recreated.
		outState.putString("type", type.name());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			type = ExTinyLove.ExMyMoodList.MyMoodType.valueOf(savedInstanceState.getString("type"));
		}
		View view = inflater.inflate(R.layout.mood_fragment_layout, container, false);
		myMoodListView = (XListView) view.findViewById(R.id.mood_list_view);
		adapter = new MyMoodAdapter(getActivity(), moods, type);
		adapter.setListener(listener);
		myMoodListView.setAdapter(adapter);
		myMoodListView.setXListViewListener(this);
		myMoodListView.setOnScrollListener(this);
		// Only load-more is enabled; onRefresh does nothing.
		myMoodListView.setPullRefreshEnable(false);
		myMoodListView.setPullLoadEnable(true);
		// Runs after the adapter is attached, since refresh calls adapter.notifyDataSetChanged and
		// uses the list view footer.
		refresh();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("MainScreen");
		adapter.notifyDataSetChanged();
		moods.size();
		// For MY_FOLLOW only, drops beans whose mood is no longer followed; removing through the
		// iterator avoids a ConcurrentModificationException.
		Iterator<MoodBean> moodIterator = moods.iterator();
		while (moodIterator.hasNext()) {
			MoodBean m = moodIterator.next();
			if (type.equals(ExTinyLove.ExMyMoodList.MyMoodType.MY_FOLLOW) && m.getMood().has_followed() == false) {
				moodIterator.remove();
			}
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MainScreen");
	}

	private MyMoodAdapter.MyMoodEventListener listener = new MyMoodAdapter.MyMoodEventListener() {
		@Override
		public void moreClick(MoodBean moodBean, View view) {
			currentBean = moodBean;
			IUser user = TinyLoveApplication.getInstance().getUser_2();
			// On success, unfollow prunes the list and a toast confirms the result.
			ListenableFuture<IMood> future = user.unfollwMood(currentBean.getMood());
			Futures.addCallback(future, new BaseProtocCallback<IMood>(getActivity()) {
				@Override
				public void onSucessResult(IMood result) {
					unfollow(result);
					showResult(R.string.delete_mood_succ);
				}
			});
		}

		@Override
		public void moodClick(MoodBean moodBean) {
			currentBean = moodBean;
			currentMood = moodBean.getMood();
			// 重置动态为无新。
			((DefaultMood) currentMood).updateChanges(null);
			// Redraws the list after the change reset above, before the detail screen opens.
			adapter.notifyDataSetChanged();
			Intent intent = new Intent(MoodFragment.this.getActivity(), MoodDetailActivity.class);
			intent.putExtra("mood_id", currentMood.id());
			// Opens the detail screen by mood id.
			startActivityForResult(intent, Constants.MOOD_DETAIL_REMOVE_REQUEST_CODE);
		}
	};

	private void refresh() {
		myMoodListView.showFooter();
		IUser user = TinyLoveApplication.getInstance().getUser_2();
		// Local moods are shown at once, with their change state reset through updateChanges(null)
		// before wrapping and sorting.
		List<IMood> iMyMoods = user.queryMyMoodFromLocal(type);
		for (IMood m : iMyMoods) {
			((DefaultMood) m).updateChanges(null);
		}
		moods.clear();
		moods.addAll(getMoodBeanList(iMyMoods));
		Collections.sort(moods, MYMOOD_ORDERING);
		adapter.notifyDataSetChanged();
		// Asks for items 0 to max(local count, 10): with 3 local moods that is 0 to 10, with 25 it
		// is 0 to 25, so the server page spans at least what was shown.
		ListenableFuture<List<IMood>> future = user.queryMyMood(type, ExTinyLove.ExMyPage.newBuilder().setStartIndex(0).setEndIndex(Math.max(iMyMoods.size(), 10)).build(), true);
		Futures.addCallback(future, new BaseProtocCallback<List<IMood>>(getActivity()) {
			@Override
			public void onSucessResult(List<IMood> result) {
				// The server result replaces the list entirely; an empty result shows a tip and
				// hides the load-more footer.
				moods.clear();
				moods.addAll(getMoodBeanList(result));
				Collections.sort(moods, MYMOOD_ORDERING);
				adapter.notifyDataSetChanged();
                if(moods.size() == 0) {
                    showResult(R.string.refresh_empty_tip);
                    myMoodListView.hideFooter();
                }
			}

		});
	}

	private void queryMood() {
		IUser user = TinyLoveApplication.getInstance().getUser_2();
		// The next page starts at the current size: with 12 moods it asks for 12 to 22.
		ListenableFuture<List<IMood>> future = user.queryMyMood(type, ExTinyLove.ExMyPage.newBuilder().setStartIndex(moods.size()).setEndIndex(moods.size() + 10).build(), false);
		Futures.addCallback(future, new BaseProtocCallback<List<IMood>>(getActivity()) {
			@Override
			public void onSucessResult(List<IMood> result) {
				myMoodListView.stopLoadMore();
				boolean addMore = false;
				for (MoodBean m : getMoodBeanList(result)) {
					// Skips beans the list already holds, as judged by MoodBean.equals; addMore
					// records whether anything new arrived.
					if (!moods.contains(m)) {
						addMore = true;
						moods.add(m);
					}
				}
				Collections.sort(moods, MYMOOD_ORDERING);
				// When nothing new arrived, the footer is hidden, and the tip is shown only if the
				// list is not empty.
				if (!addMore) {
                    if(moods.size() != 0)
					    showResult(R.string.refresh_empty_tip);
					myMoodListView.hideFooter();
				} else {
					myMoodListView.showFooter();
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onRefresh() {
	}

	@Override
	public void onLoadMore() {
		queryMood();
	}

	/**
	 * Wraps each mood in a new MoodBean, keeping input order; the local list here is separate from
	 * the field of the same name.
	 */
	private List<MoodBean> getMoodBeanList(List<IMood> result) {
		List<MoodBean> moods = new ArrayList<MoodBean>();
		for (IMood mood : result) {
			MoodBean bean = new MoodBean();
			moods.add(bean);
			bean.setMood(mood);
			if (moodChanges != null) {
				bean.setRefresh(mood.recentChanges().isPresent());
			}
		}
		return moods;
	}

	public void showResult(int res) {
		ToastHelper.makeToast(res);
	}

	public void showResult(int res, Objects... args) {
		ToastHelper.makeToast(res, args);
	}

	/**
	 * For MY_FOLLOW, removes every bean whose mood is no longer followed; other types keep all
	 * beans and only redraw.
	 */
	public void unfollow(IMood result) {
		if (type.equals(ExTinyLove.ExMyMoodList.MyMoodType.MY_FOLLOW)) {
			Iterator<MoodBean> m = moods.iterator();
			while (m.hasNext()) {
				MoodBean mm = m.next();
				if (mm.getMood().has_followed() == false) {
					m.remove();
				}
			}
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Removal goes by currentBean, the bean recorded by the last click.
	 */
	public void handleDelete(IMood mood) {
		removeMoodFromList();
	}

    /**
     * 将动弹移除列表，如果是删除的动弹调用
     */
    private void removeMoodFromList() {
        moods.remove(currentBean);
        adapter.notifyDataSetChanged();
    }
}
