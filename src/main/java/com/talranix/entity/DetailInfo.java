/*
 * Carries one balance-detail entry as strings copied in through setters, with getters only for
 * orderNum, case_case, exchange, jprice and date.
 */
package com.talranix.entity;

/**
 * 余额明细中每条记录信息CLASS
 */
public class DetailInfo {
	private String id;
	private String sid;
	private String xml;
	private String url;
	private String apType;
	private String userID;
	private String orderNum;
	private String orderSID;
	private String case_case;
	private String exchange;
	/**
	 * price and jprice are text, not numbers, so any sum or comparison over entries needs parsing
	 * by the caller.
	 */
	private String price;
	private String jprice;
	/**
	 * date is likewise a String with no format imposed here; it is returned exactly as set.
	 */
	private String date;
	private String text;

	public void setId(String id) {
		this.id = id;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public void setXml(String xml) {
		this.xml = xml;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setApType(String apType) {
		this.apType = apType;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	/**
	 * Returns null for an entry whose order number was never set.
	 */
	public String getOrderNum() {
		return orderNum;
	}

	public void setOrderNum(String orderNum) {
		this.orderNum = orderNum;
	}

	public void setOrderSID(String orderSID) {
		this.orderSID = orderSID;
	}

	public String getCase_case() {
		return case_case;
	}

	public void setCase_case(String case_case) {
		this.case_case = case_case;
	}

	public String getExchange() {
		return exchange;
	}

	public void setExchange(String exchange) {
		this.exchange = exchange;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getJprice() {
		return jprice;
	}

	public void setJprice(String jprice) {
		this.jprice = jprice;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setText(String text) {
		this.text = text;
	}
}
