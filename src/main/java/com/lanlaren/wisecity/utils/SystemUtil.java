/*
 * Reads device facts through the application context, fetched from WCApplication on every call:
 * display metrics, network state, app version and preferences. It also sends launcher shortcut
 * broadcasts. The keyboard helpers use the input method service with an EditText's window token.
 * clip crops the centred square of a bitmap into a circle or rounded square by drawing a mask
 * first and then compositing with SRC_IN. Every helper needs the application to exist, because
 * context() has no fallback.
 */
package com.lanlaren.wisecity.utils;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.lanlaren.wisecity.R;
import com.lanlaren.wisecity.WCApplication;
import com.lanlaren.wisecity.activity.base.SplashActivity;

/** Device, screen, network, keyboard and bitmap helpers on the application context. */
public class SystemUtil {

	private static Context context() {
		return WCApplication.getApplication();
	}

	private static DisplayMetrics metrics() {
		return context().getResources().getDisplayMetrics();
	}

	public static int dip2px(float dip) {
		// Adding 0.5 before the int cast rounds to the nearest pixel; for example, 10 dip at
		// density 1.5 gives 15.
		return (int) (dip * metrics().density + 0.5f);
	}

	public static int getScreenWidthIntPx() {
		return metrics().widthPixels;
	}

	public static int getScreenHeightIntPx() {
		return metrics().heightPixels;
	}

	public static int getScreenWidthInDp(Application app) {
		DisplayMetrics dm = app.getResources().getDisplayMetrics();
		// Pixels divided by density, truncated; for example, 1080 px at density 3 gives 360.
		return (int) (dm.widthPixels / dm.density);
	}

	public static int getScreenHeightInDp(Application app) {
		DisplayMetrics dm = app.getResources().getDisplayMetrics();
		return (int) (dm.heightPixels / dm.density);
	}

	private static NetworkInfo activeNetwork() {
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	/** 0 when there is no connection, else the connection's type + 1. */
	public static int getNetworkType() {
		NetworkInfo info = activeNetwork();
		// Shifting the type up by one keeps 0 free for no connection. For example, connected wifi
		// (TYPE_WIFI = 1) gives 2 and mobile (TYPE_MOBILE = 0) gives 1.
		return info == null || !info.isConnected() ? 0 : info.getType() + 1;
	}

	public static String getNetworkTypeDesc() {
		NetworkInfo info = activeNetwork();
		// Unlike getNetworkType, this does not check isConnected, so a network that is present but
		// not connected still reports a name. A non-wifi network reports its extra info, or ""
		// when there is none.
		if (info == null) return "";
		return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : StringUtils.noNull(info.getExtraInfo());
	}

	/** True when there is no usable network. */
	public static boolean checkNetworkError() {
		return getNetworkType() == 0;
	}

	public static String getIMEI() {
		// Returns Settings.Secure.ANDROID_ID, not a telephony identifier.
		return Settings.Secure.getString(context().getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	private static PackageInfo packageInfo() {
		try {
			// Any failure, an unknown package included, gives null, which the version getters turn
			// into null or 0.
			return context().getPackageManager().getPackageInfo(context().getPackageName(), 0);
		} catch (Exception e) {
			return null;
		}
	}

	public static String getAppVersion() {
		PackageInfo info = packageInfo();
		// Returns the version code as text, not the version name.
		return info == null ? null : String.valueOf(info.versionCode);
	}

	public static int getVersionCode() {
		PackageInfo info = packageInfo();
		return info == null ? 0 : info.versionCode;
	}

	public static String getVersionName() {
		PackageInfo info = packageInfo();
		return info == null ? null : info.versionName;
	}

	public static Object getObjectFromSharePreference() {
		// Returns the whole map of the default preferences typed as a plain Object, so callers
		// must cast it.
		return PreferenceManager.getDefaultSharedPreferences(context()).getAll();
	}

	public static void getSportsSelectStatus() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context());
		// Only logs how many preferences are stored, and only in debug builds.
		GLog.d("SystemUtil", "prefs: " + prefs.getAll().size());
	}

	private static Intent shortcutIntent(String action) {
		Intent shortcut = new Intent(action);
		// Install and uninstall build the same name and target, so the uninstall broadcast can
		// match the shortcut that was installed.
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, context().getString(R.string.app_name));
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_MAIN)
				.setClass(context(), SplashActivity.class).addCategory(Intent.CATEGORY_LAUNCHER));
		return shortcut;
	}

	public static void deleteShortcut() {
		context().sendBroadcast(shortcutIntent("com.android.launcher.action.UNINSTALL_SHORTCUT"));
	}

	public static void createShortcut() {
		Intent shortcut = shortcutIntent("com.android.launcher.action.INSTALL_SHORTCUT");
		// duplicate=false asks the launcher not to add a second icon when one already exists.
		shortcut.putExtra("duplicate", false);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(context(), context().getApplicationInfo().icon));
		context().sendBroadcast(shortcut);
	}

	public static void hideKeyboard(EditText editText) {
		InputMethodManager imm = (InputMethodManager) context().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the window the EditText is attached to; a detached view has no token and nothing is
		// hidden.
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	public static void showKeyboard(EditText editText) {
		// Focus is requested first, because the input method only opens for the focused view.
		editText.requestFocus();
		InputMethodManager imm = (InputMethodManager) context().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}

	private static Bitmap clip(Bitmap source, boolean circle, float radius, boolean border) {
		// The output is a square of the shorter side; for example, 400x300 gives 300x300, cut from
		// left 50, top 0.
		int size = Math.min(source.getWidth(), source.getHeight());
		Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		RectF rect = new RectF(0, 0, size, size);
		if (circle) {
			// The shape is drawn first as the destination; SRC_IN then keeps source pixels only
			// where that shape is opaque.
			canvas.drawOval(rect, paint);
		} else {
			canvas.drawRoundRect(rect, radius, radius, paint);
		}
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		int left = (source.getWidth() - size) / 2, top = (source.getHeight() - size) / 2;
		canvas.drawBitmap(source, new Rect(left, top, left + size, top + size), rect, paint);
		if (border) {
			Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
			stroke.setStyle(Paint.Style.STROKE);
			stroke.setColor(Color.WHITE);
			// The stroke grows with size, so 300 px gives 8.5 px. It is drawn with the same radius
			// as the corners.
			stroke.setStrokeWidth(size / 40f + 1);
			canvas.drawRoundRect(rect, radius, radius, stroke);
		}
		return out;
	}

	/** The largest centred circle of the bitmap. */
	public static Bitmap toCircleFromRec(Bitmap bitmap) {
		// Radius is not used for the circle, and no border is drawn.
		return clip(bitmap, true, 0, false);
	}

	/** The centred square with rounded corners, with a white border when asked. */
	public static Bitmap toSquareCornerFromRec(Bitmap bitmap, boolean withBorder) {
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		// The corner radius is an eighth of the square side, so 300 px gives 37.5.
		return clip(bitmap, false, size / 8f, withBorder);
	}
}
