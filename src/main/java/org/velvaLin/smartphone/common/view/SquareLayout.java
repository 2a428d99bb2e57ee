/*
 * LinearLayout that always measures itself as a square whose side is the smaller of the width and
 * height it is offered.
 */
package org.velvaLin.smartphone.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import org.velvaLin.smartphone.R;

public class SquareLayout extends LinearLayout {

	private static final int DEFAULT_PROPORTION_HEIGHT = 2;
	int proportionHeight;
	
	
	//------------------------------------------------------------------------------------------------------
 	//  Constructors 
	//------------------------------------------------------------------------------------------------------
	
	public SquareLayout(Context context) {
		super(context);
	}
	
	public SquareLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Reads the proportion attribute into proportionHeight, defaulting to 2 when absent; the
		// one-argument constructor skips this and leaves it at 0. recycle returns the TypedArray
		// to the shared pool and must come after the read.
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.square_layout_params);
		
		proportionHeight = ta.getInteger(R.styleable.square_layout_params_proportion_hight, 
										DEFAULT_PROPORTION_HEIGHT);
		
		ta.recycle();
	}

	//------------------------------------------------------------------------------------------------------
 	//  Override Method 
	//------------------------------------------------------------------------------------------------------
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// The size part of each spec is used whatever its mode. A width of 1080 and a height of
		// 600 give a 600 by 600 square, and both dimensions are passed on as EXACTLY for laying
		// out the children.
		int size = width < height ? width : height;
		
		super.onMeasure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY), 
				MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
	}
}
