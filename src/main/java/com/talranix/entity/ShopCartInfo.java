/*
 * Holds one cart line: store and product identifiers, title, image, quantity, prices and a checked
 * flag, each stored as passed to its setter.
 */
package com.talranix.entity;

/**
 * 购物车中每件商品信息CLASS
 */
public class ShopCartInfo {
	private int id;
	private String sid;
	private String xml;
	private String url;
	private String apType;
	private String title;
	private String mrchid;
	/**
	 * goodsid and goodid are two separate fields; only goodid has a getter.
	 */
	private String goodsid;
	private String goodid;
	private String mrchName;
	/**
	 * USAmount, SPrice and XPrice are doubles that read 0.0 until set; none is recomputed from
	 * num.
	 */
	private double USAmount;
	/**
	 * num is kept as given, with no lower bound; a zero or negative count is stored unchanged.
	 */
	private int num;
	private String img;
	private double SPrice;
	private double XPrice;
	private String text;
	/**
	 * The checked state starts false for each new line and changes only through setIsCk; getIsCk
	 * returns it, not an isIsCk-style accessor.
	 */
	private boolean isCk = false;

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

	public String getMrchid() {
		return mrchid;
	}

	public void setMrchid(String mrchid) {
		this.mrchid = mrchid;
	}

	public void setGoodsid(String goodsid) {
		this.goodsid = goodsid;
	}

	public String getGoodid() {
		return goodid;
	}

	public void setGoodid(String goodid) {
		this.goodid = goodid;
	}

	public String getMrchName() {
		return mrchName;
	}

	public void setMrchName(String mrchName) {
		this.mrchName = mrchName;
	}

	public double getUSAmount() {
		return USAmount;
	}

	public void setUSAmount(double uSAmount) {
		USAmount = uSAmount;
	}

	public int getNum() {
		return num;
	}

	public void setNum(int num) {
		this.num = num;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public double getSPrice() {
		return SPrice;
	}

	public void setSPrice(double sPrice) {
		SPrice = sPrice;
	}

	public double getXPrice() {
		return XPrice;
	}

	public void setXPrice(double xPrice) {
		XPrice = xPrice;
	}

	public void setText(String text) {
		this.text = text;
	}

	public boolean getIsCk() {
		return isCk;
	}

	public void setIsCk(boolean isCk) {
		this.isCk = isCk;
	}
}
