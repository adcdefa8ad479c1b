/*
 * Bottom popup for picking a date and time down to the minute. The constructor inflates the
 * layout, wires both pickers into the shared Calendar field time, and wraps the view in a
 * ViewFlipper. showAtLocation(View, String) limits the date range before showing the popup. On OK
 * the pickers are read back into time and checked against the current time. An accepted value is
 * formatted into GlobalUtils.strDateTimeTmpForChoose before the popup is dismissed.
 */
package com.lanlaren.wisecity.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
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
import android.widget.TimePicker;
import android.widget.ViewFlipper;

import com.lanlaren.wisecity.R;
import com.lanlaren.wisecity.WCApplication;
import com.lanlaren.wisecity.utils.GlobalUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * 选择器，年月日时分
 */
public class ClubPickYMDHMDateTime extends PopupWindow implements View.OnClickListener {
	
	/**
	 * Output pattern of the chosen value; seconds are printed too, taken from time as it was at
	 * construction.
	 */
	public static final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINESE);
	public Activity mContext;
	/**
	 * Holds the current time from construction onward; the picker listeners and onClick change its
	 * date, hour and minute, never its seconds.
	 */
	public Calendar time = Calendar.getInstance(Locale.CHINA);
	
	private Button btn_submit;
	private Button btn_cancel;
	private DatePicker datePicker;
	private TextView tvTitle;
	private TimePicker timePicker;
	private ViewFlipper viewfipper;
	private View mMenuView;

	
	@SuppressWarnings("deprecation")
	public ClubPickYMDHMDateTime(Activity context) {
		super(context);
		mContext = context;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.pick_ymdhm_datetime, null);
		
		viewfipper = new ViewFlipper(context);
		viewfipper.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		
		tvTitle = (TextView) mMenuView
				.findViewById(R.id.pick_ymdhm_datetime_tv_title);
		btn_submit = (Button) mMenuView
				.findViewById(R.id.pick_ymdhm_datetime_btn_ok);
		btn_cancel = (Button) mMenuView
				.findViewById(R.id.pick_ymdhm_datetime_btn_cancel);
		btn_submit.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);
		
		datePicker = (DatePicker) mMenuView
				.findViewById(R.id.pick_ymdhm_datetime_picker_date);
		
		timePicker = (TimePicker) mMenuView
				.findViewById(R.id.pick_ymdhm_datetime_picker_time);
		timePicker.setVisibility(View.VISIBLE);
		// 24-hour mode, so the hour the picker reports goes straight into HOUR_OF_DAY, 0 to 23.
		timePicker.setIs24HourView(true);
		TimePicker.OnTimeChangedListener timeListener = new TimePicker.OnTimeChangedListener(){
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay,
					int minute) {
				time.set(Calendar.HOUR_OF_DAY, hourOfDay);
				time.set(Calendar.MINUTE, minute);
			}
		};
		timePicker.setOnTimeChangedListener(timeListener);
		
		DatePicker.OnDateChangedListener dateListener = new DatePicker.OnDateChangedListener(){
			@Override
			public void onDateChanged(DatePicker view, int year, int month,
					int dayOfMonth) {
				time.set(Calendar.YEAR, year);
				time.set(Calendar.MONTH, month);
				time.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			}
		};
		// Both pickers open on the time held in time; Calendar.MONTH is zero-based, as
		// DatePicker.init expects.
		datePicker.init(time.get(Calendar.YEAR),
				time.get(Calendar.MONTH), time.get(Calendar.DATE), dateListener);
		timePicker.setCurrentHour(time.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(time.get(Calendar.MINUTE));

		
		viewfipper.addView(mMenuView);
		// 6000 * 1000 ms is 6,000,000 ms, one flip every 100 minutes; the flipper holds a single
		// child.
		viewfipper.setFlipInterval(6000 * 1000);
		setContentView(viewfipper);

		setWidth(ViewGroup.LayoutParams.FILL_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		// Colour 0 makes the popup background fully transparent.
		ColorDrawable dw = new ColorDrawable(0);
		this.setBackgroundDrawable(dw);
		this.update();
	}
	
	/**
	 * Unlike the Activity constructors, these inflate nothing and leave every view field unset.
	 */
	public ClubPickYMDHMDateTime(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ClubPickYMDHMDateTime(Context context, AttributeSet attrs,
								 int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * 设置日期的可选范围
	 */
	@SuppressLint("NewApi")
	private void setInitialDate(String initialDate) {
		boolean isKitKat = (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB);
		
		if (!isKitKat) {
			// 选择时间的时候，不能早于当前时间
			datePicker.setMinDate(time.getTimeInMillis());
			// 选择时间的时候，不能晚于当前时间7天
			long maxTimeInMillis = time.getTimeInMillis() + 604800000L;
			// Seven days is 7 × 24 × 3600 × 1000 = 604800000 ms; the picker is limited from time's
			// value up to that far ahead.
			datePicker.setMaxDate(maxTimeInMillis);
		}
	}

	/**
	 * Runs the Activity constructor, then sets the title text.
	 */
	public ClubPickYMDHMDateTime(Activity context, String string) {
		this(context);
		tvTitle.setText(string);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.pick_ymdhm_datetime_btn_ok:
			{
				// Focus is cleared so a value still being typed into a picker is committed before
				// it is read.
				datePicker.clearFocus();
				timePicker.clearFocus();
				
				time.set(Calendar.YEAR, datePicker.getYear());
				time.set(Calendar.MONTH, datePicker.getMonth());
				time.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
				
				time.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
				time.set(Calendar.MINUTE, timePicker.getCurrentMinute());
				
				Calendar c = Calendar.getInstance(Locale.CHINA);
				// Up to one day in the past is accepted: 86400000 ms is 24 hours, so 23 hours ago
				// passes while 25 hours ago shows a toast and keeps the popup open.
				if (time.getTimeInMillis() < (c.getTimeInMillis() - 86400000L)) {
					WCApplication.showToast("该时间已过");
					break;
				}
				// More than 604800000 ms (7 days) ahead is refused; exactly 7 days passes, since
				// the test is strictly greater.
				if ((time.getTimeInMillis() - c.getTimeInMillis()) > 604800000L) {
					WCApplication.showToast("需在7天以内");
					break;
				}
				
				// The result is handed on only through this GlobalUtils field; cancel leaves it
				// unchanged.
				GlobalUtils.getInstance().strDateTimeTmpForChoose = format.format(time.getTime());
				
				this.dismiss();
				break;
			}
			// Any other view, here the cancel button, closes the popup without writing a result.
			default:
			{
				this.dismiss();
				break;
			}
		}
	}

	/**
	 * The date range is set before showing, so the picker opens already limited; the popup docks
	 * at the bottom with no offset.
	 */
	public void showAtLocation(View parent, String initialDate) {
		this.setInitialDate(initialDate);
		this.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
	}

	@Override
	public void showAtLocation(View parent, int gravity, int x, int y) {
		super.showAtLocation(parent, gravity, x, y);
		// The flipper restarts on each show; the String overload also ends here.
		viewfipper.startFlipping();
	}

}
