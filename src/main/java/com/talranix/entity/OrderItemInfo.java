/*
 * Stores one order line as five plain values, two ints, a double and two strings, each with an
 * unchecked getter and setter.
 */
package com.talranix.entity;

/**
 * 订单中每件商品信息CLASS
 */
public class OrderItemInfo {
	private int m;
	private String p;
	/**
	 * d is a double, 0.0 until set.
	 */
	private double d;
	private int i;
	private String n;

	public int getM() {
		return m;
	}

	public void setM(int m) {
		this.m = m;
	}

	public String getP() {
		return p;
	}

	public void setP(String p) {
		this.p = p;
	}

	public double getD() {
		return d;
	}

	public void setD(double d) {
		this.d = d;
	}

	public int getI() {
		return i;
	}

	public void setI(int i) {
		this.i = i;
	}

	public String getN() {
		return n;
	}

	public void setN(String n) {
		this.n = n;
	}
}
