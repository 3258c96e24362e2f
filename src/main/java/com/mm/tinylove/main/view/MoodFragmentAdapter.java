/*
 * Feeds a ViewPager with MoodFragments, each built for the MyMoodType that s_types maps to its
 * page position. getItem creates fragments and caches them in fragmentList until it holds
 * getCount() entries, then returns the cached ones. getItemPosition returning POSITION_NONE makes
 * the pager treat every page as changed on notifyDataSetChanged.
 */
package com.mm.tinylove.main.view;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.google.common.collect.ImmutableMap;
import com.mm.exchange.proto.ExTinyLove;
import com.mm.tinylove.R;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MoodFragmentAdapter extends FragmentPagerAdapter {
	Logger LOG = LoggerFactory.getLogger(MoodFragmentAdapter.class);

	/**
	 * Maps positions 0, 1 and 2 to MY_FOLLOW, MY_MOOD and MY_AGREE.
	 */
	static ImmutableMap<Integer, ExTinyLove.ExMyMoodList.MyMoodType> s_types = ImmutableMap.of(0, ExTinyLove.ExMyMoodList.MyMoodType.MY_FOLLOW, 1, ExTinyLove.ExMyMoodList.MyMoodType.MY_MOOD, 2, ExTinyLove.ExMyMoodList.MyMoodType.MY_AGREE);

	List<MoodFragment> fragmentList = new ArrayList<MoodFragment>();

	String[] titles ;
	
	FragmentManager fragmentManager;
	
	public MoodFragmentAdapter(Context context,FragmentManager fm) {
		super(fm);
		titles = context.getResources().getStringArray(R.array.my_mood_menu_array);
		this.fragmentManager = fm;
	}

	@Override
	public int getCount() {
		return 1;
	}
	
	@Override   
	   public Object instantiateItem(ViewGroup container, int position) { 
	     return super.instantiateItem(container, position); 
	     
	     
	   }  
    @Override  
    public int getItemPosition(Object object)   
    {    
        return POSITION_NONE;   
    }
	@Override
	public Fragment getItem(int position) {
		MoodFragment fragment;
		// Once the cache holds getCount() fragments, later calls return the cached one at that
		// position instead of making a new one.
		if (fragmentList.size() == getCount()) {
			fragment = fragmentList.get(position);
		} else {
			fragment = MoodFragment.newInstance(s_types.get(position));
			fragmentList.add(fragment);
		}
		return fragment;
	}

	/**
	 * The position must already have been created through getItem; otherwise fragmentList.get
	 * throws IndexOutOfBoundsException.
	 */
	public MoodFragment getCurrentFragment(int position) {
		return fragmentList.get(position);
	}
}
