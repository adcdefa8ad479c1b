/*
 * Bottom popup with a title, OK and Cancel buttons and one wheel of strings for picking a single
 * item. The Activity constructor inflates the layout, fills the wheel and wraps the content in a
 * ViewFlipper that becomes the popup content. showAtLocation(parent, index0) preselects an item
 * and shows the popup at the bottom. onClick reports the outcome through
 * GlobalUtils.getInstance().pickDoubleIndex0 before dismissing, so nothing is returned to the
 * caller directly.
 */
package com.lanlaren.wisecity.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.lanlaren.wisecity.R;
import com.lanlaren.wisecity.utils.GlobalUtils;
import com.lanlaren.wisecity.wheel.widget.WheelView;
import com.lanlaren.wisecity.wheel.widget.adapters.ArrayStringWheelAdapter;

public class PickSingle extends PopupWindow implements View.OnClickListener {

	private Activity mContext;

	private View mMenuView;
	// 执行动画
	private ViewFlipper viewfipper;

	private Button btn_cancel;
	private Button btn_submit;

	private WheelView wheel0;
	private ArrayStringWheelAdapter adapter0;

	private TextView tvTitle;

	/**
	 * The wheel position applied when the popup is built or shown; it starts at the first item.
	 */
	private int curIndex0 = 0;

	@SuppressWarnings("deprecation")
	public PickSingle(Activity context, String title_,
			String[] items) {
		super(context);
		mContext = context;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mMenuView = inflater.inflate(R.layout.pick_single, null);

		// The inflated layout is hosted in a ViewFlipper that wraps to its content size.
		viewfipper = new ViewFlipper(context);
		viewfipper.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		tvTitle = (TextView) mMenuView.findViewById(R.id.pick_title_tv_title);
		tvTitle.setText(title_);
		btn_submit = (Button) mMenuView.findViewById(R.id.pick_title_btn_ok);
		btn_cancel = (Button) mMenuView.findViewById(R.id.pick_title_btn_cancel);

		btn_submit.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);

		wheel0 = (WheelView) mMenuView.findViewById(R.id.pick_single_wheelview);
		adapter0 = new ArrayStringWheelAdapter(mContext, items);
		adapter0.setTextSize(18);
		wheel0.setViewAdapter(adapter0);
		wheel0.setCurrentItem(curIndex0);

		viewfipper.addView(mMenuView);
		// 100 * 60000 ms is a flip interval of 100 minutes, and only one child is added.
		viewfipper.setFlipInterval(100 * 60000);
		setContentView(viewfipper);
		// The popup spans the full width with content height and is focusable while shown.
		setWidth(ViewGroup.LayoutParams.FILL_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		// A fully transparent background leaves only the inflated layout visible.
		ColorDrawable dw = new ColorDrawable(0x00000000);
		setBackgroundDrawable(dw);
		update();
	}

	/**
	 * These constructors build no content; only the Activity constructor inflates the layout and
	 * wires up the wheel and buttons.
	 */
	public PickSingle(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PickSingle(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// OK stores the wheel's current index, while Cancel and any other click store -1, so a
		// reader can tell a cancelled pick from item 0.
		case R.id.pick_title_btn_ok:
			GlobalUtils.getInstance().pickDoubleIndex0 = wheel0
					.getCurrentItem();
			this.dismiss();
			break;
		case R.id.pick_title_btn_cancel:
		default:
			GlobalUtils.getInstance().pickDoubleIndex0 = -1;
			this.dismiss();
			break;
		}
	}

	public void showAtLocation(View parent, int index0) {
		// index0 is remembered and applied to the wheel before the popup is shown at the bottom
		// with no offset.
		curIndex0 = index0;
		wheel0.setCurrentItem(curIndex0);
		showAtLocation(parent, Gravity.BOTTOM, 0, 0);
	}

	@Override
	public void showAtLocation(View parent, int gravity, int x, int y) {
		super.showAtLocation(parent, gravity, x, y);
		// Flipping starts each time the popup is shown.
		viewfipper.startFlipping();
	}
}
