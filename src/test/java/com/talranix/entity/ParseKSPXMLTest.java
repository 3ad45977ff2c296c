package com.talranix.entity;

import static com.talranix.StandIn.customerSignsIn;
import static com.talranix.StandIn.post;
import static org.junit.Assert.*;

import com.talranix.StandIn;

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
