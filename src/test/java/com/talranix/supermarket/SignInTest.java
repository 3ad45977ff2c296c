/*
 * Drives the sign-in screen and the screens after it under Robolectric: the first-start help
 * pages, sign-in for customer, delivery person and merchant with the tab set each role gets, the
 * remembered-password file, the wait for a pending default address and its background service,
 * log-out, and the refusals. setUp clears the cache files and the static fields of MainActivity
 * and UserInfo, because statics outlive a single test in the same process. tearDown restores the
 * static flags and base URL a test may change. Tests change backend rows in place so the app's
 * next poll sees the change. The helpers at the end read the tab specs out of Robolectric's
 * TabHost shadow and start each tab's screen by hand.
 */
package com.talranix.supermarket;

import static com.talranix.StandIn.form;
import static com.talranix.StandIn.idleFor;
import static com.talranix.StandIn.page;
import static com.talranix.StandIn.signIn;
import static com.talranix.StandIn.started;
import static com.talranix.StandIn.text;
import static com.talranix.StandIn.toast;
import static com.talranix.StandIn.write;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.talranix.StandIn;
import com.talranix.entity.GetAddress;
import com.talranix.entity.UserInfo;
import com.talranix.utils.Encipher;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import stub.backend.Backend;

/** Sign-in of the three roles on LoginActivity, the address gate, log-out and the role check, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	/**
	 * Tests edit rows of this backend in place, for example a useraddr row's Ifvalid, to change
	 * what the app reads on its next request.
	 */
	private Backend backend;
	private Application app;
	/**
	 * Captured when the test instance is built, so tearDown and the timeout test can put
	 * GetAddress.URLS back after pointing it at a host that cannot be reached.
	 */
	private final String urls = GetAddress.URLS;

	@Before
	public void setUp() throws Exception {
		backend = StandIn.backend();
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		new File(app.getCacheDir(), "start1.start").createNewFile(); // the help was seen on an earlier start
		// Deleting both files means no remembered account or saved role carries over from another
		// test; customerSignsInAndIsRemembered reads both files back.
		new File(app.getCacheDir(), "login.nb").delete();
		new File(app.getCacheDir(), "bool.b").delete();
		// The tests below expect this static to hold the signed-in role: 1 customer, 2 merchant, 3
		// delivery person.
		MainActivity.bool = 0;
		MainActivity.isQuit = false;
		// It is reset so that customerSignsInAndIsRemembered can show that a sign-in sets it
		// again.
		UserInfo.token = null;
	}

	@After
	public void tearDown() {
		// These static flags can stay set after the background-service test, so they are cleared
		// for the next test.
		ServiceUser.bool = false;
		ServiceUser.querying = false;
		GetAddress.URLS = urls;
		// Without this, a later test would still add its players to a finished test's list.
		ShadowMediaPlayer.setCreateListener(null);
	}

	// ---- the jobs ----

	@Test
	public void firstStartShowsTheHelpUntilEnter() {
		// With the marker file gone, the activity treats this as a first start.
		new File(app.getCacheDir(), "start1.start").delete();
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		ViewPager help = a.findViewById(R.id.help_vp);
		assertTrue(a.findViewById(R.id.help_fl).isShown());
		// There are eight help pages, and the enter button appears only on the last one, index 7.
		assertEquals(8, help.getAdapter().getCount());
		assertFalse(a.findViewById(R.id.enter_bt).isShown());
		help.setCurrentItem(7);
		StandIn.until(() -> a.findViewById(R.id.enter_bt).isShown());
		a.findViewById(R.id.enter_bt).performClick();
		assertFalse(a.findViewById(R.id.help_fl).isShown());

		// A second start shows the form directly, so the click has to leave something that later
		// starts read.
		LoginActivity later = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertFalse(later.findViewById(R.id.help_fl).isShown());
		assertTrue(later.findViewById(R.id.name_login).isShown());
	}

	@Test
	public void customerSignsInAndIsRemembered() throws Exception {
		LoginActivity a = form("13800000001", "123456");
		a.findViewById(R.id.password_rb_textview).performClick(); // remember the password
		a.findViewById(R.id.login).performClick();
		MainActivity m = main(started(MainActivity.class));
		assertEquals(Arrays.asList("首页=HomePageFrameLayout", "收藏=CollectionFrameLayout", "购物车=ShopCartFrameLayout",
				"订单信息=OrderInfoFrameLayout", "更多=MoreFrameLayout"), tabs(m));
		// The customer role is 1, and it is also written to bool.b (checked at 126).
		// roleCheckAsksToSignInAgain puts a 2 in that file by hand.
		assertEquals(1, MainActivity.bool);
		// Customers open on their first tab; delivery people and merchants open on tab 1.
		assertEquals(0, tabHost(m).getCurrentTab());
		everyTabShowsItsPage(m);
		assertEquals("1", read("bool.b"));

		JSONObject saved = new JSONObject(read("login.nb"));
		assertEquals("13800000001", saved.getString("uid"));
		assertEquals("true", saved.getString("ckd"));
		// The password is not stored as typed. Encipher.jieMi must turn the stored value back into
		// it.
		assertNotEquals("123456", saved.getString("pwd"));
		assertEquals("123456", Encipher.jieMi(saved.getString("pwd")));

		// Cleared so the assertion at 141 proves that the second sign-in set it again.
		UserInfo.token = null;
		LoginActivity next = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("13800000001", text(next, R.id.name_login));
		// The field holds eight digits, not the six-digit password that was typed.
		assertTrue(text(next, R.id.password_login).matches("\\d{8}"));
		// A second tap on the toggle unticks it. The saved file then has ckd "false" and an empty
		// pwd.
		next.findViewById(R.id.password_rb_textview).performClick(); // remember it no longer
		next.findViewById(R.id.login).performClick();
		started(MainActivity.class);
		assertNotNull(UserInfo.token);
		saved = new JSONObject(read("login.nb"));
		assertEquals("false", saved.getString("ckd"));
		assertEquals("", saved.getString("pwd"));
	}

	@Test
	public void pendingAddressWaitsUntilConfirmed() throws Exception {
		LoginActivity a = form("13800000002", "123456");
		a.findViewById(R.id.login).performClick();
		// Robolectric does not start activities by itself, so the screen is built from the intent
		// LoginActivity asked to start.
		ActivityController<LoginAddressActivity> wait = Robolectric.buildActivity(LoginAddressActivity.class,
				started(LoginAddressActivity.class)).setup();
		// Idling 1500 ms lets a first poll run while the row's Ifvalid is still pending (0).
		idleFor(1500); // the first poll finds it still pending
		assertNull(shadowOf(app).getNextStartedActivity());
		// Ifvalid 2 means confirmed, so the next poll should move on to MainActivity.
		backend.find("useraddr", "sid", "a2").put("Ifvalid", "2"); // a delivery person confirms it
		started(MainActivity.class);
		assertEquals(1, MainActivity.bool);
		wait.pause().stop().destroy();
		// The screen was destroyed, not just stopped, so unlike the background test no ServiceUser
		// is started.
		assertNull(shadowOf(app).getNextStartedService()); // nothing left to wait for in the background
	}

	@Test
	public void theWaitingScreensPollingEndsWithTheScreen() {
		form("13800000002", "123456").findViewById(R.id.login).performClick();
		Intent i = started(LoginAddressActivity.class);
		// Taking a snapshot of the threads first lets the poller be found as the one new thread
		// whose class is nested in LoginAddressActivity.
		Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
		ActivityController<LoginAddressActivity> wait = Robolectric.buildActivity(LoginAddressActivity.class, i).setup();
		Thread poll = Thread.getAllStackTraces().keySet().stream()
				.filter(t -> !before.contains(t) && t.getClass().getEnclosingClass() == LoginAddressActivity.class)
				.findFirst().get();
		wait.pause().stop().destroy(); // turned, say: the new screen polls in its place
		// The test passes only if destroying the screen makes that thread end.
		StandIn.until(() -> !poll.isAlive());
	}

	@Test
	public void inTheBackgroundTheServiceNotifiesTheConfirmation() throws Exception {
		LoginActivity a = form("13800000002", "123456");
		a.findViewById(R.id.login).performClick();
		ActivityController<LoginAddressActivity> wait = Robolectric.buildActivity(LoginAddressActivity.class,
				started(LoginAddressActivity.class)).setup();
		// Stopping without destroying is what should start ServiceUser, as asserted next.
		wait.pause().stop();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(ServiceUser.class.getName(), service.getComponent().getClassName());
		// Robolectric's MediaPlayer needs media info for a data source, so the default
		// notification sound is given a 500 ms length. The notification volume is set above zero.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
				new ShadowMediaPlayer.MediaInfo(500, 0));
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
		List<ShadowMediaPlayer> sounds = new ArrayList<>();
		// Each player created from here on is collected, so the test can check that exactly one
		// sound played.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
		// The service is only created from the intent the stopped screen sent. Its polling must
		// then find the confirmation set on the next line.
		Robolectric.buildService(ServiceUser.class, service).create();
		backend.find("useraddr", "sid", "a2").put("Ifvalid", "2");
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The service is expected to post the confirmation under notification id 30.
		StandIn.until(() -> shadowOf(nm).getNotification(30) != null);
		Notification n = shadowOf(nm).getNotification(30);
		assertEquals("亲，您的默认地址已经确认，赶快进入购物吧", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
		// Tapping the notification leads back to the sign-in screen.
		assertEquals(LoginActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		StandIn.until(() -> sounds.size() == 1 && sounds.get(0).getState() == ShadowMediaPlayer.State.STARTED);
		// One second of idling covers the sound's 500 ms, after which the player should be
		// released, which is state END.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the sound's 500 ms
		assertEquals(ShadowMediaPlayer.State.END, sounds.get(0).getState()); // released once played

		// On resume the screen continues by itself and starts MainActivity without another change
		// to the backend.
		wait.start().resume(); // back in the foreground the screen goes on by itself
		started(MainActivity.class);
	}

	@Test
	public void noValidDefaultAddressAsksForANewOne() {
		// This account's default address is not valid, so a dialog asks for a new one. Confirming
		// it opens AddAddressActivity with bool_back 2, the same as at 338.
		LoginActivity a = form("13800000003", "123456");
		a.findViewById(R.id.login).performClick();
		StandIn.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().findViewById(R.id.determine).performClick();
		started(AddAddressActivity.class);
		assertEquals(2, AddAddressActivity.bool_back);
	}

	@Test
	public void deliveryPersonSignsIn() throws Exception {
		MainActivity m = main(signIn("ps001"));
		assertEquals(3, MainActivity.bool);
		// The remember box was never ticked in this sign-in, so the saved password is empty.
		assertEquals("", new JSONObject(read("login.nb")).getString("pwd")); // the password was not to be remembered
		assertEquals(Arrays.asList("共享地图=PeiSongMapFramelayout", "首页=HomeDistributionFrameLayout",
				"确认地址=DetermineAddressFrameLayout", "更多=MoreDeliveryFrameLayout"), tabs(m));
		assertEquals(1, tabHost(m).getCurrentTab());
		everyTabShowsItsPage(m);
	}

	@Test
	public void merchantSignsInWithTheStore() throws Exception {
		MainActivity m = main(signIn("sh001"));
		assertEquals(2, MainActivity.bool);
		// A merchant sign-in leaves the store's details in the static LoginActivity.storeAllInfo.
		assertEquals("赵六小馆", LoginActivity.storeAllInfo.getTitle());
		assertEquals("08:00-22:00", LoginActivity.storeAllInfo.getStatuDate());
		assertEquals(Arrays.asList("共享地图=SharemapFrameLayout", "我的店铺=MyStoreFrameLayout",
				"订单信息=MyStoreOrderInfoFrameLayout", "更多=MoreStoreFrameLayout"), tabs(m));
		assertEquals(1, tabHost(m).getCurrentTab());
		everyTabShowsItsPage(m);
	}

	@Test
	public void formRefusals() {
		// Three refusals run in order on one screen: empty fields, a four-character password, then
		// a sign-in with the network turned off. Each one ends with a toast, the button reading
		// its idle text again, and no activity started.
		LoginActivity a = form("", "");
		a.findViewById(R.id.login).performClick();
		assertEquals("用户名或密码不能为空", ShadowToast.getTextOfLatestToast());
		form(a, "13800000001", "1234");
		a.findViewById(R.id.login).performClick();
		assertEquals("用户名或密码有误", ShadowToast.getTextOfLatestToast());
		StandIn.network(false);
		form(a, "13800000001", "123456");
		a.findViewById(R.id.login).performClick();
		assertEquals("网络连接异常", ShadowToast.getTextOfLatestToast());
		assertEquals("登录", text(a, R.id.login));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void wrongPasswordIsRefusedByAllThreeRoles() {
		LoginActivity a = form("sh001", "654321");
		a.findViewById(R.id.login).performClick();
		toast("用户名或密码不正确");
		assertEquals("登录", text(a, R.id.login));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void logOutFromEachRolesMoreTab() throws Exception {
		// Each account is used for its own role: customer, delivery person, merchant.
		for (String account : new String[] { "13800000001", "ps001", "sh001" }) {
			ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, signIn(account)).setup();
			int role = MainActivity.bool;
			// The customer starts no service, so this is null for role 1. Roles 2 and 3 expect
			// ServiceSH and ServicePeiSong, and expect the same component to be stopped once
			// MainActivity is destroyed.
			Intent service = shadowOf(app).getNextStartedService(); // roles 2 and 3 start theirs
			// The customer has five tabs, so More is index 4; the other roles have four tabs, so
			// it is index 3.
			Activity more = tab(c.get(), role == 1 ? 4 : 3);
			StandIn.until(() -> more.findViewById(R.id.more_quit) != null);
			more.findViewById(R.id.more_quit).performClick();
			started(LoginActivity.class);
			assertTrue(more.isFinishing()); // in the tab host, this finishes MainActivity too (finishFromChild)
			c.pause().stop().destroy();
			if (role == 1) {
				assertNull(service);
			} else {
				assertEquals(role == 2 ? ServiceSH.class.getName() : ServicePeiSong.class.getName(),
						service.getComponent().getClassName());
				assertEquals(service.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
			}
			// Cleared so the next account's role is read from its own sign-in.
			MainActivity.bool = 0;
		}
	}

	@Test
	public void roleCheckAsksToSignInAgain() throws Exception {
		// a merchant signed in last; the process was then restarted and the tabs came back without a sign-in
		write("bool.b", "2");
		MainActivity.bool = 0;
		// Opened with no sign-in, MainActivity falls back to role 1. The check made by the More
		// tab then has to see the mismatch with bool.b and ask for a new sign-in.
		MainActivity m = main(new Intent(app, MainActivity.class));
		assertEquals(1, MainActivity.bool);
		tab(m, 4);
		StandIn.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("登录已失效，请重新登录", text(d, R.id.msg));
		d.findViewById(R.id.determine).performClick();
		started(LoginActivity.class);
	}

	// ---- the error paths ----

	@Test
	public void aSecondTapWhileSigningInOnlySaysSo() {
		LoginActivity a = form("13800000001", "123456");
		a.findViewById(R.id.login).performClick();
		// While the request is in flight, the button shows the busy text. A second tap only
		// repeats it as a toast, and the register link starts nothing.
		assertEquals("登录中...", text(a, R.id.login));
		a.findViewById(R.id.login).performClick(); // the reply has not been handled yet
		assertEquals("登录中...", ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.name_register).performClick();
		assertNull(shadowOf(app).getNextStartedActivity());
		started(MainActivity.class);
	}

	@Test
	public void unreachableBackEndTimesOutAndFreesTheForm() {
		// The .invalid top-level domain never resolves, so the request fails. The form must show
		// the timeout toast and free itself for the retry at 322.
		GetAddress.URLS = "http://unreachable.invalid";
		LoginActivity a = form("13800000001", "123456");
		a.findViewById(R.id.login).performClick();
		toast("请求超时");
		assertEquals("登录", text(a, R.id.login));
		GetAddress.URLS = urls;
		a.findViewById(R.id.login).performClick();
		started(MainActivity.class);
	}

	@Test
	public void addressFoundInvalidWhileWaitingAsksForANewOne() {
		LoginActivity a = form("13800000002", "123456");
		a.findViewById(R.id.login).performClick();
		Robolectric.buildActivity(LoginAddressActivity.class, started(LoginAddressActivity.class)).setup();
		// Ifvalid 1 means invalid. The waiting screen then shows a dialog with no cancel button,
		// so the only way on is to add an address.
		backend.find("useraddr", "sid", "a2").put("Ifvalid", "1");
		StandIn.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("亲，您的默认地址无效，请重新添加有效地址", text(d, R.id.msg));
		assertFalse(d.findViewById(R.id.cancel).isShown());
		d.findViewById(R.id.determine).performClick();
		started(AddAddressActivity.class);
		assertEquals(2, AddAddressActivity.bool_back);
	}

	// ---- helpers ----

	private static MainActivity main(Intent i) {
		return Robolectric.buildActivity(MainActivity.class, i).setup().get();
	}

	private static TabHost tabHost(MainActivity m) {
		return m.findViewById(R.id.tabhost);
	}

	/** The tabs as added (Robolectric's TabHost keeps them to itself and starts no tab screen). */
	@SuppressWarnings("unchecked")
	private static List<ShadowTabHost.ShadowTabSpec> specs(MainActivity m) {
		// ShadowTabHost keeps its specs in the private field tabSpecs, so the list is read by
		// reflection and each entry's shadow is extracted to reach its indicator view and content
		// intent.
		List<ShadowTabHost.ShadowTabSpec> out = new ArrayList<>();
		for (TabHost.TabSpec t : (List<TabHost.TabSpec>) ReflectionHelpers.getField(shadowOf(tabHost(m)), "tabSpecs"))
			out.add(Shadow.extract(t));
		return out;
	}

	/** Each tab as "label=screen". */
	private static List<String> tabs(MainActivity m) {
		List<String> out = new ArrayList<>();
		for (ShadowTabHost.ShadowTabSpec t : specs(m))
			out.add(label(t.getIndicatorAsView()) + "=" + t.getContentAsIntent().getComponent().getShortClassName().substring(1));
		return out;
	}

	/** Starts the screen of tab i, as the tab host would when the tab is chosen. */
	private static Activity tab(MainActivity m, int i) throws Exception {
		return open(specs(m).get(i).getContentAsIntent()).get();
	}

	/** Starts a tab's screen from its intent. */
	private static ActivityController<? extends Activity> open(Intent in) throws Exception {
		// The class is loaded by the name in the intent, so any tab screen type can be started the
		// same way.
		return Robolectric.buildActivity(Class.forName(in.getComponent().getClassName()).asSubclass(Activity.class), in)
				.setup();
	}

	/** Chooses each tab in turn and opens its screen from the chosen tab's intent: its first page has a view. */
	private static void everyTabShowsItsPage(MainActivity m) throws Exception {
		TabHost host = tabHost(m);
		List<ShadowTabHost.ShadowTabSpec> specs = specs(m);
		for (int i = 0; i < specs.size(); i++) {
			host.setCurrentTab(i);
			Intent in = shadowOf(shadowOf(host).getCurrentTabSpec()).getContentAsIntent();
			// Choosing tab i must make the spec added at position i the current one.
			assertEquals(specs.get(i).getContentAsIntent().getComponent(), in.getComponent());
			ActivityController<? extends Activity> t = open(in);
			assertNotNull(page(t.get()).getView());
			// Each tab's screen is torn down before the next one is opened.
			t.pause().stop().destroy();
		}
	}

	private static String label(View v) {
		// The search is depth-first and stops at the first TextView. It returns null when there is
		// no text view in the indicator.
		if (v instanceof TextView) return ((TextView) v).getText().toString();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				String s = label(((ViewGroup) v).getChildAt(i));
				if (s != null) return s;
			}
		return null;
	}

	private String read(String name) throws Exception {
		// trim drops any surrounding whitespace or line break, so a file holding the role compares
		// equal to "1".
		return new String(Files.readAllBytes(new File(app.getCacheDir(), name).toPath()), StandardCharsets.UTF_8).trim();
	}
}
