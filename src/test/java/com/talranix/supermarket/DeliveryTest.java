/*
 * Robolectric tests that drive the delivery person's screens: they sign in, build a screen's
 * activity, wait for its list or page to fill, tap its views, and then check both what is shown
 * and the records in the Backend maps. The row helpers read rows straight from a list's adapter,
 * and the dialog helper hands back whatever dialog a tap opened. threadsEnd lets a screen's
 * background work finish while posted results stay unshown, which is how the tests check the gap
 * between the back end changing and the list catching up. Static state such as MainActivity.bool,
 * PeiSongInfo and ServicePeiSong.bool is shared between screens and tests, so signIn sets the role
 * first and tearDown clears the service flags afterwards.
 */
package com.talranix.supermarket;

import static com.talranix.StandIn.customerSignIn;
import static com.talranix.StandIn.form;
import static com.talranix.StandIn.idleFor;
import static com.talranix.StandIn.page;
import static com.talranix.StandIn.pageClick;
import static com.talranix.StandIn.pageText;
import static com.talranix.StandIn.pageType;
import static com.talranix.StandIn.pageView;
import static com.talranix.StandIn.started;
import static com.talranix.StandIn.text;
import static com.talranix.StandIn.toast;
import static com.talranix.StandIn.type;
import static com.talranix.StandIn.write;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.model.LatLng;
import com.talranix.StandIn;
import com.talranix.entity.PeiSongInfo;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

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

/**
 * The delivery person's side (ps001, delivery person d1 of area 1): the orders and their hand-over, the area's
 * addresses to confirm, the More tab, the route map and the notices of the background service.
 */
@RunWith(RobolectricTestRunner.class)
public class DeliveryTest {

	// the orders given to d1 as the list shows them: unsorted 5, 6 (to hand over), 7, 10 (a pickup), then sorted 12, 11
	private static final String O5 = "201501071010000005", O6 = "201501071015000006", O7 = "201501071020000007",
			O10 = "201501071035000010", O11 = "201501071040000011", O12 = "201501071045000012";

	/**
	 * The back end for this test; its tables are maps that the tests read and also change
	 * directly.
	 */
	private Backend backend;
	/**
	 * The Robolectric application, used here for its cache directory, its system services and the
	 * services it has started.
	 */
	private Application app;

	@Before
	public void setUp() throws Exception {
		// Taken fresh before each test, so changes one test makes to the records are meant to stay
		// within that test.
		backend = StandIn.backend();
		app = RuntimeEnvironment.getApplication();
		// An empty file named start1.start is placed in the app's cache directory before any
		// screen is built.
		new File(app.getCacheDir(), "start1.start").createNewFile();
	}

	/**
	 * Static fields outlive a single test, so they are cleared here; otherwise the next test would
	 * begin with the service flags set and the old listener still adding players to a list that
	 * nobody reads.
	 */
	@After
	public void tearDown() {
		ServicePeiSong.bool = false;
		ServiceUser.bool = false;
		ServiceUser.querying = false;
		// Removes the listener that sounds() installs, so later players are no longer collected.
		ShadowMediaPlayer.setCreateListener(null);
	}

	// ---- the jobs ----

	@Test
	public void ordersListUnsortedFirstExpandAndTakeASequenceNumber() throws Exception {
		signIn();
		// setup() runs create, start and resume; orders() then waits until the adapter holds six
		// rows and no dialog is showing.
		ListView list = orders(Robolectric.buildActivity(HomeDistributionFrameLayout.class).setup().get());
		// Unsorted orders come before sorted ones, and 12 comes before 11, so the sorted part
		// follows the sequence number rather than the code.
		assertEquals(Arrays.asList(O5, O6, O7, O10, O12, O11), codes(list));
		Context a = list.getContext();
		assertEquals(a.getString(R.string.state) + "未排序", text(row(list, 3), R.id.state_tv));
		assertEquals(a.getString(R.string.state) + "已排序", text(row(list, 4), R.id.state_tv));
		assertEquals("请到钱七便利超市取货", text(row(list, 3), R.id.hint_tv));
		assertEquals("送到上海市黄浦区福州路20弄5号", text(row(list, 0), R.id.hint_tv));

		assertEquals(View.GONE, row(list, 3).findViewById(R.id.linearlayout).getVisibility());
		// row() builds a fresh view each time, so after the tap the row is fetched again to see
		// the expanded state.
		row(list, 3).findViewById(R.id.detailed_bt).performClick();
		View order10 = row(list, 3);
		assertEquals(View.VISIBLE, order10.findViewById(R.id.linearlayout).getVisibility());
		// Four is the total count: three water plus one crisps, not the two goods lines.
		assertEquals(a.getString(R.string.goods_msg) + "4", text(order10, R.id.goods_msg_tv));
		GridView goods = order10.findViewById(R.id.goods_msg_gv);
		assertEquals("矿泉水 x 3", text(goods.getAdapter().getView(0, null, goods), R.id.distribution_sub_item_tv));
		assertEquals("薯片 x 1", text(goods.getAdapter().getView(1, null, goods), R.id.distribution_sub_item_tv));

		Dialog px = dialog(row(list, 0), R.id.drag_list_item_rl); // order 5
		type(px, R.id.px_no, "3");
		px.findViewById(R.id.determine).performClick();
		// Waits for the screen's threads with the main looper held, so the new order is fetched
		// but not yet posted to the list.
		threadsEnd(HomeDistributionActivity.class); // the list fetched again, not shown yet
		// The tap goes to the child still on screen, which holds order 5 at that moment; the check
		// at 127 then makes sure the expansion is not left on whichever order takes position 0
		// after the reload.
		list.getChildAt(0).findViewById(R.id.detailed_bt).performClick(); // 详情 of order 5, still shown first
		StandIn.until(() -> codes(list).equals(Arrays.asList(O6, O7, O10, O12, O11, O5)));
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.linearlayout).getVisibility()); // not order 6
		// The typed number is stored as the order's sortNum, which moves order 5 to the end of the
		// sorted part.
		assertEquals("3", order("5").get("sortNum"));
		assertEquals(a.getString(R.string.state) + "已排序", text(row(list, 5), R.id.state_tv));
	}

	@Test
	public void arrivedPickupTextsTheCustomerAndMovesTheOrderOn() throws Exception {
		signIn();
		ListView list = orders(Robolectric.buildActivity(HomeDistributionFrameLayout.class).setup().get());
		View order10 = row(list, 3);
		assertEquals("完成收货", text(order10, R.id.done_bt));
		// The done button shows only for orders that have something to finish; order 5, a delivery
		// not yet fetched, hides it.
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.done_bt).getVisibility()); // order 5: a delivery, not fetched yet
		order10.findViewById(R.id.done_bt).performClick();
		StandIn.until(() -> codes(list).size() == 5);
		// Status 40 is the same status the handover test starts from, so a finished pickup waits
		// for its handover.
		assertEquals("40", order("10").get("orderStatu"));
		// Exactly one text message goes out; each outbox entry holds the phone number at index 0
		// and the text at index 1.
		assertEquals(1, backend.outbox.size());
		assertEquals("13900001010", backend.outbox.get(0)[0]);
		assertEquals("亲爱的用户，您的订单： " + O10 + "已经送达，请您及时前来取货。", backend.outbox.get(0)[1]);
		// The list is refetched and order 10 is no longer among the five rows.
		assertFalse(codes(list).contains(O10));
	}

	@Test
	public void handOverTakesTheCustomersReceiptCode() throws Exception {
		signIn();
		ListView list = orders(Robolectric.buildActivity(HomeDistributionFrameLayout.class).setup().get());
		assertEquals("完成配送", text(row(list, 1), R.id.done_bt));
		Dialog code = dialog(row(list, 1), R.id.done_bt); // order 6
		assertEquals("请输入收货码", ((EditText) code.findViewById(R.id.px_no)).getHint().toString());
		code.findViewById(R.id.determine).performClick();
		// An empty code is refused before any request, so the toast can be read at once.
		assertEquals("收货码不可为空", ShadowToast.getTextOfLatestToast());
		type(code, R.id.px_no, "000000");
		code.findViewById(R.id.determine).performClick();
		toast("请输入正确的收货码");
		// A wrong code leaves the order at 40.
		assertEquals("40", order("6").get("orderStatu"));

		code = dialog(row(list, 1), R.id.done_bt);
		type(code, R.id.px_no, "370958");
		code.findViewById(R.id.determine).performClick();
		// The handover has reached the back end, but the list has not been redrawn yet.
		threadsEnd(HomeDistributionActivity.class); // handed over, the list not told yet
		// Expands order 7 while it is still the third child; after the reload it becomes row 1,
		// and the check at 170 shows the expansion moved with the order, not with the position.
		list.getChildAt(2).findViewById(R.id.detailed_bt).performClick(); // 详情 of order 7, still shown third
		StandIn.until(() -> codes(list).size() == 5);
		assertEquals("50", order("6").get("orderStatu"));
		assertEquals(Arrays.asList(O5, O7, O10, O12, O11), codes(list));
		assertEquals(Arrays.asList(View.VISIBLE, View.GONE), Arrays.asList(row(list, 1).findViewById(R.id.linearlayout)
				.getVisibility(), row(list, 2).findViewById(R.id.linearlayout).getVisibility())); // order 7's, not 10's

		customerSignIn("13800000002"); // the customer 李四 sees it finished
		// The pages check the role, so it is set to customer (1) before the customer's order
		// screen is built.
		role(1);
		ListView mine = Robolectric.buildActivity(OrderInfoFrameLayout.class).setup().get().findViewById(R.id.order_lv);
		// rowOf returns null until a matching row exists, which keeps the condition false rather
		// than throwing.
		StandIn.until(() -> "订单状态   已完成".equals(rowOf(mine, R.id.order_no_tv, O6, R.id.order_state_tv)));
		StandIn.signIn("sh001"); // so does the store's merchant
		role(2);
		ListView store = Robolectric.buildActivity(MyStoreOrderInfoFrameLayout.class).setup().get().findViewById(R.id.myorder_lv);
		StandIn.until(() -> "已完成".equals(rowOf(store, R.id.myorder_no, O6, R.id.myorder_state)));
	}

	@Test
	public void confirmAnAddressAtThePinMovedOnTheMapLetsTheWaitingCustomerIn() throws Exception {
		// The customer is left waiting on LoginAddressActivity before the delivery person signs
		// in, so confirming a2 can later send that customer on.
		waitingCustomer();
		signIn();
		ActivityController<DetermineAddressFrameLayout> c = Robolectric.buildActivity(DetermineAddressFrameLayout.class).setup();
		ListView list = addresses(c.get());
		assertEquals("上海市黄浦区福州路20弄5号", text(row(list, 0), R.id.address_tv)); // a2, the area's only pending one
		Dialog d = dialog(row(list, 0), R.id.admit_bt);
		// The dialog is filled from the address's stored jwd, which keeps longitude first.
		assertEquals("121.48", text(d, R.id.edit_lng_et));
		assertEquals("31.23", text(d, R.id.edit_lat_et));

		d.findViewById(R.id.baidu_iv).performClick();
		Intent pick = started(BaiDuMapActivity.class);
		// Pausing the confirm screen and resuming it at 210 mirrors leaving it for the map and
		// coming back, and the coordinates are filled in on that return.
		c.pause();
		ActivityController<BaiDuMapActivity> mc = Robolectric.buildActivity(BaiDuMapActivity.class, pick).setup();
		mc.pause().resume(); // the screen turned off and on: the pin stays
		Activity map = mc.get();
		BaiduMap m = ((MapView) map.findViewById(R.id.bmapView)).getMap();
		assertEquals(1, m.getOverlays().size());
		Marker pin = (Marker) m.getOverlays().get(0);
		assertEquals("latitude: 31.23, longitude: 121.48", pin.getPosition().toString());
		pin.setPosition(new LatLng(31.2311, 121.4822));
		// The drag end is called directly with the moved marker; its toast puts latitude first,
		// the reverse of the stored jwd.
		m.getOnMarkerDragListener().onMarkerDragEnd(pin);
		assertEquals("31.2311,121.4822", ShadowToast.getTextOfLatestToast());
		assertEquals("确 定", text(map, R.id.define_bt));
		map.findViewById(R.id.define_bt).performClick();
		// Pressing the confirm button closes the map screen.
		assertTrue(map.isFinishing());
		c.resume();
		assertEquals("121.4822", text(d, R.id.edit_lng_et));
		assertEquals("31.2311", text(d, R.id.edit_lat_et));

		d.findViewById(R.id.determine_bt).performClick();
		StandIn.until(() -> list.getAdapter().getCount() == 0);
		Map<String, String> a2 = backend.find("useraddr", "sid", "a2");
		// Ifvalid becomes 2 and jwd is stored as longitude then latitude (121.4822,31.2311); the
		// address is tied to d1 by id and by name.
		assertEquals(Arrays.asList("2", "121.4822,31.2311", "d1", "王五"),
				Arrays.asList(a2.get("Ifvalid"), a2.get("jwd"), a2.get("psyid"), a2.get("psynm")));
		assertFalse(d.isShowing());
		started(MainActivity.class); // the customer waiting on LoginAddressActivity gets in
		// Role 1 is a customer, the one who was waiting.
		assertEquals(1, MainActivity.bool);
	}

	@Test
	public void anAddressFoundInvalidSendsTheWaitingCustomerToAddAnother() throws Exception {
		waitingCustomer();
		signIn();
		ListView list = addresses(Robolectric.buildActivity(DetermineAddressFrameLayout.class).setup().get());
		row(list, 0).findViewById(R.id.invalid_bt).performClick();
		StandIn.until(() -> list.getAdapter().getCount() == 0);
		// Marking the address invalid sets Ifvalid to 1, and the waiting customer's screen then
		// shows the dialog checked below.
		assertEquals("1", backend.find("useraddr", "sid", "a2").get("Ifvalid"));
		// The latest dialog may not carry a msg view at first, so the condition tests for the view
		// before reading its text.
		StandIn.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.msg) != null
				&& "亲，您的默认地址无效，请重新添加有效地址".equals(text(ShadowDialog.getLatestDialog(), R.id.msg)));
		ShadowDialog.getLatestDialog().findViewById(R.id.determine).performClick();
		started(AddAddressActivity.class);
		// bool_back 2 is the value AddAddressActivity receives when it is opened from this
		// invalid-address dialog.
		assertEquals(2, AddAddressActivity.bool_back);
	}

	@Test
	public void workStatusSwitchesAndLeavesTheRestOfTheRecord() throws Exception {
		signIn();
		FragmentActivity host = more();
		assertEquals("ps001", pageText(host, R.id.tjm_tv));
		// The swdown image shows while whether is 0 (busy), and swup while it is 1 (idle).
		assertTrue(pageView(host, R.id.delevery_more_swdown).isShown()); // busy
		pageClick(host, R.id.delevery_more_swdown);
		StandIn.until(() -> pageView(host, R.id.delevery_more_swup).isShown());
		assertFalse(pageView(host, R.id.delevery_more_swdown).isShown());
		Map<String, String> d1 = backend.find("delivery", "Account", "ps001");
		// Only whether changes; Accident, name and phone keep their values.
		assertEquals(Arrays.asList("1", "1", "王五", "13900000001"),
				Arrays.asList(d1.get("whether"), d1.get("Accident"), d1.get("dename"), d1.get("phone")));
		// The switch also updates the static PeiSongInfo.whether, which the notices test later
		// sets by hand.
		assertEquals("1", PeiSongInfo.whether);

		pageClick(host, R.id.delevery_more_swup);
		StandIn.until(() -> pageView(host, R.id.delevery_more_swdown).isShown());
		// d1 is the same map that the back end changes, so it shows the new value without a second
		// lookup.
		assertEquals("0", d1.get("whether"));

		// With an unknown record id the update fails, a toast is shown and the switch stays as it
		// was.
		PeiSongInfo.rid = 99; // a record the back end does not know
		pageClick(host, R.id.delevery_more_swdown);
		toast("操作失败！");
		assertTrue(pageView(host, R.id.delevery_more_swdown).isShown());
	}

	@Test
	public void accidentInsuranceIsTurnedOnAndStaysShownOn() throws Exception {
		// Turns the insurance off before sign-in so that the button starts as 开 启.
		backend.find("delivery", "Account", "ps001").put("Accident", "0");
		signIn();
		ActivityController<MoreDeliveryFrameLayout> c = Robolectric.buildActivity(MoreDeliveryFrameLayout.class).setup();
		FragmentActivity host = c.get();
		StandIn.until(() -> "￥80.0".equals(pageText(host, R.id.delevery_more_balanceTV)));
		assertEquals("开 启", pageText(host, R.id.delevery_more_accdientbtn));
		pageClick(host, R.id.delevery_more_accdientbtn);
		ShadowDialog.getLatestDialog().findViewById(R.id.accdient_yes).performClick();
		toast("开启成功！");
		assertEquals("已开启", pageText(host, R.id.delevery_more_accdientbtn));
		Map<String, String> d1 = backend.find("delivery", "Account", "ps001");
		assertEquals(Arrays.asList("1", "0"), Arrays.asList(d1.get("Accident"), d1.get("whether")));

		((TextView) pageView(host, R.id.delevery_more_balanceTV)).setText("");
		c.pause().resume(); // signs in again and redraws from the record
		StandIn.until(() -> "￥80.0".equals(pageText(host, R.id.delevery_more_balanceTV)));
		assertEquals("已开启", pageText(host, R.id.delevery_more_accdientbtn));
		pageClick(host, R.id.delevery_more_accdientbtn);
		// Once it is on, the button only says so and opens no dialog.
		assertEquals("已开启状态", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void profileIsSavedAndShownAtTheNextSignIn() throws Exception {
		signIn();
		FragmentActivity host = more();
		pageClick(host, R.id.more_setting);
		assertTrue(page(host) instanceof PeiSongSettingActivity);
		assertEquals(Arrays.asList("ps001", "P001", "王五", "上海市黄浦区", "13900000001", "电动车", "wangwu@example.com"),
				Arrays.asList(pageText(host, R.id.peisong_account), pageText(host, R.id.peisong_num),
						pageText(host, R.id.peisong_name), pageText(host, R.id.peisong_address),
						pageText(host, R.id.peisong_mobilephone), pageText(host, R.id.peisong_zjphone),
						pageText(host, R.id.peisong_email)));
		pageType(host, R.id.peisong_name, "");
		pageClick(host, R.id.peisong_save);
		// An empty name is refused with a toast and no save takes place.
		toast("用户名不能为空！");
		pageType(host, R.id.peisong_name, "王小五");
		// Clearing the mobile, the second phone and the ID card leaves email as the only contact,
		// and the save is still accepted.
		pageType(host, R.id.peisong_email, "xiaowu@example.com"); // the only contact left
		for (int id : new int[] { R.id.peisong_mobilephone, R.id.peisong_zjphone, R.id.peisong_idcard })
			pageType(host, id, "");
		pageClick(host, R.id.peisong_save);
		toast("修改成功！");
		// Runs the main looper on past the toasts of the two saves, after which the save threads
		// are waited for.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // past the saves' toasts
		threadsEnd(PeiSongSettingActivity.class);
		Map<String, String> d1 = backend.find("delivery", "Account", "ps001");
		// The address, the work status and the insurance are left as they were by the profile
		// save.
		assertEquals(Arrays.asList("王小五", "xiaowu@example.com", "上海市黄浦区", "0", "1"), Arrays.asList(d1.get("dename"),
				d1.get("email"), d1.get("address"), d1.get("whether"), d1.get("Accident")));

		// A second sign-in reads the record again, so the page shows the saved values rather than
		// what was kept on screen.
		signIn();
		FragmentActivity again = more();
		pageClick(again, R.id.more_setting);
		assertEquals("王小五", pageText(again, R.id.peisong_name));
		assertEquals("xiaowu@example.com", pageText(again, R.id.peisong_email));
	}

	@Test
	public void routeMapMarksTheSortedOrdersAndImportsOfflinePackages() throws Exception {
		signIn();
		ActivityController<HomeDistributionFrameLayout> home = Robolectric.buildActivity(HomeDistributionFrameLayout.class).setup();
		orders(home.get());
		// Pausing the order screen stands for moving to the map tab, and the map screen is built
		// after the orders have loaded.
		home.pause(); // to the map tab
		FragmentActivity host = Robolectric.buildActivity(PeiSongMapFramelayout.class).setup().get();
		List<Overlay> o = map(host).getOverlays();
		// Three overlays: one line joining the sorted orders, then a marker for each in sortNum
		// order, 12 before 11; the unsorted orders get no marker.
		assertEquals(3, o.size());
		assertTrue(o.get(0) instanceof Polyline);
		assertEquals("latitude: 31.23, longitude: 121.47", ((Marker) o.get(1)).getPosition().toString()); // order 12, first
		assertEquals("latitude: 31.23, longitude: 121.48", ((Marker) o.get(2)).getPosition().toString()); // order 11

		assertEquals("导 入", pageText(host, R.id.define_bt));
		pageClick(host, R.id.define_bt);
		// With no .dat file in BaiduMapSDK on external storage, nothing is imported.
		assertEquals("没有导入离线包，这可能是离线包放置位置不正确，或离线包已经导入过", ShadowToast.getTextOfLatestToast());
		File dir = new File(Environment.getExternalStorageDirectory(), "BaiduMapSDK");
		dir.mkdirs();
		// System.nanoTime gives the package a name not used by another run of this test.
		new File(dir, "shanghai_" + System.nanoTime() + ".dat").createNewFile();
		pageClick(host, R.id.define_bt);
		assertEquals("成功导入 1 个离线包", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anIdleInsuredDeliveryPersonIsToldOfPendingAddressesAndNewOrders() throws Exception {
		// whether 1 is idle; Accident is already 1 in the record.
		backend.find("delivery", "Account", "ps001").put("whether", "1"); // idle; insured already
		List<ShadowMediaPlayer> sounds = sounds();
		ActivityController<MainActivity> m = Robolectric.buildActivity(MainActivity.class, StandIn.signIn("ps001")).setup();
		// MainActivity started ServicePeiSong; service() checks that and creates it.
		service();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification id 10 is for addresses waiting to be confirmed and id 20 is for new orders;
		// both must appear.
		StandIn.until(() -> shadowOf(nm).getNotification(10) != null && shadowOf(nm).getNotification(20) != null);
		for (Object[] n : new Object[][] { { 10, "有新地址需要确认" }, { 20, "有新订单" } }) {
			Notification note = shadowOf(nm).getNotification((Integer) n[0]);
			assertEquals(n[1], note.extras.getString(Notification.EXTRA_TITLE));
			assertEquals("点击查看详细内容", note.extras.getString(Notification.EXTRA_TEXT));
			// Tapping either notification opens LoginActivity.
			assertEquals(LoginActivity.class.getName(), shadowOf(note.contentIntent).getSavedIntent().getComponent().getClassName());
		}
		// Waits for the second player made for the sound; sounds() gave that sound a 500 ms
		// length.
		StandIn.until(() -> sounds.size() >= 2 && sounds.get(1).getState() == ShadowMediaPlayer.State.STARTED);
		// One second covers the 500 ms sound, after which the player has been released.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the sound's 500 ms
		assertEquals(ShadowMediaPlayer.State.END, sounds.get(1).getState()); // released once played
		m.pause().stop().destroy();
		// Destroying MainActivity clears ServicePeiSong.bool.
		assertFalse(ServicePeiSong.bool);
	}

	// ---- the rules these jobs rest on ----

	@Test
	public void sequenceNumbersAreRefusedEmptyDecimalNotPositiveOrForAFinishedOrder() throws Exception {
		signIn();
		ListView list = orders(Robolectric.buildActivity(HomeDistributionFrameLayout.class).setup().get());
		Dialog px = dialog(row(list, 0), R.id.drag_list_item_image); // order 5
		// Each pair is an input and the toast that refuses it; in every case the dialog stays open
		// for another try.
		String[][] refused = { { "", "序号不可为空" }, { "1.5", "序号不可为小数" }, { "0", "序号不可小于等于0" } };
		for (String[] r : refused) {
			type(px, R.id.px_no, r[0]);
			px.findViewById(R.id.determine).performClick();
			assertEquals(r[1], ShadowToast.getTextOfLatestToast());
			assertTrue(px.isShowing());
		}
		// The order is handed over after the dialog is opened, so the back end refuses the sort.
		order("5").put("orderStatu", "50"); // handed over meanwhile
		type(px, R.id.px_no, "1");
		px.findViewById(R.id.determine).performClick();
		toast("排序过程中遇到错误，请重试");
		// sortNum stays 0 after the refusal.
		assertEquals("0", order("5").get("sortNum"));
	}

	@Test
	public void aHandedOverOrderLeavesTheRouteMap() throws Exception {
		signIn();
		ActivityController<HomeDistributionFrameLayout> home = Robolectric.buildActivity(HomeDistributionFrameLayout.class).setup();
		ListView list = orders(home.get());
		// Row 5 is order 11, the last in the list and second on the round; 518806 is its receipt
		// code.
		Dialog code = dialog(row(list, 5), R.id.done_bt); // order 11, second on the round
		type(code, R.id.px_no, "518806");
		code.findViewById(R.id.determine).performClick();
		StandIn.until(() -> codes(list).size() == 5);
		home.pause();
		List<Overlay> o = map(Robolectric.buildActivity(PeiSongMapFramelayout.class).setup().get()).getOverlays();
		// Only order 12's marker remains and no line is drawn.
		assertEquals(1, o.size());
		assertEquals("latitude: 31.23, longitude: 121.47", ((Marker) o.get(0)).getPosition().toString()); // order 12
	}

	@Test
	public void typedCoordinatesPlaceAnAddressWithoutAnyAndAnAddressDecidedMeanwhileIsRefused() throws Exception {
		Map<String, String> a2 = backend.find("useraddr", "sid", "a2");
		// An empty jwd leaves both fields in the dialog empty.
		a2.put("jwd", ""); // not placed yet
		signIn();
		ListView list = addresses(Robolectric.buildActivity(DetermineAddressFrameLayout.class).setup().get());
		// The address is decided after the list was fetched, so the list still shows it.
		a2.put("Ifvalid", "2"); // another delivery person was quicker
		Dialog d = dialog(row(list, 0), R.id.admit_bt);
		assertEquals(Arrays.asList("", ""), Arrays.asList(text(d, R.id.edit_lng_et), text(d, R.id.edit_lat_et)));
		d.findViewById(R.id.determine_bt).performClick();
		// The back end accepts the change only for an address still at Ifvalid 0; here it refuses,
		// and the row stays.
		toast("修改失败，或者服务器没有此地址");
		assertEquals(1, list.getAdapter().getCount());

		a2.put("Ifvalid", "0");
		d = dialog(row(list, 0), R.id.admit_bt);
		type(d, R.id.edit_lng_et, "121.4901");
		type(d, R.id.edit_lat_et, "31.2402");
		d.findViewById(R.id.determine_bt).performClick();
		StandIn.until(() -> list.getAdapter().getCount() == 0);
		// The typed longitude and latitude are joined with a comma in that order.
		assertEquals("121.4901,31.2402", a2.get("jwd"));
	}

	@Test
	public void noNoticeWhileBusyAndTheyComeOnceIdle() throws Exception {
		List<ShadowMediaPlayer> sounds = sounds();
		// whether is 0 (busy) in the record, so the service posts no notice.
		Robolectric.buildActivity(MainActivity.class, StandIn.signIn("ps001")).setup(); // busy (whether 0)
		service();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Five seconds covers more than one polling cycle of the service.
		idleFor(5000); // more than a polling cycle
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
		assertTrue(sounds.isEmpty());
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);
		// The service reads the static value, so the notices begin without a change to the back
		// end.
		PeiSongInfo.whether = "1"; // as the More tab sets it when switched to idle
		StandIn.until(() -> shadowOf(nm).getNotification(10) != null && shadowOf(nm).getNotification(20) != null);
		// silent: each player made for the sound is released unplayed
		StandIn.until(() -> sounds.size() >= 2 && sounds.stream().allMatch(p -> p.getState() == ShadowMediaPlayer.State.END));
	}

	@Test
	public void noRowIsLeftOverWhenAListComesBackUnfetchedOrEmpty() throws Exception {
		signIn();
		ActivityController<HomeDistributionFrameLayout> home = Robolectric.buildActivity(HomeDistributionFrameLayout.class).setup();
		ListView orders = orders(home.get());
		home.pause();
		// The adapter is left with nothing fetched; the check below shows that no old rows survive
		// the resume.
		StandIn.network(false); // offline on the way back: nothing fetched
		home.resume();
		StandIn.idle();
		assertEquals(0, orders.getChildCount());
		StandIn.network(true);
		ActivityController<DetermineAddressFrameLayout> confirm = Robolectric.buildActivity(DetermineAddressFrameLayout.class).setup();
		ListView addresses = addresses(confirm.get());
		// Another confirmation changes the record after the address list has loaded, so the
		// refetch on resume comes back empty.
		backend.find("useraddr", "sid", "a2").put("Ifvalid", "2"); // confirmed by another meanwhile
		confirm.pause().resume();
		// The empty result is reported with a toast, and the list has no rows left.
		toast("没有更多数据了");
		assertEquals(0, addresses.getChildCount());
	}

	@Test
	public void aGermanPhoneListsOrdersWithFractionalTotalsAndOneWithNoGoods() throws Exception {
		// An empty goods array gives a count of 0.
		order("7").put("text", "[]"); // its goods taken off
		Locale locale = Locale.getDefault();
		// The default locale is JVM-wide; totals such as 12.5 and 6.5 for orders 10 and 12 print
		// with a comma under GERMANY, and the list must still load all six rows.
		Locale.setDefault(Locale.GERMANY); // "12,5" for 12.5
		try {
			signIn();
			ListView list = orders(Robolectric.buildActivity(HomeDistributionFrameLayout.class).setup().get()); // 10 and 12 cost 12.5 and 6.5
			assertEquals(list.getContext().getString(R.string.goods_msg) + "0", text(row(list, 2), R.id.goods_msg_tv));
		} finally {
			// Restored even when an assertion fails, so later tests keep the default locale.
			Locale.setDefault(locale);
		}
	}

	// ---- helpers ----

	/** Waits, without running the main looper, until no thread of the screen's own classes runs or runs its code. */
	private static void threadsEnd(Class<?> screen) throws Exception {
		// The $ suffix matches the screen's inner and anonymous classes, both as a thread's own
		// class and as any frame on a thread's stack.
		String own = screen.getName() + "$";
		// A 15000 ms limit polled every 20 ms, which allows about 750 checks before the assertion
		// fails.
		long end = System.currentTimeMillis() + 15000;
		// The main looper is never run here, so results that threads post to it stay queued until
		// the test idles it.
		while (Thread.getAllStackTraces().entrySet().stream().anyMatch(t -> t.getKey().getClass().getName().startsWith(own)
				|| Arrays.stream(t.getValue()).anyMatch(f -> f.getClassName().startsWith(own)))) {
			assertTrue("a thread of " + screen.getSimpleName() + " still runs", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Signs in as delivery person ps001 on the sign-in screen and keeps the role as MainActivity does. */
	private void signIn() throws Exception {
		// The role is set after the sign-in screen so that the pages see a delivery person, role
		// 3.
		StandIn.signIn("ps001");
		role(3);
		// The toast and dialog shadows are cleared so that later reads of the latest toast or
		// dialog see only this screen's.
		ShadowToast.reset();
		ShadowDialog.reset();
	}

	/** Keeps the role signed in as MainActivity does (the pages check it). */
	private void role(int role) throws Exception {
		// Both the static field and the bool.b file are set.
		MainActivity.bool = role;
		write("bool.b", String.valueOf(role));
	}

	/** Customer 李四 (13800000002) signs in and waits on LoginAddressActivity for a2 to be confirmed. */
	private void waitingCustomer() {
		// The customer signs in on the login form; the LoginAddressActivity it starts is then
		// built from that started intent.
		form("13800000002", "123456").findViewById(R.id.login).performClick();
		Robolectric.buildActivity(LoginAddressActivity.class, started(LoginAddressActivity.class)).setup();
	}

	/** The ServicePeiSong that MainActivity started, created. */
	private void service() {
		// Fails unless the next service MainActivity started is ServicePeiSong and its static flag
		// is already set; the service is created but not started.
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(ServicePeiSong.class.getName(), service.getComponent().getClassName());
		assertTrue(ServicePeiSong.bool);
		Robolectric.buildService(ServicePeiSong.class, service).create();
	}

	/** The players of the notification sound (its volume set above 0), as they are made. */
	private List<ShadowMediaPlayer> sounds() {
		// Registers the default notification sound with a 500 ms length and no preparation delay,
		// so players made for it can play.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
				new ShadowMediaPlayer.MediaInfo(500, 0));
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Each MediaPlayer created records its shadow in the returned list, in order of creation;
		// tearDown removes the listener.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		return players;
	}

	/** The order list of the 首页 tab once it shows d1's six orders. */
	private static ListView orders(Activity host) {
		ListView list = host.findViewById(R.id.peisong_listview);
		// Besides six rows, the wait also needs the latest dialog to be closed.
		StandIn.until(() -> list.getAdapter().getCount() == 6 && !ShadowDialog.getLatestDialog().isShowing());
		return list;
	}

	/** The address list of the 确认地址 tab once it shows the area's pending address. */
	private static ListView addresses(Activity host) {
		ListView list = host.findViewById(R.id.define_listview);
		// The adapter is null until the first fetch, so it is checked before its count.
		StandIn.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		return list;
	}

	private static FragmentActivity more() {
		FragmentActivity host = Robolectric.buildActivity(MoreDeliveryFrameLayout.class).setup().get();
		// The balance starts with ￥ once the record has loaded.
		StandIn.until(() -> pageText(host, R.id.delevery_more_balanceTV).startsWith("￥"));
		return host;
	}

	private static BaiduMap map(FragmentActivity host) {
		// The map view is looked up through pageView on the host's page.
		return ((MapView) pageView(host, R.id.bmapView)).getMap();
	}

	/** The order codes of the list's rows, in order. */
	private static List<String> codes(ListView list) {
		List<String> out = new ArrayList<>();
		// Each order number text starts with the order_no string, so the code is what remains
		// after that prefix's length.
		String prefix = list.getContext().getString(R.string.order_no);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			out.add(text(row(list, i), R.id.order_no_tv).substring(prefix.length()));
		return out;
	}

	private static View row(ListView list, int i) {
		// Passing null as the convert view makes the adapter build a new row, which reflects the
		// adapter's current state rather than what is on screen.
		return list.getAdapter().getView(i, null, list);
	}

	/** The text of view want in the row whose view key ends with the order code, or null. */
	private static String rowOf(ListView list, int key, String code, int want) {
		// Rows without the key view are skipped, and a missing adapter gives null.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			View r = row(list, i);
			if (r.findViewById(key) != null && text(r, key).endsWith(code)) return text(r, want);
		}
		return null;
	}

	/** Taps the view in the row and returns the dialog it opens. */
	private static Dialog dialog(View row, int id) {
		// The dialog returned is whatever was opened last, so the tap must open one.
		row.findViewById(id).performClick();
		return ShadowDialog.getLatestDialog();
	}

	private static Map<String, String> order(String id) throws Exception {
		// Tests put into the returned map to change the order's record in the back end.
		return Backend.start().find("orders", "id", id);
	}
}
