/*
 * Holds one product entry; xml, url, mertid and XPrice are protected so that subclasses such as
 * CollectGoodsInfo can add getters for them.
 */
package com.talranix.entity;

/**
 * 商品列表中每件商品信息CLASS
 */
public class GoodsListInfo {
	private String id;
	private String sid;
	protected String xml;
	protected String url;
	private String title;
	private String img;
	protected String mertid;
	/**
	 * Prices are doubles that read 0.0 until set, so an unset price cannot be told apart from a
	 * real zero.
	 */
	private double SPrice;
	protected double XPrice;
	private String status;

	public String getId() {
		return id;
	}

	public void setId(String id) {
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

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public void setMertid(String mertid) {
		this.mertid = mertid;
	}

	public double getSPrice() {
		return SPrice;
	}

	/**
	 * Parameter and field differ in case: setSPrice(5.0) stores into SPrice and getSPrice returns
	 * 5.0.
	 */
	public void setSPrice(double sPrice) {
		SPrice = sPrice;
	}

	public void setXPrice(double xPrice) {
		XPrice = xPrice;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
