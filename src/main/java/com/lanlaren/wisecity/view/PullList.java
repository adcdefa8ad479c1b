/*
 * Wraps a ListView in a RelativeLayout and adds pull-down-to-refresh and tap-to-load-more. The
 * list's touch events go to onTouch, which records the start y. While the first row is visible, a
 * pull grows the header through showHeader and setHeaderHeight. On release it either calls
 * doRefresh or collapses the header with hiddenHeader. Refresh and load-more both go through the
 * OnAcceptDataListener, which must be set first: execute(true) for refresh and execute(false) for
 * a footer click. The flags refreshing, headerShowing and doRefresh, together with firstY, are
 * shared state that setHeaderHeight and hiddenHeader keep consistent.
 */
package com.lanlaren.wisecity.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlaren.wisecity.R;

public class PullList extends RelativeLayout implements View.OnTouchListener,
        AbsListView.OnScrollListener, View.OnClickListener {

    /**
     * Drag distance in pixels at which a release triggers a refresh. It is also the header height
     * held during a refresh, the point where drag damping starts, and the negative top padding
     * given to the inflated header.
     */
    private static final int MIN_HEADER_HEIGHT = 100;

    public PullList(Context context) {
        this(context, null);
    }

    /**
     * Order matters here. listView must exist before initContainer adds the header and footer
     * containers to it, and findViews must run before setAnim because setAnim is passed ivIcon,
     * which findViews assigns.
     */
    public PullList(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        listView = new ListView(context);
        listView.setId(android.R.id.list);
        listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        initContainer(context);

        listView.setOnTouchListener(this);

        addView(listView);

        listView.setFastScrollEnabled(true);
        listView.setCacheColorHint(Color.parseColor("#EAEAEA"));
        listView.setBackgroundColor(0);
        listView.setFadingEdgeLength(0);

        findViews();
        setAnim(ivIcon);
    }

    /**
     * 初始化Container
     * 
     * @param context
     */
    private void initContainer(Context context) {
        headerContainer = new LinearLayout(context);
        footerContainer = new LinearLayout(context);
        headerContainer.setOrientation(LinearLayout.VERTICAL);
        footerContainer.setOrientation(LinearLayout.VERTICAL);
        // The header container is given a fixed height of 0, while the footer container wraps its
        // content.
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, 0);
        headerContainer.setLayoutParams(params);
        AbsListView.LayoutParams footerParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        footerContainer.setLayoutParams(footerParams);

        // getHeader and getFooter inflate with these containers as parent, so the containers must
        // be created first. The pull header and the load-more footer end up at index 0 of their
        // containers, which removeHeader(int) and removeFooter(int) rely on.
        headerContainer.addView(getHeader());
        footerContainer.addView(getFooter());
        headerContainer.setClickable(false);
        footerContainer.setClickable(false);
        headerContainer.setFocusable(false);
        footerContainer.setFocusable(false);
        listView.addHeaderView(headerContainer);
        listView.addFooterView(footerContainer);
    }

    /**
     * 初始化界面
     */
    private void findViews() {
        // Views are found by framework ids (progress, content, icon, text1), so the header and
        // footer layouts must define them. The footer's content view is a TextView, and clicking
        // it loads more.
        layoutHeaderProgres = (LinearLayout) getHeader().findViewById(
                android.R.id.progress);
        layoutHeaderContent = (LinearLayout) getHeader().findViewById(
                android.R.id.content);
        ivIcon = (ImageView) layoutHeaderContent.findViewById(android.R.id.icon);
        tvText = (TextView) layoutHeaderContent.findViewById(android.R.id.text1);

        layoutFooterProgress = (LinearLayout) getFooter().findViewById(
                android.R.id.progress);
        layoutFooterContent = (TextView) getFooter().findViewById(
                android.R.id.content);
        layoutFooterContent.setOnClickListener(this);
    }

    /**
     * 是否正在刷新
     */
    private boolean refreshing;

    /**
     * 设置是否正在刷新
     * 
     * @param showing
     */
    public void setRefreshing(boolean showing) {
        refreshing = showing;
    }

    /**
     * 获取是否正在刷新
     * 
     * @return
     */
    public boolean isRefreshing() {
        return refreshing;
    }

    /**
     * 是否显示了Header
     */
    private boolean headerShowing;

    /**
     * 是否显示了Header
     * 
     * @return true : 显示了, false: 隐藏的
     */
    public boolean isHeaderShowing() {
        return headerShowing;
    }

    /**
     * 设置是否显示Header
     * 
     * @param headerShowing
     */
    public void setHeaderShowing(boolean headerShowing) {
        this.headerShowing = headerShowing;
    }

    /**
     * 是否执行"刷新"操作
     */
    private boolean doRefresh;

    /**
     * 是否执行"刷新"操作
     * 
     * @return
     */
    public boolean isDoRefresh() {
        return doRefresh;
    }

    /**
     * 允许执行"刷新"操作
     */
    public void enableDoRefresh() {
        doRefresh = true;
    }

    /**
     * 禁止执行"刷新"操作
     */
    public void disableDoRefresh() {
        doRefresh = false;
    }

    /**
     * 显示Footer的文本信息
     */
    private TextView layoutFooterContent;
    /**
     * "获得更多"进度条
     */
    private LinearLayout layoutFooterProgress;

    /**
     * Header的文本信息
     */
    private TextView tvText;
    /**
     * 下拉刷新的图标
     */
    private ImageView ivIcon;
    /**
     * 下拉刷新的progress bar
     */
    private LinearLayout layoutHeaderProgres;
    /**
     * 下拉刷新的内容
     */
    private LinearLayout layoutHeaderContent;

    /**
     * header的容器
     */
    private LinearLayout headerContainer;

    /**
     * footer的容器
     */
    private LinearLayout footerContainer;
    /**
     * 内部索引都是基于ListView 容器不算索引
     */
    private ListView listView;
    private View footer;
    private View header;
    private LayoutInflater inflater;

    /**
     * 下拉箭头的转180°动画
     */
    private RotateAnimation mFlipAnimation;
    /**
     * 下拉箭头的转180°动画
     */
    private RotateAnimation mReverseFlipAnimation;

    /**
     * 是否允许下拉
     */
    private boolean pullDown = true;

    private Context context;

    /**
     * Empty: the pull logic does not use scroll callbacks.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * 滑动时坐标
     */
    float lastY;
    /**
     * 开始滑动时坐标
     */
    float firstY;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        // Returns true only on ACTION_UP when it refreshes or collapses a visible header, which
        // consumes the release. Every other event returns false, so the ListView still scrolls
        // normally.
        if (isPullDown()) {

            // The start y is recorded only when the press lands while the first row is visible.
            // Otherwise firstY keeps its old value, which is 0 after a reset.
            if (action == MotionEvent.ACTION_DOWN
                    && listView.getFirstVisiblePosition() == 0) {

                /*
                 * 
                 * 第一次滑动
                 */
                firstY = event.getY();

            } else if (action == MotionEvent.ACTION_MOVE
                    && isPullDown(event)) { // 如果出现下滑动作

                showHeader(event);

            } else if (action == MotionEvent.ACTION_UP) {
                /*
                 * 
                 * 滑动结束
                 */
                try {
                    if (isDoRefresh()) {
                        doRefresh();
                        return true;
                    } else if (isHeaderShowing()) {
                        hiddenHeader();
                        return true;
                    }
                } finally {
                    // Runs on every release path, including the early returns, so the next gesture
                    // starts from a cleared origin.
                    firstY = 0;
                }
            }
        }
        return false;
    }

    /**
     * Throws a RuntimeException if no listener is set. It pins the header at MIN_HEADER_HEIGHT
     * with the progress layout shown. It calls execute(true) only when not already refreshing, so
     * releases during a refresh do not send duplicate requests; hiddenHeader clears refreshing
     * again.
     */
    public void doRefresh() {
        isOnAcceptDataListenerValidate();

        // 显示刷新提示,滚动条
        setHeaderHeight(MIN_HEADER_HEIGHT);
        layoutHeaderContent.setVisibility(View.GONE);
        layoutHeaderProgres.setVisibility(View.VISIBLE);

        if (!isRefreshing()) {
            onAcceptDataListener.execute(true);
            setRefreshing(true);
        }
    }

    /**
     * Unlike doRefresh, there is no in-progress guard here: every footer click calls
     * execute(false).
     */
    public void doGetMore() {
        isOnAcceptDataListenerValidate();

        onAcceptDataListener.execute(false);
    }

    /**
     * While firstY is still 0, any positive y counts as pulling down.
     */
    private boolean isPullDown(MotionEvent event) {
        // 满足如下两个条件
        // 1. 当listView显示第一项
        // 2. 上次滑动起始距离 小于 这次滑动的距离 或 已经是显示header状态
        return listView.getFirstVisiblePosition() == 0
                && (isHeaderShowing() || firstY < event.getY());
    }

    /**
     * 显示Header
     * 
     * @param event
     * @return
     */
    public synchronized boolean showHeader(MotionEvent event) {
        final float moveY = event.getY();

        // While the header is open and the finger moves above firstY, the origin is shifted so
        // that the computed height is the current header height minus 1. For example, a 130 px
        // header with moveY 50 gives firstY -79 and a height of 129, so the header shrinks with
        // the finger instead of jumping.
        if (firstY != 0 && firstY > moveY && isHeaderShowing()) {
            // 修整一下 headerView高度，使其和当前拖动高度一致
            firstY = moveY - getHeader().getHeight() + 1;
        }
        // On the first move of a pull, the origin is placed 1 px above the finger, so the first
        // height is 1. The header then opens from nothing, showing the arrow content rather than
        // the progress bar.
        if (!isHeaderShowing()) {
            // 重置 firstY
            firstY = moveY - 1;
            // 重置下拉刷新的样式
            layoutHeaderContent.setVisibility(View.VISIBLE);
            layoutHeaderProgres.setVisibility(View.GONE);
        }
        return setHeaderHeight(moveY - firstY);
    }

    /**
     * 设置Header高度
     * 
     * @param height
     * @return
     */
    public synchronized boolean setHeaderHeight(float height) {
        // Returns false after collapsing the header when the height is 0 or less, and true
        // otherwise. Only the header view's layout height changes, not its container's.
        boolean action = false;
        if (height <= 0) {
            hiddenHeader();
        } else {
            setHeaderShowing(true);
            // At or beyond the threshold, a release will refresh and the arrow flips. Below it,
            // refresh is disabled and the arrow turns back.
            if (height >= MIN_HEADER_HEIGHT) {
                // 允许执行refresh 操作
                enableDoRefresh();

                tvText.setText("\ufffd\ufffd\ufffd\u05bc\ufffd\ufffd\ufffd\u02e2\ufffd\ufffd");

                // 设置header 转到向上方向
                turn(true);

                /*
                 * 下面计算是为了越拖越慢
                 */
                final float floatNumble = MIN_HEADER_HEIGHT;

                // Past the threshold only half of the extra drag is applied, so the header grows
                // more slowly: a 160 px drag gives 100 + 60 * 0.5 = 130 px.
                height = floatNumble + (height - MIN_HEADER_HEIGHT)
                        * (float) 0.5;

            } else {
                // 设置header 转箭头
                turn(false);

                // 不能刷新
                disableDoRefresh();

                tvText.setText("\ufffd\ufffd\ufffd\ufffd\u02e2\ufffd\ufffd");
            }
            ViewGroup.LayoutParams params = header.getLayoutParams();
            // The int cast drops the fraction, so 130.7 becomes 130.
            params.height = (int) height;
            header.setLayoutParams(params);

            listView.requestFocus();
            action = true;
        }

        return action;
    }

    /************************** 动画处理开始 **************************/

    public void setAnim(View view) {

        // The view's tag stores whether the arrow is currently flipped. It starts as false, and
        // turn reads it back as a Boolean, so setAnim must run before the first turn.
        view.setTag(false);
        mFlipAnimation = new RotateAnimation(0, 180,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);

        mFlipAnimation.setInterpolator(new LinearInterpolator());
        mFlipAnimation.setDuration(250);
        // setFillAfter keeps the arrow at its final angle after the 250 ms rotation ends, so the
        // flipped state holds while the user keeps dragging.
        mFlipAnimation.setFillAfter(true);

        mReverseFlipAnimation = new RotateAnimation(-180, 0,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);

        mReverseFlipAnimation.setInterpolator(new LinearInterpolator());
        mReverseFlipAnimation.setDuration(250);
        mReverseFlipAnimation.setFillAfter(true);
    }

    /**
     * 执行动画
     * 
     * @param inverse
     *            true = 逆向动画
     */
    public synchronized void turn(boolean inverse) {
        boolean tag = (Boolean) ivIcon.getTag();
        // Starts an animation only when the requested direction differs from the stored tag, so
        // repeated calls during one drag phase do not restart the rotation on every move.
        if (inverse != tag) {
            if (inverse) {
                ivIcon.startAnimation(mFlipAnimation);
            } else {
                ivIcon.startAnimation(mReverseFlipAnimation);
            }
            ivIcon.setTag(inverse);
        }
    }

    /************************** 动画处理结束 **************************/

    private OnAcceptDataListener<?> onAcceptDataListener;

    /**
     * 取消显示刷新内容
     */
    public void hiddenHeader() {
        // Resets all pull state at once: height 0, refreshing, doRefresh and headerShowing all
        // false, and firstY 0. This also marks a running refresh as finished, so the next
        // doRefresh can call the listener again.
        ViewGroup.LayoutParams params = header.getLayoutParams();
        params.height = 0;
        header.setLayoutParams(params);
        setRefreshing(false);
        disableDoRefresh();
        setHeaderShowing(false);
        header.requestFocus();
        firstY = 0;
    }

    public void hiddenFooter() {
        // Hides the footer with a zero height and turns off footer dividers. showFooter undoes
        // this, and resetFooter also switches the progress back to text.
        listView.setFooterDividersEnabled(false);
        ViewGroup.LayoutParams params = footer.getLayoutParams();
        params.height = 0;
        footer.setLayoutParams(params);
    }

    public void showFooter() {
        listView.setFooterDividersEnabled(true);
        ViewGroup.LayoutParams params = footer.getLayoutParams();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        footer.setLayoutParams(params);
    }

    public void showFooterProgress() {
        // INVISIBLE rather than GONE keeps the text's space, so the footer does not change height
        // while the progress shows.
        layoutFooterContent.setVisibility(View.INVISIBLE);
        layoutFooterProgress.setVisibility(View.VISIBLE);
    }

    public void resetFooter() {
        listView.setFooterDividersEnabled(true);
        ViewGroup.LayoutParams params = footer.getLayoutParams();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        footer.setLayoutParams(params);
        layoutFooterProgress.setVisibility(View.GONE);
        layoutFooterContent.setVisibility(View.VISIBLE);
    }

    public boolean isFooterShowing() {
        // True only when both the progress layout and the text are GONE.
        return layoutFooterProgress.getVisibility() == View.GONE
                && layoutFooterContent.getVisibility() == View.GONE;
    }

    public ListView getList() {
        return listView;
    }

    protected View getHeader() {
        if (header == null) {
            // Inflated once and cached. Passing the container as parent with attachToRoot false
            // gives the view LinearLayout layout params, which setHeaderHeight and hiddenHeader
            // later edit.
            header = inflater.inflate(R.layout.listview_header, headerContainer, false);
            // Top padding of -MIN_HEADER_HEIGHT shifts the header content up by the refresh
            // threshold.
            header.setPadding(0, -1 * MIN_HEADER_HEIGHT, 0, 0);
        }
        return header;
    }

    protected View getFooter() {
        if (footer == null) {
            footer = inflater.inflate(R.layout.listview_footer, footerContainer, false);
        }
        return footer;
    }

    /**
     * 设置处理信息接口的接口
     * 
     * @param onAcceptDataListener
     */
    public void setOnAcceptDataListener(
            OnAcceptDataListener<?> onAcceptDataListener) {
        this.onAcceptDataListener = onAcceptDataListener;
        // setList is called on the new listener right away, so a null argument throws a
        // NullPointerException here instead of being stored.
        this.onAcceptDataListener.setList(this);
    }

    /**
     * 判断onAcceptDataListener不是 null
     * 
     * @throws RuntimeException
     *             () 异常
     */
    private void isOnAcceptDataListenerValidate() {
        if (onAcceptDataListener == null) {
            throw new RuntimeException(
                    "onAcceptDataListener is null ,must run setOnTouchListener() method");
        }
    }

    @Override
    public void onClick(View v) {
        doGetMore();
    }

    public LinearLayout getHeaderContainer() {
        return headerContainer;
    }

    public LinearLayout getFooterContainer() {
        return footerContainer;
    }

    public void addHeader(View view) {
        headerContainer.addView(view);
    }

    public void removeHeader(View view) {
        headerContainer.removeView(view);
    }

    public void removeHeader(int index) {
        // Index 0 holds the pull header added in initContainer, so it may not be removed by index.
        if (index == 0) {
            throw new RuntimeException("you kindding me ? index == 0 ! ");
        }
        headerContainer.removeViewAt(index);
    }

    public void addFooter(View view) {
        footerContainer.addView(view);
    }

    public void removeFooter(View view) {
        footerContainer.removeView(view);
    }

    public void removeFooter(int index) {
        // Index 0 holds the load-more footer added in initContainer, so it may not be removed by
        // index.
        if (index == 0) {
            throw new RuntimeException("you kindding me ? index == 0 ! ");
        }
        footerContainer.removeViewAt(index);
    }

    /**
     * Checked first in onTouch; when it is false, every touch passes straight to the ListView.
     */
    public boolean isPullDown() {

        return pullDown;
    }

    /**
     * 是否有拉伸功能
     */
    public void enablePullDown() {
        this.pullDown = true;
    }

    public void disablePullDown() {
        this.pullDown = false;
    }

}
