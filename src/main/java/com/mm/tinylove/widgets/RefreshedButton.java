/*
 * Button with a dot indicator, inflated from a layout into this frame. Click listeners are passed
 * to the inner button, and showRefresh toggles the dot.
 */
package com.mm.tinylove.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.mm.tinylove.R;

public class RefreshedButton extends FrameLayout {
    
    private View dotView;
    private Button btn;
    
    public RefreshedButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs);
    }

    public RefreshedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public RefreshedButton(Context context) {
        super(context);
        initView(context, null);
    }

    private void initView(Context context, AttributeSet attrs){
        View view = LayoutInflater.from(context).inflate(R.layout.button_with_refresh, null);
        // The inflated layout fills this frame on both axes.
        this.addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        btn = (Button) view.findViewById(R.id.button);
        dotView = view.findViewById(R.id.refresh_icon);
        if(attrs != null){
            // Attributes are read with a null namespace, so they must be written unprefixed in
            // XML. A missing buttonText yields null, which the button shows as empty.
            String buttonText = attrs.getAttributeValue(null, "buttonText");
            btn.setText(buttonText);
            // 0 means the attribute is absent, so the layout's own background stays.
            int bgResId = attrs.getAttributeResourceValue(null, "buttonBg", 0);
            if(bgResId != 0){
                btn.setBackgroundResource(bgResId);
            }
        }
    }
    
    @Override
    public void setOnClickListener(View.OnClickListener listener){
        // Clicks go to the inner button, so the frame's own listener is never set.
        btn.setOnClickListener(listener);
    }
    
    
    public void showRefresh(boolean show){
        // GONE, so a hidden dot takes no space.
        dotView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

}
