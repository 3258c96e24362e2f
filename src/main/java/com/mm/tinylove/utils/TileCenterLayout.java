/*
 * Lays out children in at most MAX_ROW_COUNT centered rows and reports which children got a place.
 * The first measure pass after the last addView measures every non-GONE child. It then fills rows
 * greedily: the first remaining child opens a row, and any later child that still fits joins it,
 * scanning from the end of the list. The rows, the measured size and a future of the placed
 * children are cached in fields. Later measures reuse them, onLayout reads the rows to center each
 * one, and addView clears the cache so the next measure rebuilds it.
 */
package com.mm.tinylove.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TileCenterLayout extends TileLayout {
    
    /**
     * Rows stop at this count, so leftover children belong to no row, onLayout never positions
     * them and the future leaves them out. The field is public, static and mutable, so a change
     * affects every instance measured afterwards.
     */
    public static int MAX_ROW_COUNT = 3;
    
    static Logger LOG = LoggerFactory.getLogger(TileCenterLayout.class);
    
    //layout width and height
    int lastMeasuredWidth;
    int lastMeasuredHeight;
    
    /**
     * Completed by the measure pass that builds the rows, holding the placed children in row
     * order.
     */
    SettableFuture<List<View>> showViewsFuture = SettableFuture.create();
    
    //all rows views
    List<List<View>> allRowsViews = Lists.newArrayList();
    /**
     * Set in onMeasure and used by onLayout as the step between rows.
     */
    private int maxRowMeasureHeight;

    public TileCenterLayout(Context context) {
        super(context);
    }

    public TileCenterLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        // Emptying the rows makes the next onMeasure take the build branch for the new child set,
        // and a fresh future is created for that build to complete.
        allRowsViews.clear();
        showViewsFuture = SettableFuture.create();
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        assert (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED);
        // Rows are built only while the cache is empty. With no visible children no row is added,
        // so this branch runs on every pass and calls set again, which a settable future ignores
        // once it is done.
        if(allRowsViews.size() == 0){
            // These are the inner width and height with padding removed; children are measured
            // AT_MOST the inner width and with an unbounded height.
            int vaildWidth = MeasureSpec.getSize(widthMeasureSpec)-getPaddingLeft()-getPaddingRight();
            int vaildHeight = MeasureSpec.getSize(heightMeasureSpec)-getPaddingTop()-getPaddingBottom();
            
            int childCount = getChildCount();
            int curMeasureHeight = 0;
            int paddingLeft = getPaddingLeft();
            int paddingTop = getPaddingTop();
            
            List<View> allViews = Lists.newArrayList();
            for (int i = 0; i < childCount; i++) {
                final View at = getChildAt(i);

                if (at.getVisibility() != View.GONE) {
                    at.measure(
                            MeasureSpec.makeMeasureSpec(vaildWidth, MeasureSpec.AT_MOST),
                            MeasureSpec.makeMeasureSpec(vaildHeight, MeasureSpec.UNSPECIFIED)
                            );
                    allViews.add(at);
                }
            }
            
            //分行保留所有的view
            while(allViews.size() != 0){
                // The head of the remaining list always opens a row, even when it is wider than
                // the inner width.
                final View at = allViews.remove(0);
                LayoutParams atLayoutParams = (LayoutParams) at.getLayoutParams();
                List<View> rowView = Lists.newArrayList(at);
                
                
                final int width = at.getMeasuredWidth();
                
                curMeasureHeight = Math.max(curMeasureHeight, at.getMeasuredHeight()+atLayoutParams.vertical_spacing);
                paddingLeft += width+atLayoutParams.horizontal_spacing;
                
                //剩余空间的view
                Iterator<View> itor = Lists.reverse(allViews).iterator();
                // Walks the remaining children from last to first through a reversed view of
                // allViews, so itor.remove also removes the child from allViews.
                while(itor.hasNext()){
                    final View next = itor.next();
                    int measuredWidth = next.getMeasuredWidth();
                    // paddingLeft still includes the left padding and must stay strictly below the
                    // inner width. For example, with no padding, an inner width of 300 and spacing
                    // of 10, a head of 100 leaves 110. The remaining 80, 150 and 60 are tried as
                    // 60 (170 fits, cursor 180), 150 (330, no) and 80 (260 fits), giving the row
                    // head, 60, 80.
                    if(paddingLeft+measuredWidth < vaildWidth){
                        LayoutParams nextLayoutParams = (LayoutParams) next.getLayoutParams();
                        
                        rowView.add(next);
                        itor.remove();
                        //更新加宽度和间隔，高度
                        paddingLeft += measuredWidth+nextLayoutParams.horizontal_spacing;
                        curMeasureHeight = Math.max(curMeasureHeight, next.getMeasuredHeight()+nextLayoutParams.vertical_spacing);
                    }
                }
                
                // Each row starts again at the left padding.
                paddingLeft = getPaddingLeft();
                paddingTop += curMeasureHeight;
                
                allRowsViews.add(rowView);
                // The check runs after the row is added, so a MAX_ROW_COUNT of 3 yields three rows
                // and leaves the rest unplaced.
                if(allRowsViews.size() >= MAX_ROW_COUNT){
                    //最大行数了
                    break;
                }
            }
            
            //不算最后一行高度
            paddingTop = getPaddingTop() + (allRowsViews.size() - 1) * curMeasureHeight + getPaddingBottom();
            // Every row counts as the tallest one, as onLayout steps them, and the padding is
            // added: rows of 40, 60 and 50 give 60+60+60 = 180.
            maxRowMeasureHeight = curMeasureHeight;
            int measuredLayoutHeight;
            // UNSPECIFIED takes the content height, AT_MOST the smaller of content and given
            // height, and EXACTLY the given height.
            if(MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED){
                measuredLayoutHeight = paddingTop+curMeasureHeight;
            }else if(MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST){
                measuredLayoutHeight = MeasureSpec.getSize(heightMeasureSpec);
                if(paddingTop+curMeasureHeight < MeasureSpec.getSize(heightMeasureSpec)){
                    measuredLayoutHeight = paddingTop+curMeasureHeight;
                }
            }else{
                measuredLayoutHeight = MeasureSpec.getSize(heightMeasureSpec);
            }
            // The stored size includes the padding. Later measures report these values again
            // while the rows stay cached.
            lastMeasuredWidth = MeasureSpec.getSize(widthMeasureSpec);
            lastMeasuredHeight = measuredLayoutHeight;
            setMeasuredDimension(lastMeasuredWidth, lastMeasuredHeight);
            
            // Flattens the rows in order, each row's head first, and completes the future with
            // only the views that got a row.
            List<View> vs = Lists.newArrayList();
            for(List<View> v : allRowsViews){
                vs.addAll(v);
            }
            showViewsFuture.set(vs);
            return;
        }
        
        // On a cached pass the sizes from the build are reported again, whatever specs arrive now.
        setMeasuredDimension(lastMeasuredWidth, lastMeasuredHeight);
    }
    
    public ListenableFuture<List<View>> getShowViews(){
        // Returns the future held at call time. A later addView replaces the field, so an earlier
        // returned future belongs to the earlier child set.
        return showViewsFuture;
    }
    
    @Override
    protected boolean checkLayoutParams (ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }
    
    @Override
    protected void onLayout (boolean changed, int l, int t, int r, int b) {
        // The inner width used for centering comes from the layout bounds, not from
        // lastMeasuredWidth.
        int width = r-l-getPaddingLeft()-getPaddingRight();
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        for(int i=0; i<allRowsViews.size(); i++){
            int itemWidth = 0;
            // This first pass sums the row's widths and the spacing between neighbours to get the
            // row's span.
            for(int j=0; j<allRowsViews.get(i).size(); j++){
                final View childAt = allRowsViews.get(i).get(j);
                final int measuredWidth = childAt.getMeasuredWidth();
                itemWidth += measuredWidth;
                if(j!=allRowsViews.get(i).size()-1){
                    LayoutParams layoutParams = (LayoutParams) childAt
                            .getLayoutParams();
                    itemWidth += layoutParams.horizontal_spacing;
                }
            }
            
            // Spacing after the last child is not counted. With an inner width of 300, children of
            // 80 and 80 and spacing 10, the row is 170 wide and starts at 65 plus left padding.
            int centerLeftPadding = (width-itemWidth)/2 +paddingLeft;
            
            for(int j=0; j<allRowsViews.get(i).size(); j++){
                final View childAt = allRowsViews.get(i).get(j);
                final int measuredWidth = childAt.getMeasuredWidth();
                final int measuredHeight = childAt.getMeasuredHeight();
                childAt.layout(centerLeftPadding, paddingTop, centerLeftPadding+measuredWidth, paddingTop+measuredHeight);
                final LayoutParams layoutParams = (LayoutParams) childAt
                        .getLayoutParams();
                centerLeftPadding += measuredWidth + layoutParams.horizontal_spacing;
                
            }
            // Rows advance by the tallest child of all rows, matching the height onMeasure
            // computed.
            paddingTop += maxRowMeasureHeight;
        }
    }
    
}
