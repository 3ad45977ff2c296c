package com.talranix.entity;

import static org.junit.Assert.*;

import com.talranix.StandIn;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParseKSPXMLTest {

	@Before
	public void setUp() throws Exception {
		StandIn.backend();
	}

	private static InputStream post(String path, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://app.shop-server.example" + path).openConnection();
		c.setDoOutput(true);
		try (OutputStream os = c.getOutputStream()) {
			os.write(form.getBytes("UTF-8"));
		}
		return c.getInputStream();
	}

	private static String login(String uid, String pwd) throws Exception {
		return "data=" + URLEncoder.encode("{\"uid\":\"" + uid + "\",\"pwd\":\"" + pwd + "\",\"dwc\":\"000000000000\"}", "UTF-8");
	}

	@Test
	public void customerSignInReplyFillsUserInfo() throws Exception {
		assertTrue(ParseKSPXML.parseXML(post("/CAPool/ClientLogin.aspx", login("13800000001", "123456"))));
		assertEquals(1, UserInfo.rid);
		assertEquals("a1", UserInfo.addrsid);
		assertEquals(200.0, UserInfo.balance, 0.001);
		assertNotNull(UserInfo.token);
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		assertFalse(ParseKSPXML.parseXML(post("/CAPool/ClientLogin.aspx", login("13800000001", "654321"))));
		assertFalse(ParseKSPXML.parsePeiSongXML(post("/AMAPI/DeviLogin.aspx", "field_2=ps001&field_3=654321")));
	}

	@Test
	public void deliveryAndMerchantSignInReplies() throws Exception {
		assertTrue(ParseKSPXML.parsePeiSongXML(post("/AMAPI/DeviLogin.aspx", "field_2=ps001&field_3=123456")));
		assertEquals("1", PeiSongInfo.eara);
		assertTrue(ParseKSPXML.parseShangHuXML(post("/AMAPI/MertLogin.aspx", "field_16=sh001&field_17=123456")));
		assertEquals("m1", StoreInfo.sid);
	}
}
