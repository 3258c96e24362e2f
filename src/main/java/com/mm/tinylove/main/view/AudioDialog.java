/*
 * A dialog built from the given layout in the audio_dialog style, sized to the full screen width
 * and centered. It caches an icon view, a volume AnimationDrawable and a hint text view.
 * refreshSpeakImageViewRes switches those views between two visual states, and the other two
 * methods start and stop the animation.
 */
package com.mm.tinylove.main.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.mm.tinylove.R;
import com.mm.tinylove.utils.PhoneInfo;

public class AudioDialog extends Dialog {
	
	private ImageView speakImageView;
	private AnimationDrawable volumeAnim;
	private TextView hintValue;
	private Resources resources;
	
	public AudioDialog(Context context, int layout) {
		super(context, R.style.audio_dialog);
		this.setContentView(layout);
		this.resources = context.getResources();
		
		Window dialogWindow = this.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        
        lp.width = PhoneInfo.getScreenWidth();
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.setAttributes(lp);
        
        speakImageView = (ImageView) this.findViewById(R.id.call_imageview);
        
        ImageView volumeAnimImageView = (ImageView) this.findViewById(R.id.volume_anim);
        // The volume_anim view's drawable must be an AnimationDrawable, or this cast throws while
        // the dialog is being built.
        volumeAnim = (AnimationDrawable) volumeAnimImageView.getDrawable();
        
        hintValue = (TextView) findViewById(R.id.hint_value);
	}
	
	/**
	 * true gives the cancel_call icon and call_to_hint text in record_text_color on call_tip_bg.
	 * false gives voice_icon and call_hint in white, and resource 0 removes the background.
	 */
	public void refreshSpeakImageViewRes(boolean canTransution){
		speakImageView.setImageDrawable(resources.getDrawable(canTransution ? R.drawable.cancel_call : R.drawable.voice_icon));
		hintValue.setText(canTransution ? R.string.call_to_hint : R.string.call_hint);
		hintValue.setTextColor(canTransution ? resources.getColor(R.color.record_text_color) : Color.WHITE);
		hintValue.setBackgroundResource(canTransution ? R.drawable.call_tip_bg : 0);
    }
	
	public void showVolumeAnim(){
		volumeAnim.start();
	}
	
	public void stopVolumeAnim(){
		volumeAnim.stop();
	}
	
}
