/*
 * Shows one store's page: header details from a StoreAllInfo passed in through setData, a category
 * list, and a paged two-column goods grid, and lets the user bind ("collect") the store or unbind
 * it. Worker threads fetch XML from the API, parse it with XmlPullParser and hand results to the
 * UI thread through posted Runnables and numbered handler messages, which handlerMessage turns
 * into list refreshes or toasts before closing the progress dialog. The state field picks which
 * goods listing is paged (whole store, one category or a keyword search), and index holds the last
 * page requested. setData must run before the fragment is shown, because initEvent and getData
 * read storeAllInfo without null checks.
 */
package com.talranix.supermarket;

import android.content.Context;
import android.os.Message;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talranix.adapter.GoodsAdapter;
import com.talranix.entity.ClassificationInfo;
import com.talranix.entity.CollectStoreInfo;
import com.talranix.entity.GoodsListInfo;
import com.talranix.entity.ParseCollectXML;
import com.talranix.entity.StoreAllInfo;
import com.talranix.entity.UserAddressInfo;
import com.talranix.entity.UserInfo;
import com.talranix.mygridview.TotiPotentGridView;
import com.talranix.utils.Checking;
import com.talranix.utils.GetApiData;
import com.talranix.utils.HttpClientUtil;
import com.talranix.utils.ShowProgerssbar;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class StoreActivity extends BaseFragment implements View.OnClickListener,
		TotiPotentGridView.ICommViewListener {
	private ImageView back, search_imageview, collect;
	/**
	 * True while the search bar is hidden; the search icon flips it.
	 */
	private boolean searchBool;
	private TextView open_state, psprice_tv;
	private RelativeLayout search_layout, relativeLayout;
	private EditText search;
	private TotiPotentGridView loadView;
	private TextView store_textview, open_time, up_to_the_amount,
			store_address, collect_tv;
	private ListView classification_listview;
	private ArrayList<ClassificationInfo> classificationData = new ArrayList<ClassificationInfo>();
	private ClassificationAdapter classificationAdapter;
	/**
	 * Whether the user has this store bound; written by getCollect and postCollect on worker
	 * threads and drawn by message 802.
	 */
	private boolean collect_bool;
	private GridView gridView;
	private GoodsAdapter goodsAdapter;
	/**
	 * goodsData holds only the last page fetched and is what message 800 tests for emptiness;
	 * goodsAllData accumulates every page and backs the grid adapter.
	 */
	private ArrayList<Object> goodsData = new ArrayList<Object>(),
			goodsAllData = new ArrayList<Object>();
	private ShowProgerssbar showProgerssbar;
	/**
	 * Sid of the user's binding record, used to delete it. It stays null until getCollect
	 * completes a lookup, and becomes the string "null" when the lookup finds no binding.
	 */
	private String bdsid = null;
	/**
	 * Set false by a failed goods fetch so that the following 800 refresh is skipped once; the
	 * callers then set it back to true.
	 */
	private boolean isGetData;
	/**
	 * Last page number requested. It is rolled back by one on failure, so a retry asks for the
	 * same page.
	 */
	private int index = 0;
	private String KWords, FLsid;
	/**
	 * 1 lists the whole store, 2 one category (FLsid), 3 a keyword search (KWords); getGoodsData
	 * builds its URL from it.
	 */
	private int state;
	/**
	 * True when the page was opened from the collection tab; it decides whether navigation goes
	 * through CollectionFrameLayout or HomePageFrameLayout.
	 */
	private boolean collectBool;
	/**
	 * False from a tap on a goods item until the next 800 message; while false, paging and head
	 * refresh leave the list untouched.
	 */
	private boolean boolIsBack;
	private DetailActivity detail;
	private StoreAllInfo storeAllInfo;
	private UserAddressInfo userAddressInfo;

	public void setData(StoreAllInfo storeAllInfo,
			UserAddressInfo userAddressInfo, boolean collectBool) {
		this.storeAllInfo = storeAllInfo;
		this.userAddressInfo = userAddressInfo;
		this.collectBool = collectBool;
	}

	// 初始化数据
	@Override
	protected void init() {

		// The handler and the progress bar survive re-initialisation, while the flags below are
		// reset each time so that a fresh entry lists the whole store again.
		setLayoutRes(R.layout.store_activity);
		if (handler == null)
			handler = new Myhandler(this);
		if (showProgerssbar == null)
			showProgerssbar = new ShowProgerssbar(getActivity());
		isFrist = true;
		boolIsBack = true;
		collect_bool = false;
		bdsid = null;
		state = 1;
	}

	// 初始化控件
	@Override
	protected void initView(View rootview) {
		// The search bar starts hidden, matching the layout state that the search icon toggles.
		searchBool = true;
		back = (ImageView) rootview.findViewById(R.id.back_imageview);
		open_state = (TextView) rootview.findViewById(R.id.open_state);
		psprice_tv = (TextView) rootview.findViewById(R.id.psprice_tv);
		search_imageview = (ImageView) rootview
				.findViewById(R.id.search_imageview);
		search = (EditText) rootview.findViewById(R.id.search_m_edittext);
		search_layout = (RelativeLayout) rootview
				.findViewById(R.id.search_layout);
		collect = (ImageView) rootview.findViewById(R.id.collect);
		collect_tv = (TextView) rootview.findViewById(R.id.collect_tv);
		relativeLayout = (RelativeLayout) rootview
				.findViewById(R.id.relativelayout);
		open_time = (TextView) rootview.findViewById(R.id.open_time);
		store_address = (TextView) rootview.findViewById(R.id.store_address);
		store_textview = (TextView) rootview.findViewById(R.id.store_textview);
		up_to_the_amount = (TextView) rootview
				.findViewById(R.id.up_to_the_amount);
		classification_listview = (ListView) rootview
				.findViewById(R.id.classification_listview);
		loadView = (TotiPotentGridView) rootview
				.findViewById(R.id.dish_gridview);
		// From here on the grid wrapper calls doInBackGround, callBackListData and onHeadRefresh
		// on this fragment to page the list.
		loadView.setCommViewListener(this);
		gridView = loadView.getGridView();
		gridView.setNumColumns(2);
	}

	// 初始化事件
	@Override
	protected void initEvent() {
		back.setOnClickListener(this);
		// A bstatus of "0" shows the resting label instead of the open label.
		if (storeAllInfo.getBstatus().equals("0")) {
			open_state.setText("(休息中)");
		} else {
			open_state.setText(getActivity().getString(R.string.open_state));
		}
		search_imageview.setOnClickListener(this);
		collect.setOnClickListener(this);
		collect_tv.setOnClickListener(this);
		relativeLayout.setOnClickListener(this);
		if (collect_bool)
			collect.setImageResource(R.drawable.collect_true);
		else
			collect.setImageResource(R.drawable.collect_false);
		store_textview.setText(storeAllInfo.getTitle());
		open_time.setText(getActivity().getString(R.string.open_time)
				+ storeAllInfo.getStatuDate());
		up_to_the_amount.setText(getActivity().getString(
				R.string.up_to_the_amount)
				+ storeAllInfo.getSendMoney());
		store_address.setText(getActivity().getString(R.string.address_store)
				+ storeAllInfo.getAddress());
		search.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// setKeyBoardGone makes the field unfocusable, and touching it restores focus so
				// the keyboard can open again. Returning false lets the normal touch handling go
				// on.
				search.setFocusable(true);
				search.setFocusableInTouchMode(true);
				return false;
			}
		});
		search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Accepts either the keyboard's search action or a hardware search key, which
				// arrives as IME_NULL with a key event.
				if (actionId == EditorInfo.IME_ACTION_SEARCH
						|| (actionId == EditorInfo.IME_NULL && event.getKeyCode() == KeyEvent.KEYCODE_SEARCH)) {
					setKeyBoardGone();
					if (GetApiData.isNetworkConnected(getActivity())) {
						showProgerssbar.showDialog();
						// Switches to keyword mode at page 1, so the next doInBackGround (++index)
						// continues the search with page 2.
						state = 3;
						index = 1;
						search_layout.setVisibility(View.GONE);
						searchBool = true;
						setKeyBoardGone();
						// Dropping the old pages lets the search results replace the current
						// listing rather than append to it.
						goodsAllData.clear();
						try {
							// The text is encoded because getGoodsData concatenates it raw into
							// the query string; if encoding fails, KWords keeps its previous
							// value.
							KWords = URLEncoder.encode(search.getText()
									.toString(), "utf-8");
						} catch (UnsupportedEncodingException e1) {
							e1.printStackTrace();
						}
						new Thread() {
							public void run() {
								super.run();
								getGoodsData(
										storeAllInfo.getSid(),
										1);
								// If the fetch failed, an error message was already sent, so the
								// 800 refresh is skipped and the flag is re-armed for the next
								// request.
								if (isGetData) {
									if (handler != null)
										handler.sendEmptyMessage(800);
								}
								isGetData = true;
							}
						}.start();
					} else {
						Toast.makeText(
								getActivity(),
								getActivity().getString(
										R.string.network_error), Toast.LENGTH_SHORT).show();
					}
				}
				return true;
			}
		});
		// Adapters are reused when the view is rebuilt; setGrid rebinds the goods adapter to the
		// surviving goodsAllData.
		if (classificationAdapter == null)
			classificationAdapter = new ClassificationAdapter();
		else
			classificationAdapter.notifyDataSetChanged();
		classification_listview.setAdapter(classificationAdapter);
		if (goodsAdapter == null) {
			goodsAdapter = new GoodsAdapter(getActivity(), imageLoader,
					options, goodsAllData);
			gridView.setAdapter(goodsAdapter);
			loadView.initData();
		} else {
			gridView.setAdapter(goodsAdapter);
			goodsAdapter.setGrid(goodsAllData);
			loadView.initData();
		}
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// One DetailActivity instance is reused for every tap; setData replaces the goods
				// item it shows.
				if (detail == null)
					detail = new DetailActivity();
				// Blocks paging and head refresh until the next 800 message; an empty page then
				// only clears this flag, without the "no more data" toast.
				boolIsBack = false;
				if (collectBool) {
					detail.setData((GoodsListInfo) goodsAllData.get(position),
							storeAllInfo, userAddressInfo, true);
					CollectionFrameLayout.changeFragment(detail);
				} else {
					detail.setData((GoodsListInfo) goodsAllData.get(position),
							storeAllInfo, userAddressInfo, false);
					HomePageFrameLayout.changeFragment(detail);
				}
			}
		});
		classification_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				if (GetApiData.isNetworkConnected(getActivity())) {
					showProgerssbar.showDialog();
					state = 2;
					index = 1;
					goodsAllData.clear();
					// Category mode at page 1 with the tapped category's sid, which getGoodsData
					// appends as _byFLID.
					FLsid = classificationData.get(position).getSid();
					new Thread() {
						public void run() {
							super.run();
							getGoodsData(
									storeAllInfo.getSid(),
									1);
							if (isGetData) {
								if (handler != null)
									handler.sendEmptyMessage(800);
							}
							isGetData = true;
						}
					}.start();
				} else {
					Toast.makeText(
							getActivity(),
							getActivity().getString(R.string.network_error), Toast.LENGTH_SHORT)
							.show();
				}
			}
		});
	}

	@Override
	protected void getData() {
		// Categories load first; the binding lookup runs only after they succeed. 802 is sent only
		// when a binding is found, and 801 follows regardless. The list replacement that
		// getClassificationData posts is queued ahead of 801, so 801 sees the new list.
		new Thread() {
			public void run() {
				super.run();
				if (getClassificationData()) {
					if (getCollect(UserInfo.sid, storeAllInfo.getSid())) {
						if (handler != null)
							handler.sendEmptyMessage(802);
					}
					if (handler != null)
						handler.sendEmptyMessage(801);
				}
			}
		}.start();
	}

	@Override
	public void onResume() {
		// Compares the flag read from the cache file with MainActivity.bool; on a mismatch, or
		// when both are 1 and there is no login token, Checking shows its dialog.
		File file = new File(getActivity().getCacheDir() + "/bool.b");
		if (MainActivity.bool != Checking.getString(file)) {
			Checking.showDialog(getActivity());
		} else if (Checking.getString(file) == 1
				&& Checking.getString(file) == MainActivity.bool
				&& UserInfo.token == null) {
			Checking.showDialog(getActivity());
		}
		// The carriage charge is re-read from UserInfo on every resume, so a change made elsewhere
		// shows up on return.
		psprice_tv.setText(getActivity().getString(R.string.carriage)
				+ UserInfo.psPrice);
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		goodsAllData.clear();
		goodsData.clear();
	}

	@Override
	protected void handlerMessage(Message msg) {
		// Error codes only show a toast. 800 refreshes the goods grid, 801 the category list and
		// 802 the collect icon. Every code falls through to closing the progress dialog.
		switch (msg.what) {
		case 901:
			Toast.makeText(getActivity(), "获取商品信息失败，请重试", Toast.LENGTH_SHORT).show();
			break;
		case 997:
			Toast.makeText(getActivity(), "未知错误，请重试", Toast.LENGTH_SHORT).show();
			break;
		case 998:
			Toast.makeText(getActivity(), "请求超时，获取商品分类信息失败，请重试", Toast.LENGTH_SHORT).show();
			break;
		case 999:
			Toast.makeText(getActivity(), "请求超时", Toast.LENGTH_SHORT).show();
			break;
		case 990:
			Toast.makeText(getActivity(), "数据异常，请重试", Toast.LENGTH_SHORT).show();
			break;
		case 800:
			// A non-empty last page re-enables paging. An empty page shows "no more data" only
			// when paging was already enabled and the device is online; otherwise it just
			// re-enables paging.
			if(goodsData.size() != 0){
				if (goodsAdapter == null) {
					goodsAdapter = new GoodsAdapter(getActivity(), imageLoader,
							options, goodsAllData);
					gridView.setAdapter(goodsAdapter);
					loadView.initData();
				}
				boolIsBack = true;
			}else{
				if(boolIsBack){
					if(GetApiData.isNetworkConnected(getActivity()))
						Toast.makeText(getActivity(), "没有更多数据了", Toast.LENGTH_SHORT).show();
				}else{
					boolIsBack = true;
				}
			}
			goodsAdapter.setGrid(goodsAllData);
			break;
		case 801:
			if (classificationData.size() == 0) {
				Toast.makeText(getActivity(), "获取店铺分类信息异常或者没有分类信息", Toast.LENGTH_SHORT)
						.show();
			} else {
				if (classificationAdapter == null)
					classificationAdapter = new ClassificationAdapter();
				else
					classificationAdapter.notifyDataSetChanged();
				classification_listview.setAdapter(classificationAdapter);
			}
			break;
		case 802:
			// Colours the label and swaps the icon to match collect_bool as the last lookup or
			// toggle left it.
			if (collect_bool) {
				collect_tv.setTextColor(0xffff6600);
				collect.setImageResource(R.drawable.collect_true);
			} else {
				collect_tv.setTextColor(0xff595959);
				collect.setImageResource(R.drawable.collect_false);
			}
			break;
		}
		showProgerssbar.cancel();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_imageview:
			setKeyBoardGone();
			// The manual fragmentList must shrink together with the back stack of the same
			// container, or later navigation pops the wrong entry.
			if (collectBool) {
				CollectionFrameLayout.fm.popBackStack();
				CollectionFrameLayout.fragmentList.remove(CollectionFrameLayout.fragmentList.size() - 1);
			} else {
				HomePageFrameLayout.fm.popBackStack();
				HomePageFrameLayout.fragmentList.remove(HomePageFrameLayout.fragmentList.size() - 1);
			}
			break;
		case R.id.collect:
		case R.id.collect_tv:
		case R.id.relativelayout:
			if (GetApiData.isNetworkConnected(getActivity())) {
				// A null bdsid means the binding lookup never completed, so a delete would have no
				// sid to send; toggling is refused until the page is reopened.
				if(bdsid == null){
					Toast.makeText(getActivity(), "拉取绑定信息失败，请重新进入该页面获取", Toast.LENGTH_SHORT).show();
				}else{
					new Thread() {
						public void run() {
							// Deletes the binding when collected and adds it otherwise; the icon
							// is redrawn (802) only when the server reports success.
							if (collect_bool) {
								if (postCollect(UserInfo.sid,
										storeAllInfo.getSid(), "delt")) {
									if (handler != null)
										handler.sendEmptyMessage(802);
								}
							} else {
								if (postCollect(UserInfo.sid,
										storeAllInfo.getSid(), "adit")) {
									if (handler != null)
										handler.sendEmptyMessage(802);
								}
							}
						};
					}.start();
				}
			} else
				Toast.makeText(getActivity(),
						getActivity().getString(R.string.network_error), Toast.LENGTH_SHORT)
						.show();
			break;
		case R.id.search_imageview:
			// Hiding the bar also hides the keyboard, so it does not stay open over the grid.
			if (searchBool) {
				search_layout.setVisibility(View.VISIBLE);
				searchBool = false;
			} else {
				search_layout.setVisibility(View.GONE);
				searchBool = true;
				setKeyBoardGone();
			}
			break;
		}
	}

	@Override
	public List<Object> doInBackGround(int CurrentPage) {
		isGetData = true;
		if(boolIsBack){
			if (GetApiData.isNetworkConnected(getActivity())) {
				getGoodsData(storeAllInfo.getSid(),
						++index);
			}
		}
		return goodsAllData;
	}

	@Override
	public void callBackListData(List<Object> list) {
		if (isGetData) {
			if (handler != null)
				handler.sendEmptyMessage(800);
		}
	}

	@Override
	public void onHeadRefresh() {
		if (GetApiData.isNetworkConnected(getActivity())) {
			if(boolIsBack){
				isGetData = true;
				index = 0;
				goodsAllData.clear();
			}
		}
	}

	/*
	 * 按当前模式（全部、分类、关键字）获取第 pos 页商品列表，解析结果在界面线程中存入 goodsData 并加入 goodsAllData。
	 * AppType参数值：cmdt_bySDID、cmdt_byFLID、cmdt_byKWords
	 */
	private void getGoodsData(String sid, int pos) {
		// goodsData is cleared before the request, so a failed fetch leaves it empty and message
		// 800 treats it as "no data".
		if (goodsData == null)
			goodsData = new ArrayList<Object>();
		else
			goodsData.clear();
		String URL;
		// The page size is fixed at 16. For example, state 2 with sid "S", FLsid "F" and pos 3
		// builds "...pos=3&psize=16&AppType=cmdt_bySDIDS_byFLIDF".
		if (state == 1) {
			URL = "/AMAPI/DataListCenter.aspx?" + "pos=" + pos + "&psize="
					+ 16 + "&AppType=cmdt_bySDID" + sid;
		} else if (state == 2) {
			URL = "/AMAPI/DataListCenter.aspx?" + "pos=" + pos + "&psize="
					+ 16 + "&AppType=cmdt_bySDID" + sid + "_byFLID" + FLsid;
		} else {
			URL = "/AMAPI/DataListCenter.aspx?" + "pos=" + pos + "&psize="
					+ 16 + "&AppType=cmdt_bySDID" + sid + "_byKWords" + KWords;
		}
		InputStream in = GetApiData.getData(URL);
		// A null stream reports 999 and rolls index back; the >= 1 guard keeps index from going
		// below 0.
		if (in == null) {
			if (handler != null)
				handler.sendEmptyMessage(999);
			isGetData = false;
			if(index >=1)
				--index;
		} else {
			try {
				final ArrayList<Object> page = parseXML(in);
				in.close();
				// 本页在界面线程中加入列表并立即通知适配器
				handler.post(new Runnable() {
					public void run() {
						goodsData = page;
						goodsAllData.addAll(page);
						goodsAdapter.notifyDataSetChanged();
					}
				});
			} catch (XmlPullParserException e) {
				// A parse or read error reports 901 and rolls back the page number, just as a
				// missing stream does.
				if (handler != null)
					handler.sendEmptyMessage(901);
				isGetData = false;
				if(index >=1)
					--index;
				System.out.println("解析商品列表数据异常。。。");
			} catch (IOException e) {
				if (handler != null)
					handler.sendEmptyMessage(901);
				isGetData = false;
				if(index >=1)
					--index;
				System.out.println("解析商品列表数据异常。。。");
			}
		}
	}

	private boolean postCollect(String userSid, String spSid, String option) {
		// "adit" creates a binding from the user's sid, a fixed field_3 value and the store sid;
		// any other option deletes the binding named by bdsid.
		try {
			Map<String, String> map = new HashMap<String, String>();
			if (option.equals("adit")) {
				map.put("cmd", option);
				map.put("rid", "0");
				map.put("field_5", userSid);
				map.put("field_3", "400");
				map.put("field_6", spSid);
			} else {
				map.put("cmd", option);
				map.put("sid", bdsid);
			}
			InputStream in = HttpClientUtil.postRequest(
					"/CAPool/UpdUABinder.aspx", map).getContent();
			if (in != null) {
				XmlPullParser pullParser = Xml.newPullParser();
				pullParser.setInput(in, "UTF-8");
				int event = pullParser.getEventType();
				String code = null;
				while (event != XmlPullParser.END_DOCUMENT) {
					switch (event) {
					case XmlPullParser.START_TAG:
						if ("result".equals(pullParser.getName())) {
							// A result code other than 200 restores collect_bool to what it was
							// before the action and returns false. A 200 flips collect_bool to
							// match the action.
							code = pullParser.getAttributeValue(null, "code");
							if (!code.equals("200")) {
								if (option.equals("adit"))
									collect_bool = false;
								else
									collect_bool = true;
								return false;
							} else {
								if (option.equals("adit"))
									collect_bool = true;
								else
									collect_bool = false;
							}
						}
						// After a successful add, the inf element's sid is kept as bdsid so that a
						// later delete can name the new binding.
						if (code != null && code.equals("200")) {
							if (collect_bool) {
								if ("inf".equals(pullParser.getName())) {
									bdsid = pullParser.getAttributeValue(null,
											"sid");
								}
							}
						}
						break;
					default:
						break;
					}
					event = pullParser.next();
				}
				in.close();
				// Also returns true if the reply has no result element; collect_bool is then left
				// unchanged.
				return true;
			} else {
				if (handler != null)
					handler.sendEmptyMessage(999);
			}
		} catch (IllegalStateException e) {
			System.out.println("请求异常。。。");
			if (handler != null)
				handler.sendEmptyMessage(997);
		} catch (Exception e) {
			System.out.println("请求异常。。。");
			if (handler != null)
				handler.sendEmptyMessage(997);
		}
		return false;
	}

	private boolean getCollect(String userSid, String spSid) {
		try {
			// Starts as not collected, so every path that returns false leaves the icon in the
			// uncollected state.
			collect_bool = false;
			InputStream in = GetApiData.getData("/AMAPI/DataListCenter.aspx?"
					+ "pos=" + 1 + "&psize=" + 0 + "&AppType=bdlb_byUseType"
					+ UserInfo.sid + "_byAppType"
					+ storeAllInfo.getSid());
			if (in == null) {
				collect_bool = false;
				return false;
			} else {
				ArrayList<StoreAllInfo> storeData = new ArrayList<StoreAllInfo>();
				ArrayList<CollectStoreInfo> collData = ParseCollectXML
						.parseStoreXML(in);
				if (collData.size() == 0) {
					bdsid = "null";
					collect_bool = false;
					return false;
				} else {
					for (int i = 0; i < collData.size(); i++) {
						// Store ids are compared as strings, so storeAllInfo.getId() is turned
						// into text before matching; the first match supplies bdsid.
						if (collData.get(i).getId()
								.equals(storeAllInfo.getId() + "")) {
							bdsid = collData.get(i).getBdsid();
							collect_bool = true;
							return true;
						} else
							continue;
					}
					// 已拉取到绑定列表但其中没有本店铺
					bdsid = "null";
				}
				in.close();
			}
		} catch (XmlPullParserException e1) {
			collect_bool = false;
			return false;
		} catch (IOException e) {
			collect_bool = false;
			return false;
		}
		collect_bool = false;
		return false;
	}

	private ArrayList<Object> parseXML(InputStream in)
			throws XmlPullParserException, IOException {
		// The list is created at START_DOCUMENT, so a parsed stream always yields a list, even one
		// with no item elements.
		ArrayList<Object> mGoodsData = null;
		XmlPullParser pullParser = Xml.newPullParser();
		pullParser.setInput(in, "UTF-8");
		int event = pullParser.getEventType();
		String code = null;
		while (event != XmlPullParser.END_DOCUMENT) {
			switch (event) {
			case XmlPullParser.START_DOCUMENT:
				mGoodsData = new ArrayList<Object>();
				break;
			case XmlPullParser.START_TAG:
				// The result code is read but does not change the outcome; every item element
				// becomes a GoodsListInfo.
				if ("result".equals(pullParser.getName())) {
					code = pullParser.getAttributeValue(null, "code");
					if (code.equals("200"))
						;
				}
				if ("item".equals(pullParser.getName())) {
					GoodsListInfo goodsListItem = new GoodsListInfo();
					String id = pullParser.getAttributeValue(null, "id");
					goodsListItem.setId(id);
					String sid = pullParser.getAttributeValue(null, "sid");
					goodsListItem.setSid(sid);
					String xml = pullParser.getAttributeValue(null, "xml");
					goodsListItem.setXml(xml);
					String url = pullParser.getAttributeValue(null, "url");
					goodsListItem.setUrl(url);
					String title = pullParser.getAttributeValue(null, "title");
					goodsListItem.setTitle(title);
					String img = pullParser.getAttributeValue(null, "img");
					goodsListItem.setImg(img);
					double SPrice = Double.parseDouble(pullParser
							.getAttributeValue(null, "SPrice"));
					// Prices are rounded to at most two decimals, e.g. 3.14159 formats as "3.14"
					// and parses back to 3.14; US symbols keep the dot separator so parseDouble
					// accepts the text under any device locale.
					DecimalFormat df = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
					String price = df.format(SPrice);
					SPrice = Double.parseDouble(price);
					goodsListItem.setSPrice(SPrice);
					double XPrice = Double.parseDouble(pullParser
							.getAttributeValue(null, "XPrice"));
					price = df.format(XPrice);
					XPrice = Double.parseDouble(price);
					goodsListItem.setXPrice(XPrice);
					String Status = pullParser.getAttributeValue(null, "Status");
					goodsListItem.setStatus(Status);
					mGoodsData.add(goodsListItem);
				}
				break;
			default:
				break;
			}
			event = pullParser.next();
		}
		return mGoodsData;
	}

	// 获取分类接口
	private boolean getClassificationData() {
		try {
			InputStream in = GetApiData.getData("/AMAPI/DataListCenter.aspx?"
					+ "pos=" + 1 + "&psize=" + 0 + "&AppType=bdlb_byUseType"
					+ storeAllInfo.getSid());
			if (in == null) {
				if (handler != null)
					handler.sendEmptyMessage(998);
			} else {
				final ArrayList<ClassificationInfo> data = parseClassificationXML(in);
				in.close();
				// 列表在界面线程中替换并立即通知适配器
				handler.post(new Runnable() {
					public void run() {
						classificationData = data;
						if (classificationAdapter != null)
							classificationAdapter.notifyDataSetChanged();
					}
				});
				return true;
			}
		} catch (XmlPullParserException e) {
			System.out.println("解析分类异常。。。");
			if (handler != null)
				handler.sendEmptyMessage(998);
		} catch (IOException e) {
			System.out.println("解析分类异常。。。");
			if (handler != null)
				handler.sendEmptyMessage(998);
		}
		return false;
	}

	private ArrayList<ClassificationInfo> parseClassificationXML(InputStream in)
			throws XmlPullParserException, IOException {
		ArrayList<ClassificationInfo> mClassificationData = null;
		XmlPullParser xml = Xml.newPullParser();
		xml.setInput(in, "UTF-8");
		int event = xml.getEventType();
		String code = null;
		while (event != XmlPullParser.END_DOCUMENT) {
			switch (event) {
			case XmlPullParser.START_DOCUMENT:
				mClassificationData = new ArrayList<ClassificationInfo>();
				break;
			case XmlPullParser.START_TAG:
				if ("result".equals(xml.getName())) {
					// The code is taken as the result element's second attribute by position, not
					// by name.
					code = xml.getAttributeValue(1);
					if (code.equals("200"))
						;
				}
				if ("item".equals(xml.getName())) {
					ClassificationInfo info = new ClassificationInfo();
					// A non-numeric id throws NumberFormatException, which the callers do not
					// catch.
					int id = Integer.parseInt(xml
							.getAttributeValue(null, "id"));
					info.setId(id);
					String sid = xml.getAttributeValue(null, "sid");
					info.setSid(sid);
					String xmlPath = xml.getAttributeValue(null, "xml");
					info.setXml(xmlPath);
					String url = xml.getAttributeValue(null, "url");
					info.setUrl(url);
					String title = xml.getAttributeValue(null, "title");
					info.setTitle(title);
					String cmd = xml.getAttributeValue(null, "cmd");
					info.setCmd(cmd);
					String img = xml.getAttributeValue(null, "img");
					info.setImg(img);
					String imgbig = xml.getAttributeValue(null, "imgbig");
					info.setImgbig(imgbig);
					// nextText reads the item's text body and leaves the parser on the item's end
					// tag, so the following next() continues after it.
					String text = xml.nextText();
					info.setText(text);
					mClassificationData.add(info);
				}
				break;
			case XmlPullParser.END_TAG:
				break;
			case XmlPullParser.TEXT:
				break;
			default:
				break;
			}
			event = xml.next();
		}
		return mClassificationData;
	}

	/**
	 * Reads the classificationData field on every call, so swapping the list reference and calling
	 * notifyDataSetChanged is enough to refresh it.
	 */
	class ClassificationAdapter extends BaseAdapter {
		Holder holder;

		@Override
		public int getCount() {
			return classificationData != null ? classificationData.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return classificationData != null ? classificationData
					.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a row only when no recycled view is given; a recycled row's Holder comes
			// back from its tag instead of repeating findViewById.
			if (convertView == null) {
				holder = new Holder();
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.classification_listview_item, null);
				holder.classification_item = (TextView) convertView
						.findViewById(R.id.classification_textview);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			holder.classification_item.setText(classificationData.get(position)
					.getTitle());
			return convertView;
		}
	}

	static class Holder {
		TextView classification_item;
	}

	/**
	 * Besides hiding the keyboard, this makes the field unfocusable so it cannot take focus back
	 * on its own; the field's touch listener restores focus.
	 */
	private void setKeyBoardGone() {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
		search.setFocusable(false);
		search.setFocusableInTouchMode(false);
	}
}
