/*
 * Draws a scrolling chart of recent signal levels. Each onDraw takes the current time as the right
 * edge. xForTime maps the last mSpan milliseconds across the data area, and yForDb maps dBm
 * between mMin and mMax up the data area. It then draws tick lines, the latest dBm label, filled
 * bands for each datum, the axes and three threshold lines. setMinMax has to be called before data
 * is drawn, and setData supplies the list and asks for a redraw.
 */
package com.lordatro.coveragetester;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * A view to display a graph of signal levels.
 */
public class GraphView extends View {

    private Paint mLinePaint = new Paint();
    private Paint mTickPaint = new Paint();
    private Paint mLabelPaint = new Paint();
    
    int mDataLeft;
    int mDataTop;
    int mDataRight;
    int mDataBottom;
    int mDataWidth;
    int mDataHeight;
    
    
    /**
     * The visible window is 20 s, so with 2 s ticks about ten tick lines fit across.
     */
    long mSpan = 20 * 1000;
    long mTickInterval = 2 * 1000;
    
    long mNow;
    
    /**
     * Only the three-argument constructor keeps this default; the other constructors read the size
     * from a dimension resource.
     */
    int mLabelSize = 40;
    
    ArrayList<SignalGraph.SignalDatum> mSignalData;
    
    /**
     * setMinMax must set mMax above mMin before drawing, because yForDb divides by their
     * difference.
     */
    float mMin, mMax;
    
    
    public GraphView(Context context) {
        super(context);
    	mLabelSize = (int)getResources().getDimension(R.dimen.graph_label_size);
    }

    public GraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
    	mLabelSize = (int)getResources().getDimension(R.dimen.graph_label_size);
	}
    
    public GraphView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    long xForTime(long millis) {
    	// The time mNow maps to mDataRight and mNow - mSpan maps to mDataLeft. For example, with a
    	// width of 600, a sample 5000 ms old lands at left + 600 - 150 = left + 450. The long
    	// division truncates.
    	return mDataLeft + mDataWidth - mDataWidth * (mNow - millis) / mSpan;
    }
    
    float yForDb(int dbm) {
    	// Higher dBm gives a smaller y, nearer the top. For example, with min -120, max -40 and
    	// height 400, a value of -80 lands 200 pixels above the bottom.
    	return mDataBottom - (dbm - mMin) * mDataHeight / (mMax - mMin);
    }
    
	@Override
	protected void onDraw (Canvas canvas) {
        super.onDraw(canvas);
        
    	// Get the time at right of graph
    	mNow = System.currentTimeMillis();
    	// Rounds down to a multiple of the tick interval, so 123456 gives 122000. This keeps the
    	// ticks fixed to times while the graph scrolls.
    	long tickTime = mNow - mNow % mTickInterval;
        
        // Guards
        if (mSignalData == null) return;
        
    	// layout
        // Data area
        mDataLeft = getHeight() / 10;
        mDataRight = getWidth() - mLabelSize * 3;
        mDataWidth = mDataRight - mDataLeft;
        
        mDataTop = getHeight() / 10;
        mDataBottom = getHeight() - getHeight() / 10;
        mDataHeight = mDataBottom - mDataTop;

        // Draw vertical tick lines from the right edge back to mDataLeft
        mTickPaint.setAntiAlias(true);
        mTickPaint.setStyle(Paint.Style.STROKE);
        mTickPaint.setColor(Color.DKGRAY);
        mTickPaint.setStrokeWidth(2);
        
        // Walks back one interval per tick until x passes mDataLeft. x drops on every step, so the
        // loop ends.
        for (long t = tickTime;; t -= mTickInterval) {
	        // Get x position of tick
	        float x = xForTime(t);
	        if (x < mDataLeft) break;
	        
	        // Draw majors
            canvas.drawLine (x, mDataTop, x, mDataBottom, mTickPaint);
        }
        
        // Draw current DBM label
        if (mSignalData.size() > 0) {
        	int dbm = mSignalData.get(mSignalData.size() - 1).dbm;
        	float y = yForDb(dbm) + mLabelSize / 2;
        	// Clamps the label so it stays at least one label height above the bottom.
        	if (y > mDataBottom - mLabelSize) y = mDataBottom - mLabelSize;
    		String text = String.format("%d", dbm);
            mLabelPaint.setTextSize(mLabelSize);
            mLabelPaint.setTextAlign(Paint.Align.LEFT);
            mLabelPaint.setColor(Color.LTGRAY);
    		canvas.drawText(text, mDataRight + 20, y, mLabelPaint);
        }
        
        // Draw signal values
        float last = mDataRight;
        
        // Draw each section of solid colour
        for (int i = mSignalData.size()-1; i >= 0; i--) {
        	int dbm = mSignalData.get(i).dbm;
        	long time = mSignalData.get(i).millis;
	       
            // Draw the rectangle
	        mLinePaint.setAntiAlias(true);
	        mLinePaint.setStyle(Paint.Style.FILL);
	        int colour = SignalGraph.colourForDb(dbm);
	        // An alpha of 128 makes the bands half transparent, so the tick lines show through.
	        colour = Color.argb(128, Color.red(colour), Color.green(colour), Color.blue(colour));
	        mLinePaint.setColor(colour);
	        mLinePaint.setStrokeWidth(0.5f);

	        // Get x position of start
	        float x0 = xForTime(time);
	        // A sample older than the window is clamped to the left edge.
	        if (x0 < mDataLeft) x0 = mDataLeft;
	        float x1 = last;
	        
	        float y0 = yForDb(dbm);
	        float y1 = mDataBottom;
	        
	        canvas.drawRect(x0, y0, x1, y1, mLinePaint);
	        
	        // Set finish x to start x
	        last = x0;
	        // Once a band reaches the left edge, older samples would be off screen, so the loop
	        // stops.
	        if (last <= mDataLeft) break;
        }
        
        
        // Draw the axis lines
        mTickPaint.setColor(Color.LTGRAY);
        mLinePaint.setStrokeWidth(2);
        canvas.drawLine (mDataLeft, 0, mDataLeft, getHeight(), mTickPaint);
        canvas.drawLine (0, mDataBottom, getWidth(), mDataBottom, mTickPaint);
        
        // Draw the threshold lines
        float greenLevel = yForDb(SignalGraph.GREEN_THRESHOLD);
        float yellowLevel = yForDb(SignalGraph.YELLOW_THRESHOLD);
        float orangeLevel = yForDb(SignalGraph.ORANGE_THRESHOLD);
        canvas.drawLine (mDataLeft, greenLevel, mDataRight, greenLevel, mTickPaint);
        canvas.drawLine (mDataLeft, yellowLevel, mDataRight, yellowLevel, mTickPaint);
        canvas.drawLine (mDataLeft, orangeLevel, mDataRight, orangeLevel, mTickPaint);
        
	}

	public void setMinMax(int min, int max) {
		mMin = min;
		mMax = max;
	}
	
	/**
	 * The list is held by reference, so later changes to it show at the next redraw.
	 */
	public void setData(ArrayList<SignalGraph.SignalDatum> signalData) {
		mSignalData = signalData;
		invalidate();
	}

}
