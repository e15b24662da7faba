/*
 * Shows the current DMR's web remote UI, or a target URL passed in the arguments, in a WebView. It
 * closes itself when a page fails to load, the device goes offline, Wi-Fi drops or another DMR is
 * selected. newInstance stores the start URL and action-bar title in the arguments. onCreateView
 * builds the WebView and starts the load, onActivityCreated caches the current DMR in mDMR, and
 * onResume checks that DMR and registers three broadcast receivers, which onPause unregisters. The
 * quit and select-device action links, and on first-generation firmware any link back to the index
 * page, pop the fragment back stack instead of navigating.
 */
package com.syriren.philips.airstudiopluslite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.syriren.philips.airstack.ALog;
import com.syriren.philips.airstack.AirDMR;
import com.syriren.philips.airstack.AirIntents;

public class EqualizerWebViewFragment extends SherlockFragment {

    /**
     * Suffixes added to the DMR's remote UI base URL; on first-generation firmware a link to
     * either one closes the fragment instead of loading.
     */
    private static final String INDEX_PAGE = "/index";
    private static final String INDEX_HTM_PAGE = "/index.htm";

    /**
     * Links the page uses to ask to close; the quit link is matched case-sensitively and the
     * select-device link ignoring case.
     */
    private static final String QUIT_ACTION_URL = "philips://remote/action=quit";
    private static final String SELECT_DEVICE_ACTION_URL = "philips://remote/action=selectDevice";

    private WebView mWebView;
    /**
     * Set in onActivityCreated, so it is still null while onCreateView runs; read by onResume, the
     * URL override and the offline toasts.
     */
    private AirDMR mDMR = null;
	/**
	 * Each receiver field is non-null only between its registration in onResume and its
	 * unregistration in onPause.
	 */
	private AirDMRReceiver mDMRReceiver;
	private AirControllerReceiver mCtrlReceiver;
	private DMRChangeReceiver mChangeReceiver = null;
	
	/**
	 * Argument keys written by newInstance and read by onCreateView (start URL) and onResume
	 * (title).
	 */
	public static final String TARGET_URI = "RemoteTargetURI";
	public static final String SERVICE_TITLE = "ServiceTitle";
	
	/**
	 * This fragment lets the user control the currently selected DMR
	 * through a WebView
	 */
    public EqualizerWebViewFragment() {
    }
    
    
    /**
     * Set up the Fragment with the Web UI page URL to browse first and a Title
     * for the Action Bar
     * @param targetURL
     * @param title
     * @return - EqualizerWebViewFragment instance with target arguments
     */
    public static EqualizerWebViewFragment newInstance(String targetURL, String title) {
    	EqualizerWebViewFragment webViewFragment = new EqualizerWebViewFragment();
    	
    	// Arguments are set only when both values are non-null; otherwise onCreateView loads the
    	// DMR's base remote UI and onResume leaves the title unchanged.
    	if ((targetURL != null) && (title != null)) {
    		Bundle args = webViewFragment.getArguments();
    		if (args == null) {
    			args = new Bundle();
    		}
    		
    		args.putString(TARGET_URI, targetURL);
    		args.putString(SERVICE_TITLE, title);
    		webViewFragment.setArguments(args);
    	}
		
		return webViewFragment;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSherlockActivity().getSupportActionBar();
        // nothing to do for this fragment
    }

    @SuppressLint("SetJavaScriptEnabled")
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Without a host activity there is nothing to build; returning null leaves the fragment
        // without a view.
        final Activity parent = getActivity();
        if (parent == null) {
        	return null;
        }
        
        View rootView = inflater.inflate(R.layout.fragment_equalizerwebview, container, false);
        mWebView = (WebView) rootView.findViewById(R.id.equalizerwebview);

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // Both overlay images return true from onTouch, so every touch on them is consumed and
        // goes no further.
        ImageView ivTop = (ImageView) rootView.findViewById(R.id.equalizer_top_overlay_iv);
        ivTop.setOnTouchListener(new View.OnTouchListener() {	
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true; // Just eat up the Touch events and do nothing
			}
		});
        
        ImageView ivBottom = (ImageView) rootView.findViewById(R.id.equalizer_bottom_overlay_iv);
        ivBottom.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true; // Just eat up the touch events and do nothing
			}
		});
        
        // Set the background to dark
        mWebView.setBackgroundColor(Color.rgb(29, 24, 10));
        
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            	// On a load error the progress indicator is stopped before closeOnPageLoadError
            	// shows the offline toast and goes back.
            	SherlockFragmentActivity parent = getSherlockActivity();
            	if (parent != null) {
            		getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
            	}

                ALog.d("Equalizer", "WebView received error: " + errorCode + ", desc:" + description + ", url:" + failingUrl);
                
                closeOnPageLoadError();
            }
            
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {            	
            	// onPageStarted and onPageFinished turn the action bar's indeterminate progress
            	// indicator on and off around each load.
            	getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
            	
            	ALog.d("Equalizer", "WebView Page started loading for url:" + url);
            }
            
            @Override
            public void onPageFinished(WebView view, String url) {
            	getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
            	
            	ALog.d("Equalizer", "WebView Page finished loading for url:" + url);
            }
            
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	// Every navigation comes through here, and each path returns true: the special
            	// links pop the back stack, and all others are loaded into this same WebView.
            	ALog.d("Equalizer", "WebView url:" + url);
            	String sUrl = Uri.parse(url).toString();
            	// check for the quit or select device action url
            	
            	if (sUrl.equals(QUIT_ACTION_URL) || (sUrl.equalsIgnoreCase(SELECT_DEVICE_ACTION_URL))) {
            		Activity parent = getActivity();
                    // With no FragmentActivity host, the link falls through and is loaded like any
                    // other URL.
                    if ((parent != null) && (parent instanceof FragmentActivity)) {
                    	// nothing to handle with this fragment... just close the web view
                    	((FragmentActivity)parent).getSupportFragmentManager().popBackStack();
                    	return true;
                    }
                }
                // If first gen DMR and we're going to the index page then go back
                if ((mDMR != null) && (mDMR.getFirmwareGeneration() == AirDMR.FIRMWARE_GENERATION.GENERATION_ONE) &&
                    		(sUrl.equalsIgnoreCase(mDMR.getRemoteUIBaseURL() + INDEX_HTM_PAGE) ||
                            sUrl.equalsIgnoreCase(mDMR.getRemoteUIBaseURL() + INDEX_PAGE))) {
                	
                	// The match ignores case but needs the exact base URL plus suffix: with base
                	// B, B/index.htm or B/INDEX closes the view, while B/index.htm?x=1 is loaded
                	// normally.
                	Activity parent = getActivity();
                    if ((parent != null) && (parent instanceof FragmentActivity)) {
                    	// nothing to handle with this fragment... just close the web view
                    	((FragmentActivity)parent).getSupportFragmentManager().popBackStack();
                    	return true;
                    }
                }
                // Loading the link here and returning true keeps navigation inside this WebView.
                view.loadUrl(url);
                return true;
            }
        });
        
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
            {
                // JS alerts become a native dialog that uses the message as both title and body.
                // result.confirm() on OK, or result.cancel() when the dialog is dismissed with Back
                // or a tap outside, lets the page script continue.
                new AlertDialog.Builder(view.getContext())
                        .setTitle(message)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        result.confirm();
                                    }
                                })
                        .setCancelable(true)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog)
                                    {
                                        result.cancel();
                                    }
                                })
                        .create()
                        .show();
                return true;
            };
        });

        // Take focus on touch so the page receives input
        mWebView.requestFocus(View.FOCUS_DOWN);
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                  case MotionEvent.ACTION_DOWN:
                  case MotionEvent.ACTION_UP:
                      if (!v.hasFocus()) {
                          v.requestFocus();
                      }
                      break;
                }
                // Returning false lets the WebView still handle the touch; this listener only adds
                // the focus request.
                return false;
            }
        });


        // Get the Current DMR, if it is null there is nothing to show
        AirDMR dmr = ((MainActivity) parent).getCurrentDMR();
        // The cast requires MainActivity as host. With no current DMR, null is returned, so the
        // inflated layout is discarded and no page loads.
        if (dmr == null) {
            return null;
        }
        
        String urlToLoad = dmr.getRemoteUI().toString();
    	if(getArguments() != null) {
    		// If we have a URI target then load that or else just load the base Remote UI
    		String targetURI = getArguments().getString(TARGET_URI);
    		if (targetURI != null) {
    			urlToLoad = targetURI;
    		}
        }

        ALog.d("Equalizer", "WebView loading: " + urlToLoad);
        // Have the WebView load the remote UI or equalizer URL
        mWebView.loadUrl(urlToLoad);

        return rootView;
    }
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	// Get the currently displayed DMR so we can display specific data
    	Activity parent = getActivity();
    	if (parent != null) {
    		// The DMR is cached once; a later DMR selection is not picked up here, and
    		// DMRChangeReceiver closes the fragment instead.
    		mDMR = ((MainActivity)parent).getCurrentDMR();
    	}
	}
    
    @Override
    public void onResume() {
        super.onResume();
        
        // If the DMR is null or is offline then also close
        if(mDMR == null || (!mDMR.isOnline())) {
    		closeOnDMROffline();
    	}
        // Fresh receivers are registered on every resume and cleared by onPause, so registration
        // and unregistration stay paired across pause/resume cycles.
        listenToCurrentDMRBroadcasts();
        listenToAirControllerBroadcasts();
        listenToDMRSelections();

        // The title comes from the SERVICE_TITLE argument and is set on every resume; without
        // arguments the activity title stays as it is.
        Activity parent = getActivity();
        if ((parent != null) && (getArguments() != null)) {
	        String serviceName = getArguments().getString(SERVICE_TITLE);
	        if (serviceName != null) {
	        	parent.setTitle(serviceName);
	        }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Activity parent = getActivity();
        if (parent != null) {
	        // Each receiver is unregistered only while its field is set, and the field is then
	        // cleared, so a second pause cannot unregister it again (Android throws
	        // IllegalArgumentException for that).
	        if(mDMRReceiver != null) {
	        	parent.unregisterReceiver(mDMRReceiver);
	        	mDMRReceiver = null;
	        }
	        if(mCtrlReceiver != null) {
	        	parent.unregisterReceiver(mCtrlReceiver);
	        	mCtrlReceiver = null;
	        }
	        if(mChangeReceiver != null) {
	        	parent.unregisterReceiver(mChangeReceiver);
	        	mChangeReceiver = null;
	        }
	        
	        // turn off any activity indicators on pause/back
	        getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
        }
    }
    
	@Override
    public void onDestroy() {
        super.onDestroy();
        
        // Frees the WebView's resources; it cannot be used after destroy().
        mWebView.destroyDrawingCache();
        mWebView.destroy();
    }
    
    /**
     * Does nothing when mDMR is null or there is no activity. Any earlier receiver is unregistered
     * before the new one is registered.
     */
    private void listenToCurrentDMRBroadcasts() {
		if(mDMR != null) {
			Activity parent = getActivity();
			if (parent != null) {
		        if(mDMRReceiver != null) {
		        	parent.unregisterReceiver(mDMRReceiver);
		        }
		        
		        // receive only whatever is coming from the current device
				mDMRReceiver = new AirDMRReceiver();
		        // The two flags are OR-ed into one bit mask that selects both the online and the
		        // offline actions for the DMR's filter.
		        IntentFilter filter = mDMR.getActionsFilter(AirIntents.FILTER_DMR_OFFLINE | AirIntents.FILTER_DMR_ONLINE);
		        parent.registerReceiver(mDMRReceiver, filter);
			}
		}
	}
    
	/**
	 * Called from the WebView client on a load error; shows the same offline toast as
	 * closeOnDMROffline, then goes back through the activity's onBackPressed.
	 */
	private void closeOnPageLoadError() {

		ALog.d("Equalizer", "PageLoadError occured - closing equalizer");

		MainActivity parent = (MainActivity)getActivity();
		if (parent != null) {
			parent.showDMROfflineToast(mDMR);
			parent.onBackPressed();
		}
	}
    
	/**
	 * Shared by onResume and two receivers; does nothing when the fragment is detached from its
	 * activity.
	 */
	private void closeOnDMROffline() {
		
		ALog.d("Equalizer", "Current device went offline - closing equalizer");
		
		MainActivity parent = (MainActivity)getActivity();
		if (parent != null) {
			parent.showDMROfflineToast(mDMR);
			parent.onBackPressed();
		}
	}
	
	private void listenToAirControllerBroadcasts() {

		Activity parent = getActivity();
		if (parent != null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("WIFI_CONNECTED");
			mCtrlReceiver = new AirControllerReceiver();
			parent.registerReceiver(mCtrlReceiver, filter);
		}
	}
	   
	private void listenToDMRSelections() {
	    
		Activity parent = getActivity();
		if (parent != null) {
			// Listens for the app-wide VIEW_DMR_CHANGED action.
			mChangeReceiver = new DMRChangeReceiver();
			parent.registerReceiver(mChangeReceiver, new IntentFilter("VIEW_DMR_CHANGED"));
		}
	}
	
	// Recipient when the current DMR changes, we will then close this view
	public class DMRChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			if(intent.getAction().equals("VIEW_DMR_CHANGED")) {
				ALog.d("Equalizer", "Received broadcast - current DMR changed, closing Equalizer fragment");
				// Closes through the activity's back handling, like the offline path, but without
				// a toast.
				MainActivity parent = (MainActivity)getActivity();
				if (parent != null) {
					parent.onBackPressed();
				}
			}
		}
		
		
	}
	
    public class AirControllerReceiver extends BroadcastReceiver {
        public AirControllerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

        	// The AirIntents helper checks for the not-connected controller action; on a match the
        	// fragment closes with the offline toast.
        	if (AirIntents.isControllerActionInIntent(intent, "WIFI_NOT_CONNECTED")) {
        		closeOnDMROffline();
        	}
        }
    }
    
    public class AirDMRReceiver extends BroadcastReceiver {
        public AirDMRReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

        	// An offline event from the filtered device closes the fragment with the offline
        	// toast; any other event only logs.
        	if (AirIntents.isDeviceActionInIntent(intent, "DMR_OFFLINE")) {
				closeOnDMROffline();
            } else if(AirIntents.isDeviceActionInIntent(intent, "DMR_ONLINE")) {
                // coming back online is ignored; a real offline event closes the view
				ALog.d("Equalizer", "Current device went online again - ignoring for now");
            } else {
				ALog.d("Equalizer", "Event received from DMR");
            }
        }
    }
}
