/*
 * Hosts a local HTML page in a WebView and links it to native controls in both directions.
 * onCreate sets up the action bar, views, cookies and JavaScript, registers a WebAppInterface
 * object, adds touch feedback and loads the asset page. The page calls back through that object to
 * show toasts, read the screen size, set the two title texts and report where it is into loc. The
 * activity drives the page by loading javascript: URLs from menu items and the back key. The back
 * key leaves the app only while loc is mainMenu.
 */
package com.sysavex.android;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends Activity {

	WebView webView;
    WebAppInterface webAppInterface;
    TextView textView;
    TextView textViewLine;
    LinearLayout linearlayout;
    Display display;
    Point size;
    /**
     * Last location the page reported through setCurrentLoc; it starts as mainMenu in onCreate and
     * decides what the back key does.
     */
    String loc;
    ActionBar ab;
    /**
     * Start and end points of the current touch, kept in fields because the down and up events
     * arrive in separate onTouch calls.
     */
    double x1,x2,y1,y2;
    
	@SuppressLint("SetJavaScriptEnabled") @Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        ab = getActionBar();
        ab.setDisplayShowTitleEnabled(true);
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle("SysaVex");
        
        linearlayout = (LinearLayout)findViewById(R.id.linearlayout);
        textView = (TextView) findViewById(R.id.textview);
        textViewLine = (TextView) findViewById(R.id.textview_line);
        
        webView = (WebView) findViewById(R.id.webview);
        
        // Lets the page, which is loaded from a file URL, keep cookies.
        CookieManager.setAcceptFileSchemeCookies(true);
        CookieManager.getInstance().setAcceptCookie(true);
        
        WebSettings webSettings = webView.getSettings();
            webSettings.setLoadWithOverviewMode(false);
            webSettings.setUseWideViewPort(false);
            // Needed both for the page's own scripts and for the javascript: URLs loaded from the
            // menu and back key.
            webSettings.setJavaScriptEnabled(true);
            
        webAppInterface = new WebAppInterface(this);
        // Page scripts reach the bridge methods through a global object with this name.
        webView.addJavascriptInterface(webAppInterface, "WebAppInterface");
        
        webView.setHapticFeedbackEnabled(true);
        
        x1 = 0;
        x2 = 0;
        y1 = 0;
        y2 = 0;
        // Play a click and haptic feedback when a touch ends close to where it started
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int motionAction = event.getActionMasked();
                double xDiff;
                double yDiff;
                double diff;
                if (motionAction == MotionEvent.ACTION_DOWN) {
                	x1 = event.getX();
                	y1 = event.getY();
                }
                if (motionAction == MotionEvent.ACTION_UP) {
                	x2 = event.getX();
                	y2 = event.getY();
                }
                // The distance is computed on every event but used only on up. For example, down
                // at (100,200) and up at (106,208) gives sqrt(36+64) = 10, which is not below 10,
                // so no click plays.
                xDiff = x2 - x1;
                yDiff = y2 - y1;
                xDiff = Math.pow(xDiff, 2);
                yDiff = Math.pow(yDiff, 2);
                diff = Math.sqrt(xDiff + yDiff);
                if (motionAction == MotionEvent.ACTION_UP && diff < 10) {
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                }
                // Returning false leaves the event to the WebView, so taps and scrolling still
                // reach the page.
                return false;
            }
        });
        
        webView.loadUrl("file:///android_asset/SysaVexJS.html");
        
        display = getWindowManager().getDefaultDisplay();
        size = new Point();
        // Filled once here; getWidth and getHeight refresh this same Point on each call.
        display.getSize(size);
        
        loc = "mainMenu";
   
    }
	
    @SuppressWarnings("deprecation")
	public class WebAppInterface {
        Context context;

        WebAppInterface(Context c) {
            context = c;
        }

        @JavascriptInterface
        public void testAndroid() {
        }
        
        @JavascriptInterface
        public void showToast(String toast) {
            Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
        }
        @JavascriptInterface
        public int getWidth() {
        	// Re-reading the size on each call means a rotation or resize shows up in the result.
        	display.getSize(size);
        	System.out.println(size.x);
        	return size.x;
        }
        @JavascriptInterface
        public int getHeight() {
        	display.getSize(size);
        	return size.y;
        }
        @JavascriptInterface
        public void setTitles(final String textViewText, final String textViewLineText) {
        	// The bridge calls in on its own thread; views are touched on the UI thread only.
        	runOnUiThread(new Runnable() {
        		@Override
        		public void run() {
        			try {
        				textView.setText(textViewText);
        				textViewLine.setText(textViewLineText);
        			} catch (Exception e) {}
        		}
        	});
        	// Runs on the calling thread, outside the posted runnable, and asks the layout to
        	// redraw 10 ms later.
        	linearlayout.postInvalidateDelayed(10);
        }	
        @JavascriptInterface
        public void setCurrentLoc(String location) {
        	try {
        		// Written on the bridge thread and read by onBackPressed on the UI thread.
        		loc = location;
        	} catch (Exception e) {}
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
        	case R.id.action_home:
        			webView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        			// Each action calls a function defined by the loaded page; the names must
        			// match the script in SysaVexJS.html.
        			webView.loadUrl("javascript:collapseExpand('mainMenu', 'mainMenu');");
        			return true;
            case R.id.action_settings:
            		webView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            		webView.loadUrl("javascript:collapseExpand('optionForm', 'mainMenu');");
                return true;
            case R.id.action_help: 
            		webView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            		webView.loadUrl("javascript:helpButtonAction();");
                return true;
            // The up arrow enabled in onCreate; it does the same as back does away from the main
            // menu.
            case android.R.id.home:
	    			webView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
	    			webView.loadUrl("javascript:prevButtonAction();");
	                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
    @Override
    public void onBackPressed() {
    	try {
    		// On the main menu the task is moved to the background rather than finished. Anywhere
    		// else, the page's prevButtonAction handles the step back.
    		if(loc.equals("mainMenu")) {
        		moveTaskToBack(true);
        	} else {
        		webView.loadUrl("javascript:prevButtonAction();");
        	}
    	} catch (Exception e) {}
    }

}
