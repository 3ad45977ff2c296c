/*
 * Holds one store record; sendMoney, statuDate, bstatus and the other text fields are kept as
 * strings exactly as set, with no parsing.
 */
package com.talranix.entity;

/**
 * 商家信息CLASS
 */
public class StoreAllInfo {
	/**
	 * An int id that reads 0 until setId runs; CollectStoreInfo keeps its id as a String instead.
	 */
	private int id;
	private String sid;
	private String xml;
	private String url;
	private String apType;
	private String title;
	/**
	 * sendMoney is text, so any arithmetic on it needs parsing by the caller.
	 */
	private String sendMoney;
	private String statuDate;
	private String img;
	private String bstatus;
	private String type;
	private String address;
	private String text;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getSid() {
		return sid;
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

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSendMoney() {
		return sendMoney;
	}

	public void setSendMoney(String sendMoney) {
		this.sendMoney = sendMoney;
	}

	public String getStatuDate() {
		return statuDate;
	}

	public void setStatuDate(String statuDate) {
		this.statuDate = statuDate;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getBstatus() {
		return bstatus;
	}

	public void setBstatus(String bstatus) {
		this.bstatus = bstatus;
	}

	/**
	 * type and apType have setters but no getters, so they cannot be read back through this class.
	 */
	public void setType(String type) {
		this.type = type;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
