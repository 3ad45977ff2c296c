/*
 * Tab host that shows HomeDistributionActivity and never pushes pages.
 */
package com.talranix.supermarket;

/**
 * 标签页容器，首页为 HomeDistributionActivity
 */
public class HomeDistributionFrameLayout extends BaseFrameLayout {

	@Override
	protected BaseFragment getFirstFragment() {
		return new HomeDistributionActivity();
	}
}
