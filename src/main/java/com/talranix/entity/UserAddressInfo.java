/*
 * Holds one saved receiving address with contact name and phone, and implements Serializable so an
 * instance can be written into a Bundle or Intent extra and rebuilt on the other side.
 */
package com.talranix.entity;

import java.io.Serializable;

/**
 * 用户收货地址信息CLASS
 */
public class UserAddressInfo implements Serializable {
	/**
	 * Fixed at 1L; since every field is a String, all of them serialize, and changing the field
	 * set while keeping this value makes older serialized data load with missing fields left null
	 * or extra ones ignored.
	 */
	private static final long serialVersionUID = 1L;
	private String id;
	private String sid;
	private String xml;
	private String url;
	private String apType;
	private String address;
	private String ifvalid;
	private String area;
	/**
	 * jwd can be set but has no getter here, unlike in IsAddressInfo.
	 */
	private String jwd;
	private String psyid;
	private String psynm;
	private String contact;
	private String cphone;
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

	public void setXml(String xml) {
		this.xml = xml;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setApType(String apType) {
		this.apType = apType;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getIfvalid() {
		return ifvalid;
	}

	public void setIfvalid(String ifvalid) {
		this.ifvalid = ifvalid;
	}

	public String getArea() {
		return area;
	}

	public void setArea(String area) {
		this.area = area;
	}

	public void setJwd(String jwd) {
		this.jwd = jwd;
	}

	public String getPsyid() {
		return psyid;
	}

	public void setPsyid(String psyid) {
		this.psyid = psyid;
	}

	public void setPsynm(String psynm) {
		this.psynm = psynm;
	}

	public String getContact() {
		return contact;
	}

	public void setContact(String contact) {
		this.contact = contact;
	}

	public String getCphone() {
		return cphone;
	}

	public void setCphone(String cphone) {
		this.cphone = cphone;
	}

	public void setText(String text) {
		this.text = text;
	}
}
