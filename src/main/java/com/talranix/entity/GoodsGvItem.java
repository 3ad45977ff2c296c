/*
 * Wraps a single image string, read through getImg.
 */
package com.talranix.entity;

/**
 * 商品图片组中每张图片信息CLASS
 */
public class GoodsGvItem {
	private String img;

	public String getImg() {
		return img;
	}
}
