/*
 * Shows a bottom-anchored popup with a DatePicker, a title and OK/cancel buttons, and keeps the
 * chosen day in the shared Calendar field time. The constructor inflates the layout into a
 * ViewFlipper, starts the picker from time and copies every picker change back into time.
 * showAtLocation(parent, initialDate) limits the picker to the next three days and then shows the
 * popup. On OK the picker is read again and the date is checked against the current clock; if it
 * is accepted, the formatted value is written to the GlobalUtils singleton and the popup is
 * dismissed.
 */
package com.lanlaren.wisecity.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.lanlaren.wisecity.R;
import com.lanlaren.wisecity.WCApplication;
import com.lanlaren.wisecity.utils.GlobalUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * 
 * 选择日期和时间
 * 
 */
public class PickYMDHMDateTime extends PopupWindow implements View.OnClickListener {

	/**
	 * Output pattern for an accepted value. This class only sets year, month and day on time, so
	 * the hour, minute and second keep the clock reading taken when time was created.
	 */
	public static final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINESE);

	public Activity mContext;
	// 日期时间
	public Calendar time = Calendar.getInstance(Locale.CHINA);
	private View mMenuView;
	// 标题相关
	private TextView tvTitle;
	// 按钮相关
	private Button btn_submit, btn_cancel;
	// 日期Picker
	private DatePicker datePicker;

	private ViewFlipper viewfipper;

	public PickYMDHMDateTime(Activity context) {
		super(context);
		this.mContext = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.pick_ymdhm_datetime, null);

		viewfipper = new ViewFlipper(context);
		viewfipper.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		tvTitle = (TextView) mMenuView.findViewById(R.id.pick_ymdhm_datetime_tv_title);
		btn_submit = (Button) mMenuView.findViewById(R.id.pick_ymdhm_datetime_btn_ok);
		btn_cancel = (Button) mMenuView.findViewById(R.id.pick_ymdhm_datetime_btn_cancel);

		btn_submit.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);

		// 日期相关
		datePicker = (DatePicker) mMenuView.findViewById(R.id.pick_ymdhm_datetime_picker_date);

		DatePicker.OnDateChangedListener dateListener = new DatePicker.OnDateChangedListener() {
			@Override
			public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				time.set(Calendar.YEAR, year);
				time.set(Calendar.MONTH, monthOfYear);
				time.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			}
		};
		// Seeds the picker with the day held in time; the listener then keeps time in step with
		// each change the user makes.
		datePicker.init(time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH), dateListener);

		viewfipper.addView(mMenuView);
		// 10 * 60 * 10000 is 6,000,000 ms, or 100 minutes between flips.
		viewfipper.setFlipInterval(10 * 60 * 10000);

		this.setContentView(viewfipper);
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Focusable, so the popup takes key and touch focus while it is shown.
		this.setFocusable(true);
		ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
		this.setBackgroundDrawable(dw);
		this.update();
	}

	public PickYMDHMDateTime(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PickYMDHMDateTime(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@SuppressLint("NewApi")
	private void setInitialDate(String initialDate) {
		// setMinDate and setMaxDate need API 11, hence the version check and the NewApi
		// suppression. On older devices any date can be picked, and only the checks on OK limit
		// it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			long now = Calendar.getInstance(Locale.CHINA).getTimeInMillis();
			datePicker.setMinDate(now);
			// 3 * 24 * 60 * 60 * 1000 is 259,200,000 ms, which still fits in an int before it is
			// added to the long now.
			long days3 = now + 3 * 24 * 60 * 60 * 1000;
			datePicker.setMaxDate(days3);
		}
	}

	/**
	 * Runs the one-argument constructor first, so tvTitle exists when the title is set.
	 */
	public PickYMDHMDateTime(Activity context, String title) {
		this(context);
		tvTitle.setText(title);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pick_ymdhm_datetime_btn_ok:

			// Clearing focus commits any value still being typed into a picker field before
			// getYear, getMonth and getDayOfMonth read it.
			datePicker.clearFocus();

			time.set(Calendar.YEAR, datePicker.getYear());
			time.set(Calendar.MONTH, datePicker.getMonth());
			time.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());

			// 可选择3天时间

			Calendar currentTime = Calendar.getInstance(Locale.CHINA);
			// Rejects a time more than one day before now or more than three days after it.
			// Because time keeps the hour and minute from when it was created, a pick of today
			// nearly always passes: created at 09:00 and confirmed at 09:30 gives a difference of
			// -30 minutes, which is inside the range.
			if (time.getTimeInMillis() < currentTime.getTimeInMillis() - 1000 * 60 * 60 * 24) { // 该时间已过
				WCApplication.showToast("该时间已过");
			} else if (time.getTimeInMillis() - currentTime.getTimeInMillis() > 3 * 24 * 60 * 60 * 1000) {// 需在3天以内
				WCApplication.showToast("需在3天以内");
			} else { // 正常
				// The result goes out only through this shared GlobalUtils field; nothing is
				// returned and no callback is called.
				GlobalUtils.getInstance().strDateTimeTmpForChoose = format.format(time.getTime());
				dismiss();
			}
			break;
		default:
			// Any other clicked view, here the cancel button, closes the popup without storing a
			// value.
			dismiss();
			break;
		}

	}

	/**
	 * Applies the date limits first, then anchors the popup at the bottom of the parent's window
	 * with no offset.
	 */
	public void showAtLocation(View parent, String initialDate) {
		setInitialDate(initialDate);
		this.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
	}

	@Override
	public void showAtLocation(View parent, int gravity, int x, int y) {
		super.showAtLocation(parent, gravity, x, y);
		viewfipper.startFlipping();
	}
}
