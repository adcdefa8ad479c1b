/*
 * Shows the weather for the current region on a two-page ViewPager: a page for today's conditions
 * and a page with a seven-column trend. onCreate finds every widget, renders whatever the object
 * returned by GWeather.weather() already holds, then starts a WeatherTask that calls getData() off
 * the UI thread and renders again when it finishes. A progress dialog is shown for the length of
 * each load. refreshDataShown switches between the pager and a tap-to-reload error panel,
 * depending on whether weather info is present. finish cancels any load and, when the screen was
 * opened from a notification, brings MainTabActivity back to the front.
 */
package com.lanlaren.wisecity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlaren.wisecity.adapter.WeatherAdapter;
import com.lanlaren.wisecity.model.item.GWeather;
import com.lanlaren.wisecity.model.item.GWeatherFutureItem;
import com.lanlaren.wisecity.model.item.WCRegion;
import com.lanlaren.wisecity.utils.Constants;
import com.lanlaren.wisecity.utils.DateLunarUtil;
import com.lanlaren.wisecity.utils.DateUtil;
import com.lanlaren.wisecity.utils.DialogUtils;
import com.lanlaren.wisecity.utils.GLog;
import com.lanlaren.wisecity.utils.GlobalUtils;
import com.lanlaren.wisecity.view.GWeatherTrendView;

import java.util.ArrayList;
import java.util.List;

public class WeatherActivity extends Activity {
	private final String TAG = "WeatherActivity";

    /**
     * Shown in place of the pager when there is no weather info; tapping it starts a new load.
     */
    private RelativeLayout netErrorRelativeLayout;
    
    //是否从点击通知而来
    private boolean fromNotificationClicked = false;

    /**
     * Holds the pages in adapter order. layout2 (trend) is added first, so pager index 0 is the
     * trend page and index 1 is the today page.
     */
    private List<View> mListViews;
    private LayoutInflater mInflater;
    private WeatherAdapter myAdapter;
    public ViewPager myViewPager;
    private View layout1 = null;
    private View layout2 = null;

    //------------------------------------------------------------------//
    //                  loading thread
    //------------------------------------------------------------------//
    private WeatherTask curNetTask = null;
    /**
     * The Integer parameter and progress types go unused. The result is the code returned by
     * GWeather.weather().getData(), and a negative value counts as a failure.
     */
    private class WeatherTask extends AsyncTask<Integer, Integer, Integer>
    {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the background work, so the dialog is visible while
            // getData() runs.
            showPd(true);
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            // Runs off the UI thread; the code it returns is passed to onPostExecute on the UI
            // thread.
            return GWeather.weather().getData();
        }

        @Override
        protected void onPostExecute(Integer result) {
            showPd(false);
            // A failure only adds a toast. The refresh below still runs, so info already held
            // stays on screen, and with none the error panel appears.
            if (result < 0) {
                WCApplication.showToast("加载失败");
            }
            refreshDataShown();
        }
    }

    //------------------------------------------------------------------//
    //                  页面一
    //------------------------------------------------------------------//
    private TextView page1TextViewCurDate;
    private TextView page1TextViewPublishTime;
    private TextView page1TextViewTemp;
    private TextView page1TextViewWeatherDesc;
    private TextView page1TextViewHotCold;
    private TextView page1TextViewHumidity;
    private TextView page1TextViewWind;
    private TextView page1TextViewSunrise1;
    private TextView page1TextViewSunrise2;
    private TextView page1TextViewSunset1;
    private TextView page1TextViewSunset2;
    //------------------------------------------------------------------//
    //                  页面二
    //------------------------------------------------------------------//
    private GWeatherTrendView trendView;

    /**
     * One slot per forecast column. initPage2 fills slots 0 to 6, and refreshDataShownForPage2
     * pairs slot i with future item i.
     */
    private TextView[] trendTopWeekTextViews = new TextView[7];
    private TextView[] trendTopWeatherTextViews = new TextView[7];
    private TextView[] trendBottomWeatherTextViews = new TextView[7];
    private TextView[] trendBottomDayTextViews = new TextView[7];

    /**
     * Validity depends only on getInfo(). The future list is checked separately inside
     * refreshDataShownForPage2.
     */
    private void refreshDataShown() {
        boolean isValidWeatherData = false;
        if(GWeather.weather() != null && GWeather.weather().getInfo() != null) {
            isValidWeatherData = true;
        }
        if (isValidWeatherData) {
            netErrorRelativeLayout.setVisibility(View.GONE);
            myViewPager.setVisibility(View.VISIBLE);

            refreshDataShownForPage1();
            refreshDataShownForPage2();
        } else {
            myViewPager.setVisibility(View.GONE);
            netErrorRelativeLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Repeats the info null check so that it also holds when called on its own. It reads all
     * fields from the same GWeather.weather().getInfo() object.
     */
    private void refreshDataShownForPage1() {
        if(GWeather.weather() != null && GWeather.weather().getInfo() != null) {
            page1TextViewPublishTime.setText(GWeather.weather().getInfo().getPublish_time()+"发布");
            page1TextViewTemp.setText(""+GWeather.weather().getInfo().getTemp());
            page1TextViewWeatherDesc.setText(GWeather.weather().getInfo().getWeather());
            // The two temperatures are joined as given, so temperature1 "20" and temperature2 "28"
            // show as "20°C / 28°C".
            page1TextViewHotCold.setText(GWeather.weather().getInfo().getTemperature1()+"°C / "+GWeather.weather().getInfo().getTemperature2()+"°C");
            page1TextViewHumidity.setText("湿度"+GWeather.weather().getInfo().getHumidity());
            // Wind direction and strength are concatenated with no separator between them.
            page1TextViewWind.setText(GWeather.weather().getInfo().getWind_direction() + GWeather.weather().getInfo().getWind_strength());
            // The date comes from DateLunarUtil, not from the weather data, so it reflects the
            // device's current date rather than the publish time.
            page1TextViewCurDate.setText(""+ DateLunarUtil.weatherDisplay());
            page1TextViewSunrise1.setText(GWeather.weather().getInfo().getSunrise1());
            page1TextViewSunset1.setText(GWeather.weather().getInfo().getSunset1());
            page1TextViewSunrise2.setText(GWeather.weather().getInfo().getSunrise2());
            page1TextViewSunset2.setText(GWeather.weather().getInfo().getSunset2());
        }
    }

    /**
     * The trend view is updated before the check below, so it runs even when the futures are
     * missing.
     */
    private void refreshDataShownForPage2() {
        //用于显示温度
        trendView.setTemperature();
        // Needs at least two future items. With fewer, or with no futures, the seven columns keep
        // whatever text and visibility they had before.
        if(GWeather.weather() != null && GWeather.weather().getFutures() != null && GWeather.weather().getFutures().size()>=2) {
            String[] weeks = DateUtil.weatherGenerateWeeksTitle();
            String[] days = DateUtil.weatherGenerateDaysTitle();
            // Columns past the end of the future list are hidden. For example, with 5 futures,
            // columns 0 to 4 are shown and filled while columns 5 and 6 are set to GONE. weeks and
            // days must hold an entry for every shown column, because they are indexed by i.
            for(int i=0; i<7; i++) {
                if(i<GWeather.weather().getFutures().size()) {
                    trendTopWeekTextViews[i].setVisibility(View.VISIBLE);
                    trendTopWeatherTextViews[i].setVisibility(View.VISIBLE);
                    trendBottomWeatherTextViews[i].setVisibility(View.VISIBLE);
                    trendBottomDayTextViews[i].setVisibility(View.VISIBLE);

                    GWeatherFutureItem item = GWeather.weather().getFutures().get(i);
                    trendTopWeekTextViews[i].setText(weeks[i]);
                    trendTopWeatherTextViews[i].setText(item.getWeather1());
                    trendBottomWeatherTextViews[i].setText(item.getWeather2());
                    trendBottomDayTextViews[i].setText(days[i]);
                } else {
                    trendTopWeekTextViews[i].setVisibility(View.GONE);
                    trendTopWeatherTextViews[i].setVisibility(View.GONE);
                    trendBottomWeatherTextViews[i].setVisibility(View.GONE);
                    trendBottomDayTextViews[i].setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Must run after setContentView and the custom title are set, because it looks up the title
     * bar and content views. initPage has to come before initPage1 and initPage2, since those
     * search inside layout1 and layout2, which initPage inflates.
     */
    private void getAllWidgets() {
        Button btn;
        ImageButton imageButton;
        TextView tv;

        //返回按钮
        imageButton = (ImageButton)findViewById(R.id.nav_title_weather_left_btn_back);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WeatherActivity.this.finish();
            }
        });
        //标题
        tv = (TextView)findViewById(R.id.nav_title_weather_textview_title);
        // Falls back to a generic title when no current region is set; otherwise the region's show
        // name is followed by the weather suffix.
        if ( WCRegion.instance().getCurrentRegionItem() == null ) {
            tv.setText("天气预报");
        } else {
            tv.setText(Constants.VALID_STRING(WCRegion.instance().getCurrentRegionItem().getShowname())+"天气");
        }

        //刷新按钮
        btn = (Button)findViewById(R.id.nav_title_weather_right_refresh);
        // The refresh button and the error panel both go through startLoadDataFromNet, which
        // cancels any earlier task before starting a new one.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadDataFromNet();
            }
        });

        netErrorRelativeLayout = (RelativeLayout)findViewById(R.id.no_net_click_to_reload_relativelayout_main);
        // Starts hidden; refreshDataShown decides its visibility once data has been checked.
        netErrorRelativeLayout.setVisibility(View.GONE);

        netErrorRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startLoadDataFromNet();
            }
        });

        //---------------------------------------------//
        //     两个页面
        //---------------------------------------------//
        initPage();

        //页面一
        initPage1();

        //页面二
        initPage2();
    }

    /**
     * Searches layout1 rather than the activity, because the page layouts are inflated on their
     * own and reach the screen only through the pager adapter.
     */
    private void initPage1() {
        page1TextViewPublishTime = (TextView)layout1.findViewById(R.id.weather_page1_today_textview_publish_time);
        page1TextViewTemp = (TextView)layout1.findViewById(R.id.weather_page1_today_textview_temperature);
        page1TextViewWeatherDesc = (TextView)layout1.findViewById(R.id.weather_page1_today_textview_weather);
        page1TextViewHotCold = (TextView)layout1.findViewById(R.id.weather_page1_today_textview_hot_and_cold);
        page1TextViewHumidity = (TextView)layout1.findViewById(R.id.weather_page1_today_textview_humidity);
        page1TextViewWind = (TextView)layout1.findViewById(R.id.weather_page1_today_textview_wind);
        page1TextViewCurDate = (TextView)layout1.findViewById(R.id.weather_page1_today_textview_cur_date);
        page1TextViewSunrise1 = (TextView)layout1.findViewById(R.id.weather_page1_today_textview_sunrise1);
        page1TextViewSunset1 = (TextView)layout1.findViewById(R.id.weather_page1_today_textview_sunset1);
        page1TextViewSunrise2 = (TextView)layout1.findViewById(R.id.weather_page1_today_textview_sunrise2);
        page1TextViewSunset2 = (TextView)layout1.findViewById(R.id.weather_page1_today_textview_sunset2);
    }

    /**
     * Column k (0 to 6) is bound to the view ids ending in k+1, for example slot 0 to week1,
     * weather1 and day1.
     */
    private void initPage2() {
        //趋势图
        trendView = (GWeatherTrendView)layout2.findViewById(R.id.weather_page2_trend_trendview);
        //第一列，顶部：星期
        trendTopWeekTextViews[0] = (TextView)layout2.findViewById(R.id.weather_page2_trend_top_textview_week1);
        trendTopWeekTextViews[1] = (TextView)layout2.findViewById(R.id.weather_page2_trend_top_textview_week2);
        trendTopWeekTextViews[2] = (TextView)layout2.findViewById(R.id.weather_page2_trend_top_textview_week3);
        trendTopWeekTextViews[3] = (TextView)layout2.findViewById(R.id.weather_page2_trend_top_textview_week4);
        trendTopWeekTextViews[4] = (TextView)layout2.findViewById(R.id.weather_page2_trend_top_textview_week5);
        trendTopWeekTextViews[5] = (TextView)layout2.findViewById(R.id.weather_page2_trend_top_textview_week6);
        trendTopWeekTextViews[6] = (TextView)layout2.findViewById(R.id.weather_page2_trend_top_textview_week7);
        //第二列，顶部：天气文字
        trendTopWeatherTextViews[0] = (TextView)layout2.findViewById(R.id.weather_page2_trend_top_textview_weather1);
        trendTopWeatherTextViews[1] = (TextView)layout2.findViewById(R.id.weather_page2_trend_top_textview_weather2);
        trendTopWeatherTextViews[2] = (TextView)layout2.findViewById(R.id.weather_page2_trend_top_textview_weather3);
        trendTopWeatherTextViews[3] = (TextView)layout2.findViewById(R.id.weather_page2_trend_top_textview_weather4);
        trendTopWeatherTextViews[4] = (TextView)layout2.findViewById(R.id.weather_page2_trend_top_textview_weather5);
        trendTopWeatherTextViews[5] = (TextView)layout2.findViewById(R.id.weather_page2_trend_top_textview_weather6);
        trendTopWeatherTextViews[6] = (TextView)layout2.findViewById(R.id.weather_page2_trend_top_textview_weather7);
        //第三列，底部：天气文字
        trendBottomWeatherTextViews[0] = (TextView)layout2.findViewById(R.id.weather_page2_trend_bottom_textview_weather1);
        trendBottomWeatherTextViews[1] = (TextView)layout2.findViewById(R.id.weather_page2_trend_bottom_textview_weather2);
        trendBottomWeatherTextViews[2] = (TextView)layout2.findViewById(R.id.weather_page2_trend_bottom_textview_weather3);
        trendBottomWeatherTextViews[3] = (TextView)layout2.findViewById(R.id.weather_page2_trend_bottom_textview_weather4);
        trendBottomWeatherTextViews[4] = (TextView)layout2.findViewById(R.id.weather_page2_trend_bottom_textview_weather5);
        trendBottomWeatherTextViews[5] = (TextView)layout2.findViewById(R.id.weather_page2_trend_bottom_textview_weather6);
        trendBottomWeatherTextViews[6] = (TextView)layout2.findViewById(R.id.weather_page2_trend_bottom_textview_weather7);
        //第四列，底部：日期
        trendBottomDayTextViews[0] = (TextView)layout2.findViewById(R.id.weather_page2_trend_bottom_textview_day1);
        trendBottomDayTextViews[1] = (TextView)layout2.findViewById(R.id.weather_page2_trend_bottom_textview_day2);
        trendBottomDayTextViews[2] = (TextView)layout2.findViewById(R.id.weather_page2_trend_bottom_textview_day3);
        trendBottomDayTextViews[3] = (TextView)layout2.findViewById(R.id.weather_page2_trend_bottom_textview_day4);
        trendBottomDayTextViews[4] = (TextView)layout2.findViewById(R.id.weather_page2_trend_bottom_textview_day5);
        trendBottomDayTextViews[5] = (TextView)layout2.findViewById(R.id.weather_page2_trend_bottom_textview_day6);
        trendBottomDayTextViews[6] = (TextView)layout2.findViewById(R.id.weather_page2_trend_bottom_textview_day7);
    }

    /**
     * Inflates both pages with no parent and gives them to WeatherAdapter in the order of
     * mListViews. The pager's page indices depend on that order.
     */
    private void initPage() {
        mInflater = getLayoutInflater();
        layout1 = mInflater.inflate(R.layout.activity_weather_page1_today, null);
        layout2 = mInflater.inflate(R.layout.activity_weather_page2_trend, null);

        // Because of the list order, tapping the today page (index 1) moves to index 0, the trend
        // page. Tapping the trend page (index 1 in the listener below, index 0 in the list) moves
        // to the today page, so a tap always flips to the other page.
        layout1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                myViewPager.setCurrentItem(0, true);
            }
        });
        layout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                myViewPager.setCurrentItem(1, true);
            }
        });

        // The order of the add calls fixes which page sits at which index. The click listeners
        // above and setCurrentItem(0) rely on the trend page being first.
        mListViews = new ArrayList<View>();

        //注意要和下面的逻辑对应上
        mListViews.add(layout2);
        mListViews.add(layout1);

        myViewPager = (ViewPager)findViewById(R.id.weather_viewpager);
        myAdapter = new WeatherAdapter(mListViews);
        myViewPager.setAdapter(myAdapter);
        // Opens on index 0, which is the trend page.
        myViewPager.setCurrentItem(0);
        // Only logs the selected page index; scrolling events are ignored.
        myViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
                ;
            }

            @Override
            public void onPageSelected(int i) {
                GLog.d(TAG, "view pager select: "+i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
                ;
            }
        });
    }


    /**
     * The custom title needs requestWindowFeature before setContentView and setFeatureInt after
     * it. Widgets are bound next, existing data is shown at once, and the network load is started
     * last so the views it updates already exist.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_weather);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.nav_title_weather);

        Intent in = getIntent();
        if(in != null) {
            Bundle bundle = in.getExtras();
            if (bundle != null) {
                // Defaults to false when the extra is missing or there are no extras.
                fromNotificationClicked = bundle.getBoolean("fromNotificationClicked", false);
            }
        }

        getAllWidgets();


        //显示数据
        GWeather.weather();
        // Renders before the network load completes, so the user first sees either the data
        // already held or the error panel.
        refreshDataShown();

        //联网加载
        startLoadDataFromNet();
	}

	/**
	 * Only delegates; no request codes are handled here.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent result) {
		super.onActivityResult(requestCode, resultCode, result);
	}
	
	@Override 
	protected void onResume() {
		super.onResume();
		// Paired with the onPause call, using the same page name, so every resume has a matching
		// end.
		GlobalUtils.onResumeAndPageStart(this, "天气预报");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		GlobalUtils.onPauseAndPageEnd(this, "天气预报");
	}  
    
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

    @Override
    public void onBackPressed() {
        // Routes the back key through finish, so the load is cancelled and the notification check
        // also applies to back navigation.
        finish();
    }

    @Override
    public void finish() {
        // Cancels the load before leaving. cancel(false) does not interrupt a getData() call that
        // is already running.
        stopLoadDataFromNet();
        if(fromNotificationClicked) {
            GLog.d(TAG, "从点击通知而来！");
            Intent intent = new Intent();
            intent.setClass(WeatherActivity.this, MainTabActivity.class);
            // With CLEAR_TOP, if MainTabActivity is already in the task, the activities above it
            // are removed instead of a second copy being stacked.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        super.finish();
    }

    /**
     * An AsyncTask instance can execute only once, so every load creates a new WeatherTask. Only
     * the newest task is kept in curNetTask, and the earlier one is cancelled without interrupting
     * it.
     */
    private void startLoadDataFromNet() {
        if(curNetTask != null) {
            curNetTask.cancel(false);
        }
        curNetTask = new WeatherTask();
        curNetTask.execute(0);
    }

    private void stopLoadDataFromNet() {
        if(curNetTask != null) {
            curNetTask.cancel(false);
        }
    }

    //-----------------------------------------------------------------------------//
    //              转子
    //-----------------------------------------------------------------------------//
    private ProgressDialog pd = null;
    /**
     * Always dismisses and drops the current dialog first, so at most one dialog is referenced. A
     * new one is created only when enabled is true.
     */
    private void showPd(boolean enabled) {

        if(pd != null) {
            pd.dismiss();
            pd = null;
        }

        if(enabled) {
            pd = DialogUtils.getProgressDialog(this);
            // Lets the user close the dialog with back; this does not cancel the running task.
            pd.setCancelable(true);
            pd.show();
        }
    }
}
