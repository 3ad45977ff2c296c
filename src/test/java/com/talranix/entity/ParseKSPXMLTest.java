/*
 * Checks that the sign-in reply parsers fill the static customer, delivery and merchant info and
 * refuse wrong passwords. Each test posts straight to the test back end, which setUp resets first.
 */
package com.talranix.entity;

import static com.talranix.StandIn.customerSignsIn;
import static com.talranix.StandIn.post;
import static org.junit.Assert.*;

import com.talranix.StandIn;

import java.io.ByteArrayInputStream;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class ParseKSPXMLTest {

	private Backend b;

	@Before
	public void setUp() throws Exception {
		b = StandIn.backend();
	}

	@Test
	public void customerSignInReplyFillsUserInfo() throws Exception {
		assertTrue(customerSignsIn("13800000001", "123456"));
		assertEquals(1, UserInfo.rid);
		assertEquals("a1", UserInfo.addrsid);
		assertEquals(200.0, UserInfo.balance, 0.001);
		assertNotNull(UserInfo.token);
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		assertFalse(customerSignsIn("13800000001", "654321"));
		// The delivery sign-in must be refused on a wrong password too, not only the customer one.
		assertFalse(ParseKSPXML.parsePeiSongXML(post("/AMAPI/DeviLogin.aspx", "field_2=ps001&field_3=654321")));
	}

	@Test
	public void deliveryAndMerchantSignInReplies() throws Exception {
		assertTrue(ParseKSPXML.parsePeiSongXML(post("/AMAPI/DeviLogin.aspx", "field_2=ps001&field_3=123456")));
		assertEquals("1", PeiSongInfo.area);
		assertTrue(ParseKSPXML.parseShangHuXML(post("/AMAPI/MertLogin.aspx", "field_16=sh001&field_17=123456")));
		assertEquals("m1", StoreInfo.sid);
	}

	@Test
	public void fractionalAmountsUnderALocaleWithADecimalComma() throws Exception {
		Locale locale = Locale.getDefault();
		// German formatting makes the comma the decimal separator, so these checks show that
		// amounts are read independently of the default locale.
		Locale.setDefault(Locale.GERMANY);
		try {
			b.find("client", "rid", "1").put("balance", "199.5");
			b.find("delivery", "Account", "ps001").put("price", "80.5");
			b.find("merchant", "account", "sh001").put("MPrice", "500.5");
			assertTrue(customerSignsIn("13800000001", "123456"));
			assertEquals(199.5, UserInfo.balance, 0.001);
			assertTrue(ParseKSPXML.parsePeiSongXML(post("/AMAPI/DeviLogin.aspx", "field_2=ps001&field_3=123456")));
			assertEquals(80.5, PeiSongInfo.price, 0.001);
			assertTrue(ParseKSPXML.parseShangHuXML(post("/AMAPI/MertLogin.aspx", "field_16=sh001&field_17=123456")));
			assertEquals(500.5, StoreInfo.MPrice, 0.001);

			// Posts an adit for g6 under c1 and 500, the same values the AppType below names, so
			// the fetched goods list starts with g6.
			post("/CAPool/UpdUABinder.aspx", "cmd=adit&field_5=c1&field_3=500&field_6=g6").close(); // 矿泉水, 2.5
			assertEquals(2.5, ParseCollectXML.parseGoodsXML(new ByteArrayInputStream(StandIn.getBytes(
					"/AMAPI/DataListCenter.aspx?pos=1&psize=16&AppType=bdlb_byUseTypec1_byUseKind500"))).get(0).getXPrice(), 0.001);
		} finally {
			// Restores the locale even when an assertion fails, since the default is JVM-wide and
			// would carry into later tests.
			Locale.setDefault(locale);
		}
	}
}
