/*
 * Holds one order as assembled by its setters: header text, customer and store details,
 * coordinates, a list of OrderItemInfo lines, a total, a max value and a spread_bool flag. No
 * setter validates or converts, and the item list is kept by reference, so later changes to that
 * list show through getOrderItemInfo.
 */
package com.talranix.entity;

import java.util.ArrayList;

/**
 * 订单信息CLASS
 */
public class OrderInfo {
	private int id;
	private String sid;
	private String xml;
	private String url;
	private String orderCode;
	private String vcode;
	private String sortNum;
	private String date;
	private String SDName;
	private String userName;
	/**
	 * lat and log are doubles defaulting to 0.0, so an order whose coordinates were never set
	 * reads as 0,0.
	 */
	private double lat;
	private double log;
	private String address;
	private String SDAddress;
	private String userPhone;
	private String orderStatu;
	private String rpos;
	/**
	 * Null until setOrderItemInfo is called; code iterating it must handle that.
	 */
	private ArrayList<OrderItemInfo> orderItemInfo;
	/**
	 * totalPrice is stored as given and is not computed from orderItemInfo, so the two can
	 * disagree if set separately.
	 */
	private double totalPrice;
	private int max;
	/**
	 * Starts false for every new order and changes only through setSpread_bool; it is not derived
	 * from any other field.
	 */
	private boolean spread_bool = false;

	public int getId() {
		return id;
	}

	public void setId(int id) {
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

	public String getOrderCode() {
		return orderCode;
	}

	public void setOrderCode(String orderCode) {
		this.orderCode = orderCode;
	}

	public String getVcode() {
		return vcode;
	}

	public void setVcode(String vcode) {
		this.vcode = vcode;
	}

	public String getSortNum() {
		return sortNum;
	}

	public void setSortNum(String sortNum) {
		this.sortNum = sortNum;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getSDName() {
		return SDName;
	}

	/**
	 * The parameter sDName assigns the upper-case field SDName directly, as setSDAddress does for
	 * SDAddress.
	 */
	public void setSDName(String sDName) {
		SDName = sDName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLog() {
		return log;
	}

	public void setLog(double log) {
		this.log = log;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setSDAddress(String sDAddress) {
		SDAddress = sDAddress;
	}

	public String getUserPhone() {
		return userPhone;
	}

	public void setUserPhone(String userPhone) {
		this.userPhone = userPhone;
	}

	public String getOrderStatu() {
		return orderStatu;
	}

	public void setOrderStatu(String orderStatu) {
		this.orderStatu = orderStatu;
	}

	public void setRpos(String rpos) {
		this.rpos = rpos;
	}

	public ArrayList<OrderItemInfo> getOrderItemInfo() {
		return orderItemInfo;
	}

	public void setOrderItemInfo(ArrayList<OrderItemInfo> orderItemInfo) {
		this.orderItemInfo = orderItemInfo;
	}

	public double getTotalPrice() {
		return totalPrice;
	}

	public void setTotalPrice(double totalPrice) {
		this.totalPrice = totalPrice;
	}

	public int getMax() {
		return max;
	}

	public void setMax(int max) {
		this.max = max;
	}

	public boolean isSpread_bool() {
		return spread_bool;
	}

	public void setSpread_bool(boolean spread_bool) {
		this.spread_bool = spread_bool;
	}
}
