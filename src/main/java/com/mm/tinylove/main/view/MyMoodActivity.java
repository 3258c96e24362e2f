/*
 * Hosts a three-tab screen in which a radio group and a view pager stay in step. Checking a button
 * moves the pager to that button's index in btns, and selecting a page checks the button at that
 * position. Delete and unfollow events are passed to every fragment held by the pager's adapter,
 * so each tab can update its own list. The order of btns must match the page order for the two
 * controls to agree.
 */
package com.mm.tinylove.main.view;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.mm.tinylove.R;
import com.mm.tinylove.ins.IMood;

import java.util.ArrayList;
import java.util.List;

public class MyMoodActivity extends MoodBaseActivity {
	MyMoodAdapter adapter;

	RadioGroup titleGroup;
	ViewPager viewPager;
	/**
	 * Filled in layout order in onCreate; a button's index here is the page it selects.
	 */
	List<RadioButton> btns = new ArrayList<RadioButton>();

	MoodFragmentAdapter fragmentAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.my_mood_layout);
		initBase();
		titleGroup = (RadioGroup) this.findViewById(R.id.title_group);
		titleGroup.setOnCheckedChangeListener(onTypeCheckListener);
		btns.add((RadioButton) this.findViewById(R.id.my_mood_btn));
		btns.add((RadioButton) this.findViewById(R.id.my_agree_btn));
		btns.add((RadioButton) this.findViewById(R.id.my_follow_btn));

		viewPager = (ViewPager) this.findViewById(R.id.view_pager);
		viewPager.setOnPageChangeListener(onPageChangeListener);
		fragmentAdapter = new MoodFragmentAdapter(this, getSupportFragmentManager());
		viewPager.setAdapter(fragmentAdapter);
	}

	private RadioGroup.OnCheckedChangeListener onTypeCheckListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			RadioButton button = (RadioButton) group.findViewById(checkedId);
			if (button != null) {
				button.setChecked(true);
				viewPager.setCurrentItem(btns.indexOf(button), true);
			}
		}
	};

	private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			// Assumes the pager has no more pages than btns holds buttons.
			btns.get(position).setChecked(true);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};

	@Override
	public void backClick(View view) {
		this.finish();
	}

	@Override
	public void handleDelete(IMood result) {
		// Passes the event to every fragment, whether or not that fragment lists the mood.
		for (MoodFragment fragment : fragmentAdapter.fragmentList) {
			fragment.handleDelete(result);
		}
	}

	@Override
	public void unFlollow(IMood mood) {
		for (MoodFragment fragment : fragmentAdapter.fragmentList) {
			fragment.unfollow(mood);
		}
	}
}
