/*
 * Shows the store's service agreement page in a WebView. onCreate starts a thread whose only job
 * is to post one task to the main-thread handler; that task configures the WebView, opens the
 * progress dialog and loads the page. The dialog closes in onPageFinished. Links on the page do
 * not open, because shouldOverrideUrlLoading returns true. Resume and pause are forwarded to the
 * WebView.
 */
package com.talranix.supermarket;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.talranix.utils.ShowProgerssbar;

/**
 * 名称:购物服务协议
 * 功能:关于商城服务协议
 */
public class CopyrightActivity extends Activity {
	private ImageView back;
	private WebView service_wv;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_service_agreement);
		// Created here; the posted task only builds a new one if this is null.
		showProgerssbar = new ShowProgerssbar(this);
		back  = (ImageView) findViewById(R.id.more_serviceback_iv);
		service_wv = (WebView) findViewById(R.id.service_wv);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		new Thread(){
			@Override
			public void run() {
				// WebView settings, the client and the page load go through the main-thread handler,
				// not from this worker thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						
						WebSettings webInfo = service_wv.getSettings();
						 // Any exception from the settings or the client is swallowed, but the
						 // load below sits outside the try and still runs.
						 try
				         {
							 webInfo.setJavaScriptEnabled(true); 
						       webInfo.setAllowFileAccess(true);
						       webInfo.setBuiltInZoomControls(false);
						       webInfo.setSupportZoom(true);  
						       webInfo.setJavaScriptCanOpenWindowsAutomatically(true);
						       webInfo.setLoadsImagesAutomatically(true); 
						       webInfo.setUseWideViewPort(true);
						       webInfo.setSupportMultipleWindows(true);
						       webInfo.setLoadWithOverviewMode(true);
						       webInfo.setDomStorageEnabled(true);
						       webInfo.setDatabaseEnabled(true);
						       if(showProgerssbar == null)
						    	   showProgerssbar = new ShowProgerssbar(CopyrightActivity.this);
						       // Opened before the load; onPageFinished closes it.
						       showProgerssbar.showDialog();
				            service_wv.setWebViewClient(new WebViewClient()
				             {   
				                   @Override   
				                   public void onPageFinished(WebView view, String url) {
				                	   showProgerssbar.cancel();
				                   }   
				                   @Override   
				                   public void onLoadResource(WebView view, String url) {
				                    super.onLoadResource(view, url);   
				                   }   
				                   @Override   
				                   public boolean shouldOverrideUrlLoading(WebView view, String url) {
				                       // Returning true tells the WebView not to navigate, so
				                       // tapped links stay on the agreement page.
				                       return true;   
				                   }   
				             });   
				         }catch(Exception e)
				         {
				       
				         }
					// Page address is the base URL string resource plus the agreement path.
					service_wv.loadUrl(getString(R.string.url)+"/CAPool/ComHtmlPage.aspx?pagename=ServiceAgreement");
					}
				});

			}
		}.start();
		// Runs at once on the onCreate thread, most likely before the posted task sets the
		// WebViewClient.
		service_wv.setWebChromeClient(new WebChromeClient());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		service_wv.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		service_wv.onPause();
	}
	/**
	 * A Handler built without a Looper binds to the creating thread's looper, here the main thread
	 * that builds the activity, so posted tasks run on the UI thread.
	 */
	Handler handler=new Handler();
	private ShowProgerssbar showProgerssbar;
}
