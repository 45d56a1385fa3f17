package com.valsatro.VenueKiosk.screen;

/**
 * Top bar of a screen: at most one left and one right button.
 */
public class TopNaviBar {
	/**
	 * Each button stays null until it is set, so a bar without that button leaves it null.
	 */
	Button left;
	Button right;

	public Button getLeft(){return left;};
	public void setLeft(Button b){left=b;};

	public Button getRight(){return right;};
	public void setRight(Button b){right=b;};
}
