/*
 * Drives the address screens against the test back end. It adds an address from the home panel,
 * edits and deletes from the long-press menu, and chooses the default from the home, cart and
 * favourites panels. Each test then checks both the UI and the back end's useraddr and client
 * rows. setUp resets the back end and signs customer 1 in, so every test starts from the three
 * seeded addresses with a1 as the default. The helpers find list rows by address text and poll the
 * main looper, because the app loads and submits on worker threads.
 */
package com.talranix.supermarket;

import static com.talranix.StandIn.customerSignIn;
import static com.talranix.StandIn.idle;
import static com.talranix.StandIn.started;
import static com.talranix.StandIn.text;
import static com.talranix.StandIn.toast;
import static com.talranix.StandIn.type;
import static com.talranix.StandIn.write;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.talranix.StandIn;
import com.talranix.entity.UserAddressInfo;
import com.talranix.entity.UserInfo;

import java.io.File;
import java.util.LinkedHashMap;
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
import org.robolectric.shadows.ShadowToast;

import stub.backend.Backend;

/** Delivery addresses: adding, editing and deleting them, and choosing the default, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AddressTest {

	/**
	 * This row must keep the default label, or lose it when another address is chosen.
	 */
	private static final String HOME = "上海市黄浦区南京东路100号"; // customer 1's confirmed default (seed)

	private Backend backend;
	private Application app;
	/**
	 * Captured when the test instance is built, before any test changes it, so tearDown can
	 * restore the JVM-wide default after the German-locale test.
	 */
	private final Locale locale = Locale.getDefault();

	@Before
	public void setUp() throws Exception {
		backend = StandIn.backend();
		app = RuntimeEnvironment.getApplication();
		// The cached role and MainActivity.bool are both set to 1, bool_back.bb is deleted and
		// bool_back is zeroed, so no earlier test's role or resumed edit mode carries over.
		write("bool.b", "1");
		new File(app.getCacheDir(), "bool_back.bb").delete();
		MainActivity.bool = 1;
		AddAddressActivity.bool_back = 0;
		customerSignIn("13800000001");
		// Cleared after sign-in so toast checks see only toasts raised by the test itself.
		ShadowToast.reset();
	}

	@After
	public void tearDown() {
		Locale.setDefault(locale);
	}

	// ---- the jobs ----

	@Test
	public void addAnAddressFromTheHomePanel() {
		ActivityController<HomePageFrameLayout> home = Robolectric.buildActivity(HomePageFrameLayout.class).setup();
		ListView panel = panel(home.get(), HOME);
		// Tapping the panel footer must set bool_back to 1 before the add screen is launched.
		home.get().findViewById(R.id.footerview_textview).performClick();
		assertEquals(1, AddAddressActivity.bool_back);

		// Built from the intent the home screen actually started, so it gets whatever extras the
		// home screen passed.
		AddAddressActivity a = Robolectric.buildActivity(AddAddressActivity.class, started(AddAddressActivity.class))
				.setup().get();
		assertEquals("张三", text(a, R.id.contact_edittext)); // prefilled from the profile
		assertEquals("13800000001", text(a, R.id.phone_nb_edittext));
		fill(a, "徐汇", "漕溪北路100号", "放门口");
		a.findViewById(R.id.start_shopping).performClick();
		toast("新地址添加成功，请等待确认...");
		assertTrue(a.isFinishing());

		// The new row must belong to customer 1 (KHID), start pending (Ifvalid 0) and carry the
		// area number and coordinates the app derived from the chosen district.
		Map<String, String> row = backend.find("useraddr", "Address", "上海市徐汇区漕溪北路100号");
		assertEquals("1", row.get("KHID"));
		assertEquals("0", row.get("Ifvalid"));
		assertEquals("3", row.get("Area"));
		assertEquals("121.4365,31.1885", row.get("jwd")); // the geocoder's coordinates of 徐汇区
		assertEquals("张三", row.get("contact"));
		assertEquals("放门口", row.get("text"));

		// The pause and resume should bring the new row into the panel. The wait polls because the
		// list arrives asynchronously.
		home.pause().resume();
		StandIn.until(() -> row(panel, "上海市徐汇区漕溪北路100号") >= 0);
		assertEquals("待确定", state(panel, "上海市徐汇区漕溪北路100号"));
		assertEquals("默认地址", state(panel, HOME));
	}

	@Test
	public void firstAddressAfterSignInBecomesTheDefault() throws Exception {
		// A fractional balance of 12.5 lets the check below show that reading the profile back
		// after adding keeps the fraction under the German locale.
		backend.find("client", "rid", "3").put("balance", "12.5");
		customerSignIn("13800000003"); // the default address was found invalid
		Locale.setDefault(Locale.GERMANY); // a decimal comma: the profile read back keeps its balance
		// In mode 2 the back key is refused with a toast and the screen stays open.
		AddAddressActivity.bool_back = 2;
		AddAddressActivity a = Robolectric.buildActivity(AddAddressActivity.class).setup().get();
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("请完成当前输入", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());

		fill(a, "黄浦", "西藏中路18号", "");
		a.findViewById(R.id.start_shopping).performClick();
		// In this mode, success opens LoginAddressActivity instead of toasting. The new sid
		// becomes the default in the back end and in UserInfo even though it is still pending.
		started(LoginAddressActivity.class);
		assertTrue(a.isFinishing());
		Map<String, String> row = backend.find("useraddr", "Address", "上海市黄浦区西藏中路18号");
		assertEquals("0", row.get("Ifvalid"));
		assertEquals(row.get("sid"), backend.find("client", "rid", "3").get("addrsid"));
		assertEquals(row.get("sid"), UserInfo.addrsid);
		assertEquals(12.5, UserInfo.balance, 0.001);
	}

	@Test
	public void editAnAddressFromTheLongPressMenu() {
		Map<String, String> office = address("上海市黄浦区福州路300号", "1");
		ActivityController<HomePageFrameLayout> home = Robolectric.buildActivity(HomePageFrameLayout.class).setup();
		ListView panel = panel(home.get(), office.get("Address"));
		longPress(panel, office.get("Address"));
		// The edit button must start the add screen in mode 3, with the chosen address as a
		// serializable extra whose id matches.
		ShadowDialog.getLatestDialog().findViewById(R.id.xiugai_bt).performClick();
		Intent edit = started(AddAddressActivity.class);
		assertEquals(3, AddAddressActivity.bool_back);
		assertEquals(office.get("id"), ((UserAddressInfo) edit.getSerializableExtra("address")).getId());

		// The checks below reread office, the map returned by insert, to see the edit.
		AddAddressActivity a = Robolectric.buildActivity(AddAddressActivity.class, edit).setup().get();
		fill(a, "静安", "南京西路1号", "");
		a.findViewById(R.id.start_shopping).performClick();
		toast("地址修改成功，请等待确认...");
		assertTrue(a.isFinishing());
		assertEquals("上海市静安区南京西路1号", office.get("Address"));
		assertEquals("0", office.get("Ifvalid")); // pending again
		assertEquals("2", office.get("Area"));
		// Three seeded rows plus office make 4, so the unchanged count means the edit updated the
		// row in place.
		assertEquals(4, backend.table("useraddr").size()); // changed, not added
	}

	@Test
	public void deleteAnAddressFromTheLongPressMenu() {
		Map<String, String> old = address("上海市黄浦区福州路300号", "1");
		ActivityController<HomePageFrameLayout> home = Robolectric.buildActivity(HomePageFrameLayout.class).setup();
		ListView panel = panel(home.get(), old.get("Address"));
		longPress(panel, old.get("Address"));
		// The delete button must remove the row from the back end and from the panel while the
		// default row stays listed.
		ShadowDialog.getLatestDialog().findViewById(R.id.del_bt).performClick();
		toast("删除成功");
		assertNull(backend.find("useraddr", "sid", old.get("sid")));
		assertEquals(-1, row(panel, old.get("Address")));
		assertTrue(row(panel, HOME) >= 0);
	}

	@Test
	public void chooseTheDefaultInTheHomePanel() {
		Map<String, String> office = address("上海市静安区南京西路1号", "2");
		ActivityController<HomePageFrameLayout> home = Robolectric.buildActivity(HomePageFrameLayout.class).setup();
		ListView panel = panel(home.get(), office.get("Address"));
		// Tapping a confirmed row makes it the default: the header text, the client's addrsid and
		// UserInfo all follow, and the state labels swap.
		click(panel, office.get("Address"));
		StandIn.until(() -> office.get("Address").equals(text(home.get(), R.id.address_textview)));
		assertEquals(office.get("sid"), backend.find("client", "rid", "1").get("addrsid"));
		assertEquals(office.get("sid"), UserInfo.addrsid);
		assertEquals("默认地址", state(panel, office.get("Address")));
		assertEquals("", state(panel, HOME));
	}

	@Test
	public void chooseTheDefaultInTheCartAndFavouritesPanels() {
		Map<String, String> office = address("上海市静安区南京西路1号", "2");
		Activity cart = Robolectric.buildActivity(ShopCartFrameLayout.class).setup().get();
		click(panel(cart, office.get("Address")), office.get("Address"));
		StandIn.until(() -> office.get("Address").equals(text(cart, R.id.address_textview)));
		assertEquals(office.get("sid"), backend.find("client", "rid", "1").get("addrsid"));

		// Choosing HOME in the favourites panel switches the default back to a1, so both panels
		// write to the same client row.
		Activity favourites = Robolectric.buildActivity(CollectionFrameLayout.class).setup().get();
		click(panel(favourites, HOME), HOME);
		StandIn.until(() -> HOME.equals(text(favourites, R.id.address_textview)));
		assertEquals("a1", backend.find("client", "rid", "1").get("addrsid"));
		assertEquals("a1", UserInfo.addrsid);
	}

	// ---- the rules these jobs rest on ----

	@Test
	public void theFormRefusesIncompleteInputAndStoresNothing() {
		// Mode 1 is the plain add. Each step below corrects one field so that the next check is
		// reached, ending with the network down.
		AddAddressActivity.bool_back = 1;
		AddAddressActivity a = Robolectric.buildActivity(AddAddressActivity.class).setup().get();
		fill(a, "黄浦", "福州路300号", "");
		type(a, R.id.contact_edittext, "");
		submit(a, "以上必填项不可为空");
		type(a, R.id.contact_edittext, "张三");
		// Ten digits, one short, to trip the phone number check.
		type(a, R.id.phone_nb_edittext, "1380000000");
		submit(a, a.getString(R.string.phone_no_error));
		type(a, R.id.phone_nb_edittext, "13800000001");
		// A street without a house number fails the detail-address check.
		type(a, R.id.complete_address_edittext, "福州路");
		submit(a, "详细地址名必须包含 X X X 路 X X 弄/ X X号");
		type(a, R.id.complete_address_edittext, "福州路300号");
		StandIn.network(false);
		submit(a, a.getString(R.string.network_error));
		assertFalse(a.isFinishing());
		// Still only the three seeded rows, so no refused submit reached the back end.
		assertEquals(3, backend.table("useraddr").size());
	}

	@Test
	public void addressesTheServiceCannotReachAreRefused() {
		AddAddressActivity.bool_back = 1;
		AddAddressActivity a = Robolectric.buildActivity(AddAddressActivity.class).setup().get();
		fill(a, "长宁", "愚园路100号", ""); // a district the geocoder knows, but not served
		a.findViewById(R.id.start_shopping).performClick();
		toast("抱歉，当前输入的地址我们的服务还没有覆盖到，敬请期待...");
		fill(a, "卢湾", "淮海中路100号", ""); // a district the geocoder can't place
		a.findViewById(R.id.start_shopping).performClick();
		toast("请填写详细地址");
		assertFalse(a.isFinishing());
		assertEquals(3, backend.table("useraddr").size());
	}

	@Test
	public void editResumedAfterTheAppWasRestartedStillKnowsItsAddress() throws Exception {
		Map<String, String> office = address("上海市黄浦区福州路300号", "1");
		write("bool_back.bb", "3"); // the edit screen was open when the process ended
		// bool_back stays 0 from setUp, so mode 3 can come only from the file written above. The
		// extra carries just id and sid.
		UserAddressInfo info = new UserAddressInfo();
		info.setId(office.get("id"));
		info.setSid(office.get("sid"));
		AddAddressActivity a = Robolectric.buildActivity(AddAddressActivity.class,
				new Intent(app, AddAddressActivity.class).putExtra("address", info)).setup().get();
		fill(a, "徐汇", "漕溪北路100号", "");
		a.findViewById(R.id.start_shopping).performClick();
		toast("地址修改成功，请等待确认...");
		assertEquals("上海市徐汇区漕溪北路100号", office.get("Address"));
	}

	@Test
	public void panelRefusals() {
		// A pending address and an invalid one beside the seeded default, making five rows in all.
		Map<String, String> pending = address("上海市黄浦区福州路300号", "0"),
				invalid = address("上海市黄浦区西藏中路10号", "1");
		ActivityController<HomePageFrameLayout> home = Robolectric.buildActivity(HomePageFrameLayout.class).setup();
		ListView panel = panel(home.get(), invalid.get("Address"));
		// Long press is refused on the default and on a pending row, and a tap is refused on
		// pending and invalid rows. None of these changes the default or the row count.
		longPress(panel, HOME);
		assertEquals("不可以对默认地址进行操作", ShadowToast.getTextOfLatestToast());
		longPress(panel, pending.get("Address"));
		assertEquals("待审状态，请等待...", ShadowToast.getTextOfLatestToast());
		click(panel, pending.get("Address"));
		assertEquals("您的地址未确认，请等待确认后再选择", ShadowToast.getTextOfLatestToast());
		click(panel, invalid.get("Address"));
		assertEquals("对不起！您选择的地址无效", ShadowToast.getTextOfLatestToast());
		assertEquals("a1", backend.find("client", "rid", "1").get("addrsid"));
		assertEquals(5, backend.table("useraddr").size());
	}

	// ---- helpers ----

	/** A further address of customer 1 in the stand-in (Ifvalid 0 pending, 1 invalid, 2 confirmed). */
	private Map<String, String> address(String text, String ifvalid) {
		// Copies a1's row so that every other column, the owner included, matches customer 1, then
		// overrides the key, address, validity and area.
		Map<String, String> a = new LinkedHashMap<>(backend.find("useraddr", "sid", "a1"));
		a.put("id", backend.nextId("useraddr", "id"));
		// The sid is derived from the new id: id 5 gives sid a5.
		a.put("sid", "a" + a.get("id"));
		a.put("Address", text);
		a.put("Ifvalid", ifvalid);
		// Area 2 for 静安, the value the edit test expects the app to store there, and 1 otherwise.
		a.put("Area", text.contains("静安") ? "2" : "1");
		return backend.insert("useraddr", a);
	}

	/** The screen's address panel, once it lists that address. */
	private static ListView panel(Activity a, String address) {
		ListView lv = a.findViewById(R.id.address_listview);
		// Waits because the adapter is filled by an asynchronous load; an immediate lookup could
		// miss the row.
		StandIn.until(() -> row(lv, address) >= 0);
		return lv;
	}

	private static int row(ListView lv, String address) {
		ListAdapter ad = lv.getAdapter();
		// A null adapter counts as no rows, and items that are not UserAddressInfo are skipped.
		for (int i = 0; ad != null && i < ad.getCount(); i++)
			if (ad.getItem(i) instanceof UserAddressInfo && address.equals(((UserAddressInfo) ad.getItem(i)).getAddress()))
				return i;
		return -1;
	}

	private static String state(ListView lv, String address) {
		// Builds a fresh row view from the adapter instead of reading an on-screen child, so rows
		// outside the visible area work too.
		View v = lv.getAdapter().getView(row(lv, address), null, lv);
		return text(v, R.id.state_textview);
	}

	private static void click(ListView lv, String address) {
		int i = row(lv, address);
		// The row index is passed as both position and id, then the looper runs what the click
		// posted.
		lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
		idle();
	}

	private static void longPress(ListView lv, String address) {
		int i = row(lv, address);
		// Invokes the long-click listener directly with a fresh row view, then runs the main
		// looper so the dialog or toast it raises appears.
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(i, null, lv), i, i);
		idle();
	}

	/** Picks the district in the area dialog and types the detail and comments. */
	private static void fill(AddAddressActivity a, String district, String detail, String comments) {
		// The district is chosen from a dialog list, not typed. Picking an item must close the
		// dialog and copy the name into the field.
		a.findViewById(R.id.area_et).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		ListView areas = d.findViewById(R.id.area_lv);
		for (int i = 0; i < areas.getAdapter().getCount(); i++)
			if (district.equals(areas.getAdapter().getItem(i))) areas.performItemClick(null, i, i);
		assertFalse(d.isShowing());
		assertEquals(district, text(a, R.id.area_et));
		type(a, R.id.complete_address_edittext, detail);
		type(a, R.id.address_comments_edittext, comments);
	}

	private static void submit(AddAddressActivity a, String expectedToast) {
		// Reset first, so a missing toast reads as null instead of an earlier toast's text.
		ShadowToast.reset();
		a.findViewById(R.id.start_shopping).performClick();
		assertEquals(expectedToast, ShadowToast.getTextOfLatestToast());
	}
}
