/*
 * Draws a multi-day temperature chart with one line of daytime highs and one of night lows, each
 * point marked by a dot, its value in degrees and a weather icon above it. Data comes through
 * setTemperature, which pulls the lists and the temperature range from the GWeather singleton,
 * checks them, decodes the icons and asks for a redraw. onDraw then recomputes the column x
 * centres from the current width and the pixels per degree from the height and range, and
 * getTemperatureY maps each value to a y position. Until valid data arrives, the temperature lists
 * are empty and no points are plotted.
 */
package com.lanlaren.wisecity.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.lanlaren.wisecity.R;
import com.lanlaren.wisecity.model.item.GWeather;
import com.lanlaren.wisecity.utils.SystemUtil;

import java.util.ArrayList;
import java.util.List;

public class GWeatherTrendView extends View {
	private int mWidth;
	private int mHeight;
	private Paint mPointPaint;
	private Paint mLinePaint1;
	private Paint mLinePaint2;
	private Paint mTextPaint;

	/**
	 * 上下内间距
	 */
	private float topOrBottomSpace = SystemUtil.dip2px(10);
	/**
	 * 天气图像高度
	 */
	private float imgHeight;
	/**
	 * 字高
	 */
	private float fontHeight;
	/**
	 * 天气图
	 */
	private Bitmap[] topBitmaps;
	/**
	 * Night icons, index-aligned with lowImgs; like topBitmaps and x, the array has seven slots,
	 * which bounds how many days can be drawn.
	 */
	private Bitmap[] lowBitmaps;
	/**
	 * 每天的温度
	 */
	private List<Integer> topTemperatures;
	/**
	 * Night lows, index-aligned with topTemperatures and with the x centres.
	 */
	private List<Integer> lowTemperatures;
	/**
	 * 白天天气标识
	 */
	private List<Integer> topImgs;
	/**
	 * 晚上天气标识
	 */
	private List<Integer> lowImgs;
	/**
	 * 最高温度
	 */
	private int maxTemperature;
	/**
	 * 最低温度
	 */
	private int minTemperature;

	/**
	 * 上下文对象
	 */
	private Context context;

	/**
	 * 每天温度的中心点坐标
	 */
	private int[] x = new int[7];
	/**
	 * 每度所占屏幕像素值
	 */
	private double verticalSpace;

	public GWeatherTrendView(Context context) {
		super(context);
		this.context = context;

		init();
	}

	public GWeatherTrendView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		init();
	}

	/**
	 * The temperature lists start empty so that onDraw's loops draw nothing before data arrives;
	 * the line paints are red for highs and yellow for lows, and the dots and centred labels are
	 * white.
	 */
	private void init() {
		topBitmaps = new Bitmap[7];
		lowBitmaps = new Bitmap[7];
		topTemperatures = new ArrayList<Integer>();
		lowTemperatures = new ArrayList<Integer>();

		mPointPaint = new Paint();
		mPointPaint.setAntiAlias(true);// 抗锯齿
		mPointPaint.setColor(Color.WHITE);

		mLinePaint1 = new Paint();
		mLinePaint1.setColor(Color.RED);
		mLinePaint1.setAntiAlias(true);// 抗锯齿
		mLinePaint1.setStrokeWidth(4);
		mLinePaint1.setStyle(Paint.Style.FILL);
		mLinePaint2 = new Paint();
		mLinePaint2.setColor(Color.YELLOW);
		mLinePaint2.setAntiAlias(true);// 抗锯齿
		mLinePaint2.setStrokeWidth(4);
		mLinePaint2.setStyle(Paint.Style.FILL);
		mTextPaint = new Paint();
		mTextPaint.setAntiAlias(true);
		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setTextSize(25);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
	}

	/**
	 * Each getter on the GWeather singleton is called once, and the values take effect only if
	 * they pass the checks in the private overload.
	 */
	public void setTemperature() {
		setTemperature(GWeather.weather().getTopTemperatures(), GWeather
				.weather().getLowTemperatures(), GWeather.weather()
				.getTopImgs(), GWeather.weather().getLowImgs(), GWeather
				.weather().getMaxTemperature(), GWeather.weather()
				.getMinTemperature());
	}

	private void setTemperature(List<Integer> topTempsT,
			List<Integer> lowTempsT, List<Integer> topImgsT,
			List<Integer> lowImgsT, int maxTempT, int minTempT) {
		// Data is accepted only if no list is null, all four lists have the same length and there
		// are at least two days; otherwise the previous data and icons stay in place.
		if (topTempsT != null && lowTempsT != null && topImgsT != null
				&& lowImgsT != null && topTempsT.size() == lowTempsT.size()
				&& topImgsT.size() == lowImgsT.size()
				&& topTempsT.size() == topImgsT.size() && topTempsT.size() >= 2) {
			topTemperatures = topTempsT;
			lowTemperatures = lowTempsT;
			topImgs = topImgsT;
			lowImgs = lowImgsT;
			// Icons are decoded here, once per accepted update, rather than on every draw.
			setBitmap();
			maxTemperature = maxTempT;
			minTemperature = minTempT;

			// postInvalidate schedules onDraw and may be called from a thread other than the UI
			// thread.
			postInvalidate();
		}
	}

	/**
	 * 计算出每天温度点的x坐标
	 */
	private void resetXs() {
		// The width is split into equal columns and each centre is taken: with width 700 and seven
		// days, x[i] = 700 * (2i + 1) / 14 gives 50, 150, ... 650, with integer division
		// truncating.
		int total = topTemperatures.size();
		for (int i = 0; i < total; i++) {
			x[i] = mWidth * (i * 2 + 1) / (total * 2);
		}
	}

	/**
	 * 设置天气图像
	 */
	private void setBitmap() {
		// topBitmaps[i] belongs to the same day as x[i] and topTemperatures.get(i).
		for (int i = 0; i < topImgs.size(); i++) {
			topBitmaps[i] = getDayImgWithImgId(topImgs.get(i));
		}
		for (int i = 0; i < lowImgs.size(); i++) {
			lowBitmaps[i] = getNightImgWithImgId(lowImgs.get(i));
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The size is read on every draw, so the x centres and scale follow any resize.
		mWidth = this.getWidth();
		mHeight = this.getHeight();

		resetXs();

		float radius = 8f;
		// imgHeight is a fixed 50 px used only for spacing; the icons themselves are drawn at
		// their decoded size.
		imgHeight = 50f;

		Paint.FontMetrics fm = mTextPaint.getFontMetrics();// 获取字体度量对象
		// Full line height of the 25 px label text, from the top to the bottom of the font
		// metrics.
		fontHeight = fm.bottom - fm.top;

		// Pixels per degree is the height left after both paddings, one icon and one text line,
		// spread over the range. With height 300, padding 20, icon 50, text 30 and a range of 10
		// to 30 degrees, that is (300 - 40 - 50 - 30) / 20 = 9 px per degree.
		verticalSpace = (mHeight - topOrBottomSpace * 2 - imgHeight - fontHeight)
				/ (1.0 * maxTemperature - minTemperature);

		float curTempeY;
		for (int i = 0; i < topTemperatures.size(); i++) {
			curTempeY = getTemperatureY(topTemperatures.get(i));
			// Each point except the last is joined by a line to the next day's point.
			if (i != topTemperatures.size() - 1) {
				canvas.drawLine(x[i], curTempeY, x[i + 1],
						getTemperatureY(topTemperatures.get(i + 1)),
						mLinePaint1);
			}

			canvas.drawCircle(x[i], curTempeY, radius, mPointPaint);
			// The label baseline sits 0.7 of a text line above the dot. The icon goes above the
			// label, centred on x[i] and raised by one text line plus 1.2 times its own height.
			canvas.drawText(String.valueOf(topTemperatures.get(i)) + "°", x[i],
					curTempeY - 0.7f * fontHeight, mTextPaint);// 在点的上方显示文字
			// 白天
			canvas.drawBitmap(topBitmaps[i], x[i] - topBitmaps[i].getWidth()
					/ 2, curTempeY - fontHeight - topBitmaps[i].getHeight()
					* 1.2f, null);
		}
		// Night lows use the same layout as the highs, with the yellow paint for the connecting
		// lines.
		for (int i = 0; i < lowTemperatures.size(); i++) {
			curTempeY = getTemperatureY(lowTemperatures.get(i));
			if (i != lowTemperatures.size() - 1) {
				canvas.drawLine(x[i], curTempeY, x[i + 1],
						getTemperatureY(lowTemperatures.get(i + 1)),
						mLinePaint2);
			}

			canvas.drawCircle(x[i], curTempeY, radius, mPointPaint);
			canvas.drawText(String.valueOf(lowTemperatures.get(i)) + "°", x[i],
					curTempeY - 0.7f * fontHeight, mTextPaint);// 在点的上方显示文字
			// 晚上
			canvas.drawBitmap(lowBitmaps[i], x[i] - lowBitmaps[i].getWidth()
					/ 2, curTempeY - fontHeight - lowBitmaps[i].getHeight()
					* 1.2f, null);
		}
	}

	/**
	 * 获取温度点的Y值
	 */
	private float getTemperatureY(int curTempe) {
		// Warmer values sit higher: the maximum lands just below the top padding, icon and text
		// space, and each degree below it adds verticalSpace. Continuing the example, 30 degrees
		// maps to 20 + 50 + 30 = 100 and 10 degrees maps to 100 + 20 * 9 = 280, leaving the bottom
		// padding free.
		return (float) (topOrBottomSpace + imgHeight + fontHeight + (maxTemperature - curTempe)
				* verticalSpace);
	}

	private Bitmap getDayImgWithImgId(int imgId) {
		// Ids 0 to 32 pick the matching day icon; any other id keeps the d0 default.
		int drawableId = R.drawable.d0;
		switch (imgId) {
		case 0:
			drawableId = R.drawable.d0;
			break;
		case 1:
			drawableId = R.drawable.d1;
			break;
		case 2:
			drawableId = R.drawable.d2;
			break;
		case 3:
			drawableId = R.drawable.d3;
			break;
		case 4:
			drawableId = R.drawable.d4;
			break;
		case 5:
			drawableId = R.drawable.d5;
			break;
		case 6:
			drawableId = R.drawable.d6;
			break;
		case 7:
			drawableId = R.drawable.d7;
			break;
		case 8:
			drawableId = R.drawable.d8;
			break;
		case 9:
			drawableId = R.drawable.d9;
			break;
		case 10:
			drawableId = R.drawable.d10;
			break;
		case 11:
			drawableId = R.drawable.d11;
			break;
		case 12:
			drawableId = R.drawable.d12;
			break;
		case 13:
			drawableId = R.drawable.d13;
			break;
		case 14:
			drawableId = R.drawable.d14;
			break;
		case 15:
			drawableId = R.drawable.d15;
			break;
		case 16:
			drawableId = R.drawable.d16;
			break;
		case 17:
			drawableId = R.drawable.d17;
			break;
		case 18:
			drawableId = R.drawable.d18;
			break;
		case 19:
			drawableId = R.drawable.d19;
			break;
		case 20:
			drawableId = R.drawable.d20;
			break;
		case 21:
			drawableId = R.drawable.d21;
			break;
		case 22:
			drawableId = R.drawable.d22;
			break;
		case 23:
			drawableId = R.drawable.d23;
			break;
		case 24:
			drawableId = R.drawable.d24;
			break;
		case 25:
			drawableId = R.drawable.d25;
			break;
		case 26:
			drawableId = R.drawable.d26;
			break;
		case 27:
			drawableId = R.drawable.d27;
			break;
		case 28:
			drawableId = R.drawable.d28;
			break;
		case 29:
			drawableId = R.drawable.d29;
			break;
		case 30:
			drawableId = R.drawable.d30;
			break;
		case 31:
			drawableId = R.drawable.d31;
			break;
		case 32:
			drawableId = R.drawable.d32;
			break;
		}
		// A new bitmap is decoded from resources on each call.
		return BitmapFactory.decodeResource(context.getResources(), drawableId);
	}

	private Bitmap getNightImgWithImgId(int imgId) {
		// Same mapping for night icons, with n0 as the default for ids outside 0 to 32.
		int drawableId = R.drawable.n0;
		switch (imgId) {
		case 0:
			drawableId = R.drawable.n0;
			break;
		case 1:
			drawableId = R.drawable.n1;
			break;
		case 2:
			drawableId = R.drawable.n2;
			break;
		case 3:
			drawableId = R.drawable.n3;
			break;
		case 4:
			drawableId = R.drawable.n4;
			break;
		case 5:
			drawableId = R.drawable.n5;
			break;
		case 6:
			drawableId = R.drawable.n6;
			break;
		case 7:
			drawableId = R.drawable.n7;
			break;
		case 8:
			drawableId = R.drawable.n8;
			break;
		case 9:
			drawableId = R.drawable.n9;
			break;
		case 10:
			drawableId = R.drawable.n10;
			break;
		case 11:
			drawableId = R.drawable.n11;
			break;
		case 12:
			drawableId = R.drawable.n12;
			break;
		case 13:
			drawableId = R.drawable.n13;
			break;
		case 14:
			drawableId = R.drawable.n14;
			break;
		case 15:
			drawableId = R.drawable.n15;
			break;
		case 16:
			drawableId = R.drawable.n16;
			break;
		case 17:
			drawableId = R.drawable.n17;
			break;
		case 18:
			drawableId = R.drawable.n18;
			break;
		case 19:
			drawableId = R.drawable.n19;
			break;
		case 20:
			drawableId = R.drawable.n20;
			break;
		case 21:
			drawableId = R.drawable.n21;
			break;
		case 22:
			drawableId = R.drawable.n22;
			break;
		case 23:
			drawableId = R.drawable.n23;
			break;
		case 24:
			drawableId = R.drawable.n24;
			break;
		case 25:
			drawableId = R.drawable.n25;
			break;
		case 26:
			drawableId = R.drawable.n26;
			break;
		case 27:
			drawableId = R.drawable.n27;
			break;
		case 28:
			drawableId = R.drawable.n28;
			break;
		case 29:
			drawableId = R.drawable.n29;
			break;
		case 30:
			drawableId = R.drawable.n30;
			break;
		case 31:
			drawableId = R.drawable.n31;
			break;
		case 32:
			drawableId = R.drawable.n32;
			break;
		}
		return BitmapFactory.decodeResource(context.getResources(), drawableId);
	}
}
