/*
 * Holds one delivery-side order with customer, address, order codes, coordinates, item lines and a
 * total, all filled through setters. Unlike OrderInfo, id is a String and orderId is kept as a
 * separate string; the item list is stored by reference. toString builds a one-line text dump
 * listing the order fields but leaving out sid, xml, url, apType and spread_bool.
 */
package com.talranix.entity;

import java.util.ArrayList;

/**
 * 配送订单信息CLASS
 */
public class OrderPXInfo {
	private String id;
	private String sid;
	private String xml;
	private String url;
	private String apType;
	private String userName;
	private String userPhone;
	private String mname;
	private String address;
	private String addressType;
	private String orderCode;
	private String orderStatu;
	private String orderId;
	private String sortNum;
	private String date;
	/**
	 * log and lat are doubles, 0.0 until set, so unset coordinates read as 0,0.
	 */
	private double log;
	private double lat;
	private ArrayList<OrderItemInfo> orderItemInfo;
	/**
	 * totalPrice can be set but has no getter here; toString is the only place that reads it.
	 */
	private double totalPrice;
	private int max;
	/**
	 * False for each new instance; only setSpread_bool changes it, and toString omits it.
	 */
	private boolean spread_bool = false;

	public String getId() {
		return id;
	}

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

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserPhone() {
		return userPhone;
	}

	public void setUserPhone(String userPhone) {
		this.userPhone = userPhone;
	}

	public String getMname() {
		return mname;
	}

	public void setMname(String mname) {
		this.mname = mname;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getAddressType() {
		return addressType;
	}

	public void setAddressType(String addressType) {
		this.addressType = addressType;
	}

	public String getOrderCode() {
		return orderCode;
	}

	public void setOrderCode(String orderCode) {
		this.orderCode = orderCode;
	}

	public String getOrderStatu() {
		return orderStatu;
	}

	public void setOrderStatu(String orderStatu) {
		this.orderStatu = orderStatu;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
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

	public double getLog() {
		return log;
	}

	public void setLog(double log) {
		this.log = log;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public ArrayList<OrderItemInfo> getOrderItemInfo() {
		return orderItemInfo;
	}

	/**
	 * The caller's list itself is kept, not a copy, so adding or removing items afterwards changes
	 * this order too.
	 */
	public void setOrderItemInfo(ArrayList<OrderItemInfo> orderItemInfo) {
		this.orderItemInfo = orderItemInfo;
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

	@Override
	public String toString() {
		// Items are joined through the list's own toString, which prints each OrderItemInfo in the
		// default Object form because that class defines no toString; a null list prints as null.
		return "OrderPXInfo [id=" + id + ", orderId=" + orderId + ", orderCode=" + orderCode
				+ ", orderStatu=" + orderStatu + ", sortNum=" + sortNum + ", date=" + date
				+ ", userName=" + userName + ", userPhone=" + userPhone + ", mname=" + mname
				+ ", address=" + address + ", addressType=" + addressType + ", lat=" + lat
				+ ", log=" + log + ", totalPrice=" + totalPrice + ", max=" + max
				+ ", orderItemInfo=" + orderItemInfo + "]";
	}
}
