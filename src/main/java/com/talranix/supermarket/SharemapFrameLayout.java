/*
 * Tab host that shows SharemapActivity and never pushes pages.
 */
package com.talranix.supermarket;

/**
 * 标签页容器，首页为 SharemapActivity
 */
public class SharemapFrameLayout extends BaseFrameLayout {

	@Override
	protected BaseFragment getFirstFragment() {
		return new SharemapActivity();
	}
}
