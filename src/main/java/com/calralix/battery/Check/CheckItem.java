/*
 * Holds one result row: a drawable resource id and its label.
 */
package com.calralix.battery.Check;

class CheckItem {
	public int img;
	public String text;

	public CheckItem(int img, String text) {
		this.img = img;
		this.text = text;
	}
}
