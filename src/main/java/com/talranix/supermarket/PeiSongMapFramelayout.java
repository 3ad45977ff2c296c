/*
 * Tab host that shows PeiSongMapActivity and never pushes pages.
 */
package com.talranix.supermarket;

/**
 * 标签页容器，首页为 PeiSongMapActivity
 */
public class PeiSongMapFramelayout extends BaseFrameLayout {

	@Override
	protected BaseFragment getFirstFragment() {
		return new PeiSongMapActivity();
	}
}
