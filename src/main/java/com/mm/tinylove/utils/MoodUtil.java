/*
 * Turns epoch-millisecond times and agree counts into display strings, binds the views of a mood
 * row or detail page into a MoodViewHolder, fills that holder from an IMood, screens text against
 * forbidden-word arrays and builds a float-up agree animation. Views are bound first: initMoodView
 * or initMoodDetailView creates the holder and tags the root view with it, then initMoodListBtn or
 * initMoodDetailBtn adds the button fields. After that, fillMoodContent, fillAsyncMoodImage and
 * fillMoodListBtn read the mood. fillMoodListBtn reads holder.mood, so the caller must set that
 * field before calling it. Each clickable view carries the holder as its tag, so one shared
 * listener can tell which row was tapped.
 */
package com.mm.tinylove.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.mm.exchange.proto.ExCommon;
import com.mm.network.TinyLoveUrl;
import com.mm.tinylove.R;
import com.mm.tinylove.TinyLoveApplication;
import com.mm.tinylove.ToastHelper;
import com.mm.tinylove.image.ui.RecyclingImageView;
import com.mm.tinylove.image.util.ImageFetcher;
import com.mm.tinylove.ins.IAgree;
import com.mm.tinylove.ins.IMood;
import com.mm.tinylove.ins.IUrlImage;
import com.mm.tinylove.main.view.MoodViewHolder;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MoodUtil {
	
	/**
	 * Used only by the error path of fillAsyncMoodImage.
	 */
	static Logger LOG = LoggerFactory.getLogger(MoodUtil.class);

	/**
	 * Uses the default locale and time zone and builds a new formatter on each call, so minutes
	 * are shown but seconds are not.
	 */
	public static String getDateTime(long time){
        SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm");
        String date = formatter.format(new Date(time));
        return date;
	}		
	
	/**
	 * Picks a format by age. Under seven whole days, the result is "today" plus the time, or a
	 * weekday label plus the time. Older times get a full, month-day or day-only date, depending
	 * on how much of the date differs from now.
	 */
	public static String getHumanReadTime(long time){
		String s;
		
		Calendar c_now = Calendar.getInstance();
		c_now.setTime(new Date());
		Calendar c_last = Calendar.getInstance();
		c_last.setTime(new Date(time));
		
		// TimeUnit.convert truncates, so 6 days 23 hours gives 6 and still takes the weekday
		// branch. A future time gives a negative count, which is also below 7.
		long day = TimeUnit.DAYS.convert(System.currentTimeMillis() - time, TimeUnit.MILLISECONDS);
		
		if(day < 7){
			// Within the seven-day window, the same day of the year is shown as today.
			if(c_last.get(Calendar.DAY_OF_YEAR) == c_now.get(Calendar.DAY_OF_YEAR)){
		    	SimpleDateFormat formatter = new SimpleDateFormat("今天 HH:mm");
		    	s = formatter.format(new Date(time));
			}
			else{
				String dw = null;
				
				// All seven Calendar weekday values are covered, so dw is always set before the
				// format call.
				switch(c_last.get(Calendar.DAY_OF_WEEK)){
				case Calendar.SUNDAY:
					dw = "周日";
					break;
				case Calendar.MONDAY:
					dw = "周一";
					break;
				case Calendar.TUESDAY:
					dw = "周二";
					break;
				case Calendar.WEDNESDAY:
					dw = "周三";
					break;
				case Calendar.THURSDAY:
					dw = "周四";
					break;
				case Calendar.FRIDAY:
					dw = "周五";
					break;
				case Calendar.SATURDAY:
					dw = "周六";
					break;
				}
				SimpleDateFormat formatter = new SimpleDateFormat ("HH:mm");
				String date = formatter.format(new Date(time));
				// For example, a time 30 hours ago on a different calendar day yields the weekday
				// label, one space, then something like 09:30.
				s = String.format("%s %s", dw, date);
			}
		}
		else{
			// Seven or more days old: the year and month are shown only when they differ from now,
			// the day always.
			if(c_now.get(Calendar.YEAR) != c_last.get(Calendar.YEAR)){
				SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm");
				s = formatter.format(new Date(time));
			}
			else if(c_now.get(Calendar.MONTH) != c_last.get(Calendar.MONTH)){
				SimpleDateFormat formatter = new SimpleDateFormat ("MM-dd HH:mm");
				s = formatter.format(new Date(time));				
			}
			else{
				SimpleDateFormat formatter = new SimpleDateFormat ("dd日 HH:mm");
				s = formatter.format(new Date(time));				
			}
		}
	
		return s;				
	}
	
	/**
	 * Binds a list row. The content view and the state, role and location buttons share one
	 * listener and are tagged with the holder. The root view is tagged so a recycled row can fetch
	 * its holder again. The agree, comment, more and message controls are added later by
	 * initMoodListBtn.
	 */
	public static MoodViewHolder initMoodView(View convertView, View.OnClickListener listener){
        MoodViewHolder holder = new MoodViewHolder();

        holder.buttonView = (RelativeLayout) convertView.findViewById(R.id.mood_btn_layout);
        
        holder.animBtn = (Button) convertView.findViewById(R.id.agree_btn_anim);
        
        holder.moodContainer = convertView.findViewById(R.id.mood_container);
		holder.contentView = convertView.findViewById(R.id.content_view);
		holder.contentView.setClickable(true);
		holder.contentView.setOnClickListener(listener);
		holder.contentView.setTag(holder);
		holder.moodContent = (TextView) convertView.findViewById(R.id.mood_content);
		holder.bgImageView = (RecyclingImageView)convertView.findViewById(R.id.bg_imageview);
		holder.bottomView = convertView.findViewById(R.id.bottom_mask);
		
		holder.stateBtn = (Button) convertView.findViewById(R.id.mood_list_state_btn);
		holder.stateBtn.setTag(holder);
		holder.stateBtn.setOnClickListener(listener);
		
		holder.roleBtn = (Button) convertView.findViewById(R.id.mood_list_role_btn);
		holder.roleBtn.setTag(holder);
		holder.roleBtn.setOnClickListener(listener);
		holder.locationBtn = (Button) convertView.findViewById(R.id.mood_list_location_btn);		
		holder.locationBtn.setTag(holder);
		holder.locationBtn.setOnClickListener(listener);
        
        convertView.setTag(holder);
        
        return holder;
	}
	
	/**
	 * Adds the button-row controls to an existing holder and tags each clickable one with it. This
	 * must run before fillMoodListBtn, which dereferences these fields.
	 */
	public static  MoodViewHolder initMoodListBtn(View convertView, MoodViewHolder holder, View.OnClickListener listener){
		holder.ivMoreComment = (ImageView)convertView.findViewById(R.id.iv_more_comment);
		
        holder.agreeBtn = (Button) convertView.findViewById(R.id.agree_btn);
        holder.agreeBtn.setOnClickListener(listener);
        holder.agreeBtn.setTag(holder);
        
        holder.commentBtn = convertView.findViewById(R.id.comment_btn);
        holder.commentBtn.setOnClickListener(listener);
        holder.commentBtn.setTag(holder);
        
        holder.commentValue = (TextView) convertView.findViewById(R.id.comment_value);
        holder.moodInfo = (TextView)convertView.findViewById(R.id.mood_info);
        
        holder.moreBtn = (ImageButton) convertView.findViewById(R.id.delete_btn);
        holder.moreBtn.setOnClickListener(listener);
        holder.moreBtn.setTag(holder);

        holder.msgBtn = (ImageButton) convertView.findViewById(R.id.pri_msg_btn);
        holder.msgBtn.setTag(holder);
        holder.msgBtn.setOnClickListener(listener);
        
        return holder;
	}
	
	/**
	 * Uses holder.mood, not an argument. With no hot comment, the info line is removed, a
	 * placeholder comment is shown and the agree button is hidden. Otherwise the info line shows
	 * the formatted agree count (2500 gives "2K"), and the agree button is disabled once the mood
	 * has been agreed.
	 */
	public static void fillMoodListBtn(MoodViewHolder holder){	    
		
		IMood mood = holder.mood;
    	if(mood.canSendMsg()){
    		holder.msgBtn.setVisibility(View.VISIBLE);
    	}
    	else{
    		// INVISIBLE rather than GONE keeps the button's space, so the row layout does not
    		// shift.
    		holder.msgBtn.setVisibility(View.INVISIBLE);
    	}
        
        Optional<IAgree> hotTag = mood.hotComment();
        
        if(!hotTag.isPresent()){
        	holder.moodInfo.setVisibility(View.GONE);            
        	holder.commentValue.setText(TinyLoveApplication.getInstance().getString(R.string.mood_no_comment));
        	holder.agreeBtn.setVisibility(View.INVISIBLE);
        }
        else{
        	holder.moodInfo.setVisibility(View.VISIBLE);
        	holder.moodInfo.setText(TinyLoveApplication.getInstance().getString(R.string.mood_info_format, 
        			getAgreeNumString(hotTag.get().agreeNum())));
        	holder.commentValue.setText(hotTag.get().comment().toString());
        	holder.agreeBtn.setVisibility(View.VISIBLE);
        	if(mood.hasAgree()){
        		holder.agreeBtn.setEnabled(false);
        	}
        	else{
        		holder.agreeBtn.setEnabled(true);
        	}
        }
        
        // images and non-white backgrounds use the light button style
        boolean isWhiteType = false;
        if (holder.mood.bgUrlImage().isPresent()) {
            isWhiteType = true;
        } else if (holder.mood.bgColor().get() != Color.WHITE) {
            isWhiteType = true;
        }
        
        if (isWhiteType) {
            holder.moodInfo.setTextColor(Color.WHITE);
            holder.ivMoreComment.setImageResource(R.drawable.ic_more_comment);
            holder.agreeBtn.setBackgroundResource(R.drawable.bg_agree_selector);
            holder.agreeBtn.setTextColor(Color.BLACK);
            
            holder.animBtn.setBackgroundResource(R.drawable.bg_agree_selector);
            holder.animBtn.setTextColor(Color.BLACK);
            
            holder.msgBtn.setImageResource(R.drawable.btn_mood_msg_selector);
            
            holder.moreBtn.setImageResource(R.drawable.btn_mood_more_selector);
        } else {
            holder.moodInfo.setTextColor(Color.parseColor("#666666"));
            holder.ivMoreComment.setImageResource(R.drawable.ic_more_comment_gray);
            holder.agreeBtn.setBackgroundResource(R.drawable.bg_agree_gray_selector);
            holder.agreeBtn.setTextColor(Color.WHITE);

            holder.msgBtn.setImageResource(R.drawable.btn_mood_msg_gray_selector);
            holder.moreBtn.setImageResource(R.drawable.btn_mood_more_gray_selector);
            
            // The later two calls override the first two, so here the animation button ends with
            // the gray selector and white text, matching agreeBtn.
            holder.animBtn.setBackgroundResource(R.drawable.bg_agree_selector);
            holder.animBtn.setTextColor(Color.BLACK);
            holder.animBtn.setBackgroundResource(R.drawable.bg_agree_gray_selector);
            holder.animBtn.setTextColor(Color.WHITE);

        } 
        
	}
	
	/**
	 * Delegates to fillMoodListBtn, which reads holder.mood rather than the mood argument.
	 */
	public static void fillMoodDetailListBtn(MoodViewHolder holder, IMood mood){
		fillMoodListBtn(holder);
	}
	
	/**
	 * Inflates the shared button layout with no parent and binds its controls into the holder. It
	 * then replaces whatever holder.buttonView held, so repeated calls do not stack copies. It
	 * needs buttonView from initMoodDetailView.
	 */
	public static  MoodViewHolder initMoodDetailBtn(Context context, IMood mood, MoodViewHolder holder, View.OnClickListener listener){
		View buttonView = LayoutInflater.from(context).inflate(R.layout.mood_list_btn, null);
		initMoodListBtn(buttonView, holder, listener);
		holder.buttonView.removeAllViews();
		holder.buttonView.addView(buttonView);
		return holder;
	}
        
	/**
	 * Like initMoodView, but the content view gets no click listener, and ivMoreComment is looked
	 * up here because the detail button row comes from initMoodDetailBtn.
	 */
	public static MoodViewHolder initMoodDetailView(View convertView, View.OnClickListener listener){
		MoodViewHolder holder = new MoodViewHolder();
		
		holder.moodContainer = convertView.findViewById(R.id.mood_container);
		holder.moodContent = (TextView) convertView.findViewById(R.id.mood_content);
		holder.animBtn = (Button) convertView.findViewById(R.id.agree_btn_anim);
		
		holder.contentView = convertView.findViewById(R.id.content_view);
		holder.bgImageView = (RecyclingImageView)convertView.findViewById(R.id.bg_imageview);
		holder.bottomView = convertView.findViewById(R.id.bottom_mask);
		
		holder.buttonView = (RelativeLayout) convertView.findViewById(R.id.mood_btn_layout);
		
		holder.ivMoreComment = (ImageView)convertView.findViewById(R.id.iv_more_comment);
        
		holder.stateBtn = (Button) convertView.findViewById(R.id.mood_list_state_btn);
		holder.stateBtn.setTag(holder);		
		holder.stateBtn.setOnClickListener(listener);
		
		holder.roleBtn = (Button) convertView.findViewById(R.id.mood_list_role_btn);
		holder.roleBtn.setTag(holder);		
		holder.roleBtn.setOnClickListener(listener);
		
		holder.locationBtn = (Button) convertView.findViewById(R.id.mood_list_location_btn);		
		holder.locationBtn.setTag(holder);		
		holder.locationBtn.setOnClickListener(listener);
                 		
		convertView.setTag(holder);
		return holder;
	}
	
	/**
	 * Shows at most 100 characters, so a 150-character text displays its first 100. The cast
	 * assumes the content view sits in a LinearLayout. Chip style follows the background: white
	 * gets the non-black selector with black text, another color gets the black selector with
	 * white text, and no color gets the picture selector with white text and a shadow.
	 */
	public static void fillMoodContent(Context context, IMood mood, MoodViewHolder holder){
        String content = mood.content().toString();
        holder.moodContent.setText(content.length() <= 100 ? content : content.substring(0, 100));        
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)holder.contentView.getLayoutParams();
        params.topMargin = (int)context.getResources().getDimension(R.dimen.mood_line_margin);
        holder.contentView.setLayoutParams(params);
        
        int bgRes;
        int txColor;
        
        if(mood.bgColor().isPresent()){
	        // Clears any shadow a recycled row may carry from an earlier image mood.
	        holder.roleBtn.setShadowLayer(0.0f, 0.0f, 0.0f, 0);
	        holder.stateBtn.setShadowLayer(0.0f, 0.0f, 0.0f, 0);
	        holder.locationBtn.setShadowLayer(0.0f, 0.0f, 0.0f, 0);
        	if((int)mood.bgColor().get() == Color.WHITE){
            	bgRes = R.drawable.mood_list_non_black_bg_selector;
            	txColor = Color.BLACK;
            }
            else{
            	bgRes = R.drawable.mood_list_black_bg_selector;
            	txColor = Color.WHITE;
            }
        }
        else{
        	bgRes = R.drawable.mood_list_pic_bg_selector;
        	txColor = Color.WHITE;
        	
        	// A 5-pixel black glow keeps white chip text readable over a photo.
        	holder.roleBtn.setShadowLayer(5f, 0f, 0f, Color.BLACK);
            holder.stateBtn.setShadowLayer(5f, 0f, 0f, Color.BLACK);
            holder.locationBtn.setShadowLayer(5f, 0f, 0f, Color.BLACK);
        }
        
        // Chips are updated only when the content is non-empty, and each chip only when its own
        // text is non-empty. Otherwise the chip keeps the text and style it already had.
        if(!TextUtils.isEmpty(content)){
        	String role = mood.role().toString();
        	if(!TextUtils.isEmpty(role)){
		    	holder.roleBtn.setText(role);
                holder.roleBtn.setBackgroundResource(bgRes);                
                holder.roleBtn.setTextColor(txColor);
        	}
        	
            Drawable drawable;
            
            // A missing gender gets the same male icon as MALE. Any other present value gets the
            // female icon.
            if(mood.gender().isPresent()){
	            if(mood.gender().get() == ExCommon.Gender.MALE){
	            	drawable= context.getResources().getDrawable(R.drawable.male_icon);            	
	            }
	            else{
	            	drawable = context.getResources().getDrawable(R.drawable.female_icon);
	            }
            }
            else{
            	drawable= context.getResources().getDrawable(R.drawable.male_icon);
            }
            
            // Places the icon at the left edge at its intrinsic size.
            holder.roleBtn.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        	
        	String state = mood.statu().toString();
        	if(!TextUtils.isEmpty(state)){
        		holder.stateBtn.setText(state);
                holder.stateBtn.setBackgroundResource(bgRes);                
                holder.stateBtn.setTextColor(txColor);
        	}
        	
        	String city = mood.city().toString();
        	if(!TextUtils.isEmpty(city)){
            	holder.locationBtn.setText(city);
            	holder.locationBtn.setBackgroundResource(bgRes);                
            	holder.locationBtn.setTextColor(txColor);            		
        	}
        } 
	}
	
	/**
	 * An image background puts a white container behind the image, shows the bottom mask, and
	 * gives the content white text with a shadow. Without an image, the mask is hidden and the
	 * shadow cleared. If a color is present, it is applied and the image view is hidden and
	 * emptied. If neither is set, colors and the image view are left as they were.
	 */
	public static void fillAsyncMoodImage(Context context, ImageFetcher fetcher, IMood mood, MoodViewHolder holder){
		Optional<IUrlImage> image = mood.bgUrlImage();
		if(image.isPresent()){
			holder.moodContainer.setBackgroundColor(Color.WHITE);
			holder.bgImageView.setVisibility(View.VISIBLE);
			// Local file URIs are passed through unchanged. Any other URI is treated as a path and
			// prefixed with the photo host.
			if (image.get().uri().startsWith("file://")){
				fetcher.loadImage(image.get().uri(), holder.bgImageView);	    
			}
			else{
				fetcher.loadImage(TinyLoveUrl.getPhotoHost() + image.get().uri(), holder.bgImageView);	    
			}
            holder.moodContent.setShadowLayer(5f, 0f, 0f, Color.BLACK);
            holder.moodContent.setTextColor(Color.WHITE);
            holder.bottomView.setVisibility(View.VISIBLE);
		}
		else{
			holder.bottomView.setVisibility(View.GONE);
			holder.moodContent.setShadowLayer(0.0f, 0.0f, 0.0f, 0);
			
			Optional<Integer> bgcolor = mood.bgColor();
			if(bgcolor.isPresent()){
				// Sign extension keeps opaque white equal to Color.WHITE: it is -1 as an int and
				// stays -1 as a long.
				long bgColor = bgcolor.get().intValue();
				 
				if(bgColor == Color.WHITE){
					holder.moodContent.setTextColor(Color.BLACK);
				}
				else{
	                holder.moodContent.setTextColor(Color.WHITE);
				}
				try {
	                holder.moodContainer.setBackgroundColor((int)bgColor);
	                holder.bgImageView.setVisibility(View.GONE);
	                // Dropping the drawable keeps a recycled row from showing the previous mood's
	                // image.
	                holder.bgImageView.setImageDrawable(null);
				} catch (Throwable th) {
					LOG.error("bgclor error:{}", bgColor, th);
	                holder.moodContainer.setBackgroundColor(Color.TRANSPARENT);
					holder.bgImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.bg_loading));
					holder.bgImageView.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	/**
	 * Integer division truncates. 999 gives "999", 1500 gives "1K" and 99999 gives "99K". 250000
	 * is divided by 10000 to give "25W", and 12000000 gives "1KW". Negative counts fall in the
	 * first branch and print as they are.
	 */
	public static String getAgreeNumString(long agreeNum){
		String agreeString = "";
		if(agreeNum < 1000){
			agreeString = String.valueOf(agreeNum);			
		}
		else if(agreeNum >= 1000 && agreeNum < 100000){
			agreeString = (agreeNum / 1000) + "K";
		}
		else if(agreeNum >= 100000 && agreeNum < 10000000){
			agreeString = (agreeNum / 10000) + "W";
		}
		else if(agreeNum >= 10000000){
			agreeString = (agreeNum / 10000000) + "KW";
		}
		
		return agreeString;
	}
	
	/**
	 * Checks the system, sex and politic arrays in that order. The first entry contained in
	 * toCheck triggers a toast and a true result. System matches name the matched word in the
	 * toast, while the other two show a generic message.
	 */
	public static boolean checkContainsForbidden(Resources resources, String toCheck){
		boolean result = false;
		String[] systemForbiddens = resources.getStringArray(R.array.system_forbidden);
		for(String item : systemForbiddens){
			if(toCheck.contains(item)){
				ToastHelper.makeToast(resources.getString(R.string.alert_system_forbiddent_content, item));
				result = true;
				return result;
			}
		}
		String[] sexForbiddens = resources.getStringArray(R.array.sex_forbidden);
		for(String item : sexForbiddens){
			if(toCheck.contains(item)){
				ToastHelper.makeToast(R.string.alert_forbidden_content);
				result = true;
				return result;
			}
		}
		
		String[] politicForbiddens = resources.getStringArray(R.array.politic_forbidden);
		for(String item : politicForbiddens){
			if(toCheck.contains(item)){
				ToastHelper.makeToast(R.string.alert_forbidden_content);
				result = true;
				return result;
			}
		}
		
		return result;
	}
	
	/**
	 * Starts from v's x and y, which include translation, relative to its parent. It then adds the
	 * left and top of each ancestor up to, but not including, vrelate. For example, v at (10,20)
	 * inside a parent at left 5, top 30, whose parent is vrelate, gives (15,50).
	 */
	public static float[] getRelatePositionToRelateParent(View v, View vrelate){
		float[] pos = new float[2];
		pos[0] = v.getX();
		pos[1] = v.getY();
		
		View parent = (View)v.getParent();
		
		while(parent != vrelate){
			pos[0] += parent.getLeft();
			pos[1] += parent.getTop();
			parent = (View)parent.getParent();
		}
		
		return pos;	
	}
	
	/**
	 * Returns a Runnable that places v at the given point, floats it up 50 pixels and fades it out
	 * over one second. It shows v at the start; at the end it hides v and restores Y and alpha, so
	 * the next run starts clean. X is not restored.
	 */
	public static Runnable showAgreeClickAnimation(final View v, final float relateX, final float relateY){			
		
		return new Runnable() {
			
			@Override
			public void run() {
				// Captured before moving, so onAnimationEnd can put v back where the layout had
				// it.
				final float lastY = v.getY();
				v.setX(relateX);
				v.setY(relateY);
				
				// Animates the y property through setY, so a relateY of 300 ends at 250.
				ObjectAnimator posAnimator = ObjectAnimator.ofFloat(v, "y", new float[]{ relateY, relateY - 50});
				ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(v, "alpha", new float[]{1.0f, 0.0f});
								
				posAnimator.setDuration(1000);
				alphaAnimator.setDuration(1000);
				
				AnimatorSet set = new AnimatorSet();
				set.playTogether(posAnimator, alphaAnimator);
				
				set.addListener(new AnimatorListenerAdapter(){
					@Override
					public void onAnimationStart(Animator animation) {
						super.onAnimationStart(animation);
						v.setVisibility(View.VISIBLE);						
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						super.onAnimationEnd(animation);
						v.setVisibility(View.INVISIBLE);
						v.setY(lastY);
						v.setAlpha(1.0f);
					}

					@Override
					public void onAnimationCancel(Animator animation) {
						super.onAnimationCancel(animation);
					}					
				});
				
				set.start();
			}
		
		};
	}
}
