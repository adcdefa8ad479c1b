/*
 * Builds a horizontally scrolling row of numbered TextView cells once the window first gains
 * focus, since only then does the scroll view report a real width. onCreate only binds views and
 * sets the counts; onWindowFocusChanged derives the cell width, fills the row and attaches a touch
 * listener and a pre-draw listener that both receive this activity. setCellHighlight recolours one
 * cell chosen by its 1-based position.
 */
package com.lanlaren.wisecity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ATestActivity extends Activity {

	private LinearLayout linearLayout;
	HorizontalScrollView horizontalScrollView;
	
	int viewWidth;
	private int widthDivisor;
	int cellWidth;
	int cellCount;
	int visibleCount;
	private boolean cellsAdded;

	/**
	 * Must run after setContentView, because both lookups search the inflated layout.
	 */
	private void initViews() {		
		horizontalScrollView = (HorizontalScrollView) findViewById(R.id.horizontalScrollView);
		linearLayout         = (LinearLayout)         findViewById(R.id.linearLayout);
		
		cellCount    = 12;
		widthDivisor = 1;
		visibleCount = 6;		
	}

	final void setCellHighlight(int Position, boolean bHighlight) {
		// Position is 1-based, so Position 1 maps to child 0 and Position 12 to child 11.
		TextView tvCell = (TextView) linearLayout.getChildAt(Position - 1);
		if (bHighlight) {
			tvCell.setTextColor(Color.RED);
		} else {
			tvCell.setTextColor(Color.BLACK);
		}
	}

	
	private void addCells(){
		// add cells to the table
		for (int i = 0; i < cellCount; i++) {
			TextView tv = new TextView(this);
			tv.setLayoutParams(new ViewGroup.LayoutParams(cellWidth, -1));
			tv.setText("" + (i + 1));
			tv.setGravity(Gravity.CENTER);

			linearLayout.addView(tv);
		}
		// add cells to the table
		for (int i = 0; i < cellCount; i++) {
			TextView tv = new TextView(this);
			tv.setLayoutParams(new ViewGroup.LayoutParams(cellWidth, -1));
			tv.setText("" + (i + 1));
			tv.setGravity(Gravity.CENTER);

			linearLayout.addView(tv);
		}
	}
	
	private void setTouchListener(){
	
		this.horizontalScrollView.setOnTouchListener(new CellTouchListener(this));
	}
	
	private void setScrollAlignment(){		
		ViewTreeObserver vto = horizontalScrollView.getViewTreeObserver();
		vto.addOnPreDrawListener(new CellPreDrawListener(this,vto));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_atest);
		
		initViews();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Focus can change many times; the flag limits width calculation, cell creation and
		// listener setup to the first call.
		if (cellsAdded) {
			return;
		}

		viewWidth = this.horizontalScrollView.getWidth();
		int modValue;

		// With widthDivisor 1 a cell spans the whole visible width; an odd width such as 1081
		// becomes 1082.
		cellWidth = viewWidth / widthDivisor;
		modValue = cellWidth % 2;
		// keep the cell width even
		if (modValue != 0) {
			cellWidth++;
		}
		cellsAdded = true;
		addCells();
		
		setTouchListener();				
		setScrollAlignment();
	}
}
