/*
 * Tab host that shows DetermineAddressActivity and never pushes pages.
 */
package com.talranix.supermarket;

/**
 * 标签页容器，首页为 DetermineAddressActivity
 */
public class DetermineAddressFrameLayout extends BaseFrameLayout {

	@Override
	protected BaseFragment getFirstFragment() {
		return new DetermineAddressActivity();
	}
}
