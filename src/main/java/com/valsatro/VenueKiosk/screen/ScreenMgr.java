/*
 * Loads screens, password and idle delay from ScreenParser in init, which must run before the
 * other methods, then serves lookups by screen name and builds header and footer button rows for a
 * named screen. Lookups scan the list in order and take the first screen whose name matches. Each
 * row is 60 px high, with buttons sized from the display width.
 */
package com.valsatro.VenueKiosk.screen;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.valsatro.VenueKiosk.NaviButton;
import com.valsatro.VenueKiosk.TapMangoActivity;

import java.util.List;

public class ScreenMgr{
	Context context;
	List<Screen> mScreens;
	
	long sleep_delay;
	
	String g_globalPsw;
	/**
	 * Turns the delay text into milliseconds, using 10000 ms when it is missing, unparsable or has
	 * an unknown unit.
	 */
	public void init(final Context c){
		ScreenParser sp = new ScreenParser();
		mScreens = sp.parse(c);
		g_globalPsw = sp.getPsw();
		// An absent or empty passwd attribute leaves no password (null), not a built-in one.
		if(g_globalPsw==null||g_globalPsw.length()==0)
			g_globalPsw = null;
		context = c;
		
		// delay is a number followed by a unit: s, m or h
		String delay = sp.getSleepDelay();
		if(delay==null||delay.length()==0){
			sleep_delay = 10000;
		}else{
			// The last character is the unit and the rest the count; a lone "s" leaves an empty
			// count, which fails to parse.
			char scale = delay.charAt(delay.length()-1);
			String digit = delay.substring(0, delay.length()-1);
			long val = 0;
			try{
				val = Long.parseLong(digit);
			}catch(Exception e){
				e.printStackTrace();
				// not a number: the default delay, as for an unknown unit
				sleep_delay = 10000;
				return;
			}
			
			// E.g. "5m" gives 5*1000*60 = 300000 ms and "2h" gives 7200000 ms.
			if(scale=='s') sleep_delay = val*1000;
			else if(scale=='m') sleep_delay = val*1000*60;
			else if(scale=='h') sleep_delay = val*1000*60*60;
			else sleep_delay = 10000;
		}
	}
	
	public long getSleepDelay(){
		return sleep_delay;
	}
	
	/**
	 * Null when parsing failed or no screens were defined.
	 */
	public Screen getFirstScreen(){
		return mScreens!=null&&mScreens.size()>0? mScreens.get(0):null;
	}
	
	/**
	 * Src of the first screen with this name, or null if none matches; getCookies works the same
	 * way.
	 */
	public String getUrlFromString(String name){
		for(Screen s:mScreens)
			if(s!=null&&s.getName().equals(name))
				return s.getSrc();
		return null;
	}
	
	public List<Cookie> getCookies(String name){
		for(Screen s:mScreens)
			if(s!=null&&s.getName().equals(name))
				return s.getCookie();
		return null;
	}
	
	public ViewGroup getScreenFooter(final TapMangoActivity c, String name){
		Screen screen = null;
		for(Screen s:mScreens)
			if(s!=null&&s.getName().equals(name)){
				screen = s;
				break;
			}
		BottomNaviBar bottom = screen.getBottomNaviBar();
		LinearLayout l = new LinearLayout(c);
		l.setOrientation(LinearLayout.HORIZONTAL);
		l.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 60));
		 
		WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
		int w = wm.getDefaultDisplay().getWidth();
		
		// Display width is split with integer division, e.g. 1080 px over 3 buttons gives 360 px
		// each; with no buttons the row stays empty.
		if(bottom!=null&&bottom.size()>0)
			w = w/bottom.size();
		if(bottom!=null)
			for(Button btn:bottom){
				// Each button gets this manager along with its config Button.
				NaviButton navi_btn= new NaviButton(c, btn, ScreenMgr.this);
				navi_btn.setWidth(w);
				navi_btn.setLayoutParams(new ViewGroup.LayoutParams(w, ViewGroup.LayoutParams.FILL_PARENT));
				navi_btn.setHeight(60);
				navi_btn.setMaxHeight(60);
				
				String img = btn.getImg();
				if(img!=null){
					// Strips the extension to get the drawable name: "tab.9.png" becomes "tab",
					// "home.png" becomes "home".
					if(img.endsWith(".9.png")) img = img.substring(0, img.length()-6);
					else img = img.substring(0, img.length()-4);
					// The drawable is found by name in this app's package and stretched to the
					// button's width and 60 px.
					int id = c.getResources().getIdentifier("drawable/"+img, null, c.getPackageName());
					Drawable draw = c.getResources().getDrawable(id);
					draw.setBounds(new Rect(0, 0, w, 60));
					navi_btn.setBackgroundDrawable(draw);
				}
				l.addView(navi_btn);
			}
		return l;
	}
	
	public ViewGroup getScreenHeader(final TapMangoActivity c, String name){
		Screen screen = null;
		for(Screen s:mScreens)
			if(s!=null&&s.getName().equals(name)){
				screen = s;
				break;
			}
		
		TopNaviBar top = screen.getTopNaviBar();
		LinearLayout l = new LinearLayout(c);
		l.setOrientation(LinearLayout.HORIZONTAL);
		l.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 60));
		
		NaviButton left, right;
		
		WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
		// Left and right each get half the display width; left is added first so it sits at the
		// start of the row.
		int w = wm.getDefaultDisplay().getWidth()/2;
		if(top!=null){
			if(top.getLeft()!=null){
				left = new NaviButton(c, top.getLeft(), ScreenMgr.this);
				left.setWidth(w);
				left.setHeight(60);
				left.setLayoutParams(new ViewGroup.LayoutParams(w, ViewGroup.LayoutParams.FILL_PARENT));
				String img = top.getLeft().getImg();
				if(img!=null){
					if(img.endsWith(".9.png")) img = img.substring(0, img.length()-6);
					else img = img.substring(0, img.length()-4);
					int id = c.getResources().getIdentifier("drawable/"+img, null, c.getPackageName());
					Drawable draw = c.getResources().getDrawable(id);
					draw.setBounds(new Rect(0, 0, w, 60));
					left.setBackgroundDrawable(draw);
				}
				l.addView(left);
			}
			if(top.getRight()!=null){
				right = new NaviButton(c, top.getRight(), ScreenMgr.this);
				right.setLayoutParams(new ViewGroup.LayoutParams(w, ViewGroup.LayoutParams.FILL_PARENT));
				String img = top.getRight().getImg();
				if(img!=null){
					if(img.endsWith(".9.png")) img = img.substring(0, img.length()-6);
					else img = img.substring(0, img.length()-4);
					int id = c.getResources().getIdentifier("drawable/"+img, null, c.getPackageName());
					Drawable draw = c.getResources().getDrawable(id);
					draw.setBounds(new Rect(0, 0, w, 60));
					right.setBackgroundDrawable(draw);
				}
				l.addView(right);
			}
		}
		return l;
	}
	
	/**
	 * Null when the config gave no password.
	 */
	public String getPsw(){
		return g_globalPsw;
	}
}
