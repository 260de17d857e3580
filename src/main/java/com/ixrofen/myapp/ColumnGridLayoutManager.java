/*
 * Grid layout manager that, once attached to a RecyclerView, raises its column count so each
 * column's width comes closest to a reference width divided by the base count. The count is
 * computed from the view's measured width. If the view has not been laid out yet, the base count
 * stays and a one-shot global layout listener recomputes it afterwards. The computation reads the
 * view through a weak reference, which is set on attach and cleared on detach.
 */
package com.ixrofen.myapp;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager 
{
    protected WeakReference<RecyclerView> recyclerViewRef;
    /**
     * Mirrors the last value passed to setSpanCount.
     */
    protected int spanCount;
    /**
     * The count given at construction, which the widened count is computed from on each attach.
     */
    protected final int baseSpanCount;

    
    public ColumnGridLayoutManager(Context context, int spanCount) 
    {
        super(context, spanCount);
        baseSpanCount = spanCount;
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    
    /**
     * Fires once: it removes itself first, using the removal method that matches the running API
     * level, then sets the recomputed count on the view's layout manager.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener 
    {
        private RecyclerView recyclerView;
        
        public SpanCountUpdater(RecyclerView recyclerView) 
        {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
		@Override
        public final void onGlobalLayout() 
        {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) 
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        	
            // Reads the weak reference, so after detaching this returns the base count, the one in
            // use while this listener waits.
            int columns = computeSpanCount(baseSpanCount);
            ((GridLayoutManager)recyclerView.getLayoutManager()).setSpanCount(columns);
        }
    }
    
    
    // picks the column count whose column width is closest to the reference width
    protected final int computeSpanCount(int spanCount) 
    {
        RecyclerView view = recyclerViewRef.get();
        if(view == null) 
        	return spanCount;
        
         // wait for layout to happen
        if(view.getWidth() == 0) 
        {
            ViewTreeObserver vto = view.getViewTreeObserver();
            // Until the view has a width, the base count is returned and this listener fills in
            // the real count after layout.
            vto.addOnGlobalLayoutListener(new SpanCountUpdater(view));
            return spanCount;
        }

        Context ctx = view.getContext();
        // Without adaptive columns, the base count is returned unchanged.
        if(ScreenUtils.hasAdaptiveColumns(ctx)) 
        {
        	int totalSpace = view.getWidth(); 

        	int targetWidth = ScreenUtils.getReferenceWidth(ctx) / spanCount;
        	int bestCount = spanCount;
        	int bestDelta = Integer.MAX_VALUE;
        	int previousDelta = Integer.MAX_VALUE;
        	// Tries spanCount through spanCount + 8 columns and stops once the gap grows again;
        	// ties keep the smaller count. Example: width 1000, reference 600 and base 2 give a
        	// target of 300. Two columns give 500 (gap 200), three give 333 (gap 33) and four give
        	// 250 (gap 50), which grows, so 3 is returned.
        	for (int loop = 0; loop < 10-1; loop++) 
        	{
        		int columns = spanCount + loop;
            	int columnWidth = totalSpace / columns; 
            	int delta = Math.abs(columnWidth - targetWidth);
            	if (delta < bestDelta) 
            	{
                	bestDelta = delta;
                	bestCount = columns;
            	}
            	else // optimum passed
            	{
            		if (delta > previousDelta)
                		return bestCount;
            	}
            	
            	previousDelta = delta;
        	}
        	return bestCount;
        }
        
        return spanCount;
    }
        

    @Override
    public void onAttachedToWindow(RecyclerView view) 
    {
        super.onAttachedToWindow(view);
        // Stored before computing, because computeSpanCount reads the view only through this
        // reference.
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        int columns = computeSpanCount(baseSpanCount);
        setSpanCount(columns);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) 
    {
        super.onDetachedFromWindow(view, recycler);
        // Cleared so that computeSpanCount returns its argument unchanged until the next attach.
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }
    
    @Override
    public void setSpanCount(int spanCount) 
    {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
