/*
 * Shows a swipeable help guide of eight drawable pages in a ViewPager, with a back button that
 * pops this fragment off whichever of three container stacks MainActivity.bool selects. initView
 * finds the views and fills the image array, and initEvent then relies on those fields to wire the
 * click listener and build the adapter. On each resume the pager returns to page one, and a dialog
 * may be shown based on a cached value. onDestroy empties the adapter before dropping its
 * references.
 */
package com.talranix.supermarket;

import android.content.Context;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talranix.entity.UserInfo;
import com.talranix.utils.Checking;

import java.io.File;

/**
 * 帮助
 * 
 */
public class MoreUserGuide extends BaseFragment implements View.OnClickListener {
	// 新建Pager
	private ViewPager help_vp;
	// 返回
	private ImageView back;
	// 图片界面适配器
	private HelpAdapter helpAdapter;
	private int[] help_img;

	@Override
	protected void init() {
		setLayoutRes(R.layout.more_userguides);
		if (handler == null) {
			// Created only when absent, so a re-run of init keeps the existing handler.
			handler = new Myhandler(this);
		}
	}

	@Override
	protected void getData() {

	}

	@Override
	protected void initView(View rootview) {
		back = (ImageView) rootview.findViewById(R.id.more_userguidesback_iv);
		help_vp = (ViewPager) rootview.findViewById(R.id.help_vp);

		// The null check keeps the array when the view is rebuilt; it is cleared only in
		// onDestroy.
		if (help_img == null) {
			help_img = new int[] { R.drawable.help_0, R.drawable.help_1,
					R.drawable.help_2, R.drawable.help_3, R.drawable.help_4,
					R.drawable.help_5, R.drawable.help_6, R.drawable.help_7 };
		}
	}

	@Override
	protected void initEvent() {
		back.setOnClickListener(this);
		if (helpAdapter == null) {
			helpAdapter = new HelpAdapter(help_img, getActivity());
		}
		help_vp.setAdapter(helpAdapter);
	}

	@Override
	public void onResume() {
		// Each resume restarts the guide at the first page.
		help_vp.setCurrentItem(0);
		File file = new File(getActivity().getCacheDir() + "/bool.b");
		// The dialog appears when the number read from bool.b in the cache dir differs from
		// MainActivity.bool, or when both are 1 and UserInfo.token is null.
		if (MainActivity.bool != Checking.getString(file)) {
			Checking.showDialog(getActivity());
		} else {
			if (Checking.getString(file) == 1
					&& Checking.getString(file) == MainActivity.bool
					&& UserInfo.token == null) {
				Checking.showDialog(getActivity());
			}
		}
		super.onResume();
	}

	@Override
	protected void handlerMessage(Message msg) {

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		help_img = null;
		// Passing the now-null array makes getCount return 0 before the adapter reference is
		// dropped.
		helpAdapter.setItemNotify(help_img);
		helpAdapter = null;
		help_vp = null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.more_userguidesback_iv:// 返回
			// Values other than 1, 2 or 3 make the back tap do nothing; each branch pops that
			// container's back stack and also drops the last entry of its fragmentList.
			if (MainActivity.bool == 1) {
				MoreFrameLayout.fm.popBackStack();
				MoreFrameLayout.fragmentList.remove(MoreFrameLayout.fragmentList
						.size() - 1);
			} else if (MainActivity.bool == 2) {
				MoreStoreFrameLayout.fm.popBackStack();
				MoreStoreFrameLayout.fragmentList
						.remove(MoreStoreFrameLayout.fragmentList.size() - 1);
			} else if (MainActivity.bool == 3) {
				MoreDeliveryFrameLayout.fm.popBackStack();
				MoreDeliveryFrameLayout.fragmentList
						.remove(MoreDeliveryFrameLayout.fragmentList.size() - 1);
			}
			break;
		}
	}

	class HelpAdapter extends PagerAdapter {
		private int[] help_img;
		LayoutInflater inflater;

		public void setItemNotify(int[] help_img) {
			this.help_img = help_img;
			this.notifyDataSetChanged();
		}

		@Override
		public void destroyItem(ViewGroup container, int position,
				Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			// A null array gives zero pages rather than an exception.
			return (help_img != null) ? help_img.length : 0;
		}

		public HelpAdapter(int[] help_img, Context context) {
			this.help_img = help_img;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			View imageLayout = inflater.inflate(R.layout.help_item, view, false);
			assert imageLayout != null;
			ImageView imageView = (ImageView) imageLayout
					.findViewById(R.id.imageView1);
			imageView.setImageResource(help_img[position]);
			// The inflated layout itself is returned as the page key, which is why
			// isViewFromObject can compare with equals and destroyItem can remove it directly.
			view.addView(imageLayout, 0);
			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		/**
		 * Returning null here, with an empty restoreState, means the adapter keeps no state across
		 * recreation.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}
	}

}
