/*
 * Shows the service agreement web page inside a fragment, with a back button that removes the
 * fragment from whichever container the current mode uses. init sets the layout and creates the
 * handler, and initView looks up the back button and the WebView. initEvent then starts loading
 * the agreement URL and posts runnableUi, which applies the WebView settings, opens a progress
 * dialog and installs a WebViewClient that closes the dialog when the page finishes. onResume
 * repeats the cached mode and login check before resuming the WebView.
 */
package com.talranix.supermarket;

import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.talranix.entity.UserInfo;
import com.talranix.utils.Checking;
import com.talranix.utils.ShowProgerssbar;

import java.io.File;

/*
 * 服务协议
 */
public class MoreServiceAgree extends BaseFragment implements View.OnClickListener {
	private ImageView back;

	private ShowProgerssbar showProgerssbar;

	private WebView service_wv;

	/**
	 * Posted through the handler after loadUrl has been called, so the settings, dialog and client
	 * are applied on the handler's thread; any exception thrown while doing so is swallowed.
	 */
	Runnable runnableUi = new Runnable() {
		@SuppressWarnings("deprecation")
		@Override
		public void run() {
			WebSettings webInfo = service_wv.getSettings();
			try {
				webInfo.setJavaScriptEnabled(true);
				webInfo.setAllowFileAccess(true);
				webInfo.setBuiltInZoomControls(false);// 设置是否出现缩放工具
				webInfo.setSupportZoom(true);
				webInfo.setJavaScriptCanOpenWindowsAutomatically(true);
				webInfo.setLoadsImagesAutomatically(true);
				webInfo.setUseWideViewPort(true);// 使用宽视口
				webInfo.setSupportMultipleWindows(true);
				webInfo.setLoadWithOverviewMode(true);
				webInfo.setDomStorageEnabled(true);
				webInfo.setDatabaseEnabled(true);

				// The dialog is created on first use and kept in the field, so a later run reuses
				// the same instance.
				if (showProgerssbar == null) {

					showProgerssbar = new ShowProgerssbar(getActivity());
				}
				showProgerssbar.showDialog();
				service_wv.setWebViewClient(new WebViewClient() {
					@Override
					public void onPageFinished(WebView view, String url) {
						// Closes the dialog opened just before this client was installed.
						showProgerssbar.cancel();
					}

					@Override
					public void onLoadResource(WebView view, String url) {
						super.onLoadResource(view, url);
					}

					@Override
					public boolean shouldOverrideUrlLoading(WebView view,
							String url) {

						// Returning true stops the WebView from following any link tapped in the
						// page, so only the agreement page is ever shown.
						return true;
					}
				});
			} catch (Exception e) {

			}

		}
	};

	@Override
	protected void init() {
		setLayoutRes(R.layout.more_service_agreement);
		if (handler == null) {
			handler = new Myhandler(this);
		}
	}

	@Override
	protected void initView(View rootview) {
		back = (ImageView) rootview.findViewById(R.id.more_serviceback_iv);

		service_wv = (WebView) rootview.findViewById(R.id.service_wv);
	}

	@Override
	protected void initEvent() {
		back.setOnClickListener(this);

		// 加载url
		service_wv.loadUrl(getString(R.string.url)
				+ "/CAPool/ComHtmlPage.aspx?pagename=ServiceAgreement");
		// handler is created in init, so this only skips the post if init has not run.
		if (handler != null) {
			handler.post(runnableUi);
		}
		// 设置WebChromeClient
		service_wv.setWebChromeClient(new WebChromeClient());
	}

	@Override
	protected void getData() {

	}

	@Override
	public void onPause() {
		service_wv.onPause();
		super.onPause();
	}

	@Override
	public void onResume() {
		File file = new File(getActivity().getCacheDir() + "/bool.b");
		// The check dialog opens when the mode stored in the cache file bool.b differs from
		// MainActivity.bool, for example stored 2 and current 1, or when both are 1 and no token
		// is held.
		if (MainActivity.bool != Checking.getString(file)) {
			Checking.showDialog(getActivity());
		} else if (Checking.getString(file) == 1
				&& Checking.getString(file) == MainActivity.bool
				&& UserInfo.token == null) {
			Checking.showDialog(getActivity());
		}
		super.onResume();
		service_wv.onResume();
	}

	@Override
	protected void handlerMessage(Message msg) {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.more_serviceback_iv:
			// MainActivity.bool (1, 2 or 3) chooses the container whose back stack is popped, and
			// that container's fragmentList drops its last entry so the list and the stack stay in
			// step; any other value does nothing.
			if (MainActivity.bool == 1) {
				MoreFrameLayout.fm.popBackStack();
				MoreFrameLayout.fragmentList.remove(MoreFrameLayout.fragmentList.size()-1);
			} else if (MainActivity.bool == 2) {
				MoreStoreFrameLayout.fm.popBackStack();
				MoreStoreFrameLayout.fragmentList.remove(MoreStoreFrameLayout.fragmentList.size()-1);
			} else if (MainActivity.bool == 3) {
				MoreDeliveryFrameLayout.fm.popBackStack();
				MoreDeliveryFrameLayout.fragmentList.remove(MoreDeliveryFrameLayout.fragmentList.size()-1);
			}
			break;

		default:
			break;
		}
	}
}
