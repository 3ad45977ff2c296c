/*
 * Drives the merchant side of the app under Robolectric, against the back end that
 * StandIn.backend() returns and signed in as account sh001 before each test. Each test opens a
 * host activity and uses StandIn.until to wait while the app's threads fill its views. It then
 * reads row texts through the adapter helpers and checks both the screen and the rows the back end
 * b holds. Changes come either from clicking views or from posting the same forms the apps post
 * through HttpClientUtil; results are read back from b's tables or from XML fetched with get. The
 * static since, ServiceSH.bool and the media player listener are shared state that setUp and
 * tearDown set and clear.
 */
package com.talranix.supermarket;

import static com.talranix.StandIn.get;
import static com.talranix.StandIn.idle;
import static com.talranix.StandIn.page;
import static com.talranix.StandIn.signIn;
import static com.talranix.StandIn.text;
import static com.talranix.StandIn.toast;
import static com.talranix.StandIn.type;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TimePicker;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.Polyline;
import com.talranix.StandIn;
import com.talranix.entity.StoreInfo;
import com.talranix.mygridview.PullToRefreshView;
import com.talranix.mygridview.TotiPotentGridView;
import com.talranix.utils.HttpClientUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stub.backend.Backend;

/** The merchant's side: my store, a goods item, the store's orders, store more, the new-order notice, the shared map. */
@RunWith(RobolectricTestRunner.class)
public class MerchantTest {

	/**
	 * The store list query the customer's app sends. attr(get(STORES), "1", "Bstatus") reads store
	 * 1's open state from its XML reply, before and after the close and open clicks.
	 */
	private static final String STORES = "/AMAPI/DataListCenter.aspx?pos=1&psize=16&AppType=Merchant_byPQID1";

	/**
	 * Direct handle on the back end's tables. Tests edit rows in place with put on a map from find
	 * or table, and the app's next request is expected to see the edit; rows are removed only
	 * while holding b's lock.
	 */
	private Backend b;
	/**
	 * The intent signIn returns for sh001; the notice test starts MainActivity with it so the
	 * service is started as after a real sign-in.
	 */
	private Intent main;
	/** Threads numbered above this one were started by this test. */
	private static long since;

	@Before
	public void setUp() throws Exception {
		b = StandIn.backend();
		// Taken before signIn, so every thread the sign-in or the test starts gets a higher id and
		// counts as this test's when StandIn.threads and threadsEnd filter by it.
		since = new Thread().getId();
		new File(RuntimeEnvironment.getApplication().getCacheDir(), "start1.start").createNewFile();
		main = signIn("sh001"); // store m1 赵六小馆 of merchant uid 1
		// Sign-in can leave toasts behind. Clearing them here means the latest toast a test reads
		// comes from its own steps.
		ShadowToast.reset();
	}

	@After
	public void tearDown() {
		// ServiceSH.bool is static and outlives the test, as is the create listener of
		// ShadowMediaPlayer. Both are cleared so the notice test's state does not reach the next
		// test.
		ServiceSH.bool = false;
		ShadowMediaPlayer.setCreateListener(null);
	}

	// ---- 1. my store ----

	@Test
	public void myStoreShowsItsHeaderCategoriesAndGoodsPageByPageByCategoryOrKeyword() {
		// Each call copies goods g4 under a fresh id. With the four goods shown at the start, the
		// store has 19 (4 + 15).
		for (int i = 1; i <= 15; i++) goods("小菜" + i, "k2"); // 19 goods in all
		ActivityController<MyStoreFrameLayout> c = Robolectric.buildActivity(MyStoreFrameLayout.class).setup();
		Activity a = c.get();
		// The grid loads 16 goods per page, so the first page of the 19 holds 16, while the
		// category list has its 3 rows. Both come from background threads, so neither is read
		// before this wait.
		StandIn.until(() -> goods(a).size() == 16 && texts(list(a, R.id.classification_listview), R.id.classification_textview).size() == 3);
		assertEquals("赵六小馆", text(a, R.id.store_name));
		assertEquals("(正在营业)", text(a, R.id.open_state));
		assertEquals(a.getString(R.string.address_store) + "上海市黄浦区南京东路200号", text(a, R.id.store_address));
		assertEquals(a.getString(R.string.open_time) + "08:00-22:00", text(a, R.id.open_time));
		assertEquals(a.getString(R.string.up_to_the_amount) + "20", text(a, R.id.up_to_the_amount));
		assertEquals(Arrays.asList("热菜", "凉菜", "饮品"), texts(list(a, R.id.classification_listview), R.id.classification_textview));
		assertEquals(Arrays.asList("红烧肉", "宫保鸡丁", "凉拌黄瓜", "酸梅汤"), goods(a).subList(0, 4));
		assertEquals(a.getString(R.string.price) + "28.0", texts(grid(a), R.id.price_textview).get(0));

		// Worked through: page 2 adds the last 3 rows, 16 + 3 = 19. A third load finds nothing,
		// shows the toast and leaves the count at 19. settle between the loads lets the second
		// load's thread finish first.
		loadMore(a);
		StandIn.until(() -> goods(a).size() == 19);
		settle();
		loadMore(a);
		toast("没有更多数据了");
		assertEquals(19, goods(a).size());

		// A null view is enough here: position 0 is the first category, and the grid reloads with
		// only its goods.
		list(a, R.id.classification_listview).performItemClick(null, 0, 0); // 热菜
		StandIn.until(() -> goods(a).equals(Arrays.asList("红烧肉", "宫保鸡丁")));

		a.findViewById(R.id.search_imageview).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.search_layout).getVisibility());
		EditText search = a.findViewById(R.id.search_m_edittext);
		search.setText("酸梅");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		StandIn.until(() -> goods(a).equals(Arrays.asList("酸梅汤")));
		// Cleared so that the toast check below can only be met by the empty search, not by a
		// toast left from the earlier one.
		ShadowToast.reset();
		search.setText("披萨"); // no match: the grid is drawn empty
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		toast("没有更多数据了");
		settle();
		// The grid has no child view at all once settle has let the empty reply be drawn.
		assertEquals(0, grid(a).getChildCount());

		// the store's categories are gone when the page comes back: no row of them is left to tap
		synchronized (b) {
			// The app's threads may read the same table, so the rows of store m1 are removed under
			// b's lock.
			b.table("goodscls").removeIf(k -> "m1".equals(k.get("SDID")));
		}
		// pause then resume makes the page ask for its categories again. The reply now has none,
		// which the toast reports.
		c.pause().resume();
		StandIn.until(() -> ShadowToast.showedToast("获取店铺分类信息异常或者没有分类信息"));
		settle();
		// settle first, so a late redraw cannot hide a row that is still left.
		assertEquals(0, list(a, R.id.classification_listview).getChildCount());
	}

	// ---- 2. a goods item ----

	@Test
	public void goodsItemShowsItsDetailsAndEachChangeIsStoredAndShown() throws Exception {
		// goodsItem opens the grid, taps 红烧肉 (goods g1) and returns once the detail page shows
		// that name.
		Activity a = goodsItem("红烧肉");
		// Counts threads started after since whose name matches the pattern: exactly one timer
		// runs while the page is open.
		assertEquals(1, StandIn.threads(since, "DetailStoreAcitivity\\$1")); // the page's timer
		assertEquals(a.getString(R.string.price) + "28.0", text(a, R.id.price));
		assertEquals("32.0", text(a, R.id.cost_price_textview));
		assertEquals(a.getString(R.string.surplus) + "10", text(a, R.id.surplus));
		assertEquals("10" + a.getString(R.string.share_number), text(a, R.id.share_number));
		assertEquals(a.getString(R.string.pg_time) + "30", text(a, R.id.pg_time));
		assertEquals("精选五花肉，小火慢炖，肥而不腻。", text(a, R.id.products_textview));
		assertEquals(View.GONE, a.findViewById(R.id.is_up).getVisibility());
		// The back end's stored row of this goods item. Each assert on it below checks the value a
		// change wrote.
		Map<String, String> g1 = b.find("goods", "sid", "g1");

		// The shelf dialog's title tells which move the button makes now: 下架商品 while the item is
		// on the shelf, 上架商品 once it is off (checked again further on).
		Dialog d = tap(a, R.id.delete_goods);
		assertEquals("下架商品", text(d, R.id.company_topicdetail));
		d.findViewById(R.id.delete_goods_fonfirm).performClick();
		// Both the toast and the shown label are awaited, since the label can change after the
		// toast.
		StandIn.until(() -> "下架商品成功!".equals(ShadowToast.getTextOfLatestToast()) && a.findViewById(R.id.is_up).isShown());
		assertEquals("该商品已下架", text(a, R.id.is_up));
		assertEquals("上架商品", text(a, R.id.delete_goods));
		assertEquals("0", g1.get("Status"));
		// the store's goods as the customer's app asks for them: off the shelf
		assertEquals("0", attr(get("/AMAPI/DataListCenter.aspx?pos=1&psize=16&AppType=cmdt_bySDIDm1"), "1", "Status"));

		// One price change writes both SPrice and XPrice. The price views show one decimal, so
		// "30" shows as 30.0.
		assertEquals("修改价格成功!", change(a, R.id.alter_price, R.id.alter_price_ed, "30", R.id.alter_price_confirm));
		StandIn.until(() -> text(a, R.id.price).endsWith("30.0"));
		assertEquals("30.0", text(a, R.id.cost_price_textview));
		assertEquals(Arrays.asList("30", "30"), Arrays.asList(g1.get("SPrice"), g1.get("XPrice")));

		assertEquals("更改备货时间成功!", change(a, R.id.alter_time, R.id.alter_time_ed, "45", R.id.alter_time_confirm));
		StandIn.until(() -> text(a, R.id.pg_time).equals(a.getString(R.string.pg_time) + "45"));
		assertEquals("45", g1.get("Btime"));

		// Worked through: 5 added to a stock of 10 gives 15, both in the surplus view and in the
		// stored max.
		assertEquals("添加货物成功!", change(a, R.id.add_number, R.id.add_goods_ed, "5", R.id.add_goods_confirm));
		StandIn.until(() -> text(a, R.id.surplus).equals(a.getString(R.string.surplus) + "15"));
		assertEquals("15", g1.get("max"));

		d = tap(a, R.id.delete_goods);
		assertEquals("上架商品", text(d, R.id.company_topicdetail));
		d.findViewById(R.id.delete_goods_fonfirm).performClick();
		StandIn.until(() -> "上架商品成功!".equals(ShadowToast.getTextOfLatestToast()) && !a.findViewById(R.id.is_up).isShown());
		assertEquals("1", g1.get("Status"));
		assertEquals("下架商品", text(a, R.id.delete_goods));

		// Back leads to the store grid again. Its four goods show, and the first price, 30.0,
		// proves the change reached the list.
		a.findViewById(R.id.back_imageview).performClick();
		StandIn.until(() -> page(a) instanceof MyStoreActivity && goods(a).size() == 4);
		assertEquals(a.getString(R.string.price) + "30.0", texts(grid(a), R.id.price_textview).get(0));
		// the page's threads end: its timer with the page, the loading and change threads after their toasts
		StandIn.threadsEnd(since, "DetailStoreAcitivity\\$getMyGoodsData");
		// Each call waits until no thread of this test with a matching name is left.
		StandIn.threadsEnd(since, "DetailStoreAcitivity\\$mythread");
		// The timer may stop a little after the page is left, so its count is polled down to zero.
		StandIn.until(() -> StandIn.threads(since, "DetailStoreAcitivity\\$1") == 0);
	}

	@Test
	public void goodsChangesAreCheckedOnThePhoneAndByTheBackEnd() {
		// 酸梅汤 is goods g4, whose stored fields are checked unchanged at the end.
		Activity a = goodsItem("酸梅汤");
		// check types the value, confirms and expects the dialog still open, which shows the phone
		// refused before sending. A single space is expected to count as empty.
		assertEquals("请输入要修改的价格!", check(a, R.id.alter_price, R.id.alter_price_ed, " ", R.id.alter_price_confirm));
		assertEquals("输入的价格不合法!", check(a, R.id.alter_price, R.id.alter_price_ed, "12345678.901", R.id.alter_price_confirm));
		assertEquals("请输入要修改的备货时间!", check(a, R.id.alter_time, R.id.alter_time_ed, "", R.id.alter_time_confirm));
		assertEquals("输入的时间不合法!", check(a, R.id.alter_time, R.id.alter_time_ed, "1234567", R.id.alter_time_confirm));
		assertEquals("请输入要添加的数量!", check(a, R.id.add_number, R.id.add_goods_ed, "", R.id.add_goods_confirm));
		assertEquals("输入的货物数量不合法!", check(a, R.id.add_number, R.id.add_goods_ed, "12345678901", R.id.add_goods_confirm));

		// what the phone lets through but the back end refuses: a price of 0, a stock beyond what it can count
		assertEquals("修改价格失败!", change(a, R.id.alter_price, R.id.alter_price_ed, "0", R.id.alter_price_confirm));
		// Ten digits pass the phone's check, which refused eleven in the quantity field above, yet
		// the back end refuses this stock.
		assertEquals("添加货物失败!", change(a, R.id.add_number, R.id.add_goods_ed, "9999999999", R.id.add_goods_confirm));
		Map<String, String> g4 = b.find("goods", "sid", "g4");
		// g4 keeps 5, 6 and 50, and the page still shows them, so neither failed change reached
		// the store or the screen.
		assertEquals(Arrays.asList("5", "6", "50"), Arrays.asList(g4.get("SPrice"), g4.get("XPrice"), g4.get("max")));
		assertEquals(a.getString(R.string.price) + "5.0", text(a, R.id.price));
		assertEquals(a.getString(R.string.surplus) + "50", text(a, R.id.surplus));
	}

	// ---- 3. the store's orders ----

	@Test
	public void ordersNewestFirstAcceptRejectAndFinishStocking() throws Exception {
		// The order list is filled by a thread, so its rows are only read after the wait.
		Activity a = open(MyStoreOrderInfoFrameLayout.class);
		ListView lv = list(a, R.id.myorder_lv);
		StandIn.until(() -> rows(lv) == 8); // order 9 is unpaid
		assertEquals(Arrays.asList("201501071025000008", "201501071020000007", "201501071015000006", "201501071010000005",
				"201501071005000004", "201501071000000003", "201501061145020002", "201501050930150001"), column(lv, R.id.myorder_no));
		// Rows follow the order codes in descending order, and each row's state text comes from
		// its stored status.
		assertEquals(Arrays.asList("已拒订单", "派送中", "派送中", "备货完成", "新订单", "新订单", "备货中", "已完成"),
				column(lv, R.id.myorder_state));
		// Row 4 is order 4: a total of 33.0 for 2 items.
		assertEquals(Arrays.asList("33.0", "2"), Arrays.asList(text(row(lv, 4), R.id.myorder_sumprice), text(row(lv, 4), R.id.myorder_num)));

		// Accepting a new order moves it to status 20, shown as 备货中, and the row keeps its place.
		row(lv, 4).findViewById(R.id.myorder_yes).performClick(); // order 4
		StandIn.until(() -> "备货中".equals(text(row(lv, 4), R.id.myorder_state)));
		assertEquals("20", b.find("orders", "id", "4").get("orderStatu"));

		// Refusing moves order 3 to 60 and queues exactly one text message to the customer in
		// b.outbox, as number then body.
		row(lv, 5).findViewById(R.id.myorder_nos).performClick(); // order 3 of 李四
		StandIn.until(() -> "已拒订单".equals(text(row(lv, 5), R.id.myorder_state)));
		assertEquals("60", b.find("orders", "id", "3").get("orderStatu"));
		assertEquals(1, b.outbox.size());
		assertEquals("13800000002", b.outbox.get(0)[0]);
		assertEquals("亲爱的用户，您的订单： 201501071000000003" + a.getString(R.string.$60), b.outbox.get(0)[1]);

		// Finishing the stocking moves order 4 on from 20 to 30.
		row(lv, 4).findViewById(R.id.myorder_finish).performClick();
		StandIn.until(() -> "备货完成".equals(text(row(lv, 4), R.id.myorder_state)));
		assertEquals("30", b.find("orders", "id", "4").get("orderStatu"));

		// the customer's order list (as the customer's app asks for it) shows the new statuses
		String xml = get("/AMAPI/DataListCenter.aspx?pos=1&psize=10&AppType=recharge_byKHIDc2_byIsDel0_byNew_byVCode");
		// attr finds the item by its id attribute in the customer's order XML and returns the
		// named attribute.
		assertEquals("60", attr(xml, "3", "orderStatu"));
		assertEquals("30", attr(xml, "4", "orderStatu"));
	}

	@Test
	public void eachStatusOffersOnlyItsMovesAndTheBackEndRefusesOthers() throws Exception {
		Activity a = open(MyStoreOrderInfoFrameLayout.class);
		ListView lv = list(a, R.id.myorder_lv);
		StandIn.until(() -> rows(lv) == 8);
		// The three buttons in the order each string encodes them: accept, refuse, finish; "1"
		// means visible.
		int[] buttons = { R.id.myorder_yes, R.id.myorder_nos, R.id.myorder_finish };
		List<String> offered = new ArrayList<>();
		for (int i = 0; i < 8; i++) {
			StringBuilder s = new StringBuilder();
			for (int id : buttons) s.append(row(lv, i).findViewById(id).getVisibility() == View.VISIBLE ? "1" : "0");
			offered.add(s.toString());
		}
		// 已拒订单, 派送中 ×2, 备货完成, 新订单 ×2 (accept or refuse), 备货中 (finish), 已完成
		assertEquals(Arrays.asList("000", "000", "000", "000", "110", "110", "001", "000"), offered);

		// move posts a status change as the merchant's app does. Here 201 marks a refused move,
		// 404 an unknown id and 200 a done move.
		assertEquals("201", move("1", "20")); // finished
		assertEquals("201", move("8", "20")); // refused
		assertEquals("201", move("2", "60")); // being stocked cannot be refused
		assertEquals("201", move("3", "30")); // new: not stocked yet
		assertEquals("201", move("9", "20")); // unpaid
		assertEquals("404", move("99", "20"));
		assertEquals("200", move("3", "20"));
		assertEquals("200", move("3", "30"));
		// Worked through: only order 3 moved, 10 → 20 → 30. Every refused move left its order as
		// it was: 1 at 50, 8 at 60, 2 at 20 and 9 at 0.
		assertEquals(Arrays.asList("50", "60", "20", "30", "0"), Arrays.asList(statu("1"), statu("8"), statu("2"), statu("3"), statu("9")));
	}

	@Test
	public void ordersPageByStatusFilterRefreshAndTellOfANewOrderOnReturn() throws Exception {
		for (int i = 0; i < 12; i++) order("10"); // 20 orders in all, 14 of them new
		ActivityController<MyStoreOrderInfoFrameLayout> c = Robolectric.buildActivity(MyStoreOrderInfoFrameLayout.class).setup();
		Activity a = c.get();
		ListView lv = list(a, R.id.myorder_lv);
		// 20 orders at 16 per page: the first load shows 16, and one load more adds the last 4.
		StandIn.until(() -> rows(lv) == 16);
		assertEquals("(全部订单)", text(a, R.id.myorder_title_state_tv));
		// The page object behind the host is cast so that load more and refresh can be called
		// directly instead of by pull gestures.
		MyStoreOrderInfo page = (MyStoreOrderInfo) page(a);
		page.onLoadMore();
		StandIn.until(() -> rows(lv) == 20);
		assertEquals("201501050930150001", column(lv, R.id.myorder_no).get(19));
		page.onLoadMore();
		toast("没有更多订单了");
		assertEquals(20, rows(lv));

		a.findViewById(R.id.myorder_more_iv).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.myorder_relativeLayout).getVisibility());
		ListView filters = list(a, R.id.myorder_listview);
		assertEquals(Arrays.asList("新订单", "备货中", "备货完成", "派送中", "已完成", "已拒订单", "全部订单"),
				texts(filters, R.id.order_class_tv));
		// Position 0 of the filter list is 新订单. 14 of the 20 orders are new: the 2 shown before
		// plus the 12 added.
		filters.performItemClick(null, 0, 0);
		assertEquals("(新订单)", text(a, R.id.myorder_title_state_tv));
		assertEquals(View.GONE, a.findViewById(R.id.myorder_relativeLayout).getVisibility());
		StandIn.until(() -> rows(lv) == 14 && column(lv, R.id.myorder_state).stream().allMatch("新订单"::equals));
		// A refresh with the filter on keeps the filter: still 14 rows.
		page.onRefresh();
		StandIn.until(() -> rows(lv) == 14);

		c.pause();
		// Cleared between pause and resume, so only a toast the resume's check shows can count.
		ShadowToast.reset();
		c.resume();
		settle(); // nothing new: no word of it
		assertNull(ShadowToast.getTextOfLatestToast());
		c.pause();
		// The order is created and paid while the page is paused, so the check on resume finds it.
		// The list stays at 14 until onRefresh brings in the 15th.
		paidOrder();
		c.resume();
		toast("有新订单，请下拉刷新查看");
		assertEquals(14, rows(lv)); // until the merchant pulls down
		page.onRefresh();
		StandIn.until(() -> rows(lv) == 15);
	}

	@Test
	public void aFailedOrderPageLeavesNoStaleOrDoubledRowsAndItsRetryStartsAgain() throws Exception {
		ActivityController<MyStoreOrderInfoFrameLayout> c = Robolectric.buildActivity(MyStoreOrderInfoFrameLayout.class).setup();
		Activity a = c.get();
		ListView lv = list(a, R.id.myorder_lv);
		StandIn.until(() -> rows(lv) == 8);
		// With the one order already in stocking, this copy makes 2 rows under the 备货中 filter.
		order("20");
		// The order just inserted is the table's last row.
		Map<String, String> o = b.table("orders").get(b.table("orders").size() - 1);
		String lines = o.get("text");
		o.put("text", "-"); // goods lines the phone cannot read

		// Position 1 of the filter list is 备货中. Its reply now holds goods lines the phone cannot
		// read, so the load ends in the retry dialog.
		list(a, R.id.myorder_listview).performItemClick(null, 1, 1); // 备货中
		assertEquals(lv.getAdapter().getCount(), lv.getCount()); // the list view is told its rows are gone
		// retry waits until the latest dialog has a msg view and shows, then settles so later
		// drawing is done.
		Dialog d = retry(a);
		assertEquals(0, rows(lv)); // nothing of 全部订单 stays
		// The goods lines are restored before the tap, so the retry can load the 2 rows.
		o.put("text", lines);
		d.findViewById(R.id.determine).performClick();
		StandIn.until(() -> rows(lv) == 2);
		assertFalse(d.isShowing());

		o.put("text", "-"); // the check on return fails: its retry starts again from page 1
		c.pause().resume();
		Dialog again = retry(a);
		o.put("text", lines);
		again.findViewById(R.id.determine).performClick();
		// Checked right after the tap, before the reload ends, so any clearing of rows must
		// already be known to the list view.
		assertEquals(lv.getAdapter().getCount(), lv.getCount());
		StandIn.until(() -> !again.isShowing());
		settle();
		// Exactly 2, not 4: the retry starts from page 1 again instead of adding to the rows
		// already shown.
		assertEquals(2, rows(lv));

		o.put("text", "-"); // a pull-down that fails
		((MyStoreOrderInfo) page(a)).onRefresh();
		assertEquals(lv.getAdapter().getCount(), lv.getCount());
		retry(a);
		assertEquals(0, rows(lv));
	}

	// ---- 4. store more ----

	@Test
	public void storeMoreShowsTheBalanceSetsHoursAndOpensOrClosesTheStore() throws Exception {
		// The balance arrives from a background load, and the hours and minimum amount are read
		// once it shows.
		Activity a = open(MoreStoreFrameLayout.class);
		StandIn.until(() -> text(a, R.id.more_store_balanceTV).equals("500.0"));
		assertEquals(Arrays.asList("08:00", "22:00", "20"),
				Arrays.asList(text(a, R.id.more_store_opening_times), text(a, R.id.more_store_opening_timee), text(a, R.id.store_open_money)));

		// The picker opens on the shown start time, 08:00. Setting 9 and 5 and confirming writes
		// 09:05, each part padded to two digits.
		a.findViewById(R.id.more_store_opening_times).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		TimePicker tp = d.findViewById(R.id.time_tp);
		assertEquals(Arrays.asList(8, 0), Arrays.asList(tp.getHour(), tp.getMinute()));
		tp.setHour(9);
		tp.setMinute(5);
		d.findViewById(R.id.determine).performClick();
		assertEquals("09:05", text(a, R.id.more_store_opening_times));
		// The minimum amount is only typed here; it is sent with the next close or open click.
		type(a, R.id.store_open_money, "25");

		Map<String, String> m1 = b.find("store", "sid", "m1");
		// Closing sends the status, the hours and the amount together: the store row shows 0,
		// 09:05-22:00 and 25, and so does the signed-in store info for its status.
		a.findViewById(R.id.more_store_no_opening).performClick();
		toast("不营业!");
		assertEquals(Arrays.asList("0", "09:05-22:00", "25"), Arrays.asList(m1.get("Bstatus"), m1.get("statuDate"), m1.get("SendMoney")));
		assertEquals("0", LoginActivity.storeAllInfo.getBstatus());
		assertEquals("0", attr(get(STORES), "1", "Bstatus")); // the stores as the customer's app asks for them: resting

		a.findViewById(R.id.more_store_opening).performClick();
		toast("营业!");
		assertEquals("1", m1.get("Bstatus"));
		assertEquals("1", LoginActivity.storeAllInfo.getBstatus());
		assertEquals("1", attr(get(STORES), "1", "Bstatus"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the spinner

		// Each entry pairs a button with the page class it must open; back must return to
		// MoreStoreActivity before the next button is tapped.
		Object[][] pages = { { R.id.more_store_balance, MoreBalance.class }, { R.id.more_modifypass, MoreModifyPw.class },
				{ R.id.more_serviceagreement, MoreServiceAgree.class }, { R.id.more_userguide, MoreUserGuide.class },
				{ R.id.more_feedback, MoreFeedback.class }, { R.id.more_about, MoreAboutUs.class } };
		for (Object[] p : pages) {
			a.findViewById((Integer) p[0]).performClick();
			StandIn.until(() -> ((Class<?>) p[1]).isInstance(page(a)));
			a.onBackPressed();
			StandIn.until(() -> page(a) instanceof MoreStoreActivity);
		}
		// The update check reports it is up to date. Quit starts LoginActivity and finishes this
		// host.
		a.findViewById(R.id.more_update).performClick();
		toast("已经是最新版本");
		a.findViewById(R.id.more_quit).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void openingHoursAreCheckedOnThePhoneAndByTheBackEnd() {
		LoginActivity.storeAllInfo.setStatuDate("08:00-"); // no closing time yet
		Activity a = open(MoreStoreFrameLayout.class);
		StandIn.until(() -> text(a, R.id.more_store_balanceTV).equals("500.0"));
		// hours types both fields and taps open, then returns the first refusal toast. The steps
		// go: missing start, malformed start, missing end, malformed end.
		assertEquals("请输入营业起始时间!", hours(a, "", "22:00"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the spinner does not stay up
		assertEquals("请输入正确的时间!", hours(a, "0800", "22:00"));
		a.findViewById(R.id.more_store_opening_times).performClick(); // a time the picker cannot read: 0:00
		TimePicker tp = ShadowDialog.getLatestDialog().findViewById(R.id.time_tp);
		assertEquals(Arrays.asList(0, 0), Arrays.asList(tp.getHour(), tp.getMinute()));
		ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
		assertEquals("请输入营业结束的时间!", hours(a, "08:00", ""));
		assertEquals("请输入正确的营业结束时间!", hours(a, "08:00", "2200"));
		// 25:00 and 26:00 have the HH:MM form the phone checks, but the back end refuses them. The
		// stored status and hours stay 1 and 08:00-22:00.
		assertEquals("操作失败!", hours(a, "25:00", "26:00")); // passes the phone's check only
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		Map<String, String> m1 = b.find("store", "sid", "m1");
		assertEquals(Arrays.asList("1", "08:00-22:00"), Arrays.asList(m1.get("Bstatus"), m1.get("statuDate")));
		// The thread that sends the hours must end after each attempt, refused ones included.
		StandIn.threadsEnd(since, "MoreStoreActivity\\$StoreBizTime");
	}

	@Test
	public void fractionalAmountsShowOnAPhoneThatWritesDecimalCommas() {
		Locale locale = Locale.getDefault();
		// All formatting after this uses German defaults, which write a decimal comma, until
		// finally restores the old locale for the other tests.
		Locale.setDefault(Locale.GERMANY);
		try {
			goods("小炒", "k2");
			// The stored price is a plain string; the grid must still show 12.5 with a point.
			b.find("goods", "title", "小炒").put("SPrice", "12.5");
			Activity s = open(MyStoreFrameLayout.class);
			StandIn.until(() -> goods(s).contains("小炒"));
			// The added goods item's grid position is not fixed, so its price is taken at the
			// index of its title.
			assertEquals(s.getString(R.string.price) + "12.5", texts(grid(s), R.id.price_textview).get(goods(s).indexOf("小炒")));

			// The balance comes from the merchant row keyed by StoreInfo.sid. 88.5 must also show
			// with a point.
			b.find("merchant", "sid", StoreInfo.sid).put("MPrice", "88.5");
			Activity m = open(MoreStoreFrameLayout.class);
			StandIn.until(() -> text(m, R.id.more_store_balanceTV).equals("88.5"));

			order("10");
			Map<String, String> n = b.table("orders").get(b.table("orders").size() - 1);
			// One goods line with d of 2.5 and m of 3 gives the 7.5 the row must show as its
			// total.
			n.put("text", "[{\"d\":2.5,\"m\":3,\"p\":\"/img/g4.png\",\"i\":4,\"n\":\"酸梅汤\"}]");
			Activity o = open(MyStoreOrderInfoFrameLayout.class);
			ListView lv = list(o, R.id.myorder_lv);
			// 9 rows: the 8 the list showed before plus this new one.
			StandIn.until(() -> rows(lv) == 9);
			assertEquals("7.5", column(lv, R.id.myorder_sumprice).get(column(lv, R.id.myorder_no).indexOf(n.get("orderCode"))));
		} finally {
			Locale.setDefault(locale);
		}
	}

	// ---- 5. the new-order notice ----

	@Test
	public void aNewOrderIsAnnouncedWithItsSoundEveryCycleWhileItStaysNew() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The default notification sound gets a media info of 500 ms with no preparation delay, so
		// the shadow player can prepare and start it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
				new ShadowMediaPlayer.MediaInfo(500, 0));
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Each player created gets its shadow collected, so players.size() counts the alerts that
		// asked for sound.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// A volume above zero, so the first alert plays its sound.
		audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);

		ActivityController<MainActivity> m = Robolectric.buildActivity(MainActivity.class, main).setup();
		Intent service;
		// Robolectric records started services without running them, so the started intents are
		// drained until ServiceSH's appears. It is then built and started by hand.
		do service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		while (!ServiceSH.class.getName().equals(service.getComponent().getClassName()));
		assertTrue(ServiceSH.bool);
		Robolectric.buildService(ServiceSH.class, service).create().startCommand(0, 1);

		// the store's newest new order (4) is announced
		StandIn.until(() -> shadowOf(nm).getNotification(40) != null);
		// The notice is posted under id 40. Its title and text are read from the notification
		// extras.
		Notification n = shadowOf(nm).getNotification(40);
		assertEquals("有新订单", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("点击查看详细内容", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Tapping the notice leads to LoginActivity, read from the saved intent of its pending
		// intent.
		assertEquals(LoginActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		StandIn.until(() -> players.size() == 1 && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
		// Cancelled, so the next wait only passes on a fresh posting.
		nm.cancel(40);
		audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0); // sound off: while it stays new it comes again, silently
		// Three players means two more alerts since the first. Each is expected while order 4
		// stays new.
		StandIn.until(() -> shadowOf(nm).getNotification(40) != null && players.size() == 3);
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState()); // each alert's player is released when the next one comes
		assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
		settle();
		// With the volume at 0, the third player is never started, even after settle.
		assertNotEquals(ShadowMediaPlayer.State.STARTED, players.get(2).getState());

		// Destroying the main activity must clear ServiceSH.bool.
		m.pause().stop().destroy();
		assertFalse(ServiceSH.bool);
	}

	// ---- 6. the shared map ----

	@Test
	public void sharedMapShowsTheAreasDeliveryPersonAndTheOrdersInDelivery() {
		Activity a = open(SharemapFrameLayout.class);
		// The delivery data comes from a thread; the other texts are read once the person's name
		// shows.
		StandIn.until(() -> text(a, R.id.distribution_person).equals(a.getString(R.string.distribution_person) + "王五"));
		assertEquals(a.getString(R.string.job_number) + "P001", text(a, R.id.job_number));
		// Two orders in delivery, the same two the map marks, after the route line.
		assertEquals(a.getString(R.string.distribution_state) + "2单未送", text(a, R.id.distribution_state));
		BaiduMap map = ((MapView) a.findViewById(R.id.bmapView)).getMap();
		List<Overlay> o = map.getOverlays();
		// One polyline plus one marker per order in delivery: 1 + 2 = 3 overlays.
		assertEquals(3, o.size());
		assertTrue(o.get(0) instanceof Polyline);
		assertEquals("latitude: 31.23, longitude: 121.47", ((Marker) o.get(1)).getPosition().toString()); // order 7
		assertEquals("latitude: 31.23, longitude: 121.48", ((Marker) o.get(2)).getPosition().toString()); // order 6

		// The tap's toast is read at once, without a wait.
		a.findViewById(R.id.define_bt).performClick();
		assertEquals("没有导入离线包，这可能是离线包放置位置不正确，或离线包已经导入过", ShadowToast.getTextOfLatestToast());
		StandIn.threadsEnd(since, "SharemapActivity\\$getDeliveryData");
	}

	@Test
	public void sharedMapOfAnAreaWithoutDeliveryPeopleSaysSo() {
		// StoreInfo.Marea is static; area 2 has no delivery person, so the map keeps no overlay.
		StoreInfo.Marea = "2";
		Activity a = open(SharemapFrameLayout.class);
		toast("暂无送货员信息！");
		assertTrue(((MapView) a.findViewById(R.id.bmapView)).getMap().getOverlays().isEmpty());
	}

	// ---- helpers ----

	private static Activity open(Class<? extends FragmentActivity> host) {
		// setup runs the host through create, start and resume, so its page has begun loading when
		// this returns.
		return Robolectric.buildActivity(host).setup().get();
	}

	/** My store's goods grid, then the detail page of that goods item once it shows. */
	private static Activity goodsItem(String title) {
		// The item is tapped at the index its title has in the grid; the wait covers both the page
		// switch and the name load.
		Activity a = open(MyStoreFrameLayout.class);
		StandIn.until(() -> goods(a).contains(title));
		int pos = goods(a).indexOf(title);
		grid(a).performItemClick(null, pos, pos);
		StandIn.until(() -> page(a) instanceof DetailStoreAcitivity && title.equals(text(a, R.id.goods_name)));
		return a;
	}

	/** Taps the button that opens a goods dialog and returns the dialog. */
	private static Dialog tap(Activity a, int button) {
		a.findViewById(button).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		// Fails at once if the button opened no dialog, instead of later on a stale one.
		assertTrue(d.isShowing());
		return d;
	}

	/** A change the phone refuses: its toast, with the dialog still open. */
	private static String check(Activity a, int button, int field, String value, int confirm) {
		// The dialog must still show after confirm, which proves the phone refused before sending.
		// It is closed so the next tap opens a fresh one.
		Dialog d = tap(a, button);
		type(d, field, value);
		d.findViewById(confirm).performClick();
		assertTrue(d.isShowing());
		d.findViewById(R.id.close).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	/** A change sent to the back end: the toast it ends with. */
	private static String change(Activity a, int button, int field, String value, int confirm) {
		// Cleared first, so the wait ends only on this change's toast. A refused change can leave
		// the dialog open, and it is closed here.
		ShadowToast.reset();
		Dialog d = tap(a, button);
		type(d, field, value);
		d.findViewById(confirm).performClick();
		StandIn.until(() -> ShadowToast.getTextOfLatestToast() != null);
		if (d.isShowing()) d.findViewById(R.id.close).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	/** Waits for the orders' retry dialog and returns it. */
	private static Dialog retry(Activity a) {
		StandIn.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.msg) != null && ShadowDialog.getLatestDialog().isShowing());
		settle();
		return ShadowDialog.getLatestDialog();
	}

	private static String hours(Activity a, String from, String to) {
		// Cleared so the wait only ends on this attempt's toast; settle then lets a spinner be
		// dismissed before the caller checks it.
		ShadowToast.reset();
		type(a, R.id.more_store_opening_times, from);
		type(a, R.id.more_store_opening_timee, to);
		a.findViewById(R.id.more_store_opening).performClick();
		StandIn.until(() -> ShadowToast.getTextOfLatestToast() != null);
		settle();
		return ShadowToast.getTextOfLatestToast();
	}

	private static GridView grid(Activity a) {
		// The grid view sits inside TotiPotentGridView; its adapter holds the goods rows.
		return ((TotiPotentGridView) a.findViewById(R.id.dish_gridview)).getGridView();
	}

	/**
	 * A footer refresh with the pull view stands for the user's load-more gesture.
	 */
	private static void loadMore(Activity a) {
		((TotiPotentGridView) a.findViewById(R.id.dish_gridview))
				.onFooterRefresh((PullToRefreshView) a.findViewById(R.id.main_pull_refresh_view));
	}

	/** The goods titles the grid shows (the app's threads fill its list: read again when it changes meanwhile). */
	private static List<String> goods(Activity a) {
		// Up to 12 reads: the exceptions of reads 1 to 11 are swallowed, i running from 0 to 10,
		// and at i = 11 the exception is thrown.
		for (int i = 0;; i++) {
			try {
				return texts(grid(a), R.id.title_textview);
			} catch (IndexOutOfBoundsException | java.util.ConcurrentModificationException e) {
				if (i > 10) throw e;
			}
		}
	}

	private static ListView list(Activity a, int id) {
		return a.findViewById(id);
	}

	private static Adapter adapter(android.widget.AdapterView<?> v) {
		Adapter ad = v.getAdapter();
		// A HeaderViewListAdapter is unwrapped so that counts and positions cover data rows only,
		// with no header or footer row.
		return ad instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) ad).getWrappedAdapter() : ad;
	}

	/** The text of that view in each row the adapter view holds. */
	private static List<String> texts(android.widget.AdapterView<?> v, int id) {
		List<String> out = new ArrayList<>();
		Adapter ad = adapter(v);
		// Each row view is built fresh by getView with no view to reuse, so texts come from the
		// adapter's data even for rows not on screen.
		for (int i = 0; ad != null && i < ad.getCount(); i++) out.add(text(ad.getView(i, null, v), id));
		return out;
	}

	private static int rows(ListView lv) {
		return adapter(lv).getCount();
	}

	private static View row(ListView lv, int i) {
		return adapter(lv).getView(i, null, lv);
	}

	private static List<String> column(ListView lv, int id) {
		return texts(lv, id);
	}

	private static void settle() {
		// 20 rounds of idle() and a 30 ms sleep, about 0.6 s in all, let background threads finish
		// and their posted work run.
		for (int i = 0; i < 20; i++) {
			idle();
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** One more goods item of store m1 in that category. */
	private void goods(String title, String category) {
		// A copy of g4, so every field not set below, price and stock included, is taken over.
		// nextId gives the next id, and sid becomes "g" plus that id.
		Map<String, String> g = new LinkedHashMap<>(b.find("goods", "sid", "g4"));
		g.put("id", b.nextId("goods", "id"));
		g.put("sid", "g" + g.get("id"));
		g.put("FLID", category);
		g.put("title", title);
		g.put("the", title);
		b.insert("goods", g);
	}

	/** One more order of store m1 in that status, a copy of order 3. */
	private void order(String statu) {
		// A copy of order 3 under the next id. Its code is a fixed prefix plus the id padded to 10
		// digits, so id 10 ends in 0000000010. The prefix sorts above every existing code, so
		// copies come first in the newest-first list.
		Map<String, String> o = new LinkedHashMap<>(b.find("orders", "id", "3"));
		o.put("id", b.nextId("orders", "id"));
		o.put("sid", "od" + o.get("id"));
		o.put("orderCode", "20150108" + String.format("%010d", Integer.parseInt(o.get("id"))));
		o.put("orderStatu", statu);
		b.insert("orders", o);
	}

	/** Customer c1 orders one 红烧肉 of store m1 and pays it with Alipay, as the customer's app does. */
	private void paidOrder() throws Exception {
		// The new order is the table's last row; the payment notice posts its id, code and total,
		// and must answer 200.
		assertEquals("200", order(b, "c1", "m1"));
		Map<String, String> o = b.table("orders").get(b.table("orders").size() - 1);
		Map<String, String> pay = new HashMap<>();
		pay.put("id", o.get("id"));
		pay.put("odid", o.get("orderCode"));
		pay.put("price", o.get("total"));
		assertEquals("200", HttpClientUtil.parseResult(HttpClientUtil.postRequest("/CAPool/PayNotify.aspx", pay).getContent()));
	}

	/** A customer places an order of one 红烧肉 at that store: the result code. */
	private static String order(Backend b, String customer, String store) {
		// ReId 0 makes this endpoint create an order, while move sends an existing id to change
		// one.
		Map<String, String> f = new HashMap<>();
		f.put("ReId", "0");
		f.put("field_5", customer);
		f.put("field_13", store);
		f.put("field_10", "a1");
		f.put("field_14", "d1");
		f.put("field_6", "33");
		f.put("field_9", "[{\"d\":28,\"m\":1,\"p\":\"/img/g1.png\",\"i\":1,\"n\":\"红烧肉\"}]");
		try {
			return HttpClientUtil.parseResult(HttpClientUtil.postRequest("/AMAPI/UpdRecharge.aspx", f).getContent());
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The merchant's app moves order id to that status: the result code. */
	private static String move(String id, String statu) throws Exception {
		Map<String, String> f = new HashMap<>();
		// Only the id and the new status are sent; the back end decides whether the move is
		// allowed.
		f.put("ReId", id);
		f.put("field_8", statu);
		return HttpClientUtil.parseResult(HttpClientUtil.postRequest("/AMAPI/UpdRecharge.aspx", f).getContent());
	}

	private String statu(String id) {
		return b.find("orders", "id", id).get("orderStatu");
	}

	/** An attribute of the list item with that id. */
	private static String attr(String xml, String id, String name) {
		// The id attribute must come first in the item tag, and [^>]* keeps the match inside that
		// one tag. If nothing matches, the assert fails instead of returning null.
		Matcher m = Pattern.compile("<item id=\"" + id + "\"[^>]*\\s" + name + "=\"([^\"]*)\"").matcher(xml);
		assertTrue(m.find());
		return m.group(1);
	}
}
