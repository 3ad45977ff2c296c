/*
 * Holds one delivery-person record filled through setters; only dename and no have getters, so
 * those are the two values other code can read from it.
 */
package com.talranix.entity;

/**
 * 配送员信息CLASS
 */
public class Deliveryman {
	private String id;
	private String sid;
	private String xml;
	private String url;
	private String apType;
	private String rid;
	private String dename;
	private String no;
	private String address;
	private String phone;
	private String plane;
	private String idnumber;
	private String email;
	private String eara;
	private String whether;
	private String accident;
	/**
	 * The only numeric field, a double that reads 0.0 until setPrice is called; every other value
	 * is a String that stays null until set.
	 */
	private double price;

	public void setId(String id) {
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

	public void setApType(String apType) {
		this.apType = apType;
	}

	public void setRid(String rid) {
		this.rid = rid;
	}

	/**
	 * Returns null if setDename was never called, so display code must expect that.
	 */
	public String getDename() {
		return dename;
	}

	public void setDename(String dename) {
		this.dename = dename;
	}

	/**
	 * Same rule as dename: null until setNo runs.
	 */
	public String getNo() {
		return no;
	}

	public void setNo(String no) {
		this.no = no;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setPlane(String plane) {
		this.plane = plane;
	}

	public void setIdnumber(String idnumber) {
		this.idnumber = idnumber;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setEara(String eara) {
		this.eara = eara;
	}

	public void setWhether(String whether) {
		this.whether = whether;
	}

	public void setAccident(String accident) {
		this.accident = accident;
	}

	public void setPrice(double price) {
		this.price = price;
	}
}
