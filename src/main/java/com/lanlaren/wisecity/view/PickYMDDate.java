/*
 * Builds a bottom popup from the pick_ymd_date layout with three wheels of number strings: years
 * 2000 to 2050, months 1 to 12 and days 1 to 31. showAtLocation(View, String) picks a start date,
 * clears the shared result and shows the popup. OK turns the wheel positions into a date string
 * and stores it, and both buttons then dismiss the popup.
 */
package com.lanlaren.wisecity.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanlaren.wisecity.R;
import com.lanlaren.wisecity.utils.GlobalUtils;
import com.lanlaren.wisecity.wheel.widget.WheelView;
import com.lanlaren.wisecity.wheel.widget.adapters.ArrayStringWheelAdapter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Bottom popup with year, month and day wheels. On OK the date ("yyyy-MM-dd") is handed back
 * through GlobalUtils.getInstance().strDateTmpForChoose; cancel leaves it null.
 */
public class PickYMDDate extends PopupWindow implements View.OnClickListener {

	private static final int FIRST_YEAR = 2000;
	/**
	 * Gives 51 consecutive years, so item i of the year wheel is FIRST_YEAR + i.
	 */
	private static final int YEAR_COUNT = 51;

	private WheelView wheelYear;
	private WheelView wheelMonth;
	private WheelView wheelDay;

	public PickYMDDate(Activity context, String title) {
		super(context);
		View menuView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.pick_ymd_date, null);
		((TextView) menuView.findViewById(R.id.pick_ymd_date_tv_title)).setText(title);
		Button btnOk = (Button) menuView.findViewById(R.id.pick_ymd_date_btn_ok);
		Button btnCancel = (Button) menuView.findViewById(R.id.pick_ymd_date_btn_cancel);
		btnOk.setOnClickListener(this);
		btnCancel.setOnClickListener(this);

		wheelYear = wheel(context, menuView, R.id.pick_ymd_date_wheelview_year, numbers(FIRST_YEAR, YEAR_COUNT));
		wheelMonth = wheel(context, menuView, R.id.pick_ymd_date_wheelview_month, numbers(1, 12));
		wheelDay = wheel(context, menuView, R.id.pick_ymd_date_wheelview_day, numbers(1, 31));

		setContentView(menuView);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Focusable lets the popup take key input such as the back key.
		setFocusable(true);
		setBackgroundDrawable(new ColorDrawable(0x00000000));
	}

	private static String[] numbers(int first, int count) {
		String[] items = new String[count];
		for (int i = 0; i < count; i++) {
			items[i] = String.valueOf(first + i);
		}
		return items;
	}

	private static WheelView wheel(Activity context, View menuView, int id, String[] items) {
		WheelView wheel = (WheelView) menuView.findViewById(id);
		ArrayStringWheelAdapter adapter = new ArrayStringWheelAdapter(context, items);
		adapter.setTextSize(18);
		wheel.setViewAdapter(adapter);
		return wheel;
	}

	/** Selects the given date ("yyyy-MM-dd", today when null or unreadable), then shows at the bottom. */
	public void showAtLocation(View parent, String currentDate) {
		Calendar calendar = Calendar.getInstance();
		try {
			if (currentDate != null) {
				calendar.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(currentDate));
			}
		} catch (Exception e) {
			// unreadable: today
		}
		// Wheel positions start at 0: Calendar.MONTH already does, the day is shifted down one,
		// and WheelView clamps a year outside 2000–2050, so 1998 lands on 2000.
		wheelYear.setCurrentItem(calendar.get(Calendar.YEAR) - FIRST_YEAR);
		wheelMonth.setCurrentItem(calendar.get(Calendar.MONTH));
		wheelDay.setCurrentItem(calendar.get(Calendar.DAY_OF_MONTH) - 1);
		// Cleared before showing, so the answer from an earlier pick is never read as this one's.
		GlobalUtils.getInstance().strDateTmpForChoose = null;
		// This calls PopupWindow's own four-argument showAtLocation, not this two-argument one.
		showAtLocation(parent, Gravity.BOTTOM, 0, 0);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.pick_ymd_date_btn_ok) {
			Calendar calendar = Calendar.getInstance();
			// clear() empties every field first, so the time of day and anything not set below
			// take their cleared values.
			calendar.clear();
			calendar.set(Calendar.YEAR, FIRST_YEAR + wheelYear.getCurrentItem());
			calendar.set(Calendar.MONTH, wheelMonth.getCurrentItem());
			// Days past the month's end are pulled back: wheels on 2023, 2 and 31 give min(31, 28)
			// = 28, which is "2023-02-28"; in 2024 the same wheels give 29.
			calendar.set(Calendar.DAY_OF_MONTH,
					Math.min(wheelDay.getCurrentItem() + 1, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
			// Locale.US keeps the formatted digits the same whatever the device language.
			GlobalUtils.getInstance().strDateTmpForChoose = new SimpleDateFormat("yyyy-MM-dd", Locale.US)
					.format(calendar.getTime());
		}
		dismiss();
	}
}
