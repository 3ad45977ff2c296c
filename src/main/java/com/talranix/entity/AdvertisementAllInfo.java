/*
 * Holds one advertisement record as plain values filled through setters; only intro and jsonText
 * can be read back, and nothing is checked or converted on the way in.
 */
package com.talranix.entity;

/**
 * 广告信息CLASS
 */
public class AdvertisementAllInfo {
	/**
	 * An int, so it is 0 until setId is called.
	 */
	private int id;
	private String sid;
	private String xml;
	private String url;
	private String title;
	private String img;
	private String intro;
	private String introEN;
	private String jsonText;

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

	public void setTitle(String title) {
		this.title = title;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getIntro() {
		return intro;
	}

	public void setIntro(String intro) {
		this.intro = intro;
	}

	public void setIntroEN(String introEN) {
		this.introEN = introEN;
	}

	public String getJsonText() {
		return jsonText;
	}

	public void setJsonText(String jsonText) {
		this.jsonText = jsonText;
	}
}
