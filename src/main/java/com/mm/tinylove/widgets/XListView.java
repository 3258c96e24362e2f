/*
 * Extends ListView with a header whose height follows the finger and a footer that asks for more
 * rows. While the list is at its top, touch moves resize the header's layout params. A release
 * past the header's measured height switches to the refreshing state: the header holds that height
 * and onRefresh is called. onScroll runs because the view registers itself as the list's scroll
 * listener, and it forwards each event to the caller's listener. The listener must be set before
 * the first release or footer trigger. Each busy flag is cleared only by its stop method.
 */
package com.mm.tinylove.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mm.tinylove.R;

/**
 * ListView with a pull-to-refresh header (R.layout.xlistview_header) and a load-more footer
 * (R.layout.xlistview_footer). Releasing the header pulled past its full height calls onRefresh;
 * the footer scrolled into view, or a tap on it, calls onLoadMore.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

	/**
	 * Callbacks for the two busy states; each is called again only after the matching stop method
	 * clears its flag.
	 */
	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	/** Pulling moves the header by the finger distance divided by this. */
	private static final float PULL_RATIO = 1.8f;

	/**
	 * Called without a null check from the release path and from startLoadMore, so it must be set
	 * before either can run.
	 */
	private IXListViewListener listener;
	/**
	 * The caller's scroll listener; the list's own slot holds this view, so events reach the
	 * caller only through the forwarding in the two scroll callbacks.
	 */
	private OnScrollListener scrollListener;
	private View header, footer, headerArrow, headerProgress, footerProgress;
	private TextView headerHint, footerHint;
	/**
	 * Full measured height of the header, taken once in the constructor; it is the release
	 * threshold and the height held while refreshing.
	 */
	private int headerHeight;
	/**
	 * Raw Y of the previous touch event, or -1 between gestures; any action other than down or
	 * move sets it back to -1.
	 */
	private float lastY = -1;
	/**
	 * footerReached records whether the last onScroll found the footer in view, so load-more fires
	 * on entering view and not on every scroll step while it stays there.
	 */
	private boolean pullRefresh = true, pullLoad = true, refreshing, loading, footerReached;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		// The header's height grows while it is pulled; a wrapper holds it, because a list gives
		// a row of height 0 its full height.
		LinearLayout headerWrap = new LinearLayout(context);
		header = inflater.inflate(R.layout.xlistview_header, headerWrap, false);
		// Width spec 0 is UNSPECIFIED; the height spec follows the layout's own height rule, so
		// headerHeight is the size the header asks for before it is set to 0.
		header.measure(0, getChildMeasureSpec(0, 0, header.getLayoutParams().height));
		headerHeight = header.getMeasuredHeight();
		// Starts at height 0 so the header is hidden; setHeaderHeight later changes these same
		// params.
		headerWrap.addView(header, LayoutParams.MATCH_PARENT, 0);
		headerHint = (TextView) header.findViewById(R.id.xlistview_header_hint_textview);
		headerArrow = header.findViewById(R.id.xlistview_header_arrow);
		headerProgress = header.findViewById(R.id.xlistview_header_progressbar);
		// The wrapper becomes list position 0, which is why getFirstVisiblePosition() == 0 means
		// the list is at its top.
		addHeaderView(headerWrap);

		// Wrapped so that a hidden footer takes no height in the list.
		LinearLayout footerWrap = new LinearLayout(context);
		footer = inflater.inflate(R.layout.xlistview_footer, footerWrap, false);
		footerWrap.addView(footer);
		footerHint = (TextView) footer.findViewById(R.id.xlistview_footer_hint_textview);
		footerProgress = footer.findViewById(R.id.xlistview_footer_progressbar);
		// A tap goes through the same guarded path as reaching the end, so it also does nothing
		// while loading or with pull-load off.
		footer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		addFooterView(footerWrap);

		// Registered through super because the override below only stores the caller's listener;
		// calling the override would leave onScroll never called.
		super.setOnScrollListener(this);
		// Sets the idle look: arrow shown, spinner hidden, header at 0, footer hint shown.
		stopRefresh();
		stopLoadMore();
	}

	public void setXListViewListener(IXListViewListener l) {
		listener = l;
	}

	public void setPullRefreshEnable(boolean enable) {
		pullRefresh = enable;
	}

	public void setPullLoadEnable(boolean enable) {
		pullLoad = enable;
	}

	/**
	 * Clears refreshing before resizing, so setHeaderHeight also puts the hint back to normal.
	 */
	public void stopRefresh() {
		refreshing = false;
		headerArrow.setVisibility(View.VISIBLE);
		headerProgress.setVisibility(View.INVISIBLE);
		setHeaderHeight(0);
	}

	/**
	 * footerReached is left alone, so a footer already in view does not load again until it leaves
	 * and comes back.
	 */
	public void stopLoadMore() {
		loading = false;
		footerProgress.setVisibility(View.GONE);
		footerHint.setVisibility(View.VISIBLE);
	}

	/**
	 * onScroll requires the footer to be VISIBLE, so a hidden footer never triggers load-more.
	 */
	public void hideFooter() {
		footer.setVisibility(View.GONE);
	}

	public void showFooter() {
		footer.setVisibility(View.VISIBLE);
	}

	/**
	 * Negative heights, from pulling up past closed, clamp to 0. With headerHeight 120, height 121
	 * shows the ready hint and 120 shows normal, matching the release test height > headerHeight.
	 */
	private void setHeaderHeight(int height) {
		android.view.ViewGroup.LayoutParams lp = header.getLayoutParams();
		lp.height = Math.max(height, 0);
		header.setLayoutParams(lp);
		if (!refreshing) {
			headerHint.setText(lp.height > headerHeight ? R.string.xlistview_header_hint_ready
					: R.string.xlistview_header_hint_normal);
		}
	}

	private void startLoadMore() {
		if (pullLoad && !loading) {
			loading = true;
			footerHint.setVisibility(View.GONE);
			footerProgress.setVisibility(View.VISIBLE);
			// Set loading first so that a stopLoadMore called from inside onLoadMore takes effect
			// and is not overwritten.
			listener.onLoadMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// A move with no down before it takes its own position as the start, so its delta is 0 and
		// not measured from -1.
		if (lastY == -1) {
			lastY = ev.getRawY();
		}
		// Read before the switch, so a release acts on the height left by the last move.
		int height = header.getLayoutParams().height;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			// A closed header opens only on a downward move; once open, upward moves shrink it
			// too. A 90 px drag adds 90 / 1.8 = 50 px.
			if (pullRefresh && !refreshing && getFirstVisiblePosition() == 0 && (height > 0 || deltaY > 0)) {
				setHeaderHeight(height + (int) (deltaY / PULL_RATIO));
				// Keeps the first row at the top so the list does not scroll up under the growing
				// header.
				setSelection(0);
			}
			break;
		// Every other action ends the gesture: up, cancel and the multi-touch pointer actions,
		// whose action values differ from plain down and move.
		default:
			lastY = -1;
			if (pullRefresh && !refreshing && height > headerHeight) {
				refreshing = true;
				headerHint.setText(R.string.xlistview_header_hint_loading);
				headerArrow.setVisibility(View.INVISIBLE);
				headerProgress.setVisibility(View.VISIBLE);
				// refreshing is already true here, so setHeaderHeight leaves the loading hint in
				// place.
				setHeaderHeight(headerHeight);
				listener.onRefresh();
			} else if (!refreshing) {
				setHeaderHeight(0);
			}
			break;
		}
		// The list always gets the event as well, so normal scrolling and row clicks still work.
		return super.onTouchEvent(ev);
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		scrollListener = l;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollListener != null) {
			scrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (scrollListener != null) {
			scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
		// Loads once each time the shown footer is scrolled into view below at least one item; a
		// list short enough to show it unscrolled loads on a tap.
		boolean atEnd = footer.getVisibility() == View.VISIBLE && firstVisibleItem > 0
				&& totalItemCount > getHeaderViewsCount() + getFooterViewsCount()
				&& firstVisibleItem + visibleItemCount >= totalItemCount;
		// Example: one header, one footer and 10 rows give a total of 12; first 5 with 7 visible
		// gives 5 + 7 = 12 ≥ 12, so atEnd is true.
		if (atEnd && !footerReached) {
			startLoadMore();
		}
		// Stored on every call, so scrolling away resets the edge and a later return loads again.
		footerReached = atEnd;
	}
}
