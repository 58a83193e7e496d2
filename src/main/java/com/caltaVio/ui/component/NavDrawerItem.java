package com.caltaVio.ui.component;

/**
 * One entry of the navigation drawer: a title, an icon resource and an optional counter.
 */
public class NavDrawerItem {

	private String title;
	
	/**
	 * Drawable resource id; -1 or 0 means no icon.
	 */
	private int icon;
	private int count = 0;
	
	/**
	 * Off by default, so only the entries that are given a count show one.
	 */
	private boolean isCounterVisible = false;

	/**
	 * A new item starts with count 0 and its counter hidden.
	 */
	public NavDrawerItem(String title, int icon) {
		this.title = title;
		this.icon = icon;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getIcon() {
		return icon;
	}

	public int getCount() {
		return count;
	}

	/**
	 * Setting a count does not turn the counter on; setCounterVisibility(true) does.
	 */
	public void setCount(int count) {
		this.count = count;
	}

	public boolean getCounterVisibility() {
		return isCounterVisible;
	}

	public void setCounterVisibility(boolean isCounterVisible) {
		this.isCounterVisible = isCounterVisible;
	}
}
