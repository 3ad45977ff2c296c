/*
 * Shows the server's about page in a WebView inside the More container and goes back one screen
 * when the back icon is tapped. initEvent starts the page load and posts runnableUi, which
 * configures the WebView and shows a progress dialog that the page-finished callback closes.
 * onResume compares the role stored in the cache file with MainActivity.bool and calls
 * Checking.showDialog on a mismatch or, for a customer, when there is no token.
 */
package com.talranix.supermarket;

import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.talranix.entity.UserInfo;
import com.talranix.utils.Checking;
import com.talranix.utils.ShowProgerssbar;

import java.io.File;

//关于

public class MoreAboutUs extends BaseFragment implements OnClickListener {

	private ImageView back;
	private WebView about_wv;
	
	@Override
	protected void init() {
		setLayoutRes(R.layout.more_aboutus);

		// Creates the handler only once, so runnableUi can be posted to it in initEvent.
		if (handler==null){
			handler=new Myhandler(this);
		}
	}

	@Override
	protected void initView(View rootview) {
		back = (ImageView) rootview.findViewById(R.id.more_aboutback_iv);
		about_wv = (WebView) rootview.findViewById(R.id.about_wv);
	}

	@Override
	protected void initEvent() {
		back.setOnClickListener(this);
		// The page address is the configured base URL plus the SysVersion page path.
		about_wv.loadUrl(getActivity().getString(R.string.url)+"/CAPool/ComHtmlPage.aspx?pagename=SysVersion");
		if (handler!=null) {
			// Posting defers the settings and the progress dialog to the handler's queue, so they
			// run after initEvent returns.
			handler.post(runnableUi);
		}
		
		about_wv.setWebChromeClient(new WebChromeClient());
	}

	@Override
	protected void getData() {

	}

	/**
	 * Turns on JavaScript, file access, DOM and database storage and wide-viewport fitting, then
	 * shows the progress dialog and installs the client that closes it; any exception here is
	 * dropped.
	 */
	Runnable runnableUi = new Runnable() {
        @Override
        public void run() {
			WebSettings webInfo =about_wv.getSettings();
			try{
				webInfo.setJavaScriptEnabled(true);
				webInfo.setAllowFileAccess(true);//设置可以访问文件
				webInfo.setBuiltInZoomControls(false);//不使用内置缩放控件
				webInfo.setSupportZoom(true);
				webInfo.setJavaScriptCanOpenWindowsAutomatically(true);
				webInfo.setLoadsImagesAutomatically(true); //支持自动加载图片 
				webInfo.setUseWideViewPort(true);
				webInfo.setSupportMultipleWindows(true);
				webInfo.setLoadWithOverviewMode(true);
				webInfo.setDomStorageEnabled(true);
				webInfo.setDatabaseEnabled(true);
				// The dialog is created once per fragment and reused on later runs.
				if (showProgerssbar==null) {
					showProgerssbar=new ShowProgerssbar(getActivity());
				}
				showProgerssbar.showDialog();
				
				about_wv.setWebViewClient(new WebViewClient() {
							@Override
							public void onPageFinished(WebView view, String url) {
							   showProgerssbar.cancel();
							}

							@Override
							public void onLoadResource(WebView view, String url) {
							   super.onLoadResource(view, url);
							}

							// Returning true stops the WebView from loading the clicked URL
							// itself, so links inside the page do not navigate.
							@Override
							public boolean shouldOverrideUrlLoading( WebView view, String url) {
							   return true;
							}
				});
			}catch(Exception e){
				
			}
        }
	};

	
	@Override
	public void onResume() {
		File file = new File(getActivity().getCacheDir()+"/bool.b");
		if (MainActivity.bool!=Checking.getString(file)) {
			Checking.showDialog(getActivity());
		}else if (Checking.getString(file)==1&&Checking.getString(file)==MainActivity.bool) {
			if (UserInfo.token==null) {
				Checking.showDialog(getActivity());
			}
		}
		super.onResume();
	}
	
	private ShowProgerssbar showProgerssbar;
	
	@Override
	protected void handlerMessage(Message msg) {
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.more_aboutback_iv:// 返回
			// Pops the back stack of the More container for the current role and drops the last
			// entry of its fragment list so the two stay in step; the list must hold at least one
			// entry.
			if (MainActivity.bool==1) {
				MoreFrameLayout.fm.popBackStack();
				MoreFrameLayout.fragmentList.remove(MoreFrameLayout.fragmentList.size()-1);
			} else if(MainActivity.bool==2){
				MoreStoreFrameLayout.fm.popBackStack();
				MoreStoreFrameLayout.fragmentList.remove(MoreStoreFrameLayout.fragmentList.size()-1);
			}else if(MainActivity.bool==3){
				MoreDeliveryFrameLayout.fm.popBackStack();
				MoreDeliveryFrameLayout.fragmentList.remove(MoreDeliveryFrameLayout.fragmentList.size()-1);
			}
			break;
		default:
			break;
		}
	}

}
