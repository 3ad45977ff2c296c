/*
 * Drives the favourites, More tab, balance-record, profile, password, feedback, web-page,
 * user-guide and update screens under Robolectric, and checks them against the rows of the Backend
 * that StandIn.backend() returns. Each test signs in through signIn, which also writes the role
 * file and clears recorded toasts and dialogs. It then opens a host activity through open, which
 * records the controller in opened so that tearDown can close it. Tests set up data or mimic
 * changes made elsewhere by editing backend rows in place. post sends raw forms to StandIn.post to
 * add favourites or to try sign-ins. Because results come back from app threads, many steps wait
 * on StandIn.until with a condition on the screen.
 */
package com.talranix.supermarket;

import static com.talranix.StandIn.get;
import static com.talranix.StandIn.getBytes;
import static com.talranix.StandIn.idle;
import static com.talranix.StandIn.idleFor;
import static com.talranix.StandIn.page;
import static com.talranix.StandIn.pageClick;
import static com.talranix.StandIn.pageText;
import static com.talranix.StandIn.pageType;
import static com.talranix.StandIn.pageView;
import static com.talranix.StandIn.text;
import static com.talranix.StandIn.toast;
import static com.talranix.StandIn.write;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.talranix.StandIn;
import com.talranix.entity.UserInfo;
import com.talranix.update.UpdateManager;

import java.io.File;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.backend.Backend;

/** Favourites, the More tab and its pages: balance records, profile, password, feedback, pages, update check. */
@RunWith(RobolectricTestRunner.class)
public class MoreTest {

	/**
	 * Fresh Backend for each test; the screens read and write its tables, and the test edits rows
	 * in place to change what the next request returns.
	 */
	private Backend backend;
	private Application app;
	/**
	 * Controllers in the order they were opened, including MainActivity ones added directly, so
	 * tearDown can close the later ones first.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<>();
	/**
	 * Read when the instance is built, before any test switches to Locale.GERMANY, so tearDown can
	 * restore it.
	 */
	private final Locale locale = Locale.getDefault();

	@Before
	public void setUp() throws Exception {
		backend = StandIn.backend();
		app = RuntimeEnvironment.getApplication();
		// Every test starts with a start1.start file in the app cache directory; createNewFile
		// leaves an existing file as it is.
		new File(app.getCacheDir(), "start1.start").createNewFile();
	}

	/** Closes the screens, so that what their threads still post is dropped and not shown in the next test; puts the locale back. */
	@After
	public void tearDown() {
		// Walks backwards so a screen opened on top of another is closed first.
		for (int i = opened.size() - 1; i >= 0; i--) {
			// finish is called before the lifecycle moves on, so the activity reports isFinishing
			// while it pauses, stops and is destroyed.
			opened.get(i).get().finish();
			opened.get(i).pause().stop().destroy();
		}
		Locale.setDefault(locale);
	}

	// ---- the jobs ----

	@Test
	public void favouritesSwitchBetweenGoodsAndStoresAndOpenOnTheTab() throws Exception {
		// Two goods (kind 500) and one store (kind 400) are favoured; the list opens on the goods
		// tab and shows only the two goods.
		signIn("13800000001", 1);
		favour("500", "g1");
		favour("500", "g4");
		favour("400", "m2");
		FragmentActivity host = open(CollectionFrameLayout.class);
		ListView list = (ListView) pageView(host, R.id.collect_listView);
		StandIn.until(() -> titles(list).equals(List.of("红烧肉", "酸梅汤")));
		// The price line is the price string resource followed by 28.0.
		assertEquals(app.getString(R.string.price) + "28.0", rowText(list, 0, R.id.msg_tv));

		pageClick(host, R.id.store);
		StandIn.until(() -> titles(list).equals(List.of("钱七便利超市")));
		assertEquals("日用百货，满30元起送", rowText(list, 0, R.id.msg_tv));
		// 0xFFFF6600 is the opaque orange the selected tab label gets.
		assertEquals(0xFFFF6600, ((TextView) pageView(host, R.id.store)).getCurrentTextColor());
		// Adapter positions count the header row, so the first store sits at
		// getHeaderViewsCount().
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		idle();
		assertTrue(page(host) instanceof StoreActivity);
		assertEquals("钱七便利超市", pageText(host, R.id.store_textview));
		host.onBackPressed();
		assertTrue(page(host) instanceof CollectionActivity);
		// After going back the list view is a new instance, so it is looked up again; it still
		// shows the store tab.
		ListView back = (ListView) pageView(host, R.id.collect_listView);
		StandIn.until(() -> titles(back).equals(List.of("钱七便利超市")));

		pageClick(host, R.id.goods);
		StandIn.until(() -> titles(back).size() == 2);
		// Header plus one selects the second goods row.
		back.performItemClick(null, back.getHeaderViewsCount() + 1, 1);
		assertTrue(page(host) instanceof DetailActivity);
		StandIn.until(() -> "酸梅汤".equals(pageText(host, R.id.goods_name)));
	}

	@Test
	public void favouritesRefreshAndLoadMore() throws Exception {
		signIn("13800000001", 1);
		// Eight goods and four stores are favoured first.
		for (int i = 1; i <= 8; i++) favour("500", "g" + i);
		for (int i = 1; i <= 4; i++) favour("400", "m" + i);
		// The goods table is copied before the loop because copyOf inserts into it. Two copies of
		// each goods row, with prefixes x0 and x1, bring the goods favourites to 24.
		for (Map<String, String> g : new ArrayList<>(backend.table("goods"))) // 16 more: two pages of goods
			for (int i = 0; i < 2; i++) favour("500", copyOf(g, "x" + i));
		FragmentActivity host = open(CollectionFrameLayout.class);
		CollectionActivity page = (CollectionActivity) page(host);
		ListView list = (ListView) pageView(host, R.id.collect_listView);
		// The first load shows 16 rows; one onLoadMore reaches all 24, and a second finds nothing
		// more.
		StandIn.until(() -> titles(list).size() == 16);

		page.onLoadMore();
		StandIn.until(() -> titles(list).size() == 24);
		// Clearing toasts makes the toast checked next belong to this load.
		ShadowToast.reset();
		page.onLoadMore();
		toast("没有更多数据了");
		assertEquals(24, titles(list).size());

		// Deletes the favourites of the copied goods, whose sids start with x; a refresh then
		// shows only the 8 original goods (24 - 16).
		backend.table("binder").removeIf(bd -> bd.get("AppType").startsWith("x")); // removed elsewhere
		page.onRefresh();
		StandIn.until(() -> titles(list).size() == 8);
	}

	@Test
	public void moreTabShowsTheBalanceTheStandInHolds() throws Exception {
		signIn("13800000001", 1);
		// The More tab shows the c1 balance after the currency sign, so 88.5 becomes ￥88.5.
		backend.find("client", "sid", "c1").put("balance", "88.5");
		FragmentActivity host = open(MoreFrameLayout.class);
		StandIn.until(() -> "￥88.5".equals(pageText(host, R.id.more_balance_tv)));
	}

	@Test
	public void balanceRecordsOfACustomerForEachRange() throws Exception {
		signIn("13800000001", 1);
		FragmentActivity host = open(MoreFrameLayout.class);
		pageClick(host, R.id.more_balance);
		assertTrue(page(host) instanceof MoreBalance);
		assertEquals("200.0 元", pageText(host, R.id.more_balance_tv));
		// The default range holds one record of -25.0. Wider ranges add records: a week has 2
		// records summing to -58.0; a month adds +100.0 for -58 + 100 = +42.0; three months adds
		// +12.5 for 54.5.
		StandIn.until(() -> "￥-25.0".equals(pageText(host, R.id.more_balance_sum)));
		ListView list = (ListView) pageView(host, R.id.more_balancedetail_xl);
		assertEquals(1, list.getAdapter().getCount());
		// The first column of a record shows an order number, or a label such as 账户充值 for a
		// top-up.
		assertEquals("201501061145020002", row(list, 0, R.id.mbitem_count));
		assertEquals("-25.0", row(list, 0, R.id.mbitem_money));

		range(host, R.id.last_weak, "最近一周", "￥-58.0");
		assertEquals(2, list.getAdapter().getCount());
		range(host, R.id.last_month, "最近一个月", "￥+42.0");
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("账户充值", row(list, 2, R.id.mbitem_count));
		assertEquals("+100.0", row(list, 2, R.id.mbitem_money));
		range(host, R.id.last_three_month, "最近三个月", "￥+54.5");
		assertEquals(4, list.getAdapter().getCount());
	}

	@Test
	public void balanceRecordsOfAMerchantAndADeliveryPerson() throws Exception {
		// Role 2 is the merchant account sh001; its default-range sum is +25.0 and its month sum
		// +58.0.
		signIn("sh001", 2);
		FragmentActivity store = open(MoreStoreFrameLayout.class);
		pageClick(store, R.id.more_store_balance);
		assertTrue(page(store) instanceof MoreBalance);
		assertEquals("500.0 元", pageText(store, R.id.more_balance_tv));
		StandIn.until(() -> "￥+25.0".equals(pageText(store, R.id.more_balance_sum)));
		assertEquals("201501061145020002", row((ListView) pageView(store, R.id.more_balancedetail_xl), 0, R.id.mbitem_count));
		range(store, R.id.last_month, "最近一个月", "￥+58.0");

		// Role 3 is the delivery account ps001; its default range has no records, so only the
		// toast appears.
		signIn("ps001", 3);
		FragmentActivity delivery = open(MoreDeliveryFrameLayout.class);
		pageClick(delivery, R.id.delevery_more_balance);
		assertEquals("80.0 元", pageText(delivery, R.id.more_balance_tv));
		toast("没有更多消费记录了了");
		range(delivery, R.id.last_weak, "最近一周", "￥+5.0");
		ListView list = (ListView) pageView(delivery, R.id.more_balancedetail_xl);
		assertEquals("配送费", row(list, 0, R.id.mbitem_count));
		// back to a range without records: the list empties and so does the sum
		ShadowToast.reset();
		// Going back to a range with no records empties the list and sets the sum to ￥0.0.
		range(delivery, R.id.today, "当天", "￥0.0");
		toast("没有更多消费记录了了");
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void profileIsSavedAndShownAtTheNextSignIn() throws Exception {
		signIn("13800000001", 1);
		FragmentActivity host = open(MoreFrameLayout.class);
		pageClick(host, R.id.more_setting);
		assertEquals("100001", pageText(host, R.id.more_personnum));
		assertEquals("13800000001", pageText(host, R.id.more_personcount));
		assertEquals("张三", pageText(host, R.id.more_personname));
		assertEquals("1990-01-01", pageText(host, R.id.more_personbirth));
		// A stored sexid of 1 checks the female button; saving with male checked stores 2.
		assertTrue(((RadioButton) pageView(host, R.id.more_personfemale)).isChecked()); // sexid 1

		pageType(host, R.id.more_personname, "张小三");
		pageType(host, R.id.more_personbirth, "1991-06-15");
		pageType(host, R.id.more_personemail, "xiaosan@example.com");
		((RadioButton) pageView(host, R.id.more_personmale)).setChecked(true);
		pageClick(host, R.id.personinfo_save);
		toast("修改成功");
		Map<String, String> c1 = backend.find("client", "sid", "c1");
		assertEquals("张小三", c1.get("nickname"));
		assertEquals("2", c1.get("sexid"));

		// Signing in again reloads UserInfo from the backend, so the saved nickname, birth date
		// and email appear on a fresh screen.
		signIn("13800000001", 1);
		assertEquals("张小三", UserInfo.nickname);
		FragmentActivity again = open(MoreFrameLayout.class);
		pageClick(again, R.id.more_setting);
		assertEquals("1991-06-15", pageText(again, R.id.more_personbirth));
		assertEquals("xiaosan@example.com", pageText(again, R.id.more_personemail));
		assertTrue(((RadioButton) pageView(again, R.id.more_personmale)).isChecked());
	}

	@Test
	public void customerChangesThePassword() throws Exception {
		signIn("13800000001", 1);
		FragmentActivity host = open(MoreFrameLayout.class);
		pageClick(host, R.id.more_modifypass);
		// 123456 is c1's stored password.
		changePassword(host, "123456", "abc123", "abc123");
		passwordChanged();
		// The customer sign-in posts JSON in a data field. Afterwards the new password is accepted
		// and the old one is refused.
		assertTrue(signsIn("/CAPool/ClientLogin.aspx", "data", "{\"uid\":\"13800000001\",\"pwd\":\"abc123\"}"));
		assertFalse(signsIn("/CAPool/ClientLogin.aspx", "data", "{\"uid\":\"13800000001\",\"pwd\":\"123456\"}"));
	}

	@Test
	public void merchantChangesThePassword() throws Exception {
		signIn("sh001", 2);
		FragmentActivity host = open(MoreStoreFrameLayout.class);
		pageClick(host, R.id.more_modifypass);
		changePassword(host, "654321", "abc123", "abc123");
		// A wrong old password for the merchant gives this toast, whose text differs from the
		// customer's check in passwordChangeChecksTheFormBeforeSending; the second attempt, with
		// the right one, succeeds.
		toast("原密码错误！");
		changePassword(host, "123456", "abc123", "abc123");
		passwordChanged();
		// The merchant sign-in form carries the account in field_16 and the password in field_17.
		assertTrue(signsIn("/AMAPI/MertLogin.aspx", "field_16", "sh001", "field_17", "abc123"));
		assertFalse(signsIn("/AMAPI/MertLogin.aspx", "field_16", "sh001", "field_17", "123456"));
	}

	@Test
	public void feedbackIsStored() throws Exception {
		signIn("13800000001", 1);
		FragmentActivity host = open(MoreFrameLayout.class);
		pageClick(host, R.id.more_feedback);
		pageType(host, R.id.more_feedback_advice, "希望增加夜间配送");
		pageType(host, R.id.more_feedback_phone, "13800000001");
		pageClick(host, R.id.more_feedback_commit);
		toast("提交成功，感谢您的反馈！");
		List<Map<String, String>> stored = backend.table("feedback");
		assertEquals(1, stored.size());
		// c1 is stored with appid 1 and userid 1.
		assertEquals("1", stored.get(0).get("appid"));
		assertEquals("1", stored.get(0).get("userid"));
		assertEquals("希望增加夜间配送", stored.get(0).get("message"));
		assertEquals("13800000001", stored.get(0).get("contact"));
	}

	@Test
	public void aboutAndServicePagesLoadTheStandInsPages() throws Exception {
		signIn("13800000001", 1);
		FragmentActivity host = open(MoreFrameLayout.class);
		// Each pair is the More item to tap and the pagename the WebView URL must carry, which is
		// also the key of the htmlpage row.
		String[][] pages = { { "about", "SysVersion" }, { "agreement", "ServiceAgreement" } };
		for (String[] p : pages) {
			pageClick(host, p[0].equals("about") ? R.id.more_about : R.id.more_serviceagreement);
			WebView wv = (WebView) pageView(host, p[0].equals("about") ? R.id.about_wv : R.id.service_wv);
			String url = shadowOf(wv).getLastLoadedUrl();
			assertEquals(app.getString(R.string.url) + "/CAPool/ComHtmlPage.aspx?pagename=" + p[1], url);
			// Fetches the page at that URL and expects the row's title inside an h3 element.
			assertTrue(get(url).contains("<h3>" + backend.find("htmlpage", "pagename", p[1]).get("title") + "</h3>"));
			// The loading dialog stays open until onPageFinished. Robolectric's WebView does not
			// load pages, so the test calls the client itself.
			Dialog spinner = ShadowDialog.getLatestDialog();
			assertTrue(spinner.isShowing());
			shadowOf(wv).getWebViewClient().onPageFinished(wv, url);
			idle();
			assertFalse(spinner.isShowing());
			// true means the client takes over any other URL instead of letting the WebView load
			// it.
			assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "http://example.com/"));
			host.onBackPressed();
			idle();
		}
	}

	@Test
	public void userGuideSwipesThroughTheEightPages() throws Exception {
		signIn("13800000001", 1);
		FragmentActivity host = open(MoreFrameLayout.class);
		pageClick(host, R.id.more_userguide);
		ViewPager vp = (ViewPager) pageView(host, R.id.help_vp);
		assertEquals(8, vp.getAdapter().getCount());
		// ViewPager keeps only the pages near the current one as children, so image ids are
		// collected at every position to see all 8.
		Set<Integer> shown = new HashSet<>();
		for (int i = 0; i < 8; i++) {
			vp.setCurrentItem(i, false);
			idle();
			for (int c = 0; c < vp.getChildCount(); c++)
				shown.add(shadowOf(((ImageView) vp.getChildAt(c).findViewById(R.id.imageView1)).getDrawable())
						.getCreatedFromResId());
		}
		assertEquals(Set.of(R.drawable.help_0, R.drawable.help_1, R.drawable.help_2, R.drawable.help_3, R.drawable.help_4,
				R.drawable.help_5, R.drawable.help_6, R.drawable.help_7), shown);
		// The pager is left on the last page; reopening the guide must start again at 0.
		assertEquals(7, vp.getCurrentItem());
		pageClick(host, R.id.more_userguidesback_iv);
		pageClick(host, R.id.more_userguide);
		assertEquals(0, ((ViewPager) pageView(host, R.id.help_vp)).getCurrentItem());
	}

	@Test
	public void userCheckSaysUpToDateAndTheCheckAtStartSaysNothing() throws Exception {
		// The returned intent is kept to start MainActivity later and run the check that happens
		// at start.
		Intent main = signIn("13800000001", 1);
		FragmentActivity host = open(MoreFrameLayout.class);
		pageClick(host, R.id.more_update);
		toast("已经是最新版本");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		ShadowToast.reset();
		opened.add(Robolectric.buildActivity(MainActivity.class, main).setup());
		assertFalse(UpdateManager.isFirst);
		// Lets the delayed start check run; with the current version nothing may appear.
		idleFor(1500);
		assertNull(ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void newerVersionOffersTheDownloadWithItsProgress() throws Exception {
		// A server version of 2 makes the app see a newer build.
		backend.table("appversion").get(0).put("version", "2");
		Intent main = signIn("13800000001", 1);
		FragmentActivity host = open(MoreFrameLayout.class);
		pageClick(host, R.id.more_update);
		StandIn.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("发现新版本，是否下载更新？", shadowOf(notice).getMessage().toString());
		// The positive button starts the download and shows a dialog holding the update_progress
		// bar.
		notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		ProgressBar bar = ShadowDialog.getLatestDialog().findViewById(R.id.update_progress);
		assertNotNull(bar);
		StandIn.until(() -> shadowOf(host).peekNextStartedActivity() != null);
		Intent install = shadowOf(host).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The install intent's data path names the saved file: 200000 bytes, the same bytes
		// DownApp.aspx?v=2 serves, with the bar at 100.
		byte[] apk = Files.readAllBytes(new File(install.getData().getPath()).toPath());
		assertEquals(200000, apk.length);
		assertArrayEquals(getBytes(app.getString(R.string.url) + "/CAPool/DownApp.aspx?v=2"), apk);
		assertEquals(100, bar.getProgress());

		// the check at start shows a newer version too
		ShadowAlertDialog.reset();
		// A new MainActivity with the same sign-in must offer the update by itself.
		opened.add(Robolectric.buildActivity(MainActivity.class, main).setup());
		StandIn.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
	}

	// ---- the rules these jobs rest on ----

	@Test
	public void passwordChangeChecksTheFormBeforeSending() throws Exception {
		signIn("13800000001", 1);
		FragmentActivity host = open(MoreFrameLayout.class);
		pageClick(host, R.id.more_modifypass);
		// Each case breaks one rule: an empty field, a wrong old password, a 5-character new
		// password, and a mismatched confirmation.
		String[][] cases = { { "", "abc123", "abc123", "以上不可为空！" },
				{ "654321", "abc123", "abc123", "原密码不正确！" }, { "123456", "abc12", "abc12", "新密码长度至少为6个字母或数字！" },
				{ "123456", "abc123", "abc124", "两次输入的密码不一致，请重新输入！" } };
		for (String[] c : cases) {
			ShadowToast.reset();
			changePassword(host, c[0], c[1], c[2]);
			toast(c[3]);
		}
		// No case reaches the server: the stored password is unchanged and the success dialog
		// never appeared.
		assertEquals("123456", backend.find("client", "sid", "c1").get("pwd"));
		assertNull(upmodify());
	}

	@Test
	public void profileSaveWithAnExpiredSignInFails() throws Exception {
		signIn("13800000001", 1);
		FragmentActivity host = open(MoreFrameLayout.class);
		pageClick(host, R.id.more_setting);
		// Replacing the stored token makes the one this screen signed in with stale, so the save
		// is refused and the nickname stays.
		backend.find("client", "sid", "c1").put("token", "signed-in-elsewhere");
		pageType(host, R.id.more_personname, "王二");
		pageClick(host, R.id.personinfo_save);
		toast("修改失败");
		assertEquals("张三", backend.find("client", "sid", "c1").get("nickname"));
	}

	@Test
	public void emptyFeedbackIsRefused() throws Exception {
		// The delivery account sends a phone number without advice; the send is refused and no
		// feedback row is stored.
		signIn("ps001", 3);
		FragmentActivity host = open(MoreDeliveryFrameLayout.class);
		pageClick(host, R.id.more_feedback);
		pageType(host, R.id.more_feedback_phone, "13900000001");
		pageClick(host, R.id.more_feedback_commit);
		toast("提交失败！");
		assertTrue(backend.table("feedback").isEmpty());
	}

	@Test
	public void favouritesStayAsTheyAreWhenTheDefaultAddressGoesAndFollowANewDefaultInACommaLocale() throws Exception {
		// German formatting writes decimals with a comma, so number text produced under it differs
		// from 88.5.
		Locale.setDefault(Locale.GERMANY);
		signIn("13800000001", 1);
		favour("500", "g1");
		favour("500", "g4");
		backend.find("client", "sid", "c1").put("balance", "88.5");
		ActivityController<CollectionFrameLayout> c = Robolectric.buildActivity(CollectionFrameLayout.class).setup();
		opened.add(c);
		ListView list = (ListView) pageView(c.get(), R.id.collect_listView);
		StandIn.until(() -> titles(list).size() == 2);
		// Marking the default address a1 with Ifvalid 1 and resuming must leave the favourites
		// list as it was, even after 1500 ms.
		backend.find("useraddr", "sid", "a1").put("Ifvalid", "1"); // a delivery person found it invalid
		c.pause().resume();
		idleFor(1500);
		assertEquals(List.of("红烧肉", "酸梅汤"), titles(list));

		// another confirmed address of the customer, chosen in the panel with a balance that has a fraction
		Map<String, String> a2 = backend.find("useraddr", "sid", "a2");
		// a2 now belongs to customer 1 and is confirmed, so the address panel lists two entries.
		a2.put("KHID", "1");
		a2.put("Ifvalid", "2");
		c.pause().resume();
		pageClick(c.get(), R.id.address_textview);
		ListView panel = (ListView) pageView(c.get(), R.id.address_listview);
		StandIn.until(() -> panel.getAdapter().getCount() == 2);
		// The panel has no header, so position 1 picks the second address, a2.
		panel.performItemClick(null, 1, 1);
		StandIn.until(() -> a2.get("Address").equals(pageText(c.get(), R.id.address_textview)));
		// The balance must still read 88.5 under the comma locale.
		assertEquals(88.5, UserInfo.balance, 0);
		StandIn.until(() -> titles(list).size() == 2);
	}

	@Test
	public void balanceRecordsWithFractionsReachTheListOnlyThroughItsMessageInACommaLocale() throws Exception {
		Locale.setDefault(Locale.GERMANY);
		signIn("13800000001", 1);
		FragmentActivity host = open(MoreFrameLayout.class);
		pageClick(host, R.id.more_balance);
		// The page is kept to watch its handler for message 800.
		MoreBalance page = (MoreBalance) page(host);
		StandIn.until(() -> "￥-25.0".equals(pageText(host, R.id.more_balance_sum)));
		ListView list = (ListView) pageView(host, R.id.more_balancedetail_xl);
		pageClick(host, R.id.more_balance_time);
		// Picks the three-month range without waiting; the records arrive through a message to the
		// page's handler.
		ShadowDialog.getLatestDialog().findViewById(R.id.last_three_month).performClick();
		// until the records' message is handled, the adapter holds the rows the list was told of
		for (long end = System.currentTimeMillis() + 15000; !page.handler.hasMessages(800); Thread.sleep(20))
			assertTrue(System.currentTimeMillis() < end);
		// While the message is pending, the adapter's count must still match what the list was
		// told of.
		assertEquals(list.getCount(), list.getAdapter().getCount());
		StandIn.until(() -> "￥+54.5".equals(pageText(host, R.id.more_balance_sum)));
		assertEquals(4, list.getAdapter().getCount());
		// The fourth record keeps its fraction as +12.5.
		assertEquals("+12.5", row(list, 3, R.id.mbitem_money));
	}

	@Test
	public void balanceProfileAndFeedbackThreadsEndOnceTheirToastsAreDone() throws Exception {
		// Thread ids come from a rising counter, so this id is a lower bound for the threads the
		// screens start afterwards.
		long since = new Thread().getId();
		signIn("13800000001", 1);
		FragmentActivity host = open(MoreFrameLayout.class);
		pageClick(host, R.id.more_balance);
		StandIn.until(() -> "￥-25.0".equals(pageText(host, R.id.more_balance_sum)));
		host.onBackPressed();
		pageClick(host, R.id.more_setting);
		pageClick(host, R.id.personinfo_save);
		toast("修改成功");
		host.onBackPressed();
		pageClick(host, R.id.more_feedback);
		pageType(host, R.id.more_feedback_advice, "希望增加夜间配送");
		pageClick(host, R.id.more_feedback_commit);
		toast("提交成功，感谢您的反馈！");
		// Expects three threads, one each from inner classes of MoreBalance, MoreSetting and
		// MoreFeedback.
		assertEquals(3, StandIn.threads(since, "More(Balance|Setting|Feedback)\\$.*"));
		// each thread's looper quits 4 s on, by the shared clock that only the test moves
		StandIn.threadsEnd(since, "More(Balance|Setting|Feedback)\\$.*");
	}

	@Test
	public void noFavouritesEndsTheListWithAMessage() throws Exception {
		signIn("13800000001", 1);
		FragmentActivity host = open(CollectionFrameLayout.class);
		// With no favourites the first load ends with this toast, and the address bar shows the
		// customer's default address.
		toast("没有更多数据了");
		assertEquals("上海市黄浦区南京东路100号", pageText(host, R.id.address_textview));
		assertTrue(titles((ListView) pageView(host, R.id.collect_listView)).isEmpty());
	}

	// ---- helpers ----

	/** Signs in on the sign-in screen and stores the role as MainActivity does; returns MainActivity's intent. */
	private Intent signIn(String account, int role) throws Exception {
		// Checks that MainActivity.bool took the expected role, then writes that role into bool.b.
		Intent main = StandIn.signIn(account);
		assertEquals(role, MainActivity.bool);
		write("bool.b", String.valueOf(role));
		// Clearing toasts and dialogs here means later checks, including those after a second
		// signIn, see only what came next.
		ShadowToast.reset();
		ShadowDialog.reset();
		ShadowAlertDialog.reset();
		return main;
	}

	/** True when the stand-in's sign-in (as the sign-in screen posts it) takes these credentials. */
	private boolean signsIn(String path, String... form) throws Exception {
		// A sign-in counts as accepted when the response holds code="200".
		return post(path, form).contains("code=\"200\"");
	}

	/** Customer c1 favours a store (kind 400) or goods (kind 500), as the store and goods pages do. */
	private void favour(String kind, String sid) throws Exception {
		// field_5 is the customer sid, field_3 the kind and field_6 the favoured item's sid; a
		// response without code="200" fails the test.
		assertTrue(post("/CAPool/UpdUABinder.aspx", "cmd", "adit", "field_5", "c1", "field_3", kind, "field_6", sid)
				.contains("code=\"200\""));
	}

	/** A copy of a goods row under another sid (prefix + sid), for a long list. */
	private String copyOf(Map<String, String> g, String prefix) {
		// The LinkedHashMap copy keeps the column order. The sid gets the prefix, so g1 with x0
		// becomes x0g1, and the id comes from nextId so it does not clash.
		Map<String, String> copy = new java.util.LinkedHashMap<>(g);
		copy.put("sid", prefix + g.get("sid"));
		copy.put("id", backend.nextId("goods", "id"));
		backend.insert("goods", copy);
		return copy.get("sid");
	}

	private <T extends FragmentActivity> T open(Class<T> host) {
		// setup takes the activity through create, start and resume before the screen is
		// inspected.
		ActivityController<T> c = Robolectric.buildActivity(host).setup();
		opened.add(c);
		return c.get();
	}

	private static void range(FragmentActivity host, int option, String label, String sum) {
		// Opens the range dialog from the time button, picks an option, then expects the button to
		// show the option's label and the sum to follow.
		pageClick(host, R.id.more_balance_time);
		ShadowDialog.getLatestDialog().findViewById(option).performClick();
		assertEquals(label, pageText(host, R.id.more_balance_time));
		StandIn.until(() -> sum.equals(pageText(host, R.id.more_balance_sum)));
	}

	private static void changePassword(FragmentActivity host, String old, String pwd, String again) {
		pageType(host, R.id.more_oldpw, old);
		pageType(host, R.id.more_newpw, pwd);
		pageType(host, R.id.more_confirepw, again);
		pageClick(host, R.id.more_confireupdate);
	}

	/** Waits for the success dialog (its button would restart the app: not pressed here). */
	private static void passwordChanged() {
		// The dialog is looked up again each time because it appears only after the request
		// returns.
		StandIn.until(() -> upmodify() != null && upmodify().isShowing());
		assertEquals("密码修改成功！", text(upmodify(), R.id.dialogfonfirm_tv));
	}

	private static Dialog upmodify() {
		// Iterates over a copy of the shown dialogs and returns the first that holds
		// dialogfonfirm_tv, or null if none, which callers use to show no success dialog was
		// raised.
		for (Dialog d : new ArrayList<>(ShadowDialog.getShownDialogs()))
			if (d.findViewById(R.id.dialogfonfirm_tv) != null) return d;
		return null;
	}

	/** The titles of a favourites list's rows (the list has a header row). */
	private static List<String> titles(ListView list) {
		List<String> out = new ArrayList<>();
		ListAdapter a = list.getAdapter();
		// A list without an adapter yet gives no titles, so conditions passed to StandIn.until
		// simply keep waiting.
		if (a == null) return out;
		// Skips header and footer rows; each row is built fresh with no view to reuse.
		for (int i = list.getHeaderViewsCount(); i < a.getCount() - list.getFooterViewsCount(); i++)
			out.add(((TextView) a.getView(i, null, list).findViewById(R.id.title_tv)).getText().toString());
		return out;
	}

	private static String rowText(ListView list, int row, int id) {
		// Turns a data row index into an adapter position by adding the header count; row takes
		// adapter positions as they are.
		return row(list, list.getHeaderViewsCount() + row, id);
	}

	private static String row(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	private String post(String path, String... kv) throws Exception {
		StringBuilder form = new StringBuilder();
		// kv holds key and value pairs; only values are URL-encoded as UTF-8, and an odd count
		// makes kv[i + 1] go past the end.
		for (int i = 0; i < kv.length; i += 2)
			form.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		// The whole response is read as UTF-8 and the stream is closed by the try block.
		try (InputStream in = StandIn.post(path, form.toString())) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
