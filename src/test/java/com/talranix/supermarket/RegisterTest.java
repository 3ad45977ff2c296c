/*
 * Tests registration by SMS code, the service agreement page and resetting a forgotten password
 * under Robolectric, using the Backend from StandIn.backend(). Its outbox records each SMS as a
 * phone and text pair. getCode taps the code button and waits until the last six-digit code sent
 * to that phone equals the activity's private vcode field, read by reflection, so later steps type
 * the real code. Each test fills a form and checks toasts, backend rows, UserInfo and the intents
 * the screen starts. READ_PHONE_STATE is granted before every test.
 */
package com.talranix.supermarket;

import static com.talranix.StandIn.customerSignsIn;
import static com.talranix.StandIn.idle;
import static com.talranix.StandIn.text;
import static com.talranix.StandIn.toast;
import static com.talranix.StandIn.type;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;

import com.talranix.StandIn;
import com.talranix.entity.UserInfo;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stub.backend.Backend;

/** Issue 6: a code by SMS, registering, the service agreement, resetting a forgotten password. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

	/**
	 * NEW_PHONE has no client row; CUSTOMER has one whose stored password is 123456.
	 */
	private static final String NEW_PHONE = "13900000009", CUSTOMER = "13800000001";
	private Backend b;

	@Before
	public void setUp() throws Exception {
		b = StandIn.backend();
		// Grants READ_PHONE_STATE to the application before any screen is built.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
	}

	private static String button(Activity a, int id) {
		return ((Button) a.findViewById(id)).getText().toString();
	}

	/** The code in the last SMS the stand-in sent to that phone, or null. */
	private String smsCode(String phone) {
		String code = null;
		for (String[] m : b.outbox) {
			// Only the first run of six digits in each message counts.
			Matcher mm = Pattern.compile("\\d{6}").matcher(m[1]);
			// Later matches overwrite earlier ones, so the last SMS to that phone wins.
			if (m[0].equals(phone) && mm.find()) code = mm.group();
		}
		return code;
	}

	/** Taps get_button and waits until the SMS is sent and the screen holds its code (once its request returns). */
	private String getCode(Activity a, String phone) {
		a.findViewById(R.id.get_button).performClick();
		// Both sides must agree, because the SMS can be recorded before or after the screen stores
		// its code.
		StandIn.until(() -> smsCode(phone) != null && smsCode(phone).equals(ReflectionHelpers.getField(a, "vcode")));
		return smsCode(phone);
	}

	/** Runs the main looper a while, so that anything the app's threads still post arrives. */
	private static void settle() throws InterruptedException {
		// 25 rounds of idle and a 20 ms sleep give the threads about half a second.
		for (int i = 0; i < 25; i++) {
			idle();
			Thread.sleep(20);
		}
	}

	// ---- 1. get a code ----

	@Test
	public void getCodeSendsAnSmsAndCountsDown() {
		RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(a, R.id.phone_nb, NEW_PHONE);
		getCode(a, NEW_PHONE);
		// After sending, the button shows a countdown number of at most 60.
		StandIn.until(() -> button(a, R.id.get_button).matches("\\d+"));
		assertTrue(Integer.parseInt(button(a, R.id.get_button)) <= 60);
		assertEquals(1, b.outbox.size());
		assertTrue(b.outbox.get(0)[1].contains("注册验证码：" + ReflectionHelpers.getField(a, "vcode")));
	}

	@Test
	public void getCodeRefusesARegisteredPhoneAndAWrongLength() {
		RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(a, R.id.phone_nb, CUSTOMER);
		a.findViewById(R.id.get_button).performClick();
		toast("该手机号已被使用，请填写新的手机号进行注册");
		// The refusal sets no code, so a typed letter cannot match it and registration stops at
		// the code check.
		type(a, R.id.identifying_code_edittext, "Y"); // the refusal is no code
		type(a, R.id.password_setting, "abc123");
		type(a, R.id.password_determine, "abc123");
		((CheckBox) a.findViewById(R.id.read_and_agreed_checkbox)).setChecked(true);
		a.findViewById(R.id.immediately_register).performClick();
		assertEquals("抱歉！您输入的验证码不正确，请重新输入！", ShadowToast.getTextOfLatestToast());
		// The button label returns to 获  取, with two spaces.
		StandIn.until(() -> button(a, R.id.get_button).equals("获  取"));

		// Ten digits are refused before any request, and the outbox stays empty for the whole
		// test.
		type(a, R.id.phone_nb, "1390000000");
		a.findViewById(R.id.get_button).performClick();
		assertEquals("对不起，您输入的手机号码有误", ShadowToast.getTextOfLatestToast());
		assertTrue(b.outbox.isEmpty());
	}

	// ---- 2. register ----

	@Test
	public void registerCreatesTheCustomerAndSignsIn() {
		RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(a, R.id.phone_nb, NEW_PHONE);
		type(a, R.id.identifying_code_edittext, getCode(a, NEW_PHONE));
		type(a, R.id.password_setting, "abc123");
		type(a, R.id.password_determine, "abc123");
		// Tapping the read_and_agreed view, not the checkbox, is enough to pass the agreement
		// check, since the registration goes through.
		a.findViewById(R.id.read_and_agreed).performClick();
		a.findViewById(R.id.immediately_register).performClick();

		StandIn.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.msg) != null
				&& ShadowDialog.getLatestDialog().isShowing());
		Map<String, String> c = b.find("client", "mobile", NEW_PHONE);
		assertEquals("abc123", c.get("pwd"));
		Dialog d = ShadowDialog.getLatestDialog();
		// The dialog message shows the new userid on a line of its own.
		assertTrue(text(d, R.id.msg).contains("\n" + c.get("userid") + "\n"));
		assertEquals(NEW_PHONE, UserInfo.mobile);
		assertEquals(c.get("token"), UserInfo.token);
		assertEquals("abc123", UserInfo.pwd); // what changing the password checks the old one against

		d.findViewById(R.id.next).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(AddAddressActivity.class.getName(), next.getComponent().getClassName());
		// Moving on opens AddAddressActivity with bool_back set to 2.
		assertEquals(2, AddAddressActivity.bool_back);
	}

	@Test
	public void eachRegisterCheckShowsItsToastAndCreatesNothing() {
		RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		int clients = b.table("client").size();
		type(a, R.id.phone_nb, NEW_PHONE);
		String code = getCode(a, NEW_PHONE);
		String[][] cases = { // code, password, confirmation, agreed, toast
				{ code.equals("123456") ? "654321" : "123456", "abc123", "abc123", "y", "抱歉！您输入的验证码不正确，请重新输入！" },
				{ code, "abc123", "abc124", "y", "密码与确认密码必须相同" },
				{ code, "abc12", "abc12", "y", "请输入6-12位的密码" },
				{ code, "abc123", "abc123", "", "请同意相关条款与协议" } };
		for (String[] k : cases) {
			type(a, R.id.identifying_code_edittext, k[0]);
			type(a, R.id.password_setting, k[1]);
			type(a, R.id.password_determine, k[2]);
			((CheckBox) a.findViewById(R.id.read_and_agreed_checkbox)).setChecked(!k[3].isEmpty());
			a.findViewById(R.id.immediately_register).performClick();
			assertEquals(k[4], ShadowToast.getTextOfLatestToast());
		}
		// The fields stay as in the last case, agreement unchecked, yet the network toast is shown
		// instead, so the network check comes first.
		StandIn.network(false);
		a.findViewById(R.id.immediately_register).performClick();
		assertEquals("当前网络不可用", ShadowToast.getTextOfLatestToast());
		assertEquals(clients, b.table("client").size());
	}

	@Test
	public void aRefusedRegistrationShowsTheServersMessage() throws Exception {
		RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(a, R.id.phone_nb, NEW_PHONE);
		type(a, R.id.identifying_code_edittext, getCode(a, NEW_PHONE));
		type(a, R.id.password_setting, "abc123");
		type(a, R.id.password_determine, "abc123");
		// An unknown referral code makes the server refuse; its message is shown and no client is
		// created.
		type(a, R.id.tjh_et, "999999");
		((CheckBox) a.findViewById(R.id.read_and_agreed_checkbox)).setChecked(true);
		a.findViewById(R.id.immediately_register).performClick();
		toast("推荐码不存在");
		assertNull(b.find("client", "mobile", NEW_PHONE));
	}

	// ---- 3. service agreement ----

	@Test
	public void clauseShowsTheServiceAgreementPage() throws Exception {
		RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		a.findViewById(R.id.clause).performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(CopyrightActivity.class.getName(), i.getComponent().getClassName());

		CopyrightActivity c = Robolectric.buildActivity(CopyrightActivity.class, i).setup().get();
		WebView wv = c.findViewById(R.id.service_wv);
		StandIn.until(() -> shadowOf(wv).getLastLoadedUrl() != null);
		String url = shadowOf(wv).getLastLoadedUrl();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());

		// Fetches the loaded URL directly to check that it serves HTML containing the agreement
		// title.
		HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
		assertTrue(page.getContentType().startsWith("text/html"));
		try (InputStream in = page.getInputStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("懒人宝服务协议"));
		}
		// The progress dialog closes only when the test calls onPageFinished.
		shadowOf(wv).getWebViewClient().onPageFinished(wv, url);
		assertFalse(progress.isShowing());

		c.findViewById(R.id.more_serviceback_iv).performClick();
		assertTrue(c.isFinishing());
	}

	// ---- 4. reset a forgotten password ----

	@Test
	public void resetPasswordWithAnSmsCode() throws Exception {
		PasswordForgetActivity p = Robolectric.buildActivity(PasswordForgetActivity.class).setup().get();
		type(p, R.id.phone_nb_edittext, CUSTOMER);
		type(p, R.id.identifying_code_edittext, getCode(p, CUSTOMER));
		type(p, R.id.password_setting, "newpw1");
		type(p, R.id.password_determine, "newpw1");
		p.findViewById(R.id.determine_button).performClick();

		StandIn.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		// The new password signs in and the old one no longer does.
		assertTrue(customerSignsIn(CUSTOMER, "newpw1"));
		assertFalse(customerSignsIn(CUSTOMER, "123456"));
		// The dialog's back button finishes the screen.
		ShadowDialog.getLatestDialog().findViewById(R.id.back_button).performClick();
		assertTrue(p.isFinishing());
	}

	@Test
	public void resetRefusesAnUnknownPhoneAndAWrongCode() throws Exception {
		PasswordForgetActivity p = Robolectric.buildActivity(PasswordForgetActivity.class).setup().get();
		type(p, R.id.phone_nb_edittext, NEW_PHONE);
		p.findViewById(R.id.get_button).performClick();
		// An unknown phone is refused and no SMS is sent.
		toast("该用户不存在");
		assertTrue(b.outbox.isEmpty());
		type(p, R.id.identifying_code_edittext, "W"); // the refusal is no code
		type(p, R.id.password_setting, "newpw1");
		type(p, R.id.password_determine, "newpw1");
		p.findViewById(R.id.determine_button).performClick();
		toast("验证码错误，请重试");
		StandIn.until(() -> button(p, R.id.get_button).equals("获  取"));

		type(p, R.id.phone_nb_edittext, CUSTOMER);
		String code = getCode(p, CUSTOMER);
		type(p, R.id.password_setting, "newpw1");
		type(p, R.id.password_determine, "newpw2");
		type(p, R.id.identifying_code_edittext, code);
		p.findViewById(R.id.determine_button).performClick();
		assertEquals("两次密码必须相同", ShadowToast.getTextOfLatestToast());
		type(p, R.id.password_setting, "newp1");
		type(p, R.id.password_determine, "newp1");
		p.findViewById(R.id.determine_button).performClick();
		assertEquals("请输入6-12位密码", ShadowToast.getTextOfLatestToast());

		// a wrong code: its toast only, no request
		type(p, R.id.password_setting, "newpw1");
		type(p, R.id.password_determine, "newpw1");
		type(p, R.id.identifying_code_edittext, code.equals("123456") ? "654321" : "123456");
		// Counting toasts shows that the wrong code gives exactly one toast and no second one from
		// a request reply, even after settle; the password stays 123456.
		int toasts = ShadowToast.shownToastCount();
		p.findViewById(R.id.determine_button).performClick();
		toast("验证码错误，请重试");
		settle();
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals("123456", b.find("client", "mobile", CUSTOMER).get("pwd"));
	}
}
