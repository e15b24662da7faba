/*
 * Adds two custom drawable states to an image button so that a state-list drawable can pick its
 * image. setPlayPauseStates stores the two flags and calls refreshDrawableState, which makes
 * Android call onCreateDrawableState, where the matching attributes are merged into the state set.
 */
package com.syriren.philips.airstudiopluslite;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * An ImageButton with the drawable states state_playing and state_paused, so a state list can
 * show play or pause.
 */
public class AirPlayButton extends ImageButton {

	private static final int[] STATE_PLAYING = { com.syriren.philips.airupnp.R.attr.state_playing };
	private static final int[] STATE_PAUSED = { com.syriren.philips.airupnp.R.attr.state_paused };

	private boolean mPlaying = false;
	private boolean mPaused = false;

	public AirPlayButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean getPlayState() {
		return mPlaying;
	}

	public boolean getPauseState() {
		return mPaused;
	}

	public void setPlayPauseStates(boolean playing, boolean paused) {
		mPlaying = playing;
		mPaused = paused;
		refreshDrawableState();
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		// Two extra slots are reserved because both flags can be true at once, and
		// mergeDrawableStates writes into the free space of this array.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 2);
		if (mPlaying) {
			mergeDrawableStates(drawableState, STATE_PLAYING);
		}
		if (mPaused) {
			mergeDrawableStates(drawableState, STATE_PAUSED);
		}
		return drawableState;
	}
}
