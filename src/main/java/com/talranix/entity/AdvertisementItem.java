/*
 * Holds four text values for one advertisement image; fp is the only one with a getter, and all
 * start null until set.
 */
package com.talranix.entity;

/**
 * 广告中每张图片信息CLASS
 */
public class AdvertisementItem {
	private String nm;
	private String id;
	private String fp;
	private String at;

	public void setNm(String nm) {
		this.nm = nm;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFp() {
		return fp;
	}

	public void setFp(String fp) {
		this.fp = fp;
	}

	public void setAt(String at) {
		this.at = at;
	}
}
