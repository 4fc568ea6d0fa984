/*
 * Places signal markers on a floor plan and turns taps into new measurements or edits. Adapter
 * changes call requestLayout, and onLayout rebuilds every child from the adapter. Each child is
 * placed by the nx/ny in its ViewHolder tag, scaled from 0..MAX_COORD to the view size. A tap on
 * an empty spot inserts a pending signal row and posts a runnable that writes the current RSSI 10
 * seconds later. A tap on a marker opens EditSignalActivity for that signal. setSurveyId and
 * setFloor feed the insert, so they are set before taps arrive.
 */
package com.lordatro.coveragetester;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.flurry.android.FlurryAgent;

public class HouseView extends AdapterView<Adapter> {
	static final String TAG = "HouseView";

	/**
	 * getContainingChildIndex returns this when no enabled child contains the point.
	 */
	private static final int INVALID_INDEX = -1;
	
	long mSurveyId;
	int mFloor;
	
	/**
	 * The delayed RSSI update is posted to this handler and runs on its thread.
	 */
	Handler mHandler = new Handler();  

	public HouseView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setSurveyId(long id) {
		mSurveyId = id;
	}
	
	public void setFloor(int floor) {
		mFloor = floor;
	}

	private Adapter mAdapter;
	private DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            requestLayout();
        }
    };

    
	@Override
	public void setAdapter(Adapter adapter) {
		mAdapter = adapter;
		requestLayout();
		// The observer lets any data change rebuild the markers through requestLayout.
		mAdapter.registerDataSetObserver(mDataSetObserver);
	}

	@Override
	public Adapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setSelection(int position) {
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (mAdapter != null)
        	fillList();
        invalidate();
    }

	private int getContainingChildIndex(int x, int y) {
	    Rect rect = new Rect();
	    // Searches from the last added child to the first, so the topmost of several overlapping
	    // markers wins. Disabled children are skipped.
	    for (int index = getChildCount() - 1; index >= 0; index--) {
	        getChildAt(index).getHitRect(rect);
	        if (rect.contains(x, y)) {
	            if (getChildAt(index).isEnabled()) {
	                return index;
	            }
	        }
	    }
	    return INVALID_INDEX;
	}
	
	private void fillList() {
		// Every layout pass removes all children, then asks the adapter for fresh views with no
		// view to reuse.
		while (getChildCount() > 0) {
			removeViewInLayout(getChildAt(0));
		}
		for(int i=0; i<mAdapter.getCount(); i++) {
	        View newChild = mAdapter.getView(i, null, this);
	        addAndMeasureChild(newChild);
	    }
	}

	private void addAndMeasureChild(View child) {
	    ViewGroup.LayoutParams params = child.getLayoutParams();
	    if(params == null) {
	        params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
	                ViewGroup.LayoutParams.WRAP_CONTENT);
	    }
    	child.setDrawingCacheEnabled(true);
	    addViewInLayout(child, -1, params, true);
	    // Measured without constraints, so the child's natural size decides where it is placed.
	    child.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
	    // Work out where to display the image
	    // Mark NW corner as 0,0, SE as 1024, 1024
	    SurveyActivity.SignalAdapter.ViewHolder vh = (SurveyActivity.SignalAdapter.ViewHolder)child.getTag();
	    // The normalised coordinate is scaled to pixels. For example, nx at half of MAX_COORD on
	    // an 800-pixel-wide view gives a centre x of 400.
	    int left = vh.nx * getWidth() / SignalTable.MAX_COORD;
	    int top = vh.ny * getHeight() / SignalTable.MAX_COORD;
	    // Keep the child inside the view
        if (left - child.getMeasuredWidth()/2 < 0)
        	left = child.getMeasuredWidth()/2;
        if (top - child.getMeasuredHeight()/2 < 0)
        	top = child.getMeasuredHeight()/2;
        if (left + child.getMeasuredWidth()/2 > getWidth())
        	left = getWidth() - child.getMeasuredWidth()/2;
        if (top + child.getMeasuredHeight()/2 > getHeight())
        	top = getHeight() - child.getMeasuredHeight()/2;
	    int l = left - child.getMeasuredWidth()/2;
	    int t = top - child.getMeasuredHeight()/2;
	    int r = left + child.getMeasuredWidth()/2;
	    int b = top + child.getMeasuredHeight()/2;
	    child.layout(l, t, r, b);
	}
	
	@Override
	protected void onSizeChanged (int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only ACTION_DOWN returns true, which keeps the gesture coming. Every other action
		// returns false.
		super.onTouchEvent(event);
		
		boolean retval = false;
		
		// Check for a child being touched
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			retval = true;
			int x = (int)event.getX();
			int y = (int)event.getY();
			int index = getContainingChildIndex(x, y);
			if (index == INVALID_INDEX) {
				
				// Get any pending measurement from signal table
				Uri pendingUri = SignalTable.getPendingSignalUri(getContext(), mSurveyId);
				
				// Check if pending measurement exists
				if (pendingUri == null) {
					
					// Check if we have a signal reading available
					if (SignalGraph.currentRssi() >= 0) {
						addSignal(event.getX(), event.getY());
					} else {
						// Warn user that measurement couldn't be taken because no 3G signal
						SurveyActivity.showToast((Activity)this.getContext(), this.getContext().getString(R.string.no_3g_signal));
					}
				} else {
					// Ignore, already have a signal measurement pending
					Log.i(TAG, "Got pending signal, ignoring tap");
				}
			} else {
				// Edit signal
				SurveyActivity.SignalAdapter.ViewHolder vh = (SurveyActivity.SignalAdapter.ViewHolder) getChildAt(index).getTag();
				// The signal URI is the table's content URI with the marker's signal id appended.
				Uri signalUri = Uri.withAppendedPath(SignalTable.getInstance().getContentUri(),
			            String.valueOf(vh.mSignalId));
				Log.i(TAG, "Editing signal " + signalUri.toString());

				Intent intent = new Intent(Intent.ACTION_EDIT, signalUri);
				intent.setClass(getContext(), EditSignalActivity.class);
				getContext().startActivity(intent);

			}
		}
		return retval;
	}
	
	public void pause() {

	}
	
	public void stop() {

	}
	
	private void addSignal(float x, float y) {
		// The inverse of the marker placement. For example, a tap at x 400 on an 800-pixel view
		// gives MAX_COORD/2, truncated to an int.
		int nx = (int)(x * SignalTable.MAX_COORD / getWidth());
		int ny = (int)(y * SignalTable.MAX_COORD / getHeight());

		// Add the signal, -2 marks it as still being measured
		Log.i(TAG, "addSignal inserting");
		// The row keeps PENDING_RSSI until the runnable replaces it. While it does,
		// getPendingSignalUri returns it and further empty-spot taps are ignored.
		final Uri newUri = SignalTable.insertSignal(this.getContext(), mSurveyId, mFloor, nx, ny, SignalTable.PENDING_RSSI);
		
		// Set a timer to update the signal with the current measured RSSI value
		mHandler.postDelayed(new Runnable() {
			final Uri signalUri = newUri; 
			public void run() {
				if (signalUri != null) {
					Log.i(TAG, "addSignal done measuring on " + signalUri.toString());
					FlurryAgent.onEvent("Signal measured: " + String.valueOf(SignalGraph.dbForSignal(SignalGraph.currentRssi())));
					SignalTable.updateSignal(HouseView.this.getContext(), mSurveyId, signalUri, SignalGraph.currentRssi());
				}
			}   
		}, 10 * 1000);	
	}

}
