package com.talranix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talranix.entity.GetAddress;
import com.talranix.entity.ParseKSPXML;
import com.talranix.supermarket.LoginActivity;
import com.talranix.supermarket.MainActivity;
import com.talranix.supermarket.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import stub.backend.Backend;

/** What the tests share: the back-end stand-in, a phone with its network up, and waiting for the app's threads. */
public class StandIn {

	/** Starts the stand-in (once per JVM), puts its state back to the seed and brings the network up. */
	public static Backend backend() throws Exception {
		Backend b = Backend.start();
		b.reset();
		network(true);
		return b;
	}

	public static void network(boolean up) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	/** The stand-in answers the next request of that list (the AppType's first part, e.g. "Merchant") with a server
	 * error, as a server that fails once. */
	public static void failNext(Backend b, String list) throws Exception {
		Field lists = Backend.class.getDeclaredField("lists");
		lists.setAccessible(true);
		@SuppressWarnings("unchecked")
		Backend.ListRoute real = ((Map<String, Backend.ListRoute>) lists.get(b)).get(list);
		b.list(list, (r, t) -> {
			b.list(list, real);
			throw new IOException("no answer");
		});
	}

	/** Runs the main looper until the condition holds (the app's worker threads post their results there). */
	public static void until(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	// ---- waiting ----

	/** Runs what the main looper holds now. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the app's threads and the main looper run for a while (less than until's 15 s). */
	public static void idleFor(long ms) {
		long end = System.currentTimeMillis() + ms;
		until(() -> System.currentTimeMillis() > end);
	}

	/** The live threads, numbered above since, that run code of an app class whose name (after the package) matches. */
	public static int threads(long since, String classes) {
		int n = 0;
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
			if (t.getKey().getId() > since && Arrays.stream(t.getValue()).anyMatch(e -> e.getClassName().matches("com\\.talranix\\.supermarket\\." + classes)))
				n++;
		return n;
	}

	/** Moves the shared clock on until no such thread is left: a worker that shows its toasts through its own looper quits it seconds after its work. */
	public static void threadsEnd(long since, String classes) {
		until(() -> {
			ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
			return threads(since, classes) == 0;
		});
	}

	/** Waits until the latest toast is that text. */
	public static void toast(String text) {
		until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Waits for the next started screen, checks that it is the given one and returns its intent. */
	public static Intent started(Class<? extends Activity> screen) {
		Intent[] next = new Intent[1];
		Application app = RuntimeEnvironment.getApplication();
		until(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(screen.getName(), next[0].getComponent().getClassName());
		return next[0];
	}

	// ---- views ----

	/** The text of the TextView id on the screen. */
	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The text of the TextView id in a view (a list row, say). */
	public static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The text of the TextView id in a dialog. */
	public static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	/** Types the text into the EditText id on the screen. */
	public static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	/** Types the text into the EditText id in a dialog. */
	public static void type(Dialog d, int id, String s) {
		((EditText) d.findViewById(id)).setText(s);
	}

	/** The page a tab's host shows (the fragment in R.id.mainView), once the main looper has run. */
	public static Fragment page(Activity host) {
		idle();
		return ((FragmentActivity) host).getSupportFragmentManager().findFragmentById(R.id.mainView);
	}

	/** The view id in the host's page. */
	public static View pageView(Activity host, int id) {
		return page(host).getView().findViewById(id);
	}

	/** The text of the TextView id in the host's page. */
	public static String pageText(Activity host, int id) {
		return ((TextView) pageView(host, id)).getText().toString();
	}

	/** Types the text into the EditText id in the host's page. */
	public static void pageType(Activity host, int id, String s) {
		((EditText) pageView(host, id)).setText(s);
	}

	/** Taps the view id in the host's page and runs the main looper. */
	public static void pageClick(Activity host, int id) {
		pageView(host, id).performClick();
		idle();
	}

	// ---- signing in ----

	/** A new sign-in screen with the name and password typed in. */
	public static LoginActivity form(String name, String pwd) {
		return form(Robolectric.buildActivity(LoginActivity.class).setup().get(), name, pwd);
	}

	/** Types the name and password into the sign-in screen. */
	public static LoginActivity form(LoginActivity a, String name, String pwd) {
		type(a, R.id.name_login, name);
		type(a, R.id.password_login, pwd);
		return a;
	}

	/** Signs in on the sign-in screen with the seeded password, as a user would; returns MainActivity's intent. */
	public static Intent signIn(String account) {
		form(account, "123456").findViewById(R.id.login).performClick();
		return started(MainActivity.class);
	}

	/** True when the stand-in takes the customer sign-in, posted straight as the app posts it (UserInfo filled then). */
	public static boolean customerSignsIn(String uid, String pwd) throws Exception {
		String data = "{\"uid\":\"" + uid + "\",\"pwd\":\"" + pwd + "\",\"dwc\":\"000000000000\"}";
		try (InputStream in = post("/CAPool/ClientLogin.aspx", "data=" + URLEncoder.encode(data, "UTF-8"))) {
			return ParseKSPXML.parseXML(in);
		}
	}

	/** Signs a customer in straight over HTTP with the seeded password, filling UserInfo. */
	public static void customerSignIn(String phone) throws Exception {
		assertTrue(customerSignsIn(phone, "123456"));
	}

	// ---- the stand-in over HTTP, and the app's files ----

	/** Posts the form to that path of the stand-in; returns the reply. */
	public static InputStream post(String path, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(GetAddress.URLS + path).openConnection();
		c.setDoOutput(true);
		try (OutputStream os = c.getOutputStream()) {
			os.write(form.getBytes(StandardCharsets.UTF_8));
		}
		return c.getInputStream();
	}

	/** The body of a GET of that URL (a path: of the stand-in). */
	public static byte[] getBytes(String url) throws Exception {
		try (InputStream in = new URL(new URL(GetAddress.URLS), url).openStream()) {
			return in.readAllBytes();
		}
	}

	/** The body of a GET of that URL (a path: of the stand-in), as text. */
	public static String get(String url) throws Exception {
		return new String(getBytes(url), StandardCharsets.UTF_8);
	}

	/** Writes the text to that file of the app's cache directory (bool.b holds the role signed in). */
	public static void write(String name, String s) throws Exception {
		try (FileOutputStream os = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getCacheDir(), name))) {
			os.write(s.getBytes(StandardCharsets.UTF_8));
		}
	}
}
