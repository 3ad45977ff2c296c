/*
 * Groups one store's cart entries with a checked flag and running totals; items are appended
 * through addToList, but totalPrice and totalNb are never derived from the list, so whoever adds
 * or removes items must also set them.
 */
package com.talranix.entity;

import java.util.ArrayList;

/**
 * 购物车中每家店铺商品信息CLASS
 */
public class ShopCartItemInfo {
	private String store;
	private double USAmount;
	private boolean isCk = false;
	private double totalPrice = 0.0;
	private ArrayList<ShopCartInfo> list = new ArrayList<ShopCartInfo>();
	private int totalNb = 0;

	public double getTotalPrice() {
		return totalPrice;
	}

	public void setTotalPrice(double totalPrice) {
		this.totalPrice = totalPrice;
	}

	public int getTotalNb() {
		return totalNb;
	}

	public void setTotalNb(int totalNb) {
		this.totalNb = totalNb;
	}

	public boolean getIsCk() {
		return isCk;
	}

	public void setIsCk(boolean isCk) {
		this.isCk = isCk;
	}

	public void setStore(String store) {
		this.store = store;
	}

	public String getStore() {
		return store;
	}

	public double getUSAmount() {
		return USAmount;
	}

	public void setUSAmount(double uSAmount) {
		USAmount = uSAmount;
	}

	public void addToList(ShopCartInfo item) {
		this.list.add(item);
	}

	/**
	 * Returns the field itself, so callers that change this list change this group's contents
	 * directly.
	 */
	public ArrayList<ShopCartInfo> getList() {
		return list;
	}

	@Override
	public String toString() {
		return "ShopCartItemInfo [store=" + store + ", isCk=" + isCk
				+ ", totalPrice=" + totalPrice + ", totalNb=" + totalNb
				+ ", list=" + list + "]";
	}
}
