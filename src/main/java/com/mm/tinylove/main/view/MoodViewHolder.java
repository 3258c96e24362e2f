/*
 * Holds the child views of one mood row together with the mood that row currently shows, so a
 * reused row can be rebound without repeated lookups; it has only public fields, which other
 * classes fill and read.
 */
package com.mm.tinylove.main.view;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mm.tinylove.image.ui.RecyclingImageView;
import com.mm.tinylove.ins.IMood;

public class MoodViewHolder {
	
	public Button animBtn;
	public View moodContainer;
	public IMood mood;
	public View contentView;
	public Button stateBtn;
	public Button locationBtn;
	public TextView moodContent;
	public TextView moodInfo;
	public RecyclingImageView bgImageView;
	public ImageButton moreBtn;
	public ImageButton msgBtn;
	public View commentBtn;
	public RelativeLayout buttonView;
	public TextView commentValue;
	public ImageView ivMoreComment;
	public View bottomView;
	public Button roleBtn;
	public Button agreeBtn;
}
