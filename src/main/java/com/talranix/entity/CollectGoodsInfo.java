/*
 * Extends GoodsListInfo with favourite-record fields and adds getters that read the parent's
 * protected xml, url, mertid and XPrice directly.
 */
package com.talranix.entity;

/**
 * 收藏的商品信息CLASS：商品信息加上收藏记录
 */
public class CollectGoodsInfo extends GoodsListInfo {
	private String apType;
	private String bdid;
	private String bdsid;
	private String bdtp;
	private String text;

	public String getXml() {
		return xml;
	}

	public String getUrl() {
		return url;
	}

	public void setApType(String apType) {
		this.apType = apType;
	}

	public String getMertid() {
		return mertid;
	}

	/**
	 * Returns the parent's XPrice, which is 0.0 until setXPrice is called.
	 */
	public double getXPrice() {
		return XPrice;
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
