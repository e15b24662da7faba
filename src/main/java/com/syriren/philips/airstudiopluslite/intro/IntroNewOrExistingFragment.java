package com.syriren.philips.airstudiopluslite.intro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockFragment;
import com.syriren.philips.airstudiopluslite.R;

/**
 * A fragment for the Intro New Or Existing Fragment, handles the responsibilities of relaying the information
 * to the activity
 * 
 */
public class IntroNewOrExistingFragment extends SherlockFragment {
	
	private Button mNewSpeakerButton = null;
	private Button mExistingSpeakerButton = null;


    /**
     * A simple method for getting a new IntroNewOrExistingFragment object
     * @return An instance of IntroNewOrExistingFragment(this)
     */
    public static IntroNewOrExistingFragment newInstance() {
        IntroNewOrExistingFragment introFragment = new IntroNewOrExistingFragment();
        // A fresh fragment has no arguments, so an empty Bundle is set and getArguments never
        // returns null afterwards.
        Bundle args = introFragment.getArguments();
        
        if (args == null) {
            args = new Bundle();
        }
        introFragment.setArguments(args);

        return introFragment;
    }
    
    /**
     * The Empty class constructor
     */
    public IntroNewOrExistingFragment() {   
    	// Empty constructor
    }

    /*
     * (non-javadoc)
     * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * onCreateView(LayoutInflater, ViewGroup, Bundle) 
     * Inflates the layout for the fragment
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_wifisetupneworexisting, container, false);

        // Either button is null if the layout lacks that id; listeners are attached only to
        // buttons found.
        mNewSpeakerButton = (Button) view.findViewById(R.id.fragment_wifisetupnewspeaker_bn);
        mExistingSpeakerButton = (Button) view.findViewById(R.id.fragment_wifisetupexistingspeaker_bn);

        return view;
    }
    
    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Listeners are set once the host activity exists, although getActivity is read again at
        // click time.
        if (mNewSpeakerButton != null) {
            mNewSpeakerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The cast assumes this fragment is only hosted by IntroNewOrExistingActivity;
                    // any other host throws ClassCastException.
                    IntroNewOrExistingActivity activity = (IntroNewOrExistingActivity) getActivity();

                    // getActivity is null once the fragment is detached, so a late click does
                    // nothing. Either choice increments the count before leaving, so
                    // runIntroNewOrExisting returns false from then on.
                    if ( activity != null ) {
                        // Activity is valid
                        activity.incrementNumTimesDisplayedIntroNewOrExisting();
                        // New speaker leads to wifi setup.
                        activity.finishAndStartWifiSetupActivity();
                    }
                }
            });
        }

        if (mExistingSpeakerButton != null) {
            mExistingSpeakerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IntroNewOrExistingActivity activity = (IntroNewOrExistingActivity) getActivity();

                    if ( activity != null ) {
                        // Activity is valid
                        activity.incrementNumTimesDisplayedIntroNewOrExisting();
                        // Existing speaker skips setup and goes to the main screen.
                        activity.finishAndStartMainActivity();
                    }
                }
            });
        }
    }
	
    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();

    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onPause()
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onDestroy()
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
