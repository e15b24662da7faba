/*
 * Runs a device setup flow inside a WebView. On creation it generates an install ID, stores it on
 * the parent WifiSetupActivity, builds a setup URL from the home SSID, that ID and an optional
 * language string, and loads it. The WebViewClient watches each load: reaching the install exit
 * URL marks setup done and swaps in the completed layout, while load errors are retried up to
 * MAX_RETRIES times or lead to the speaker-not-connected layout, depending on whether the device
 * is still on the installation network. The flags and the retry count are shared between these
 * callbacks and onResume, which repeats the same checks when the fragment returns to the
 * foreground.
 */
package com.syriren.philips.airstudiopluslite.ews;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.syriren.philips.airstack.ALog;
import com.syriren.philips.airstack.CustomWifiManager;
import com.syriren.philips.airstack.WifiSetupUtils;
import com.syriren.philips.airstudiopluslite.R;

public class WifiSetupWebViewFragment extends SherlockFragment {
	
	private WebView mWebView;
	/**
	 * Set in onCreate so the anonymous client classes can hand this fragment to destroyFragment.
	 */
	private SherlockFragment mFragment = null;
	/**
	 * Error state of the most recently finished page, copied from mPageLoadError in onPageFinished
	 * and read by onResume.
	 */
	private boolean mLastPageLoadError = false;
	/**
	 * Error state of the page now loading: set by onReceivedError, cleared when a page starts and
	 * when it finishes.
	 */
	private boolean mPageLoadError = false;
	/**
	 * Set when the exit URL is reached, so onResume can send the user to the completed layout
	 * again.
	 */
	private boolean mSetupDone = false;

    private static final int MAX_RETRIES = 5;
    /**
     * Static, so one count is shared by every instance. Example: starting at 5, five failures in a
     * row each reload the URL and leave 0, so the sixth failure shows the error layout.
     */
    private static int mRetries = MAX_RETRIES;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    // Enables the help item built in onCreateOptionsMenu.
	    setHasOptionsMenu(true);
	    mFragment = this;
	    
	}

	 @SuppressLint("SetJavaScriptEnabled")
	@Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    
	    View view = inflater.inflate(R.layout.fragment_wifisetupwebview, container, false);

	    mWebView = (WebView)view.findViewById(R.id.webview_wifisetup);
	    mWebView.getSettings().setJavaScriptEnabled(true);
	    mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
	    mWebView.setBackgroundColor(Color.rgb (29, 24, 10));
	    
        // Resets the count for each new view, so a count left at 0 by an earlier run does not send
        // onResume straight to the error layout.
        mRetries = MAX_RETRIES;
	    
	    mWebView.setWebViewClient (new WebViewClient() 
	    {
	    	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
	    	{
	    		
	    		// Set last page load had an error
	    		mPageLoadError = true;
	    		
	    		// Picks one of three outcomes: off the installation network, either finish (exit
	    		// URL) or show the error layout; on API 23 or later with a host lookup failure,
	    		// show the error layout; otherwise retry.
	    		ALog.d("WebView", "WebView received error: " + errorCode + ", desc:" + description + ", url:" + failingUrl);

	    		// Lock the view to serialise on errors
	    		synchronized (mWebView) 
	    		{
			    	// With a null parent both of the first two tests fail, so a detached fragment
			    	// always falls through to the retry branch.
			    	WifiSetupActivity parent = (WifiSetupActivity) getActivity();
			    	
		    		// If no connection to Philips WiFi network then we need to stop processing here
	    		    if((parent != null) && !CustomWifiManager.getInstance(parent).isConnectedToPhilipsInstallNetwork())
	    		    {
	    		    	// Not on the installation SSID any more: the exit url means setup is done
	    		    	if(WifiSetupUtils.isInstallExitUrl(failingUrl) == true)
	    		    	{
	    		    		// Recorded before the layout switch so onResume can repeat it.
	    		    		mSetupDone = true;
	    		    		mWebView.stopLoading();
					        ALog.d("WebView", "WebView exit url detected (onPageFinished), will direct user to setup completing screen");
	    				    parent.destroyFragment(mFragment);
                            parent.showSetupCompletedLayout();
	    		    		
	    		    	}
	    		    	else
	    		    	{
	    					ALog.d("WebView", "WebView error, will direct user to error page");
		    				parent.destroyFragment(mFragment);
	                        parent.showCompletedSpeakerNotConnectedLayout();
	    		    	}
	    		    	
	    		    }
					// Check if the error was a host lookup error on Android 6.0 and higher
	    		    else if((android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (parent != null) && (errorCode == WebViewClient.ERROR_HOST_LOOKUP))
	    		    {
	    				// Reached only while still on the installation network, so this failure is
	    				// not retried.
	    				ALog.d("WebView", "WebView error on Android 6.0 or higher, will direct user to error page");
	    				parent.destroyFragment(mFragment);
                        parent.showCompletedSpeakerNotConnectedLayout();
	    		    }
	    		    else
	    		    {
	    		    	// Attempt to retry
	    		        if (mRetries > 0)
	    		        {
	    		        	// Small delay
	    		        	try
	    		        	{
	    		        		// The pause runs on the thread delivering the callback, before the
	    		        		// reload is issued.
	    		        		Thread.sleep(100);
	    		        	}
	    		        	catch (InterruptedException e)
	    		        	{
	    		        		// Do nothing
	    		        	}
	    		        	
	    		        	// Retry the request
	    		        	ALog.d("WebView", "WebView retrying request url:" + failingUrl);
	    		        	// The reload fires onPageStarted again, which clears mPageLoadError
	    		        	// for the new attempt.
	    		        	view.loadUrl(failingUrl);
	    		            mRetries--;
	    		        } 
	    		        else
	    		        {
	    		        	// No retries left, show the error page
				    		WifiSetupActivity parent2 = (WifiSetupActivity) getActivity();
	    		        	if(parent2 != null) {
    					        ALog.d("WebView", "WebView error (onReceivedError), will direct user to error page");
	    		        		mWebView.stopLoading();
	    		        		parent2.destroyFragment(mFragment);
	                            parent2.showCompletedSpeakerNotConnectedLayout();
	    		        	}
	    		        }
	    		    }
				}
	    	}

	        @Override
	        public void onPageStarted(WebView view, String url, Bitmap favicon) 
	        {
	        	ALog.d("WebView", "Page started loading for url:" + url);
	        	mPageLoadError = false;
	        }	
	        
	        @Override
	        public void onPageFinished(WebView view, String url) 
	        {
			    ALog.d("WebView", "Page finished loading for url:" + url);

	        	// Update error status from last page and reset current page load status
	        	mLastPageLoadError = mPageLoadError;
	        	mPageLoadError = false;
	        	
	        	// The exit url loaded without error, or we are no longer on the installation SSID: setup is done
	        	if((WifiSetupUtils.isInstallExitUrl(url) == true) 
	        		&& ((!mLastPageLoadError) || !CustomWifiManager.getInstance(mFragment.getActivity()).isConnectedToPhilipsInstallNetwork()))
	        	{
	        		// Reached when the exit URL finished with no error, or finished after an error
	        		// while the device is off the installation network. An error while still on
	        		// that network is left to the retry path in onReceivedError.
	        		mSetupDone = true;
	        		mWebView.stopLoading();
	        		WifiSetupActivity parent = (WifiSetupActivity) getActivity();
	        		if(parent != null && parent instanceof WifiSetupActivity)
	        		{
				        ALog.d("WebView", "WebView exit url detected (onPageFinished), will direct user to setup completing screen");
	    				parent.destroyFragment(mFragment);
                        parent.showSetupCompletedLayout();
	        		}
	        	}
	        }


	    	@Override
	    	public boolean shouldOverrideUrlLoading(WebView view, String url) 
	    	{
			    ALog.d("WebView", "WebView url:" + url);
			    
			    // Reset retries
			    synchronized (mWebView)
			    {
			    	// Uses the same lock as onReceivedError, so the reset and a retry's decrement
			    	// do not interleave; a new link gets a fresh set of retries.
			    	mRetries = MAX_RETRIES;
			    }
	    		
			    // Load request in this webview
			    view.loadUrl(url);

	    		// true tells the WebView the URL is handled, since loadUrl above already started
	    		// it; false only when the fragment has no activity.
	    		boolean retValue = true;
			    WifiSetupActivity parent = (WifiSetupActivity) getActivity();
				if(parent == null) 
				{
					retValue = false;
				}
				else
				{
			        // Only removes the fragment; no follow-up layout is shown here.
			        if(WifiSetupUtils.isInstallCancelUrl(url))
			        {
			        	// Cancellation of the setup process
	    				parent.destroyFragment(mFragment);
			        }
				}
	
	            return retValue; //false indicates the Webview continues to handle the url
	    	}        	
	    	
	        // Pressing 'Next' on keyboard closes the keyboard, so show it again on Enter
	        @Override
	        public void onUnhandledKeyEvent(WebView view, KeyEvent event)
	        {
	            ALog.d("WebView", "onUnhandledKeyEvent");
	            
	            int keyCode = event.getKeyCode();
	            // Enter is the only key handled; it toggles the soft keyboard back on.
	            if(keyCode == KeyEvent.KEYCODE_ENTER)
	            {
	                try
	                {
	                    // Any exception, such as from a detached fragment with no activity, just
	                    // leaves the keyboard hidden.
	                    InputMethodManager inputManager = (InputMethodManager) mFragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	                    inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
	                }
	                catch(Exception ex)
	                {
	                    // Do nothing and just don't show the keyboard
	                }
	            }
	        }
	    });
	    
	    // Handle the JavaScript alert dialog
	    mWebView.setWebChromeClient (new WebChromeClient()
	    {
	        @Override
	        public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
	        {
	            // Uses the alert text as both title and message. The dialog cannot be cancelled,
	            // so OK is the only way to confirm the JsResult, and returning true tells the
	            // WebView the alert is handled.
	            new AlertDialog.Builder(view.getContext())
	                .setTitle(message)
	                .setMessage(message)
	                .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener()
	                {
	                    public void onClick(DialogInterface dialog, int which)
	                    {
	                        result.confirm();
	                    }
	                })
	                .setCancelable(false)
	                .create()
	                .show();
	            return true;
	        }
	    });
	    
	    // Keep focus on the web view so the keyboard can be shown
        mWebView.requestFocus(View.FOCUS_DOWN);
        // Requests focus on touch down and up so input fields can raise the keyboard; returning
        // false still lets the WebView process the touch.
        mWebView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus())
                        {
                            v.requestFocus();
                        }
                        break;
                }

                return false;
            }
        });

	    // Get resources and parent objects
	    if (mWebView != null) {

        	// Stays null if the resource is missing, and is then passed as null to
        	// generateSetupUrl.
        	String language = null;
        	try {
        		language = getResources().getString(R.string.language_key);
        	}
        	catch (Resources.NotFoundException e)
        	{
        		// No language resource found, leave as null
        	}
        	
		    // Generate install id and store it
			WifiSetupActivity parent = (WifiSetupActivity) getActivity();

	    	if(parent != null) {
	    		// A new ID is generated and stored each time the view is created.
	    		int installID = WifiSetupUtils.generateInstallID();
	    		
			    // Keep track of install ID
			    parent.setInstallID(installID);
	    		
			    // Debug
			    ALog.d("WIFISetup", "storing installID:" + installID);
			    
	    		String homeSSID = parent.getHomeNetworkSSID();
			    
	    		// With no home SSID nothing is loaded and the WebView stays empty.
	    		if(homeSSID != null) {
		    	   	ALog.d("WIFISetup", "Current Wifi network: " +homeSSID);
		    	   	
				    // Generate the url string to start web ui
			    	String url = WifiSetupUtils.generateSetupUrl(homeSSID, installID, language);
			    	
				    // Load the page
				    mWebView.loadUrl(url);
				    
	    		} else {
			    	ALog.e("WIFISetup", "Wifi Setup called without a home network: " +homeSSID);
	    		}
	    	}
	    }
	    
	    return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
	    super.onActivityCreated(savedInstanceState);
	}
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    // Uses the Sherlock activity's support inflater instead of the inflater passed in.
	    getSherlockActivity().getSupportMenuInflater().inflate(R.menu.setup, menu);
    }
	
	  @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        boolean handled = true;
	        switch (item.getItemId()) {
	            case R.id.info_help:
	            	showHelp();
	                break;
	            default:
	            	// Other items go to the superclass, which reports whether it handled them.
	            	handled = super.onOptionsItemSelected(item);
	                break;
	        }
	        return handled;
	    }
	  
	    /**
	     * Returns null when the fragment is detached or hosted by another activity type, so
	     * callers only need a null check.
	     */
	    protected WifiSetupActivity getParentActivity() {
	        Activity a = getActivity();
	        if (a == null) {
	            return null;
	        } else if (a instanceof WifiSetupActivity) {
	            return (WifiSetupActivity) a;
	        } else {
	            return null;
	        }
	    }
	    
	    protected void showHelp() {
	        // Does nothing when there is no WifiSetupActivity.
	        if (getParentActivity() != null) {
	            getParentActivity().showHelpLayout();
	        }
	    }
	  
	/**
	 * Repeats the outcome recorded by the WebView callbacks: setup done takes priority over
	 * errors; otherwise exhausted retries, or a last-page error while off the installation
	 * network, end in the error layout.
	 */
	@Override
	public void onResume()
	{
	    super.onResume();
	    
	    // Update title
	    WifiSetupActivity parent = getParentActivity();
	    if (parent != null) {
	        // The title is set only when a parent and its action bar both exist.
	        ActionBar ab = parent.getSupportActionBar();
	        if (ab != null) {
	        	ab.setTitle(R.string.setup);
	        }
	    }
	    
	    // Set menu
	    setHasOptionsMenu(true);
	    
		if(parent != null) {
	        if(mSetupDone)
	        {
		        ALog.d("WebView", "WebView (onResume), will direct user to setup completing screen");
	        	mWebView.stopLoading();
				parent.destroyFragment(mFragment);
                parent.showSetupCompletedLayout();

	        }
	        // If there were no retries remaining (i.e. really big problem with setup) or
	        // the view hit an error and there is still no wifi connectivity to the installation SSID
	        // then we need to terminate the fragment and update the main activity view
	        else if((mRetries <= 0) || (mLastPageLoadError && !CustomWifiManager.getInstance(parent).isConnectedToPhilipsInstallNetwork()))
	    	{
		        ALog.d("WebView", "WebView error (onResume), will direct user to error page");
				parent.destroyFragment(mFragment);
                parent.showCompletedSpeakerNotConnectedLayout();
	    	}
	    }
	}

	@Override
	public void onPause() 
	{
		super.onPause();
	}

	@Override
	public void onDestroy() 
	{
		super.onDestroy();
	}
}
