/*
 * Shows a navigation bar with Home and Now Playing buttons whose state and behavior depend on a
 * screen-type constant passed to newInstance. onCreateView wires both buttons to MainActivity
 * calls and reads the tablet flag. formatFragment then disables and selects Now Playing on the
 * player screen, and on tablets also on the equalizer and queue screens.
 */
package com.syriren.philips.airstudiopluslite;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.actionbarsherlock.app.SherlockFragment;
import com.syriren.philips.airstack.ALog;

public class NavigateFragment extends SherlockFragment {

    private ImageButton mHomeButton;
    private ImageButton mNowPlayButton;

    /**
     * Screen types stored in the arguments; only PLAYER, EQUALIZER and QUEUE change the bar, and
     * QUEUE also changes what Now Playing does.
     */
    public static final int TYPE_HOME			= 0;
    public static final int TYPE_DMRWEBVIEW		= 1;
    public static final int TYPE_DMRPLAYER		= 2;
    public static final int TYPE_DMRQUEUE		= 3;
    public static final int TYPE_EQUALIZER		= 4;
    public static final int TYPE_BROWSE			= 5;

    private static final String FRAGMENT_TYPE_KEY = "com.syriren.philips.airstudio.fragmenttypekey";

    /**
     * Read from the is_tablet boolean resource in onCreateView; stays false if that lookup throws.
     */
    private boolean tabletMode = false;

    public NavigateFragment() {
    }

    /**
     * The type is stored unchecked; getType maps negative values to TYPE_HOME.
     */
    public static NavigateFragment newInstance(int type) {
        NavigateFragment fragment = new NavigateFragment();
		Bundle args = new Bundle();
        args.putInt(FRAGMENT_TYPE_KEY, type);
        fragment.setArguments(args);
        return fragment;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // nothing
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)  {

        final View rootView = inflater.inflate(R.layout.fragment_navigate, container, false);
        mHomeButton = (ImageButton) rootView.findViewById(R.id.btn_navigation_home);
        mHomeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                clickedHome();
            }
        });

        mNowPlayButton = (ImageButton) rootView.findViewById(R.id.btn_navigation_nowplay);
        mNowPlayButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                clickedNowPlay();
            }
        });

        try {
            tabletMode = this.getResources().getBoolean(R.bool.is_tablet);
        } catch (Exception ex) {
            // nothing to do, tabletMode stays false
        }

        // Runs after both buttons are found and tabletMode is read, since formatFragment and
        // disableNPButtonOnTablets use all three.
        formatFragment(getType());

        return rootView;
    }

    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
	}

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

	/**
	 * Returns false only when detached from the activity; the click listener ignores the result.
	 */
	public boolean clickedHome() {

		ALog.d("Navigate", "Clicked Navigate Home");

		boolean eat = true;
		MainActivity parent = (MainActivity)getActivity();
		if (parent != null) {
			parent.showHomeLayout(false);
		} else {
			eat = false;
		}
		return eat;

	}

	public boolean clickedNowPlay() {

		ALog.d("Navigate", "Clicked Navigate NowPlaying");

		boolean eat = true;
		MainActivity parent = (MainActivity)getActivity();

		if (parent == null) {
			eat = false;
		} else {

            // On the queue screen Now Playing goes back instead of opening the player layout.
            if(getType() == TYPE_DMRQUEUE) {
                parent.onBackPressed(); // on the queue, go back instead of opening the player layout
            } else {
                parent.showDMRPlayerLayout();
            }
		}
		return eat;
	}

    private int getType() {

        // Needs non-null arguments, which newInstance always sets. A missing key gives 0
        // (TYPE_HOME), negatives become TYPE_HOME, and values above 5 pass through and match no
        // case in formatFragment.
        int typeFlag = getArguments().getInt(FRAGMENT_TYPE_KEY);
        if(typeFlag < 0) {
            typeFlag = TYPE_HOME;
        }
        return typeFlag;
    }

    private void formatFragment(int type) {

        // Unlisted types leave both buttons enabled and unselected. For example, TYPE_EQUALIZER on
        // a phone leaves Now Playing active, while on a tablet it is disabled and shown selected.
        switch(type) {

            case NavigateFragment.TYPE_DMRPLAYER: {
                mNowPlayButton.setEnabled(false);
                mNowPlayButton.setSelected(true);
                break;
            }

            case NavigateFragment.TYPE_EQUALIZER: {
                disableNPButtonOnTablets();
                break;
            }

            case NavigateFragment.TYPE_DMRQUEUE: {
                disableNPButtonOnTablets();
                break;
            }
        }
    }

    private void disableNPButtonOnTablets() {

        if(tabletMode) {
            mNowPlayButton.setEnabled(false);
            mNowPlayButton.setSelected(true);
        }
    }
}
