/*
 * Holds a button's action: a type, OPEN or SCRIPT, and a value string. parseType matches the text
 * case-insensitively and falls back to OPEN for null or unknown text.
 */
package com.valsatro.VenueKiosk.screen;

public class Action {
	static public enum ActionType{OPEN, SCRIPT};

	ActionType type;
	String value;

	public ActionType getType(){return type;};
	public void setType(ActionType t){type=t;};

	public void setVal(String val){value=val;};
	public String getVal(){return value;};
	
	public static final ActionType parseType(String val){
		if(val==null) return ActionType.OPEN;
		if(val.equalsIgnoreCase("open")) return ActionType.OPEN;
		if(val.equalsIgnoreCase("script")) return ActionType.SCRIPT;
		return ActionType.OPEN;
	};
}
