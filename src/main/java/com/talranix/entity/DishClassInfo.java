/*
 * Adds a getter for the id that ClassificationInfo only lets subclasses read.
 */
package com.talranix.entity;

/**
 * 菜系分类信息CLASS
 */
public class DishClassInfo extends ClassificationInfo {

	public int getId() {
		return id;
	}
}
