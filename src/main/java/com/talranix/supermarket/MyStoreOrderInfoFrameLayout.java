/*
 * Tab host that shows MyStoreOrderInfo and never pushes pages.
 */
package com.talranix.supermarket;

/**
 * 标签页容器，首页为 MyStoreOrderInfo
 */
public class MyStoreOrderInfoFrameLayout extends BaseFrameLayout {

	@Override
	protected BaseFragment getFirstFragment() {
		return new MyStoreOrderInfo();
	}
}
