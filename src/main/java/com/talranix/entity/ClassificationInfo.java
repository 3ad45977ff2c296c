/*
 * Stores one category record as plain values; sid and title are exposed through getters, and each
 * setter keeps its value as passed.
 */
package com.talranix.entity;

/**
 * 商家商品分类信息CLASS
 */
public class ClassificationInfo {
	/**
	 * Left protected because this class offers only setId, so subclasses such as DishClassInfo
	 * read it directly.
	 */
	protected int id;
	private String sid;
	private String xml;
	private String url;
	private String title;
	private String cmd;
	private String img;
	private String imgbig;
	private String text;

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

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setCmd(String cmd) {
		this.cmd = cmd;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public void setImgbig(String imgbig) {
		this.imgbig = imgbig;
	}

	public void setText(String text) {
		this.text = text;
	}
}
