package com.talranix.supermarket;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.TabHost;

import com.talranix.StandIn;
import com.talranix.utils.Checking;
import com.talranix.utils.Encipher;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The app's frame: the sign-in form, each role's tabs, and the rules of the classes that every job rests on. */
@RunWith(RobolectricTestRunner.class)
public class AppFrameTest {

	private File cache;

	@Before
	public void setUp() throws Exception {
		StandIn.backend();
		cache = RuntimeEnvironment.getApplication().getCacheDir();
		new File(cache, "start1.start").createNewFile();
	}

	@Test
	public void loginScreenShowsTheSignInForm() {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertTrue(a.findViewById(R.id.name_login).isShown());
		assertTrue(a.findViewById(R.id.password_login).isShown());
		assertTrue(a.findViewById(R.id.password_rb).isShown());
		assertTrue(a.findViewById(R.id.login).isShown());
		assertFalse(a.findViewById(R.id.help_fl).isShown());
	}

	@Test
	public void eachRoleOpensMainActivityAndEveryTab() throws Exception {
		// Robolectric's TabHost keeps the tabs' intents and starts none: each tab's host is opened from its intent.
		Class<?>[][] tabs = { {}, { HomePageFrameLayout.class, CollectionFrameLayout.class, ShopCartFrameLayout.class,
				OrderInfoFrameLayout.class, MoreFrameLayout.class }, { SharemapFrameLayout.class, MyStoreFrameLayout.class,
				MyStoreOrderInfoFrameLayout.class, MoreStoreFrameLayout.class }, { PeiSongMapFramelayout.class,
				HomeDistributionFrameLayout.class, DetermineAddressFrameLayout.class, MoreDeliveryFrameLayout.class } };
		String[] accounts = { "", "13800000001", "sh001", "ps001" };
		for (int role = 1; role <= 3; role++) {
			Intent main = signIn(accounts[role]);
			assertEquals(role, MainActivity.bool);
			ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, main).setup();
			TabHost host = c.get().findViewById(R.id.tabhost);
			assertEquals(role == 1 ? 0 : 1, host.getCurrentTab());
			for (int i = 0; i < tabs[role].length; i++) {
				host.setCurrentTab(i);
				Intent tab = shadowOf(shadowOf(host).getCurrentTabSpec()).getContentAsIntent();
				assertEquals(tabs[role][i].getName(), tab.getComponent().getClassName());
				@SuppressWarnings("unchecked")
				ActivityController<? extends FragmentActivity> t = Robolectric
						.buildActivity((Class<? extends FragmentActivity>) tabs[role][i], tab).setup();
				shadowOf(Looper.getMainLooper()).idle();
				assertNotNull(t.get().getSupportFragmentManager().findFragmentById(R.id.mainView).getView());
				t.pause().stop().destroy();
			}
			c.pause().stop().destroy();
		}
	}

	/** Signs in on the sign-in screen as a user would and returns the intent it starts MainActivity with. */
	static Intent signIn(String account) {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) a.findViewById(R.id.name_login)).setText(account);
		((EditText) a.findViewById(R.id.password_login)).setText("123456");
		a.findViewById(R.id.login).performClick();
		StandIn.until(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		return next;
	}

	@Test
	public void rememberedPasswordCipherRoundTrips() throws Exception {
		String stored = Encipher.jiaMi("abc123");
		assertNotEquals("abc123", stored);
		assertEquals("abc123", Encipher.jieMi(stored));
	}

	@Test
	public void storedRoleIsZeroWhenTheFileIsEmptyOrMissing() throws Exception {
		File f = new File(cache, "bool.b");
		new FileOutputStream(f).close();
		assertEquals(0, Checking.getString(f));
		assertEquals(0, Checking.getString(new File(cache, "none.b")));
		try (FileOutputStream os = new FileOutputStream(f)) {
			os.write("2".getBytes("utf-8"));
		}
		assertEquals(2, Checking.getString(f));
	}

	@Test
	public void tabHostPushesAndPopsPages() {
		ActivityController<MoreFrameLayout> c = Robolectric.buildActivity(MoreFrameLayout.class).setup();
		assertTrue(c.get().getSupportFragmentManager().findFragmentById(R.id.mainView) instanceof MoreActivity);
		MoreFrameLayout.changeFragment(new MoreUserGuide());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, MoreFrameLayout.fragmentList.size());
		assertTrue(c.get().getSupportFragmentManager().findFragmentById(R.id.mainView) instanceof MoreUserGuide);
		c.get().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, MoreFrameLayout.fragmentList.size());
		assertTrue(c.get().getSupportFragmentManager().findFragmentById(R.id.mainView) instanceof MoreActivity);
	}
}
