/*
 * A navigation button that, when clicked, either opens a URL or runs a script in the shared web
 * view, configured from layout attributes or from a screen button definition. It also listens for
 * web view redirects, and whenever navigation leaves this button's URL it removes the cookies its
 * configuration marks for clearing. init wires both the click handler and the redirect listener,
 * so the button reacts to nothing until init has run.
 */
package com.valsatro.VenueKiosk;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.Button;

import com.valsatro.VenueKiosk.screen.Action;
import com.valsatro.VenueKiosk.screen.Cookie;
import com.valsatro.VenueKiosk.screen.ScreenMgr;

import java.util.List;

public class NaviButton extends Button implements View.OnClickListener, IRedirectListener {

    /** The URL opened when the button is clicked */
    String mUrl ;
    String mJS ;
    Action.ActionType mAction;
    VenueWebView mWeb;
    com.valsatro.VenueKiosk.screen.Button mButton;
    TapMangoActivity mActivity;
    List<Cookie> mCookies;

    public NaviButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This layout constructor reads url and script but sets no action or web view, so click
        // handling starts only once init is called.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.NaviBtn);
        mUrl = ta.getString(R.styleable.NaviBtn_url);
        mJS = ta.getString(R.styleable.NaviBtn_script);
        ta.recycle();
    }

    public NaviButton(TapMangoActivity activity, com.valsatro.VenueKiosk.screen.Button btn, ScreenMgr mgr)  {
        super(activity);
        if (btn!=null) {
            mButton = btn;
            mActivity = activity;
            setText(btn.getTitle());
            mAction = btn.getAction().getType();
            // Only OPEN and SCRIPT set a target; the cookies below are looked up by the action
            // value whatever the type.
            if(mAction == Action.ActionType.OPEN)
                mUrl = mgr.getUrlFromString(btn.getAction().getVal());
            else if(mAction == Action.ActionType.SCRIPT)
                mJS = btn.getAction().getVal();
            mCookies = mgr.getCookies(btn.getAction().getVal());

            setTextColor(Color.LTGRAY);
            init(mActivity.getWebView());
        }
    }

    public void init(VenueWebView webView){
        mWeb = webView;
        setOnClickListener(this);
        mWeb.registerRedirectListener(this);
    }

    /**
     * Rewrites the cookies stored for mUrl without the ones marked CLEAR. It removes all cookies
     * first, then either sets an empty cookie when a CLEAR rule names "*" or sets back each
     * remaining pair. For example, stored "a=1; b=2" with a CLEAR rule for b leaves only "a=1".
     */
    public void clearSpecifiedCookie() {
        if(mUrl !=null && mCookies!=null){
            String cookies = CookieManager.getInstance().getCookie(mUrl);
            if (cookies !=null) {
                // read first: the cookies that are not cleared are set back below
                CookieManager.getInstance().removeAllCookie();
                String[] cookie_array = cookies.split(";");
                if (cookie_array !=null) {
                    for (Cookie cookie : mCookies) {
                        if (cookie.getAction() == Cookie.CookieAction.CLEAR) {
                            if (cookie.getName().equals("*")) {
                                CookieManager.getInstance().setCookie(mUrl, "");
                                return;
                            }
                        }
                    }
                    for (int i = 0; i < cookie_array.length; i++) {
                        // The name is the text before the first '=' with spaces trimmed, so " b=2"
                        // after splitting yields b.
                        String name = cookie_array[i].substring(0, cookie_array[i].indexOf("="));
                        name = name.trim();
                        for (Cookie cookie : mCookies) {
                            if (cookie.getAction() == Cookie.CookieAction.CLEAR) {
                                if (cookie.getName().equals(name)) {
                                    // A null entry marks the pair as dropped for the loop that
                                    // sets cookies back.
                                    cookie_array[i] = null;
                                    break;
                                }
                            }
                        }
                    }

                    for (int i = 0; i < cookie_array.length; i++) {
                        if (cookie_array[i] != null && cookie_array[i].length() > 0) {
                            // one pair a call: setCookie takes the first pair of its value alone
                            CookieManager.getInstance().setCookie(mUrl, cookie_array[i]);
                        }
                    }
                }
            }
        }
    }


    void redirect(){
        if(mWeb!=null) {
            mWeb.redirect(mUrl);
            // After navigating, records this button's action value with the activity.
            mActivity.setNaviButton(mButton.getAction().getVal());
        }
    }

    void loadJs(){
        if(mWeb!=null) {
            mWeb.loadUrl(mJS);
        }
    }

    @Override
    public void onClick(View v) {
        switch (mAction){
            case OPEN:
                redirect();
                break;
            case SCRIPT:
                loadJs();
                break;
            default:
                break;
        }
    }

    @Override
    public void redirect(final String oldUrl, final String newUrl) {
        // A null new URL or any URL other than mUrl triggers clearing, while arriving at this
        // button's own page keeps its cookies.
        if(newUrl == null || !newUrl.equals(mUrl))
            clearSpecifiedCookie();
    }
}
