/*
 * Tab host for OrderInfoActivity that keeps its manager in a static field; it has no page list, so
 * back presses get the default handling.
 */
package com.talranix.supermarket;

import android.support.v4.app.FragmentManager;

/**
 * 标签页容器，首页为 OrderInfoActivity
 */
public class OrderInfoFrameLayout extends BaseFrameLayout {
	public static FragmentManager fm;

	@Override
	protected BaseFragment getFirstFragment() {
		return new OrderInfoActivity();
	}

	@Override
	protected void setFragmentManager(FragmentManager manager) {
		fm = manager;
	}
}
