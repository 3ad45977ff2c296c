/*
 * Hosts one tab's page stack in R.id.mainView. onCreate passes the manager to the subclass,
 * empties its page list and adds the first page without a back-stack entry. changeFragment
 * replaces the page and adds one back-stack entry and one list entry, and onBackPressed removes
 * one of each, so the list size equals the number of pushed pages.
 */
package com.talranix.supermarket;

import java.util.Collections;
import java.util.List;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

/**
 * 标签页容器的基类：显示该标签的首页Fragment，其余页面用changeFragment压入，返回时弹出。
 * 
 * 调用者用到的标签页子类持有自己的静态 fm、fragmentList 和 changeFragment，fragmentList 与 fm 的回退栈一一对应；
 * 不压入页面的标签只给出首页。
 */
public abstract class BaseFrameLayout extends FragmentActivity {

	/** 该标签的首页 */
	protected abstract BaseFragment getFirstFragment();

	/** 子类的静态fragmentList；不压入页面的标签用默认的空表 */
	protected List<BaseFragment> getFragmentList() {
		// An immutable empty list: its size of 0 sends back presses to default handling, and
		// clear() on it changes nothing.
		return Collections.emptyList();
	}

	/** 保存到子类的静态fm；调用者不用fm的标签不必覆盖 */
	protected void setFragmentManager(FragmentManager fm) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 页面栈每次重新建立，不恢复旧的Fragment
		super.onCreate(null);
		setContentView(R.layout.public_framelayout);
		FragmentManager fm = getSupportFragmentManager();
		setFragmentManager(fm);
		// The subclass list is static and outlives the activity, so entries left by an earlier
		// instance are dropped here.
		getFragmentList().clear();
		fm.beginTransaction().add(R.id.mainView, getFirstFragment()).commit();
	}

	/**
	 * 返回键：有压入的页面时弹出一页，否则按默认处理
	 */
	@Override
	public void onBackPressed() {
		List<BaseFragment> fragmentList = getFragmentList();
		if (fragmentList.size() > 0) {
			getSupportFragmentManager().popBackStack();
			fragmentList.remove(fragmentList.size() - 1);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * 压入一个页面
	 */
	protected static void changeFragment(FragmentManager fm, List<BaseFragment> fragmentList, BaseFragment fragment) {
		// The first page is never on the back stack, so popping always stops at it.
		fm.beginTransaction().replace(R.id.mainView, fragment).addToBackStack(null).commit();
		fragmentList.add(fragment);
	}
}
