/*
 * Draws a wedge meter over the ImageView content. setData stores the value, maximum and colour and
 * arms drawing. onDraw then fills a wedge of up to 120 degrees starting at 210 degrees in that
 * colour and outlines the full 120-degree wedge. Until setData runs, or after setState moves away
 * from the ready state, only the image is drawn. setData does not request a redraw itself.
 */
package com.lordatro.coveragetester;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView to display a small graphical meter.
 */
public class MeterView extends ImageView {

    private Paint mValuePaints = new Paint();
    private Paint mLinePaints = new Paint();
    
    private static final int WAIT = 0;
    private static final int IS_READY_TO_DRAW = 1;
	private static final int IS_DRAW = 2;
    /**
     * Canvas angles run clockwise from three o'clock, so 210 to 330 degrees is the upper arc
     * centred on straight up.
     */
    private static final float START_INC = 210f;
    private static final float TOTAL_ANGLE = 120f;
    /*
     * Drawing state; the meter is drawn only when IS_READY_TO_DRAW.
     */
    private int mState = WAIT;
    private float mLineWidth;
    private int mHeight;
    private int mWidth;
    int mValue;
    int mMax;
    int mColour;
    
    public MeterView(Context context) {
        super(context);

        mLineWidth = 4;
    }

    public MeterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLineWidth = 4;
	}
    
    @SuppressLint("DrawAllocation")
	@Override
	protected void onDraw (Canvas canvas) {
        super.onDraw(canvas);

        if(mState == IS_READY_TO_DRAW) {
	        	mValuePaints.setAntiAlias(true);
	            mValuePaints.setStyle(Paint.Style.FILL);
	            mValuePaints.setColor(0x88ff0000);					// Semi transparent colour
	            mValuePaints.setStrokeWidth(0.5f);
	
	        	mLinePaints.setAntiAlias(true);
	        	mLinePaints.setStyle(Paint.Style.STROKE);
	        	mLinePaints.setColor(Color.DKGRAY);
	        	mLinePaints.setStrokeWidth(mLineWidth);
	
				mHeight = getMeasuredHeight();
				mWidth = getMeasuredWidth();
	
	            // The oval is shifted down by 35% of the height so the upper wedge fills the view.
	            // For example, with a height of 100 and a line width of 4, the oval spans y 39 to
	            // 131.
	            int yOff =  mHeight*35/100;
	
	            RectF oval = new RectF(
						  mLineWidth,
						  yOff+mLineWidth,
						  mWidth-mLineWidth,
						  mHeight+yOff-mLineWidth);
	        	// The value is clamped to the maximum. For example, a value of 30 with a max of 60
	        	// gives 60 degrees. mMax must be positive for the ratio to be meaningful.
	        	float sweepAngle = TOTAL_ANGLE * ((float)(Math.min(mValue, mMax)) / (float)mMax);
	
	            mValuePaints.setColor(mColour);
	            canvas.drawArc(oval, START_INC, sweepAngle, true, mValuePaints);
	            canvas.drawArc (oval, START_INC, TOTAL_ANGLE, true, mLinePaints);
        }
        // Else - don't paint, when state = WAIT
        
	}
	
	public void setData(int value, int max, int colour) {
		mValue = value;
		mMax = max;
		mColour = colour;
		mState = IS_READY_TO_DRAW;
	}
	
	public void setState(int state) {
		mState = state;
	}

}
