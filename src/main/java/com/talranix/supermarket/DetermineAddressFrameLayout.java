package com.talranix.supermarket;

import java.util.ArrayList;
import java.util.List;

import android.support.v4.app.FragmentManager;

/**
 * 标签页容器，首页为 DetermineAddressActivity
 */
public class DetermineAddressFrameLayout extends BaseFrameLayout {
	public static FragmentManager fm;
	public static List<BaseFragment> fragmentList = new ArrayList<BaseFragment>();

	public static void changeFragment(BaseFragment fragment) {
		changeFragment(fm, fragmentList, fragment);
	}

	@Override
	protected BaseFragment getFirstFragment() {
		return new DetermineAddressActivity();
	}

	@Override
	protected List<BaseFragment> getFragmentList() {
		return fragmentList;
	}

	@Override
	protected void setFragmentManager(FragmentManager manager) {
		fm = manager;
	}
}
