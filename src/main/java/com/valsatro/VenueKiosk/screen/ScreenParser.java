/*
 * Reads the AppConfig.xml asset with Android's SAX element-path listeners and builds a list of
 * screens, each with optional top and bottom navigation bars, buttons, actions and cookies, plus
 * the reset password and sleep delay text. Each listener fires when its element starts and fills
 * the object begun by its parent's listener, held in a temp field, so the code relies on the XML
 * nesting putting a parent before its children. Call parse first; getPsw and getSleepDelay return
 * what it recorded.
 */
package com.valsatro.VenueKiosk.screen;

import android.content.Context;
import android.sax.Element;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ScreenParser extends DefaultHandler{

	/**
	 * Objects currently being filled; each is replaced when the next element of its kind starts
	 * and is never cleared.
	 */
	Screen temp_screen = null;
	TopNaviBar temp_topNaviBar = null;
	Button temp_leftButton, temp_rightButton, temp_bottom_button;
	Action temp_leftAction, temp_rightAction, temp_bottomAction;
	
	Cookie temp_cookie;
	
	BottomNaviBar temp_bottomNaviBar;
	
	String sleep_delay;
	
	/**
	 * Screens in document order, appended as soon as each Screen element starts.
	 */
	ArrayList<Screen> lst = new ArrayList<Screen>();

	public ArrayList<Screen> parse(Context c) {
		// Only elements at these exact paths under AppConfig are handled; others are ignored, e.g.
		// a Screen outside Screens.
		RootElement root = new RootElement("AppConfig");
		// screen
		Element reset = root.getChild("reset");
		Element sleep = root.getChild("sleep");
		Element screens = root.getChild("Screens");
		final Element screen = screens.getChild("Screen");
		
		// Top
		final Element topNaviBar = screen.getChild("TopNavBar");
		final Element left = topNaviBar.getChild("left");
		final Element right = topNaviBar.getChild("right");
		final Element top_left_action = left.getChild("action");
		final Element top_right_action = right.getChild("action");

		// Bottom
		final Element bottomNaviBar = screen.getChild("BottomNavBar");
		final Element button = bottomNaviBar.getChild("button");
		final Element bottom_action = button.getChild("action");

		// Cookie
		final Element cookies = screen.getChild("cookies");
		final Element cookie = cookies.getChild("cookie");
		
		// Only the last reset and sleep elements count, as each start overwrites the stored text.
		reset.setStartElementListener(new StartElementListener(){
			public void start(Attributes attributes) {
				g_globalPsw = attributes.getValue("passwd");
			}
		});

		sleep.setStartElementListener(new StartElementListener(){
			public void start(Attributes attributes) {
				sleep_delay = attributes.getValue("delay");
			}
		});

		// The screen is listed before its children are read; later listeners mutate it through
		// temp_screen.
		screen.setStartElementListener(new StartElementListener(){
			public void start(Attributes attributes) {
				temp_screen = new Screen();
				temp_screen.setName(attributes.getValue("name"));
				temp_screen.setSrc(attributes.getValue("src"));
				temp_screen.setTitle(attributes.getValue("title"));
				lst.add(temp_screen);
			}
		});

		topNaviBar.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				temp_topNaviBar = new TopNaviBar();
				temp_screen.setTopNaviBar(temp_topNaviBar);
			}
		});

		left.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				temp_leftButton = new Button();
				temp_topNaviBar.setLeft(temp_leftButton);
				temp_leftButton.setImg(attributes.getValue("img"));
				temp_leftButton.setTitle(attributes.getValue("title"));
			}
		});

		// Attaches the action to the most recent left button; a missing type attribute gives OPEN
		// via parseType.
		top_left_action.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				temp_leftAction = new Action();
				temp_leftButton.setAction(temp_leftAction);
				temp_leftAction.setType(Action.parseType(attributes.getValue("type")));
				temp_leftAction.setVal(attributes.getValue("value"));
			}
		});

		right.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				temp_rightButton = new Button();
				temp_topNaviBar.setRight(temp_rightButton);
				temp_rightButton.setImg(attributes.getValue("img"));
				temp_rightButton.setTitle(attributes.getValue("title"));
			}
		});

		top_right_action.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				temp_rightAction = new Action();
				temp_rightButton.setAction(temp_rightAction);
				temp_rightAction.setType(Action.parseType(attributes.getValue("type")));
				temp_rightAction.setVal(attributes.getValue("value"));
			}
		});

		bottomNaviBar.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				temp_bottomNaviBar = new BottomNaviBar();
				temp_screen.setBottomNaviBar(temp_bottomNaviBar);
			}
		});
		
		// Each button is appended to the current bottom bar, so buttons keep their document order.
		button.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				temp_bottom_button = new Button();
				temp_bottomNaviBar.add(temp_bottom_button);
				temp_bottom_button.setImg(attributes.getValue("img"));
				temp_bottom_button.setTitle(attributes.getValue("title"));
			}
		});

		bottom_action.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				temp_bottomAction = new Action();
				temp_bottom_button.setAction(temp_bottomAction);
				temp_bottomAction.setType(Action.parseType(attributes.getValue("type")));
				temp_bottomAction.setVal(attributes.getValue("value"));
			}
		});
		
		// Cookies attach to the enclosing screen; a cookies element is required around them for
		// the path to match.
		cookie.setStartElementListener(new StartElementListener(){
			public void start(Attributes attributes) {
				temp_cookie = new Cookie();
				temp_screen.addCookie(temp_cookie);
				temp_cookie.setName(attributes.getValue("name"));
				temp_cookie.setAction(Cookie.parseAction(attributes.getValue("action")));
			}
		});

		// Stays null unless the whole parse succeeds, so a read or XML error returns null rather
		// than the screens read so far; this local shadows the field.
		ArrayList<Screen> lst = null;
		try (InputStream ins = c.getAssets().open("AppConfig.xml")) {
			// The stream is decoded as UTF-8, and the handler dispatches each element start to the
			// listeners above.
			Xml.parse(ins, Xml.Encoding.UTF_8, root.getContentHandler());
			lst = this.lst;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
		return lst;
	}
	
	String g_globalPsw;
	
	public String getPsw(){
		return g_globalPsw;
	}
	
	public String getSleepDelay(){
		return sleep_delay;
	}
}
