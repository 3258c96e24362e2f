/*
 * Shows a mood as a rounded thumbnail: its text over either a remote image or a solid color. The
 * constructors inflate the layout into this frame and cache the child views and the application's
 * thumbnail fetcher. setThumbMood then fills those views from an IMood.
 */
package com.mm.tinylove.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.mm.network.TinyLoveUrl;
import com.mm.tinylove.R;
import com.mm.tinylove.TinyLoveApplication;
import com.mm.tinylove.image.ui.RoundedDrawable;
import com.mm.tinylove.image.ui.RoundedImageView;
import com.mm.tinylove.image.util.ImageFetcher;
import com.mm.tinylove.ins.IMood;
import com.mm.tinylove.ins.IUrlImage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MoodThumbnailView extends FrameLayout{
    
    static Logger LOG = LoggerFactory.getLogger(MoodThumbnailView.class);
    
    private RoundedImageView bgImageView;
    private TextView moodContentValue;
    private ImageFetcher fencher;
    private View moodContainer;

    public MoodThumbnailView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public MoodThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public MoodThumbnailView(Context context) {
        super(context);
        initView(context);
    }
    
    private void initView(Context context){
        LayoutInflater.from(context).inflate(R.layout.mood_thumbnail_view, this);
        moodContainer = findViewById(R.id.mood_view);
        bgImageView = (RoundedImageView) findViewById(R.id.bg_imageview);
        moodContentValue = (TextView) findViewById(R.id.mood_content);
        // The fetcher is shared through the application instance, not created per view.
        fencher = TinyLoveApplication.getInstance().getThumbFetcher();
    }
    
    public void setThumbMood(IMood mood){
        moodContentValue.setText(mood.content().toString());
        // Text is black only on a white background; any other color, or none, gives white text.
        if(mood.bgColor().isPresent()){
            if(mood.bgColor().get() == Color.WHITE){
                moodContentValue.setTextColor(Color.BLACK);
            }else{
                moodContentValue.setTextColor(Color.WHITE);
            }
        }else{
            //use default color
            moodContentValue.setTextColor(Color.WHITE);
        }
        
        Optional<IUrlImage> uri = mood.thumbUrlImage();
        // Without an image, the image view is hidden but keeps its space. The container's
        // background becomes the mood color, or black if none is set, drawn as a bitmap with the
        // thumbnail border.
        if(uri.isPresent() == false){
            bgImageView.setVisibility(View.INVISIBLE);
            Optional<Integer> bgcolor = mood.bgColor();
            ColorDrawable drawable;
            if(bgcolor.isPresent()){
                drawable = new ColorDrawable(bgcolor.get());
            }else{
                drawable = new ColorDrawable(Color.BLACK);
            }
            moodContainer.setBackground(TinyLoveApplication.redrawThumbBorder(RoundedDrawable.drawableToBitmap(drawable)));
        }else{
            bgImageView.setVisibility(View.VISIBLE);
            // The image address is the photo host concatenated with the image's uri, and the
            // fetcher loads it into the image view.
            fencher.loadImage(TinyLoveUrl.getPhotoHost() + uri.get().uri(), bgImageView);
        }
    }

}
