package com.valsatro.VenueKiosk.screen;

/**
 * A cookie that a screen names, and what leaving that screen does with it.
 */
public class Cookie {
	static public enum CookieAction{CLEAR, KEEP};

	String name;
	CookieAction action;

	public String getName(){return name;};
	public void setName(String n){name=n;};

	public CookieAction getAction(){return action;};
	public void setAction(CookieAction a){action=a;};

	/**
	 * Only "clear" clears; any other action, including a missing one, keeps the cookie.
	 */
	public static final CookieAction parseAction(String val){
		// The check ignores case, so "CLEAR" clears too; a null value keeps the cookie.
		if(val!=null && val.equalsIgnoreCase("clear")) return CookieAction.CLEAR;
		return CookieAction.KEEP;
	};
}
