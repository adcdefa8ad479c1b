package com.lanlaren.wisecity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanlaren.wisecity.activity.base.SplashActivity;
import com.lanlaren.wisecity.model.item.GWeather;
import com.lanlaren.wisecity.model.item.WCBanner;
import com.lanlaren.wisecity.model.item.WCRegion;
import com.lanlaren.wisecity.model.item.WCUser;
import com.lanlaren.wisecity.net.NetworkChangeReceiver;
import com.lanlaren.wisecity.net.utils.HttpConnectionService;
import com.lanlaren.wisecity.server.BackendServer;
import com.lanlaren.wisecity.utils.FastClickUtil;
import com.lanlaren.wisecity.utils.GlobalUtils;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.rules.TestRule;
import org.junit.runners.model.Statement;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Shared by the tests and the start: the backend stand-in, the bound HTTP service, waiting, screenshots. */
public final class AppTestSupport {

	private static BackendServer server;

	/** Starts the backend stand-in once (per Robolectric sandbox) and points the app at it. */
	public static synchronized BackendServer server() throws Exception {
		if (server == null) {
			server = new BackendServer();
			server.start();
		}
		System.setProperty(GlobalUtils.SERVER_URL_PROPERTY, server.getBaseUrl());
		return server;
	}

	/**
	 * As a new start of the app, once the work still running in it has finished. The app's statics outlive a test in Robolectric's class loader while
	 * the clock starts again: FastClickUtil's last tap, the user, region, banner and weather read, the
	 * network state, the chat screen's opener, the last WeChat pay request and the WeChat identity are
	 * put back as at a start, and the server setting names this class loader's backend stand-in.
	 */
	public static void freshStart() throws Exception {
		finishAppWork();
		resetTapGuard();
		WCUser.clearCacheUser();
		WCRegion.purgeInstance();
		WCBanner.purgeBanner();
		GWeather.purgeWeather();
		NetworkChangeReceiver.networkIsAvailable = true;
		ConversationActivity.fromType = 0;
		WXAPIFactory.lastPayReq = null;
		System.clearProperty("wisecity.wechat.identity");
		server();
	}

	/**
	 * For each test class (as its @Rule): once a test has ended, passed or failed, the work it started
	 * in the app finishes and its callbacks run within that test, so no reply lands in a later test.
	 */
	public static TestRule appWorkFinishes() {
		return (test, description) -> new Statement() {
			@Override
			public void evaluate() throws Throwable {
				try {
					test.evaluate();
				} catch (Throwable failure) {
					try {
						finishAppWork();
					} catch (Throwable late) {
						failure.addSuppressed(late);
					}
					throw failure;
				}
				finishAppWork();
			}
		};
	}

	/**
	 * Runs the main looper until, twice in a row, no other thread runs the app's code or an AsyncTask
	 * (request threads, AsyncTasks, loaders, uploads, cache writes) and what they posted has run; at most 30 s.
	 */
	public static void finishAppWork() throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		for (int quiet = 0;; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
			List<String> running = appWorkRunning();
			quiet = running.isEmpty() ? quiet + 1 : 0;
			if (quiet == 2) return;
			assertTrue("app work still running: " + running, running.isEmpty() || System.currentTimeMillis() < end);
		}
	}

	/** The other threads now in the app's code (the backend stand-in's aside) or in an AsyncTask, with the frame. */
	private static List<String> appWorkRunning() {
		List<String> running = new ArrayList<>();
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			if (thread.getKey() == Thread.currentThread()) continue;
			for (StackTraceElement frame : thread.getValue()) {
				String cls = frame.getClassName();
				if (cls.startsWith("android.os.AsyncTask")
						|| cls.startsWith("com.lanlaren.wisecity.") && !cls.startsWith("com.lanlaren.wisecity.server.")) {
					running.add(thread.getKey().getName() + " at " + frame);
					break;
				}
			}
		}
		return running;
	}

	/** FastClickUtil has seen no tap yet (an earlier test's tap time is not of this test's clock). */
	public static void resetTapGuard() throws Exception {
		Field last = FastClickUtil.class.getDeclaredField("lastClickTime");
		last.setAccessible(true);
		last.setLong(null, -500);
	}

	/** Stores a row of the test's own on the backend stand-in: the table, then key, value, key, value ...; returns its id. */
	public static int addRow(String table, Object... keysAndValues) throws Exception {
		Map<String, Object> fields = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) fields.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return server().add(table, fields);
	}

	/** What the backend stand-in now stores in the table. */
	public static List<Map<String, Object>> storedRows(String table) {
		try {
			return server().rows(table);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Hands bindService the service's own binder, as Android does. */
	public static void bindHttpService() {
		HttpConnectionService service = Robolectric.buildService(HttpConnectionService.class).create().get();
		ComponentName name = new ComponentName(RuntimeEnvironment.getApplication(), HttpConnectionService.class);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(name,
				service.onBind(new Intent()));
	}

	/** Runs the main looper until the condition holds (requests answer from background threads). */
	public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			Thread.sleep(20);
		}
		assertTrue("timed out waiting", condition.getAsBoolean());
	}

	/** Lets a second pass on the main looper: the app's 500 ms double-tap guard passes and posted work runs. */
	public static void idleOneSecond() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** A tap on the view once the double-tap guard has passed, then what it posted runs; true if the view handled it. */
	public static boolean tap(View view) {
		idleOneSecond();
		boolean handled = view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return handled;
	}

	/** The text of the TextView with this id under root. */
	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The text of the TextView with this id on the screen. */
	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Types the text into the EditText with this id on the screen. */
	public static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** The screen the activity started next (once what was posted has run), set up with the Intent the app built. */
	public static <T extends Activity> T nextScreen(Activity from, Class<T> cls) {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Draws the activity's window into target/screenshots/NAME.png. */
	public static void screenshot(Activity activity, String name) throws Exception {
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File dir = new File("target/screenshots");
		dir.mkdirs();
		try (OutputStream os = new FileOutputStream(new File(dir, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
	}

	/** A picture file as a camera or the gallery leaves it: a PNG of one colour in the app's cache directory. */
	public static File pictureFile(String name, int color) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".png");
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (OutputStream os = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		return file;
	}

	/** A picture in the phone's gallery: a PNG of one colour, as its row in the media store the album picker answers with. */
	public static Uri galleryPicture(String name, int color) throws Exception {
		File file = pictureFile(name, color);
		mediaStore();
		Uri row = RuntimeEnvironment.getApplication().getContentResolver()
				.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
		MediaStoreRows.FILES.put(row, file.getAbsolutePath());
		return row;
	}

	/** Puts Android's media store (authority "media") in place for the gallery and camera screens. */
	public static void mediaStore() {
		Robolectric.setupContentProvider(MediaStoreRows.class, MediaStore.AUTHORITY);
	}

	/** Android's media store as the gallery and camera screens use it: a row per insert, each naming its picture file (DATA). */
	public static class MediaStoreRows extends ContentProvider {
		static final Map<Uri, String> FILES = new HashMap<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			Uri row = ContentUris.withAppendedId(uri, FILES.size() + 1);
			FILES.put(row, "");
			return row;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA });
			if (FILES.containsKey(uri)) c.addRow(new Object[] { ContentUris.parseId(uri), FILES.get(uri) });
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** The start: backend stand-in, SplashActivity, then MainTabActivity set up with the Intent the splash built. */
	public static ActivityController<MainTabActivity> startMainTab() throws Exception {
		server();
		bindHttpService();
		SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainTabActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(MainTabActivity.class, next).setup();
	}

	/** Logs in through the app's own login screen (WCLoginActivity) and waits until the user is kept. */
	public static WCLoginActivity login(String phone, String password) throws Exception {
		server();
		bindHttpService();
		WCLoginActivity login = Robolectric.buildActivity(WCLoginActivity.class).setup().get();
		idleOneSecond(); // past the tap guard of an earlier tap
		type(login, R.id.login_et_phonenum, phone);
		type(login, R.id.login_et_code, password);
		login.findViewById(R.id.login_btn_dologin).performClick();
		waitUntil(() -> WCUser.user().isLogon());
		return login;
	}
}
