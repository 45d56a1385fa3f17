package com.valsatro.VenueKiosk.screen;

/**
 * A bar button of AppConfig.xml: its title, optional background image and action.
 */
public class Button {
	/**
	 * The fields are package-private, so this package can set them without the setters.
	 */
	String title;
	String img;
	Action action;

	public String getTitle(){return title;};
	public void setTitle(String t){title=t;};

	public String getImg(){return img;};
	public void setImg(String i){img=i;};

	public Action getAction(){return action;};
	public void setAction(Action a){action=a;};
}
