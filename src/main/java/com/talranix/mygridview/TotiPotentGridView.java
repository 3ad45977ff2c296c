/*
 * Inflates a layout holding a PullToRefreshView and a GridView, and registers itself as the pull
 * view's listener. A load from initData or a header pull resets the page to 1 and calls
 * onHeadRefresh first; a footer pull advances the page instead. doInBackGround runs on a new
 * thread, and a runnable posted to the main thread clears loading, collapses the matching part and
 * passes the list to callBackListData.
 */
package com.talranix.mygridview;

import java.util.List;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.talranix.supermarket.R;

/**
 * 分页加载的GridView：下拉刷新第一页，上拉加载下一页
 * 
 * 每次加载先在后台线程调用doInBackGround(页码)，再在主线程把结果交给callBackListData；
 * 刷新第一页前先在主线程调用onHeadRefresh。适配器由使用者设到getGridView()上。
 */
public class TotiPotentGridView extends LinearLayout implements PullToRefreshView.OnPullListener {
	private PullToRefreshView pullView;
	private GridView gridView;
	private ICommViewListener listener;
	private Handler mainHandler = new Handler(Looper.getMainLooper());
	private int currentPage;// 最近一次加载的页码
	/**
	 * True from the start of a load until its result is posted back; a pull in that time is
	 * collapsed at once instead of loading.
	 */
	private boolean loading;

	/**
	 * 数据加载的回调
	 */
	public interface ICommViewListener {
		/** 后台线程：取第currentPage页，返回要显示的全部数据 */
		List<Object> doInBackGround(int currentPage);

		/** 主线程：一次加载结束 */
		void callBackListData(List<Object> list);

		/** 主线程：刷新第一页之前 */
		void onHeadRefresh();
	}

	public TotiPotentGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.grid_loadmore_pulltorefresh, this, true);
		pullView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		gridView = (GridView) findViewById(R.id.newproduct_gv);
		pullView.setOnPullListener(this);
	}

	public void setCommViewListener(ICommViewListener listener) {
		this.listener = listener;
	}

	public GridView getGridView() {
		return gridView;
	}

	/**
	 * 加载第一页
	 */
	public void initData() {
		load(true);
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		if (loading) {
			view.onHeaderRefreshComplete();
		} else {
			load(true);
		}
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		if (loading) {
			view.onFooterRefreshComplete();
		} else {
			load(false);
		}
	}

	private void load(final boolean head) {
		// With no listener set, no load starts and a pulled part stays pinned until its Complete
		// method is called.
		if (listener == null) {
			return;
		}
		loading = true;
		if (head) {
			currentPage = 1;
			listener.onHeadRefresh();
		} else {
			currentPage++;
		}
		// Captured so the background thread asks for this load's page even if currentPage changes
		// later.
		final int page = currentPage;
		new Thread() {
			public void run() {
				final List<Object> list = listener.doInBackGround(page);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// Runs on the main thread, as do the pull callbacks that read loading.
						loading = false;
						if (head) {
							pullView.onHeaderRefreshComplete();
						} else {
							pullView.onFooterRefreshComplete();
						}
						listener.callBackListData(list);
					}
				});
			}
		}.start();
	}
}
