/*
 * Wraps an AdapterView child between a header inserted at index 0 and a footer appended last, and
 * both start at height 0. onInterceptTouchEvent takes over a gesture only when the content is at
 * its top and the finger moves down, or at its bottom and the finger moves up. onTouchEvent then
 * grows the chosen part by half the finger distance. On up or cancel, release() either collapses
 * the part or pins it at full height, sets refreshing and calls the listener. No new pull can
 * start until the matching Complete method clears refreshing.
 */
package com.talranix.mygridview;

import java.text.SimpleDateFormat;
import java.util.Date;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talranix.supermarket.R;

/**
 * 下拉刷新、上拉加载的容器（竖直LinearLayout）
 * 
 * 内容是布局里写在其中的AdapterView（GridView/ListView）。内容在顶部时下拉拉出头部，
 * 在底部时上拉拉出尾部；拉出完整高度后松开，回调OnPullListener，完成后调用对应的Complete方法收起。
 */
public class PullToRefreshView extends LinearLayout {
	/**
	 * Values for pullMode, which holds the part being pulled from the first qualifying move until
	 * up or cancel.
	 */
	private static final int NONE = 0, HEADER = 1, FOOTER = 2;

	private View headerView, footerView;
	/**
	 * Taken from each layout's own height param, so those layouts need a fixed height;
	 * wrap_content or match_parent would give a negative value here.
	 */
	private int headerHeight, footerHeight;// 完整高度，拉出超过即可松开刷新
	private TextView headerText, headerUpdated, footerText;
	private ProgressBar headerProgress, footerProgress;
	private AdapterView<?> adapterView;
	private OnPullListener listener;
	/**
	 * Minimum vertical travel before a move counts as a pull, so taps and small jitters still
	 * reach the AdapterView.
	 */
	private int touchSlop;
	/**
	 * Raw Y of the last handled event; it is reset on each move that drives a pull, so dy is the
	 * step since the last move, not the total since the down.
	 */
	private float lastY;
	private int pullMode = NONE;// 正在拉的部分
	private boolean refreshing;// 头部或尾部正在刷新

	/**
	 * 下拉、上拉松开后的回调
	 */
	public interface OnPullListener {
		void onHeaderRefresh(PullToRefreshView view);

		void onFooterRefresh(PullToRefreshView view);
	}

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// If several AdapterView children exist the last one is kept; with none, adapterView stays
		// null and isAtTop treats the content as being at the top.
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof AdapterView) {
				adapterView = (AdapterView<?>) getChildAt(i);
			}
		}
		LayoutInflater inflater = LayoutInflater.from(getContext());
		// Inflating with this as parent but without attaching gives LinearLayout.LayoutParams,
		// which setHeight casts to.
		headerView = inflater.inflate(R.layout.refresh_header, this, false);
		headerHeight = headerView.getLayoutParams().height;
		headerText = (TextView) headerView.findViewById(R.id.pull_to_refresh_text);
		headerUpdated = (TextView) headerView.findViewById(R.id.pull_to_refresh_updated_at);
		headerProgress = (ProgressBar) headerView.findViewById(R.id.pull_to_refresh_progress);
		// Index 0 puts the header above the content; the footer is added after it.
		addView(headerView, 0);
		footerView = inflater.inflate(R.layout.refresh_footer, this, false);
		footerHeight = footerView.getLayoutParams().height;
		footerText = (TextView) footerView.findViewById(R.id.pull_to_load_text);
		footerProgress = (ProgressBar) footerView.findViewById(R.id.pull_to_load_progress);
		addView(footerView);
		// Collapsed only after the full heights were read; doing it first would store 0 as the
		// full height.
		setHeight(headerView, 0);
		setHeight(footerView, 0);
	}

	public void setOnPullListener(OnPullListener listener) {
		this.listener = listener;
	}

	/**
	 * 头部刷新完成，收起头部并记下时间
	 */
	public void onHeaderRefreshComplete() {
		// Clearing refreshing lets the next gesture start a pull again.
		refreshing = false;
		headerUpdated.setText("上次更新时间：" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		headerUpdated.setVisibility(View.VISIBLE);
		headerText.setText("下拉刷新");
		headerProgress.setVisibility(View.GONE);
		setHeight(headerView, 0);
	}

	/**
	 * 尾部加载完成，收起尾部
	 */
	public void onFooterRefreshComplete() {
		refreshing = false;
		footerText.setText("上拉查看更多");
		footerProgress.setVisibility(View.GONE);
		setHeight(footerView, 0);
	}

	private boolean isAtTop() {
		// Missing or empty content counts as being at the top, so a down-pull on an empty grid
		// still opens the header.
		if (adapterView == null || adapterView.getChildCount() == 0) {
			return true;
		}
		// At the top means the first item is visible and not scrolled up under the top padding.
		return adapterView.getFirstVisiblePosition() == 0
				&& adapterView.getChildAt(0).getTop() >= adapterView.getPaddingTop();
	}

	private boolean isAtBottom() {
		// Empty content is never at the bottom, so an up-pull on an empty grid does nothing.
		if (adapterView == null || adapterView.getChildCount() == 0) {
			return false;
		}
		View last = adapterView.getChildAt(adapterView.getChildCount() - 1);
		return adapterView.getLastVisiblePosition() == adapterView.getCount() - 1
				&& last.getBottom() <= adapterView.getHeight() - adapterView.getPaddingBottom();
	}

	/**
	 * 手指移动 dy 后要拉的部分：在顶部下拉拉头部，在底部上拉拉尾部
	 */
	private int pullModeFor(float dy) {
		// Example: dy = +20 with the content at its top gives HEADER; dy = -20 gives FOOTER only
		// if the content is also at its bottom, such as a short grid that fits on screen.
		if (dy > 0 && isAtTop()) {
			return HEADER;
		}
		return dy < 0 && isAtBottom() ? FOOTER : NONE;
	}

	/**
	 * 松开：拉出完整高度时停在完整高度并显示加载中，返回 true；否则收起
	 */
	private boolean release(View part, int fullHeight, TextView text, ProgressBar progress) {
		// Example: with a full height of 100, a part pulled to 80 collapses and returns false; a
		// part pulled to 130 is set back to 100 and starts loading.
		if (part.getLayoutParams().height < fullHeight) {
			setHeight(part, 0);
			return false;
		}
		refreshing = true;
		setHeight(part, fullHeight);
		text.setText("正在加载...");
		progress.setVisibility(View.VISIBLE);
		return true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Only records the start point; a down is never intercepted, so the child still gets
			// taps and scrolls.
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = ev.getRawY() - lastY;
			// While refreshing, gestures stay with the child; below the slop the move is too small
			// to judge its direction.
			if (refreshing || Math.abs(dy) < touchSlop) {
				break;
			}
			pullMode = pullModeFor(dy);
			if (pullMode != NONE) {
				// Reset here so onTouchEvent measures from this point and the slop distance is not
				// added to the part's height.
				lastY = ev.getRawY();
				return true;
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Returning true keeps the rest of the gesture coming here when no child took the
			// down, such as over an empty grid.
			lastY = ev.getRawY();
			return true;
		case MotionEvent.ACTION_MOVE:
			float dy = ev.getRawY() - lastY;
			if (pullMode == NONE && !refreshing && Math.abs(dy) >= touchSlop) {
				// 内容为空时手指直接落在本控件上
				pullMode = pullModeFor(dy);
			}
			if (pullMode == HEADER) {
				lastY = ev.getRawY();
				// Half the finger distance makes the pull resist: 60 px down adds 30 px. Moving
				// back up shrinks the header, and setHeight stops it at 0.
				int h = headerView.getLayoutParams().height + (int) (dy / 2);
				setHeight(headerView, h);
				headerText.setText(h >= headerHeight ? "松开刷新数据" : "下拉刷新");
			} else if (pullMode == FOOTER) {
				lastY = ev.getRawY();
				// The footer grows as dy goes negative: dy = -60 adds 30 px.
				int h = footerView.getLayoutParams().height - (int) (dy / 2);
				setHeight(footerView, h);
				footerText.setText(h >= footerHeight ? "松开查看更多" : "上拉查看更多");
			}
			return true;
		case MotionEvent.ACTION_UP:
		// Cancel is handled like up, so a gesture taken away mid-pull still collapses or commits
		// the part.
		case MotionEvent.ACTION_CANCEL:
			if (pullMode == HEADER) {
				if (release(headerView, headerHeight, headerText, headerProgress) && listener != null) {
					listener.onHeaderRefresh(this);
				}
			} else if (pullMode == FOOTER) {
				if (release(footerView, footerHeight, footerText, footerProgress) && listener != null) {
					listener.onFooterRefresh(this);
				}
			}
			// Reset so the next gesture chooses its part afresh.
			pullMode = NONE;
			return true;
		}
		// Other actions, such as extra pointers, fall back to the LinearLayout handling.
		return super.onTouchEvent(ev);
	}

	private void setHeight(View view, int height) {
		LayoutParams lp = (LayoutParams) view.getLayoutParams();
		// Negative heights are clamped to 0, which is also the collapsed state.
		lp.height = Math.max(height, 0);
		view.setLayoutParams(lp);
	}
}
