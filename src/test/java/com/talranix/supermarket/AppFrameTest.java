/*
 * Robolectric checks of the app's base layer: which sign-in fields are visible, that the password
 * cipher round-trips, how Checking.getString reads the number stored in a file, and how
 * MoreFrameLayout pushes and pops pages through its static fragmentList. Before each test, setUp
 * calls StandIn.backend() and creates an empty start1.start file in the application's cache
 * directory.
 */
package com.talranix.supermarket;

import static com.talranix.StandIn.idle;
import static org.junit.Assert.*;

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

/** The app's frame: the sign-in form and the rules of the classes that every job rests on. */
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
		// help_fl is found in the layout, since the call would fail otherwise, but it is not shown
		// on first display.
		assertFalse(a.findViewById(R.id.help_fl).isShown());
	}

	@Test
	public void rememberedPasswordCipherRoundTrips() throws Exception {
		String stored = Encipher.jiaMi("abc123");
		// The stored form must differ from the plain text, so a plain round trip alone is not
		// enough to pass.
		assertNotEquals("abc123", stored);
		assertEquals("abc123", Encipher.jieMi(stored));
	}

	@Test
	public void storedRoleIsZeroWhenTheFileIsEmptyOrMissing() throws Exception {
		File f = new File(cache, "bool.b");
		new FileOutputStream(f).close();
		// An empty file and a file that does not exist both read as 0. After "2" is written, the
		// same file reads as 2.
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
		idle();
		// The list grows to one entry on the push and shrinks back to zero on back. Meanwhile
		// mainView shows the pushed page and then MoreActivity again.
		assertEquals(1, MoreFrameLayout.fragmentList.size());
		assertTrue(c.get().getSupportFragmentManager().findFragmentById(R.id.mainView) instanceof MoreUserGuide);
		c.get().onBackPressed();
		idle();
		assertEquals(0, MoreFrameLayout.fragmentList.size());
		assertTrue(c.get().getSupportFragmentManager().findFragmentById(R.id.mainView) instanceof MoreActivity);
	}
}
