/*
 * Plain data holder for one goods entry: an id, two double prices, a status, an image path, text
 * fields, a list of GoodsGvItem and two numeric fields. It has getters and setters for each field
 * and a toString that lists all ten fields.
 */
package com.talranix.entity;

import java.util.List;

public class GoodsInfo {
	
	private String id;
	private double SPrice;
	private double XPrice;
	private String statu;
	private String img;
	private String the; 
	private String titleCN;
	private int Btime;
	/**
	 * Stays null until setCimglist is called, since nothing here creates the list.
	 */
	private List<GoodsGvItem> cimglist;
	/**
	 * A long, unlike Btime, which is an int.
	 */
	private long max;
	public String getTitleCN() {
		return titleCN;
	}
	public void setTitleCN(String titleCN) {
		this.titleCN = titleCN;
	}
	public int getBtime() {
		return Btime;
	}
	public void setBtime(int btime) {
		Btime = btime;
	}
	public String getImg() {
		return img;
	}
	public void setImg(String img) {
		this.img = img;
	}
	public String getThe() {
		return the;
	}
	public void setThe(String the) {
		this.the = the;
	}

	public List<GoodsGvItem> getCimglist() {
		return cimglist;
	}
	public void setCimglist(List<GoodsGvItem> cimglist) {
		this.cimglist = cimglist;
	}
	public String getStatu() {
		return statu;
	}
	public void setStatu(String statu) {
		this.statu = statu;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	
	public long getMax() {
		return max;
	}
	public void setMax(long max) {
		this.max = max;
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
	/**
	 * cimglist is printed through the list's own toString, so the output grows with the list.
	 */
	@Override
	public String toString() {
		return "GoodsInfo [titleCN=" + titleCN + ", max=" + max + ", SPrice="
				+ SPrice + ", XPrice=" + XPrice + ", Btime=" + Btime + ", img="
				+ img + ", the=" + the + ", cimglist=" + cimglist + ", statu="
				+ statu + ", id=" + id + "]";
	}

}
