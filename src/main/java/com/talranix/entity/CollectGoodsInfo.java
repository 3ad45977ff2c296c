package com.talranix.entity;

/**
 * 收藏的商品信息CLASS
 */
public class CollectGoodsInfo {
	private String id;
	private String sid;
	private String xml;
	private String url;
	private String apType;
	private String title;
	private String img;
	private String mertid;
	private double SPrice;
	private double XPrice;
	private String status;
	private String bdid;
	private String bdsid;
	private String bdtp;
	private String text;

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

	public String getXml() {
		return xml;
	}

	public void setXml(String xml) {
		this.xml = xml;
	}

	public String getUrl() {
		return url;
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

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getMertid() {
		return mertid;
	}

	public void setMertid(String mertid) {
		this.mertid = mertid;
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

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setBdid(String bdid) {
		this.bdid = bdid;
	}

	public void setBdsid(String bdsid) {
		this.bdsid = bdsid;
	}

	public void setBdtp(String bdtp) {
		this.bdtp = bdtp;
	}

	public void setText(String text) {
		this.text = text;
	}
}
