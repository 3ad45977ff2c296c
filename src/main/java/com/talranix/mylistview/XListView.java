/*
 * Adds a header row whose inner content height follows the finger and a footer row with a
 * clickable load-more area; neither row is selectable. While the first row is visible,
 * onTouchEvent grows the header by deltaY / 1.8 and pins the list at row 0. On release it starts a
 * refresh if the header passed its full height. Load more starts from a footer click or when
 * scrolling stops with the last row visible, and only while pullLoadEnable is set. The caller ends
 * each with stopRefresh or stopLoadMore.
 */
package com.talranix.mylistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talranix.supermarket.R;

/**
 * 下拉刷新、上拉加载更多的ListView
 * 
 * 列表第0行是下拉刷新的头，最后一行是"查看更多"的尾（二者都不算列表项，不触发点击）。
 * 头拉出超过它的高度后松开调用onRefresh；点击尾部或滑到列表末尾调用onLoadMore。
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {
	/**
	 * Example: 90 px of finger travel adds 50 px of header.
	 */
	private static final float OFFSET_RADIO = 1.8f;// 手指移动距离与头部拉出高度之比

	private IXListViewListener listener;
	/**
	 * -1 means no gesture is being tracked; the next event seeds it, since the down may have gone
	 * to a child view.
	 */
	private float lastY = -1;

	private View headerView;// 头部这一行，包住headerContent
	private View headerContent;// 头部内容，高度随下拉变化（行高为0时ListView会按自然高度排它）
	private int headerHeight;// 头部完全显示的高度，超过即可刷新
	private TextView headerHint, headerTime;
	private ProgressBar headerProgress;
	/**
	 * Set by startRefresh until stopRefresh; while set, a release holds the header at full height
	 * and the scroll trigger does not load more.
	 */
	private boolean pullRefreshing;

	private View footerView, footerContent;
	private TextView footerHint;
	private ProgressBar footerProgress;
	/**
	 * pullLoadEnable gates every load-more start; pullLoading stops the scroll trigger from firing
	 * again until stopLoadMore.
	 */
	private boolean pullLoadEnable, pullLoading;

	/**
	 * 刷新与加载更多的回调
	 */
	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		headerView = inflater.inflate(R.layout.xlistview_header, this, false);
		headerContent = headerView.findViewById(R.id.xlistview_header_content);
		// Read before setHeaderHeight(0) overwrites the same params, so the layout must give the
		// content a fixed height.
		headerHeight = headerContent.getLayoutParams().height;
		headerHint = (TextView) headerView.findViewById(R.id.xlistview_header_hint_textview);
		headerTime = (TextView) headerView.findViewById(R.id.xlistview_header_time);
		headerProgress = (ProgressBar) headerView.findViewById(R.id.xlistview_header_progressbar);
		setHeaderHeight(0);
		// Null data and false for selectable keep the row from acting as a clickable item.
		addHeaderView(headerView, null, false);

		footerView = inflater.inflate(R.layout.xlistview_footer, this, false);
		footerContent = footerView.findViewById(R.id.xlistview_footer_content);
		footerHint = (TextView) footerView.findViewById(R.id.xlistview_footer_hint_textview);
		footerProgress = (ProgressBar) footerView.findViewById(R.id.xlistview_footer_progressbar);
		// Hidden until setPullLoadEnable(true); the row itself stays in the list.
		footerContent.setVisibility(View.GONE);
		footerContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		addFooterView(footerView, null, false);
		// Goes through super so the list keeps reporting scroll state to itself.
		super.setOnScrollListener(this);
	}

	public void setXListViewListener(IXListViewListener listener) {
		this.listener = listener;
	}

	/**
	 * 是否显示"查看更多"
	 */
	public void setPullLoadEnable(boolean enable) {
		pullLoadEnable = enable;
		if (enable) {
			// Enabling also resets the footer to its idle text and hides its spinner.
			stopLoadMore();
		}
		footerContent.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	/**
	 * 设置上次更新时间
	 */
	public void setRefreshTime(String time) {
		headerTime.setText(time);
	}

	/**
	 * 刷新结束，收起头部
	 */
	public void stopRefresh() {
		pullRefreshing = false;
		setHeaderHeight(0);
	}

	/**
	 * 加载更多结束
	 */
	public void stopLoadMore() {
		pullLoading = false;
		footerProgress.setVisibility(View.GONE);
		footerHint.setText("查看更多");
	}

	private void startLoadMore() {
		if (!pullLoadEnable) {
			return;
		}
		pullLoading = true;
		footerProgress.setVisibility(View.VISIBLE);
		footerHint.setText("正在加载...");
		if (listener != null) {
			listener.onLoadMore();
		}
	}

	private void startRefresh() {
		pullRefreshing = true;
		setHeaderHeight(headerHeight);
		if (listener != null) {
			listener.onRefresh();
		}
	}

	/**
	 * 设置头部拉出的高度，并按高度显示提示
	 */
	private void setHeaderHeight(int height) {
		ViewGroup.LayoutParams lp = headerContent.getLayoutParams();
		lp.height = Math.max(height, 0);
		headerContent.setLayoutParams(lp);
		if (pullRefreshing) {
			headerProgress.setVisibility(View.VISIBLE);
			headerHint.setText("正在加载...");
		} else {
			headerProgress.setVisibility(View.GONE);
			// Strictly greater: a height equal to headerHeight still shows the pull hint, matching
			// the > check on release.
			headerHint.setText(lp.height > headerHeight ? "松开刷新数据" : "下拉刷新");
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (lastY == -1) {
			lastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			int visible = headerContent.getLayoutParams().height;
			// Once the header is partly open, upward moves shrink it even though deltaY is
			// negative; at zero height, upward moves scroll the list as usual.
			if (getFirstVisiblePosition() == 0 && (visible > 0 || deltaY > 0)) {
				// 在列表顶部下拉：拉出头部，列表停在顶部
				setHeaderHeight(visible + (int) (deltaY / OFFSET_RADIO));
				setSelection(0);
			}
			break;
		// Up, cancel and any other action end the gesture.
		default:
			lastY = -1;
			if (getFirstVisiblePosition() == 0) {
				// Example: with headerHeight 60, a release at 75 starts a refresh; a release at 50
				// collapses to 0, or returns to 60 if a refresh is already running.
				if (headerContent.getLayoutParams().height > headerHeight) {
					startRefresh();
				} else {
					setHeaderHeight(pullRefreshing ? headerHeight : 0);
				}
			}
			break;
		}
		// The list still handles every event, so flings and item clicks work alongside the header
		// drag.
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 停在列表末尾（尾部可见且有数据）时自动加载更多；下拉刷新中不加载
		if (scrollState == SCROLL_STATE_IDLE && !pullLoading && !pullRefreshing
				&& getCount() > getHeaderViewsCount() + getFooterViewsCount()
				&& getLastVisiblePosition() == getCount() - 1) {
			startLoadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
