/*
 * Base for loading data for a PullList in the background, either as a pull-down refresh or as a
 * load-more at the footer. execute runs onPreExecute on the calling thread, shows the footer
 * progress for load-more, then queues a TaskRunnable on a pool shared by every instance. The
 * runnable calls doRefresh or doGetMore, which by default both reach doInBackgroud, and posts the
 * result through the Handler to onPostExecute, which hides the header or resets the footer.
 * setList must be called before execute.
 */
package com.lanlaren.wisecity.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class OnAcceptDataListener<Result> {
	private final static int CORE_POOL_SIZE = 5;
	private final static int MAXIMUM_POOL_SIZE = 128;
	private final static int KEEP_ALIVE = 10;
	private static final BlockingQueue<Runnable> sWorkQueue = new LinkedBlockingQueue<Runnable>(
			10);
	private static final ThreadFactory sThreadFactory = new ThreadFactory() {
		private final AtomicInteger mCount = new AtomicInteger(1);

		public Thread newThread(Runnable r) {
			return new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
		}
	};
	/**
	 * Up to 5 threads run before tasks queue, and the queue holds 10; only then are extra threads
	 * started, up to 128, and beyond that ThreadPoolExecutor's default policy rejects the task
	 * with an exception. Idle extra threads end after 10 seconds.
	 */
	private static final ThreadPoolExecutor sExecutor = new ThreadPoolExecutor(
			CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS,
			sWorkQueue, sThreadFactory);
	private Context context;
	private PullList list;
	/**
	 * Handler() binds to the looper of the thread that creates the listener, so results are
	 * delivered on that thread, which must have a looper.
	 */
	private Handler handler = new Handler();

	public OnAcceptDataListener(Context context) {
		this.context = context;
	}

	public OnAcceptDataListener() {
		this(null);
	}

	protected void setList(PullList list) {
		this.list = list;
	}

	public final void execute(boolean isRefresh) {
		onPreExecute();
		if (!isRefresh) {
			list.showFooterProgress();
		}
		sExecutor.execute(new TaskRunnable(isRefresh));
	}

	protected void onPreExecute() {
	}

	protected void onCancelled() {
		Toast.makeText(context, "OnAcceptDataListener.onCancelled()",
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * By default, refresh and load-more differ only in which list element onPostExecute resets;
	 * subclasses can override either path.
	 */
	protected Result doRefresh() {
		return doRefresh(null);
	}

	protected Result doRefresh(Bundle params) {
		return doInBackgroud(params);
	}

	protected Result doGetMore() {
		return doGetMore(null);
	}

	protected Result doGetMore(Bundle params) {
		return doInBackgroud(params);
	}

	protected void onPostExecute(Result result, boolean isRefresh) {
		if (isRefresh) {
			list.hiddenHeader();
		} else {
			list.resetFooter();
		}
	}

	protected abstract Result doInBackgroud(Bundle params);

	class TaskRunnable implements Runnable {
		private boolean isRefresh;

		public TaskRunnable(boolean isRefresh) {
			this.isRefresh = isRefresh;
		}

		@Override
		public void run() {
			Result result;
			if (isRefresh) {
				result = doRefresh();
			} else {
				result = doGetMore();
			}
			final Result finalResult = result;
			// onPostExecute runs on the Handler's thread, not on the pool thread.
			handler.post(new Runnable() {

				@Override
				public void run() {
					onPostExecute(finalResult, isRefresh);
				}
			});
		}
	}
}
