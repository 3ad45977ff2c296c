/*
 * Holds one delivery-address record; id, address and jwd can be read back, and every other value
 * is only stored through its setter.
 */
package com.talranix.entity;

/**
 * 配送地址信息CLASS
 */
public class IsAddressInfo {
	/**
	 * An int id, 0 until set, whereas UserAddressInfo keeps its id as a String.
	 */
	private int id;
	private String sid;
	private String xml;
	private String url;
	private String address;
	private String ifvalid;
	private String area;
	private String jwd;
	private String psyid;
	private String psynm;
	private String text;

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

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setIfvalid(String ifvalid) {
		this.ifvalid = ifvalid;
	}

	public void setArea(String area) {
		this.area = area;
	}

	/**
	 * jwd is returned as the raw string it was set to; splitting or parsing it is left to callers.
	 */
	public String getJwd() {
		return jwd;
	}

	public void setJwd(String jwd) {
		this.jwd = jwd;
	}

	public void setPsyid(String psyid) {
		this.psyid = psyid;
	}

	public void setPsynm(String psynm) {
		this.psynm = psynm;
	}

	public void setText(String text) {
		this.text = text;
	}
}
