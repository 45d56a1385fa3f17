/*
 * A plain holder whose package-private fields other classes in this package may also set directly;
 * title can be set but has no getter here.
 */
package com.valsatro.VenueKiosk.screen;

import java.util.ArrayList;
import java.util.List;

/**
 * One Screen element of AppConfig.xml: the page it loads, its bars and the cookies it marks.
 */
public class Screen {
	String name;
	String src;
	String title;
	TopNaviBar topNaviBar;
	BottomNaviBar bottomNaviBar;
	List<Cookie> cookies = new ArrayList<Cookie>();

	public String getName(){return name;};
	public void setName(String n){name=n;};

	public String getSrc(){return src;};
	public void setSrc(String s){src=s;};

	public void setTitle(String t){title=t;};

	public TopNaviBar getTopNaviBar(){return topNaviBar;};
	public void setTopNaviBar(TopNaviBar bar){topNaviBar=bar;};

	public BottomNaviBar getBottomNaviBar(){return bottomNaviBar;};
	public void setBottomNaviBar(BottomNaviBar bar){bottomNaviBar=bar;};

	/**
	 * Returns the live list, not a copy, so changes made through it change this screen; addCookie
	 * appends in order and keeps duplicates.
	 */
	public List<Cookie> getCookie(){return cookies;};
	public void addCookie(Cookie c){cookies.add(c);};
}
