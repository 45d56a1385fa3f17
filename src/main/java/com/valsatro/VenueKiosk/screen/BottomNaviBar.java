/*
 * Ordered list of a screen's bottom-bar buttons, filled by the parser in document order.
 */
package com.valsatro.VenueKiosk.screen;

import java.util.ArrayList;

public class BottomNaviBar extends ArrayList<Button>{
	static final long serialVersionUID = 1;
}
