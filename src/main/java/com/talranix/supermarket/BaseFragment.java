/*
 * Base for pages. onCreate initialises the shared image loader once per process and builds display
 * options, then calls init(), where a subclass sets its layout resource and may set isFrist. Each
 * onCreateView inflates that layout, calls initView and then initEvent, and calls getData only
 * once after isFrist was set. Myhandler hands main-thread messages to handlerMessage through a
 * weak reference.
 */
package com.talranix.supermarket;

import java.lang.ref.WeakReference;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * 所有页面Fragment的基类
 * 
 * 每次加入页面栈时调用一次init()（设置布局、置isFrist），每次建立视图时依次调用 
 * 加载布局 → initView → initEvent，isFrist为true时再调用一次getData()。
 */
public abstract class BaseFragment extends Fragment {
	protected Handler handler;// 子类用 new Myhandler(this) 创建
	protected boolean isFrist;// 为true时，下次建立视图后获取一次数据
	protected ImageLoader imageLoader;// 图片加载
	protected DisplayImageOptions options;// 图片显示参数
	/**
	 * Must be set through setLayoutRes in init(); onCreateView inflates it without checking.
	 */
	private int layoutRes;// 页面布局

	/**
	 * 把消息交给所属Fragment的handlerMessage，在主线程执行
	 */
	public static class Myhandler extends Handler {
		/**
		 * Weak, so a pending message does not keep a closed fragment in memory.
		 */
		private WeakReference<BaseFragment> fragment;

		public Myhandler(BaseFragment fragment) {
			// Bound to the main looper whichever thread creates it.
			super(Looper.getMainLooper());
			this.fragment = new WeakReference<BaseFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			BaseFragment f = fragment.get();
			// 页面已经离开Activity时不再处理
			if (f != null && f.getActivity() != null) {
				f.handlerMessage(msg);
			}
		}
	}

	/**
	 * 设置页面布局，在init()中调用
	 */
	protected void setLayoutRes(int layoutRes) {
		this.layoutRes = layoutRes;
	}

	/**
	 * 在工作线程调用Looper.loop()之前调用：4秒后（最长的Toast已消失）退出该线程的Looper，线程随之结束
	 */
	protected static void quitLooperLater() {
		// new Handler() binds to the calling thread's looper, so Looper.prepare must already have
		// run there; the runnable then quits that same looper.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				Looper.myLooper().quit();
			}
		}, 4000);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imageLoader = ImageLoader.getInstance();
		// The loader is a process-wide singleton; init runs only on first use.
		if (!imageLoader.isInited()) {
			imageLoader.init(ImageLoaderConfiguration.createDefault(getActivity().getApplicationContext()));
		}
		if (options == null) {
			options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.loading)
					.showImageForEmptyUri(R.drawable.loading)
					.showImageOnFail(R.drawable.loading)
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.build();
		}
		// Runs last so init() can already use the loader and options.
		init();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootview = inflater.inflate(layoutRes, container, false);
		initView(rootview);
		initEvent();
		// Cleared before getData, so a rebuilt view, such as after going back to this page, does
		// not fetch again.
		if (isFrist) {
			isFrist = false;
			getData();
		}
		return rootview;
	}

	/** 初始化数据，设置布局 */
	protected abstract void init();

	/** 初始化控件 */
	protected abstract void initView(View rootview);

	/** 初始化监听 */
	protected abstract void initEvent();

	/** 获取网络数据 */
	protected abstract void getData();

	/** 处理handler消息 */
	protected abstract void handlerMessage(Message msg);
}
