/*
 * Drives a remote media renderer from a player screen: its buttons, seek bar and volume slider
 * send commands to the AirDMR that the host MainActivity reports as current, and broadcasts from
 * that device come back in to redraw track text, progress, album art, mute, volume and play/pause
 * state. onResume registers three broadcast receivers and loads the device's state, and onPause
 * unregisters them and stops both timers. A PlaybackTimer polls the device for position once a
 * second while media plays. A VolumeTimer ignores device volume broadcasts for ten seconds after a
 * local volume change, so the slider does not jump back to a stale value. The static lock and
 * mPlayState stop a play/pause tap and the device's answering broadcast from racing: a tap marks a
 * pending PAUSING, RESUMING or STOPPING, and the matching media broadcast resets it to NONE.
 */
package com.syriren.philips.airstudiopluslite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.syriren.philips.airstack.ALog;
import com.syriren.philips.airstack.AirDMR;
import com.syriren.philips.airstack.AirIntents;
import com.syriren.philips.airstack.AirMediaObject;
import com.syriren.philips.airstack.AirMediaPlayableObject;
import com.syriren.philips.airstack.WebViewSource;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class DMRPlayerFragment extends SherlockFragment {
	/** Shared static lock object for play state synchronization. */
	private static Object lock = new Object();
	/**
	 * Command words handed to SetPlaybackStateAsynch, which compares them with equals to pick
	 * resume or pause.
	 */
	private static String EXECUTE_RESUME = "Resume";
	private static String EXECUTE_PAUSE = "Pause";
	/**
	 * Cached array of the NetworkEvent constants declared at the end of the class.
	 */
	static NetworkEvent[] netEvent = NetworkEvent.values();
	
	private ImageButton mSkipNextButton = null;
	private ImageButton mSkipPrevButton = null;
	private ImageButton mViewQueueButton = null;
	private ImageButton mRepeatButton = null;
	private ImageButton mShuffleButton = null;
	private AirPlayButton mPlayButton = null;
	private ImageButton mStopButton = null;
	private ImageButton mMuteButton = null;
	private ImageButton mEqualizerButton = null;
	
	private SeekBar mPlayingProgressBar = null;
	private SeekBar mVolumeBar = null;
	private TextView mTrackTimePlayedLabel = null;
	private TextView mTrackTotalTimeLabel = null;
	private AirMarqueeTextView mTrackArtistView = null;
	private AirMarqueeTextView mTrackTitleView = null;
	
	private ImageView mAlbumArtImageView = null;

	/**
	 * True while album art mode is shown; gotoControlsMode resets it, and onPause and several
	 * state changes call that first when it is set.
	 */
	private boolean mIsEnlarged = false;
    /**
     * These three mirror device state: loadState, setShuffleMode, setRepeatMode and the mute
     * broadcast reload them, and the toggle buttons flip them before sending the new value.
     */
    private boolean mIsMuted = false;
    private boolean mIsShuffle = false;
    private boolean mIsRepeat = false;
    /**
     * Read from resources in onCreate; stays false if the lookup throws.
     */
    private boolean tabletMode = false;
    /**
     * Track length in milliseconds from the most recent progress read; the seek bar multiplies its
     * 0..100 percent by it to get a seek target.
     */
    private long mDuration = 0L;

	private AirDMR mDMR = null;
	private AirDMRReceiver mDMRReceiver = null;
	private AirActivityReceiver mActivityReceiver = null;
	private DMRChangeReceiver mChangeReceiver = null;
	private AirMediaObject mCurrentTrack = null;
	/**
	 * Replaced with a new instance on each onResume and on each device change, after the old one
	 * is stopped.
	 */
	private PlaybackTimer mPlaybackTimer = null;
	
	/**
	 * The command sent from a tap whose answering broadcast has not yet come; it is read and
	 * written only while holding lock.
	 */
	private PlayState mPlayState = PlayState.NONE;
	private enum PlayState{PAUSING, RESUMING, STOPPING, NONE};

    /**
     * Percent points per volume rocker press, so a press down at 50 gives 48.
     */
    public static final int VOLUME_ROCKER_STEP = 2;
    private VolumeTimer mVolumeTimer = null;
    /**
     * Static flag set when the user moves the volume; while it is true, DMR_VOLUME_CHANGED
     * broadcasts do not move the slider, and VolumeTimer clears it ten seconds after the last
     * move.
     */
    public static boolean bIgnoreVolumeChangesFromDMR = false;

	public DMRPlayerFragment() {
        
    	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			// getBoolean throws when the resource cannot be resolved, and the empty catch then
			// leaves tabletMode false.
			tabletMode = getResources().getBoolean(R.bool.is_tablet);
			ALog.d("Player","Started player in Tablet mode");
		} catch (Exception e) {
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.fragment_dmrplayer, container, false);
		
		mTrackArtistView = (AirMarqueeTextView) view.findViewById(R.id.track_artist_tv);
		mTrackTitleView = (AirMarqueeTextView) view.findViewById(R.id.track_title_tv);
		mTrackTimePlayedLabel = (TextView) view.findViewById(R.id.track_time_played_tv);
		mPlayingProgressBar = (SeekBar) view.findViewById(R.id.track_progress_pb);
		mTrackTotalTimeLabel = (TextView) view.findViewById(R.id.track_length_tv);
		mRepeatButton = (ImageButton) view.findViewById(R.id.repeat_ib);
		mViewQueueButton = (ImageButton) view.findViewById(R.id.view_queue_ib);
		mShuffleButton = (ImageButton) view.findViewById(R.id.shuffle_ib);
		mAlbumArtImageView = (ImageView) view.findViewById(R.id.player_album_art_iv);
		mSkipPrevButton = (ImageButton) view.findViewById(R.id.previous_ib);
		mPlayButton = (AirPlayButton) view.findViewById(R.id.play_ib);
		mStopButton = (ImageButton) view.findViewById(R.id.stop_ib);
		mSkipNextButton = (ImageButton) view.findViewById(R.id.next_ib);
		mMuteButton = (ImageButton) view.findViewById(R.id.mute_ib);
		mVolumeBar = (SeekBar) view.findViewById(R.id.volume_bar);
		mEqualizerButton = (ImageButton) view.findViewById(R.id.equalizer_ib);
				
		// Chooses the command from the device's reported state, not from the button's own look, so
		// a tap always acts on what the device last reported.
		mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	// Holding lock makes the pending-state check and update atomic with respect to the
            	// media broadcasts, which take the same lock.
            	synchronized (lock) {
	                if (mDMR != null) {
	                	if (mDMR.getState() == AirDMR.MediaStatus.PAUSED) {
							// A resume is refused while a pause or stop is still pending, so two
							// opposite commands are never in flight at once.
							if (mPlayState!=PlayState.PAUSING && mPlayState!=PlayState.STOPPING){
								mPlayState = PlayState.RESUMING;
								// Buttons stay disabled until a media broadcast calls
								// enableActionButtons.
								disableActionButtons();
								
								// The resume call blocks while it talks to the device, so it runs
								// in an AsyncTask rather than on the UI thread.
								new SetPlaybackStateAsynch().execute(new String[] {DMRPlayerFragment.EXECUTE_RESUME});
							}
	                	} else if (mDMR.getState() == AirDMR.MediaStatus.PLAYING) {
							if (mPlayState!=PlayState.RESUMING && mPlayState!=PlayState.STOPPING) {
								mPlayState = PlayState.PAUSING;
								disableActionButtons();
								
								new SetPlaybackStateAsynch().execute(new String[] {DMRPlayerFragment.EXECUTE_PAUSE});
							}
	                	} else if (mDMR.getState() == AirDMR.MediaStatus.STOPPED) {
							// From STOPPED the tap starts the queue; with an empty queue only a
							// message is shown, otherwise playback starts asynchronously.
							mPlayState = PlayState.STOPPING;
							disableActionButtons();

	                		if (mDMR.getQueueSize() == 0) {
		    					Activity parent = getActivity();
			    				if (parent != null) {
			    					Toast.makeText(parent.getApplicationContext(), getResources().getString(R.string.emptyview_queue_text), Toast.LENGTH_SHORT).show();
			    				}
	                		} else {
			                	mDMR.playQueueNowAsync();
	                		}
	                	} else {
	                		// Any other state only redraws the track views from the device.
	                		updateWithTrack(mDMR.getState());
	                	}
	                }
            	}
            }
        });
		
		mStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Progress polling stops at once instead of waiting for the stopped broadcast;
                // buttons are disabled only when the play button currently shows a play or pause
                // state.
                if (mDMR != null) {
                	mDMR.stopAsync();
                	mPlaybackTimer.stop();
                	if (mPlayButton.getPlayState() || mPlayButton.getPauseState()) {
						disableActionButtons();
                	}
                }
            }
        });

        // Flag and icon change before the device call, so the button reflects the tap right away.
        mRepeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mDMR != null) {
                    if (mIsRepeat) {
                        mIsRepeat = false;
                        mRepeatButton.setImageResource(R.drawable.btn_player_repeat_disabled_normal);
                        mDMR.repeatAllAsync(false);
                    } else {
                        mIsRepeat = true;
                        mRepeatButton.setImageResource(R.drawable.btn_player_repeat_enabled_normal);
                        mDMR.repeatAllAsync(true);
                    }
                    // Repeat-all makes both ends of the queue skippable, so the skip buttons are
                    // recomputed after every change.
                    setSkipButtonsStatus();
                }
            }
        });
        
        // Same pattern as repeat: local flag and icon first, then the device command.
        mShuffleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mDMR != null) {
                    if (mIsShuffle) {
                        mIsShuffle = false;
                        mShuffleButton.setImageResource(R.drawable.btn_player_shuffle_disabled_normal);
                        mDMR.shuffleAsync(false);
                    } else {
                        mIsShuffle = true;
                        mShuffleButton.setImageResource(R.drawable.btn_player_shuffle_enabled_normal);
                        mDMR.shuffleAsync(true);
                    }
                }
            }
        });
        
        // Toggles between the normal controls layout and the enlarged album art layout.
        mAlbumArtImageView.setOnClickListener(new View.OnClickListener() {

			@SuppressLint("NewApi")
            @Override
            public void onClick(View v) {
            	if (mIsEnlarged) {
            		gotoControlsMode();
                } else {
                	gotoAlbumArtMode();
                }
            }
        });
        
		mSkipNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
				if (mDMR != null) {
					// Buttons stay disabled until a media broadcast re-enables them through
					// enableActionButtons.
					disableActionButtons();
					mDMR.skipNext();
				}
			}
        });
        
		mSkipPrevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
				if (mDMR != null) {
					disableActionButtons();
					mDMR.skipPrevious();
				}
			}
        });

		mViewQueueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	// Acts only under a ContentFragment parent that does not already show the queue;
            	// if the equalizer is shown, a back press closes it instead of opening the queue.
            	Fragment parentFrag = getParentFragment();
				if ((parentFrag != null && parentFrag instanceof ContentFragment)
						&& !((ContentFragment) parentFrag).hasQueueFragment()) {
        			Activity parent = getActivity();
        			if (parent != null) {
        				if (((ContentFragment) parentFrag).hasEqualizerFragment()) {
        					parent.onBackPressed();
        				} else {
        					((MainActivity)parent).showDMRQueueLayout();
        				}
        			}
				}				
			}
        });
        
        // The flag flips before setMute, so the icon follows the tap and the DMR_MUTE_CHANGED
        // broadcast later reloads the flag from the device.
        mMuteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	if (mDMR != null) {
                    if (mIsMuted) {
                        mIsMuted = false;
                        mMuteButton.setImageResource(R.drawable.btn_player_mute_enable_normal);
                        mDMR.setMute(false);
                    } else {
                        mIsMuted = true;
                        mMuteButton.setImageResource(R.drawable.btn_player_mute_disable_normal);
                        mDMR.setMute(true);
                    }
            	}				
			}
        });
        
        mEqualizerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
				// Opens the sound settings page in a web view, only when the device-type check
				// passes, its firmware generation is not GENERATION_ZERO and it reports a settings
				// URL.
				Fragment parentFrag = getParentFragment();
				if (parentFrag != null && parentFrag instanceof ContentFragment) {
					if (mDMR != null && !((ContentFragment)parentFrag).hasEqualizerFragment()) {
						if (mDMR.isPhilipsDMR() && mDMR.getFirmwareGeneration() != AirDMR.FIRMWARE_GENERATION.GENERATION_ZERO) {
							try {
								String soundSettingsURL = mDMR.getSoundSettingsURL();
								if (soundSettingsURL != null) {
									Activity parent = getActivity();
									if (parent != null) {
										// A URL that fails to parse throws MalformedURLException,
										// which the empty catch swallows, so nothing opens.
										URL targetURL = new URL(soundSettingsURL);
						            	WebViewSource source = new WebViewSource(mDMR.getUUID(), getResources().getString(R.string.equalizer), 
				            					null, 
				            					targetURL, false, false, false);
										((MainActivity)parent).showEqualizerWebViewLayout(source);
									}
								}
							} catch (MalformedURLException e) {
							}
						}
					}
				}				
			}
        });
        
        // Only user drags are forwarded; loadState, the volume broadcasts and the rocker receiver
        // all call setProgress in code, which reports fromUser as false, so they never echo a
        // value back to the device.
        mVolumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && mDMR != null) {
                    addToVolumeQueueIgnoringEvents(mDMR, progress);
                    ALog.d("Player","Volume Slider::onProgressChanged:setVolume:" + progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
		
		// Marquee selection 
		mTrackArtistView.setEnabled(true);
		mTrackArtistView.setSelected(true);
		mTrackTitleView.setEnabled(true);
		mTrackTitleView.setSelected(true);

		return view;
	}
	
    /**
     * Each showOriginalView call replaces the slide-off animation still held on a layout with a
     * zero offset one, which puts it back in place.
     */
    private void gotoControlsMode() {
		LinearLayout albumArtLayout = (LinearLayout) getView().findViewById(R.id.player_album_art_layout);
		showOriginalView(albumArtLayout);
		
    	RelativeLayout topLayout = (RelativeLayout) getView().findViewById(R.id.top_controls_placeholder_ll);
		showOriginalView(topLayout);
    	RelativeLayout bottomLayout = (RelativeLayout) getView().findViewById(R.id.bottom_controls_placeholder_ll);
		showOriginalView(bottomLayout);
        		
		RelativeLayout layout = (RelativeLayout) getView().findViewById(R.id.DMRPlayer);
        // Re-enables the whole player tree that gotoAlbumArtMode disabled.
        enableDisableViewGroup(layout, true);
        // Called after the blanket enable so the play and skip buttons fall back to their
        // queue-based state instead of staying all enabled.
        enableActionButtons();

        mIsEnlarged = false;
    }
    
    /**
     * Slides the top controls up and the bottom controls down by twice their own height and scales
     * the album art to the parent's width.
     */
    private void gotoAlbumArtMode() {
       	RelativeLayout topLayout = (RelativeLayout) getView().findViewById(R.id.top_controls_placeholder_ll);
        RelativeLayout bottomLayout = (RelativeLayout) getView().findViewById(R.id.bottom_controls_placeholder_ll);
        slideOffscreenVertically(topLayout, true);
        slideOffscreenVertically(bottomLayout, false);
                
    	LinearLayout albumArtLayout = (LinearLayout) getView().findViewById(R.id.player_album_art_layout);
    	// The factor must be measured before the animation starts, while the image still has its
    	// normal size.
    	float scaleFactor = calculateImageScaleFactor(mAlbumArtImageView);
    	enlargeAnimation(albumArtLayout, scaleFactor, true);
    	
        RelativeLayout layout = (RelativeLayout) getView().findViewById(R.id.DMRPlayer);
        // View animations move only the drawing, not the touch areas, so the hidden controls are
        // disabled to keep them from taking taps.
        enableDisableViewGroup(layout, false);
        // The album art layout is enabled again so a tap on the art can return to controls mode.
        enableDisableViewGroup(albumArtLayout, true);
        
        mIsEnlarged = true;
    }
    
    /**
     * Ignored for an offline device; otherwise it opens or extends the ten second window in which
     * device volume broadcasts are ignored, then hands the percent to the activity's queue.
     */
    private void addToVolumeQueueIgnoringEvents(AirDMR dmr, int percent) {
        if (dmr!=null && dmr.isOnline()) {
            bIgnoreVolumeChangesFromDMR = true;
            if (mVolumeTimer == null) {
            	mVolumeTimer = new VolumeTimer();
            }
            // Each call restarts the window, so drag moves at 0 s and 4 s keep it open until 14 s.
            mVolumeTimer.start();
            
            MainActivity parent = (MainActivity) getActivity();
            if (parent != null) {
                parent.addToVolumeQueue(percent);
                // The activity keeps the last set percent, which the ACTIVITY_VOLUME_SET broadcast
                // applies back to the slider.
                parent.volumePercent=percent;
            }
        }
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
	}

	@Override
	public void onResume() {
		super.onResume();
        // The activity and device-change receivers are registered here, and updateCurrentDMR
        // registers the device receiver; onPause undoes all three.
        listenToActivityBroadcasts();
        listenToDMRSelections();
        
		updateCurrentDMR();
		// The old timer was stopped in onPause; a fresh one starts at once only if the device is
		// already playing.
		mPlaybackTimer = new PlaybackTimer();
		if (mDMR!=null && mDMR.getState()==AirDMR.MediaStatus.PLAYING) {
			mPlaybackTimer.start(0);
		}
		
		if (mVolumeTimer == null) {
			mVolumeTimer = new VolumeTimer();
		}
		// A window that onPause cut short runs again, so device volume changes are taken again.
		if (bIgnoreVolumeChangesFromDMR) {
			mVolumeTimer.start();
		}
		
		Activity parent = getActivity();
		if (parent != null) {
			parent.setTitle(R.string.app_name);
			
			// On tablets the queue and equalizer buttons are exclusive: whichever panel is not on
			// top gets its button enabled.
			if (tabletMode) {
				if (!((MainActivity)parent).equalizerFragmentOnTop()) {
					mViewQueueButton.setEnabled(false);
					mEqualizerButton.setEnabled(true);
				} else {
					mViewQueueButton.setEnabled(true);
					mEqualizerButton.setEnabled(false);
				}
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
				
		Activity parent = getActivity();
		// Each receiver is unregistered and nulled, so updateCurrentDMR and the next onResume do
		// not unregister it again; unregistering a receiver that is not registered throws
		// IllegalArgumentException.
		if (parent!=null && mDMRReceiver!=null) {
			parent.unregisterReceiver(mDMRReceiver);
			mDMRReceiver = null;
		}
		if (parent!=null && mActivityReceiver!=null) {
			parent.unregisterReceiver(mActivityReceiver);
			mActivityReceiver = null;
		}
		if (parent!=null && mChangeReceiver!=null) {
			parent.unregisterReceiver(mChangeReceiver);
			mChangeReceiver = null;
		}
		if (mPlaybackTimer!=null) {
			mPlaybackTimer.stop();
		}
		if (mVolumeTimer!=null) {
			mVolumeTimer.stop();
		}
		// Leaving album art mode here restores the controls layout for the next resume.
		if (mIsEnlarged) {
			gotoControlsMode();
		}
	}
	
	@Override
	public void onDestroy() {
		// Cleared before super.onDestroy, so a still-running SetPlaybackStateAsynch or album art
		// task sees null and skips its device calls.
		mDMR = null;
		
		super.onDestroy();
	}
	
	
	/**
	 * Replaces the device receiver: the old one is unregistered, the activity's current device is
	 * fetched, and a new receiver is registered with that device's own action filter before state
	 * is loaded.
	 */
	private void updateCurrentDMR() {
		Activity parent = getActivity();
		if (parent!=null && parent instanceof MainActivity) {
			if (mDMRReceiver != null) {
				parent.unregisterReceiver(mDMRReceiver);
				mDMRReceiver = null;
			}
			
			mDMR = ((MainActivity)parent).getCurrentDMR();
			if (mDMR!=null) {
				ALog.d("Player","updated to DMR - " + mDMR.getName());
				mDMRReceiver = new AirDMRReceiver();
				
				// Bit mask of the DMR actions to listen for
				IntentFilter filter = mDMR.getActionsFilter(AirIntents.FILTER_DMR_OFFLINE | AirIntents.FILTER_DMR_ONLINE
						| AirIntents.FILTER_DMR_PLAYING | AirIntents.FILTER_DMR_STOPPED | AirIntents.FILTER_DMR_PAUSED
						| AirIntents.FILTER_DMR_VOLUME | AirIntents.FILTER_DMR_MUTE | AirIntents.FILTER_DMR_QUEUE_UPDATED);
				// The filter comes from the device, so the receiver sees only broadcasts for the
				// eight listed kinds of event from this device.
				parent.registerReceiver(mDMRReceiver, filter);
			}
			
			// Runs even when no device is set; loadState then does nothing, and the equalizer
			// button is hidden.
			loadState();
			setEqualizerButtonVisibility();
		} else {
			ALog.d("Player","No DMR Set - No Activity bound");
		}
	}
	
	/**
	 * INVISIBLE keeps the button's layout space, so the other controls do not shift when it hides.
	 */
	private void setEqualizerButtonVisibility() {
		if (mEqualizerButton != null) {
			if (mDMR == null || mDMR.getSoundSettingsURL() == null) {
				mEqualizerButton.setVisibility(View.INVISIBLE);
				mEqualizerButton.setEnabled(false);
			} else {
				mEqualizerButton.setVisibility(View.VISIBLE);
				mEqualizerButton.setEnabled(true);
			}
		}
	}
	
	/**
	 * A device that can seek gets a listener that previews and sends seeks; one that cannot gets a
	 * listener that swallows touches, so the bar only shows progress.
	 */
	private void loadSeekSupport() {
		if (mDMR != null) {
			if (mDMR.canSeek()) {
				mPlayingProgressBar.setFocusable(true);
				mPlayingProgressBar.setEnabled(true);
				// A previous device that could not seek left a listener that consumes every touch.
				mPlayingProgressBar.setOnTouchListener(null);
				
				mPlayingProgressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
					   if (fromUser) {
					    	// Converts percent to milliseconds: progress 25 with mDuration 240000
					    	// gives 60000, shown as "01:00".
					    	long posLong = (long)(((float)(progress / 100.0) * mDuration)); 
					    	
					    	// Above one hour the label gets an hours field and the minutes are
					    	// taken modulo 60: 5025000 ms gives 1 h, 83 - 60 = 23 min and 5025 -
					    	// 4980 = 45 s, shown as "01:23:45".
					    	if (posLong > 3600000) {
					        	String hms = String.format(Locale.getDefault(), "%02d:%02d:%02d", 
					        			TimeUnit.MILLISECONDS.toHours(posLong),
					        			TimeUnit.MILLISECONDS.toMinutes(posLong) - 
					        				TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(posLong)),
					        			TimeUnit.MILLISECONDS.toSeconds(posLong) - 
					        				TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(posLong)));
					        	mTrackTimePlayedLabel.setText(hms);
					        } else {
					            String ms = String.format(Locale.getDefault(), "%02d:%02d", 
					            		TimeUnit.MILLISECONDS.toMinutes(posLong) - 
					        				TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(posLong)),
					        			TimeUnit.MILLISECONDS.toSeconds(posLong) - 
					        				TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(posLong)));
					            mTrackTimePlayedLabel.setText(ms);
					        }
					    }
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {						
						// Polling stops while the thumb is held, so timer updates do not overwrite
						// the position the drag is previewing.
						if (mPlaybackTimer!=null) {
							mPlaybackTimer.stop();
						}
					}
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						if (mDMR != null) {
							// The seek is sent only on release, with the same percent to
							// milliseconds conversion as the preview.
							long seekToPercent = seekBar.getProgress();							
							mDMR.seek((long)((float)(seekToPercent / 100.0) * mDuration));
							
							if (mPlaybackTimer!=null) {
								// Polling resumes two seconds later, giving the device time to
								// move before the next position read.
								mPlaybackTimer.start(2000);
							}
						}
					}
				});
			} else {
				mPlayingProgressBar.setFocusable(false);
				// Returning true consumes every touch event, so the bar cannot be dragged on a
				// device without seek support.
				mPlayingProgressBar.setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {					
						return true;
					}
				});				
			}
		}
	}

	/**
	 * Rebuilds every control from the device: track views, seek support, mute, volume, play/pause
	 * icon, shuffle, repeat and buttons.
	 */
	private void loadState() {
		if (mDMR != null) {
			updateWithTrack(mDMR.getState());
			loadSeekSupport();

            mIsMuted = mDMR.isMute();
            if (mIsMuted) {
                mMuteButton.setImageResource(R.drawable.btn_player_mute_disable_normal);
            } else {
                mMuteButton.setImageResource(R.drawable.btn_player_mute_enable_normal);
            }

			MainActivity parent = (MainActivity) getActivity();
			if (parent != null) {
				// Device volume is stored in the activity as well as on the slider, so the rocker
				// broadcasts start from this value.
				parent.volumePercent = mDMR.getVolume();
				mVolumeBar.setProgress(parent.volumePercent);
			}

			AirDMR.MediaStatus mediaState = mDMR.getState();
			if (mediaState != null) {
				// Any state other than PLAYING or PAUSED shows neither the play nor the pause
				// look.
				switch (mediaState) {
				case PLAYING:
					mPlayButton.setPlayPauseStates(true, false);
					break;
				case PAUSED:
					mPlayButton.setPlayPauseStates(false, true);
					break;
				default:
					mPlayButton.setPlayPauseStates(false, false);
					break;
				}
			}
			setShuffleMode();
			setRepeatMode();
			
			enableActionButtons();

			// An offline device gets the whole view dimmed to half alpha and the player tree
			// disabled; the zero-length AlphaAnimation with fillAfter holds that alpha.
			if (!mDMR.isOnline()) {
				View currentView = getView();
				if (currentView != null) {
					AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.5f);
					alpha.setDuration(0); // Make animation instant
					alpha.setFillAfter(true); // Tell it to persist after the
												// animation ends
					currentView.setAnimation(alpha);
					currentView.invalidate();
					
					RelativeLayout layout = (RelativeLayout) currentView.findViewById(R.id.DMRPlayer);
			        enableDisableViewGroup(layout, false);
				}
			}
		}
	}
	
	private void setShuffleMode() {
		if (mDMR != null) {
			mIsShuffle = mDMR.isShuffleMode();
	        if (mIsShuffle) {
                mShuffleButton.setImageResource(R.drawable.btn_player_shuffle_enabled_normal);
	        } else {
	            mShuffleButton.setImageResource(R.drawable.btn_player_shuffle_disabled_normal);
	        }
		}
	}
	
	private void setRepeatMode() {
		if (mDMR != null) {
	        mIsRepeat = mDMR.isRepeatAllMode();
	        if (mIsRepeat) {
                mRepeatButton.setImageResource(R.drawable.btn_player_repeat_enabled_normal);
	        } else {
	            mRepeatButton.setImageResource(R.drawable.btn_player_repeat_disabled_normal);
	        }			
		}
	}
        
    /**
     * Listens for the activity's volume rocker broadcasts; onPause unregisters this receiver.
     */
    private void listenToActivityBroadcasts() {
    	Activity parent = getActivity();
		if (parent != null) {
	        mActivityReceiver=new AirActivityReceiver();
	        IntentFilter activityFilter=new IntentFilter();
	        activityFilter.addAction(MainActivity.ACTIVITY_VOLUME_DOWN);
	        activityFilter.addAction(MainActivity.ACTIVITY_VOLUME_UP);
	        activityFilter.addAction(MainActivity.ACTIVITY_VOLUME_SET);
	        parent.registerReceiver(mActivityReceiver,activityFilter);
		}
    }
    
    /**
     * Listens for the broadcast that announces a new current device.
     */
    private void listenToDMRSelections() {
    	Activity parent = getActivity();
		if (parent != null) {
			mChangeReceiver = new DMRChangeReceiver();
	        IntentFilter activityFilter=new IntentFilter();
	        // Must match the action string the sender uses, since the receiver also compares it
	        // with equals.
	        activityFilter.addAction("VIEW_DMR_CHANGED");
			parent.registerReceiver(mChangeReceiver, activityFilter);
		}
    }
    
	/**
	 * Redraws the track views for the given state; it reads a fresh track and progress from the
	 * device, picks the texts for the state, and starts an album art download.
	 */
	private void updateWithTrack(AirDMR.MediaStatus mediaState) {
		View v = getView();
		if (v != null) {
			// Shuffle is refreshed on every redraw, so the icon follows changes made elsewhere.
			setShuffleMode();

			if (mTrackTitleView != null && mTrackArtistView != null
					&& mDMR != null) {
				mCurrentTrack = mDMR.getCurrentTrack();
				if (mCurrentTrack != null) {
					ALog.d("Player","CurrentTrack: " + mCurrentTrack.getArtist() 
							+ " - " + mCurrentTrack.getTitle()
							+ ", albumArtUrl:" + mCurrentTrack.getAlbumArtURL());

					long posLong = 0;
					if (mCurrentTrack instanceof AirMediaPlayableObject) {
						// Fills the track object with the device's current position and duration
						// before they are read.
						mDMR.updateTrackWithProgress((AirMediaPlayableObject) mCurrentTrack);
						
						posLong = ((AirMediaPlayableObject) mCurrentTrack).getPosition();
						long durLong = ((AirMediaPlayableObject) mCurrentTrack).getDuration();
						mDuration = durLong;
						
						ALog.d("Player","CurrentTrack:position:" + posLong + ", duration:" + durLong);
						mTrackTotalTimeLabel.setText(formatTimeForDisplay(durLong));
						// A position past the duration shows the total length as the played time.
						if (posLong > durLong) {
							mTrackTimePlayedLabel.setText(mTrackTotalTimeLabel.getText());
						} else if (posLong > 0 && durLong > 0) {
							// Rounds to the nearest percent: 90000 of 240000 ms is 37.5, plus 0.5
							// gives 38.
							int percentage = (int) (posLong * 100.0 / durLong + .5);
							mPlayingProgressBar.setProgress(percentage);
							if (posLong > 3600000) {
					        	String hms = String.format(Locale.getDefault(), "%02d:%02d:%02d", 
					        			TimeUnit.MILLISECONDS.toHours(posLong),
					        			TimeUnit.MILLISECONDS.toMinutes(posLong) - 
					        				TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(posLong)),
					        			TimeUnit.MILLISECONDS.toSeconds(posLong) - 
					        				TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(posLong)));
					        	mTrackTimePlayedLabel.setText(hms);
					        } else {
					            String ms = String.format(Locale.getDefault(), "%02d:%02d", 
					            		TimeUnit.MILLISECONDS.toMinutes(posLong) - 
					        				TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(posLong)),
					        			TimeUnit.MILLISECONDS.toSeconds(posLong) - 
					        				TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(posLong)));
					            mTrackTimePlayedLabel.setText(ms);
					        }
						} else {
							// A zero position or zero duration resets the bar, which also avoids
							// dividing by zero.
							mPlayingProgressBar.setProgress(0);
						}
					}

					String textForArtist = mCurrentTrack.getArtist();
					String textForTitle = mCurrentTrack.getTitle();
					if (mediaState != null) {
						switch (mediaState) {
						// While paused the artist is blank and the title reads the paused text, or
						// is blank when the position is still zero.
						case PAUSED:
							textForArtist = "";
							if (posLong > 0) {
								textForTitle = getResources().getString(R.string.paused);
							} else {
								textForTitle = "";
							}
							break;
						// STOPPED clears everything, shows the stopped placeholder art and returns
						// before the title and album art steps.
						case STOPPED:
							mTrackArtistView.setText(null);
							mTrackTitleView.setText(null);
							mPlayingProgressBar.setProgress(0);
							mTrackTimePlayedLabel.setText(R.string.time_zero);
							mTrackTotalTimeLabel.setText(R.string.time_zero);
						
		                	if (mIsEnlarged) {
		                		gotoControlsMode();
		                    }
		                	
			            	mAlbumArtImageView.setImageDrawable(getResources().getDrawable(R.drawable.ab_bottom_solid_airstudioplus));

		                    return;
						default:
							break;
						}
					}

					// Text is written only when the title differs from what is shown, so redraws
					// of the same track leave both views untouched.
					String oldTitle = mTrackTitleView.getText().toString();
					if (textForTitle != null && !textForTitle.equals(oldTitle)) {
						mTrackArtistView.setText(textForArtist);
						mTrackTitleView.setText(textForTitle);
					}
					
					setSkipButtonsStatus();

					// A title of "Unknown" or null counts as having no art, so the default art is
					// shown without a download.
					if (mCurrentTrack.getTitle() != null
							&& !mCurrentTrack.getTitle().equals("Unknown")) {
						// The parameter is ignored; the task downloads art for the device's
						// current track.
						new DownloadAlbumArtAsynch().execute(new String[] { "" });

					} else {
	                	if (mIsEnlarged) {
	                		gotoControlsMode();
	                    }
						mAlbumArtImageView.setImageDrawable(getResources().getDrawable(R.drawable.image_music_art_default));
					}
				} else {
					ALog.d("Player","CurrentTrack: is null");
					
					if (mediaState == null || mediaState == AirDMR.MediaStatus.PLAYING || mediaState == AirDMR.MediaStatus.PAUSED) {
						// Don't update if the state is playing or paused yet there is no active track (moving from stopped to playing/paused for example)
						return;
					}
					
					mTrackArtistView.setText(null);
					mTrackTitleView.setText(null);
					mPlayingProgressBar.setProgress(0);
					mTrackTimePlayedLabel.setText(R.string.time_zero);
					mTrackTotalTimeLabel.setText(R.string.time_zero);
					
					
					if (mIsEnlarged) {
                		gotoControlsMode();
                    }
					
					// Stopped shows the stopped placeholder; other states without a track show the
					// default music art.
					if (mediaState == AirDMR.MediaStatus.STOPPED) {
		            	mAlbumArtImageView.setImageDrawable(getResources().getDrawable(R.drawable.ab_bottom_solid_airstudioplus));
					} else {
						mAlbumArtImageView.setImageDrawable(getResources().getDrawable(R.drawable.image_music_art_default));
					}
				}
			}
		}
	}
	
	

	/**
	 * Rules: empty queue disables both skips; repeat-all or shuffle enables both; otherwise
	 * previous is off on the first track and next is off on the last.
	 */
	private void setSkipButtonsStatus() {
		if (mDMR != null) {
			if (mDMR.getQueueSize() == 0) {
				mSkipPrevButton.setEnabled(false);
				mSkipNextButton.setEnabled(false);
				
			} else {
				// If repeat or shuffle is on and the queue has items, then skips are ok
				if (mDMR.isRepeatAllMode() || mDMR.isShuffleMode()) {
					mSkipPrevButton.setEnabled(true);
					mSkipNextButton.setEnabled(true);
				} else {
					// At first track of a queue
					if (mDMR.isFirstTrackOnQueue()) {
						mSkipPrevButton.setEnabled(false);
					} else {
						mSkipPrevButton.setEnabled(true);
					}
					
					// At last track of a queue
					if (mDMR.isLastTrackOnQueue()) {
						mSkipNextButton.setEnabled(false);
					} else {
						mSkipNextButton.setEnabled(true);
					}
				}
			}
		}
	}
	

	/**
	 * Used between sending a command and its answering broadcast; enableActionButtons undoes it.
	 */
	private void disableActionButtons() {
		if (mPlayButton != null) {
			mPlayButton.setEnabled(false);
			ALog.d("Player","PlayButton::enableActionButtons false");
		}
		if (mSkipPrevButton != null) {
			mSkipPrevButton.setEnabled(false);
		}
		if (mSkipNextButton != null) {
			mSkipNextButton.setEnabled(false);
		}
	}
	
	private void enableActionButtons() {
		if (mPlayButton != null && mDMR != null) {
			// Play is usable with items queued, or while the device plays from this app's queue
			// even if the queue size reads zero.
			if (mDMR.getQueueSize() > 0 || mDMR.isPlayingFromOurQueue()) {
				mPlayButton.setEnabled(true);
				ALog.d("Player","PlayButton::enableActionButtons true");
			} else {
				mPlayButton.setEnabled(false);
				ALog.d("Player","PlayButton::enableActionButtons false");
			}
		}

		// Skip buttons are always recomputed from the queue, not just re-enabled.
		setSkipButtonsStatus();
	}

	/**
	 * Disables or enables all of the views contained within a ViewGroup
	 * 
	 * @param viewGroup
	 *            root container
	 * @param enabled
	 *            True to enable false to disable
	 */
	public static void enableDisableViewGroup(ViewGroup viewGroup, boolean enabled) {
		// Recurses into nested groups, so every descendant changes; the root group's own enabled
		// flag is left as it is.
		int childCount = viewGroup.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View view = viewGroup.getChildAt(i);
			view.setEnabled(enabled);
			if (view instanceof ViewGroup) {
				enableDisableViewGroup((ViewGroup) view, enabled);
			}
		}
	}
	
	/**
	 * RELATIVE_TO_SELF with -2.0 or 2.0 moves the view twice its own height up or down over one
	 * second; fillAfter keeps it there after the animation ends.
	 */
	private Animation slideOffscreenVertically(View view, boolean slideUp) {
		TranslateAnimation slide;
		if (slideUp) {
			 slide  = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
		            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
		            0.0f, Animation.RELATIVE_TO_SELF, -2.0f);
		} else {
			 slide  = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
		            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
		            0.0f, Animation.RELATIVE_TO_SELF, 2.0f);
		}
		
		slide.setFillAfter(true);
		slide.setFillEnabled(true);
        slide.setDuration(1000);
        view.startAnimation(slide);
        
        slide.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
        return slide;
	}
	
	/**
	 * An animation from zero to zero offset replaces whatever filled animation the view held, so
	 * the view draws at its laid-out place again.
	 */
	private Animation showOriginalView(View view) {
		TranslateAnimation slide;
		slide  = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
	            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
	            0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		slide.setDuration(1000);
		slide.setFillAfter(true);
		slide.setFillEnabled(true);
        view.startAnimation(slide);
        
        slide.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
        return slide;
	}
	
	/**
	 * Returns parent width divided by the image's displayed width, or 1 if no drawable is set or
	 * any step throws.
	 */
	private float calculateImageScaleFactor(ImageView imageView) {		
        float xValueChange = 1.0f;
        try {
	        float screenWidth = ((View)imageView.getParent()).getWidth();
	        float[] matrixValues = new float[9];
	        
	        imageView.getImageMatrix().getValues(matrixValues);
	        
	        float scaleX = matrixValues[Matrix.MSCALE_X];

			Drawable drawable = imageView.getDrawable();
	        
			if (drawable != null) {
		        int origW = drawable.getIntrinsicWidth();
				
		        // Displayed width is intrinsic width times the matrix x scale: parent 720,
		        // intrinsic 300 and scale 1.2 give 360 and a factor of 2.0.
		        int actW = Math.round(origW * scaleX);
		        
		        xValueChange = screenWidth/actW;
			}
        } catch (Exception e) {		// We check for errors on width and height, so error values would return just 1
        	
        }

        return xValueChange;
	}
	
	/**
	 * Scales both axes by the same factor about the view's center, so the art grows evenly from
	 * the middle; fillAfter keeps the enlarged size.
	 */
	private void enlargeAnimation(View view, float scaleFactor, boolean enlarge) {
		Animation slide = new ScaleAnimation(1.0f, scaleFactor, 
				1.0f, scaleFactor,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

		slide.setDuration(1000);
		slide.setFillAfter(true);
		slide.setFillEnabled(true);
		view.startAnimation(slide);
	}

	/**
	 * Formats milliseconds as mm:ss, or hh:mm:ss above one hour: 245000 gives "04:05".
	 */
	private String formatTimeForDisplay(long timeValue) {
		String hms;
		if (timeValue > 3600000) {
			hms = String.format(Locale.getDefault(), "%02d:%02d:%02d",
					TimeUnit.MILLISECONDS.toHours(timeValue),
					TimeUnit.MILLISECONDS.toMinutes(timeValue)
							- TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS
									.toHours(timeValue)),
					TimeUnit.MILLISECONDS.toSeconds(timeValue)
							- TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS
									.toMinutes(timeValue)));
		} else {
			hms = String.format(Locale.getDefault(), "%02d:%02d",
					TimeUnit.MILLISECONDS.toMinutes(timeValue)
							- TimeUnit.HOURS
									.toMinutes(TimeUnit.MILLISECONDS
											.toHours(timeValue)),
					TimeUnit.MILLISECONDS.toSeconds(timeValue)
							- TimeUnit.MINUTES
									.toSeconds(TimeUnit.MILLISECONDS
											.toMinutes(timeValue)));
		}
		return hms;
	}
	
	/********************************************************************************************
	 * 
	 * 	Async code for performing long running actions during player lifecycle
	 *
	 */
	/**
	 * Executes on a background thread. 
	 * Blocks while it communicates to the DMR; the DMR reports the resulting state back as a broadcast
	 */
	private class SetPlaybackStateAsynch extends
			AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onProgressUpdate(Void... voids) {
		}

		@Override
		protected void onPostExecute(String data) {
		}

		@Override
		protected String doInBackground(String... params) {
			// onDestroy may clear mDMR before this runs, so the device is read once.
			AirDMR dmr = mDMR;
			// Pause also pauses polling, so the progress label stops at the paused position.
			if (dmr != null && params != null && params.length > 0 && params[0].equals(DMRPlayerFragment.EXECUTE_PAUSE)) {
				ALog.d("Player","SetPlaybackStateAsync::doInBackground:Pause...");
				
				dmr.pause();
				// PlaybackTimer methods are synchronized, so calling them from this background
				// thread is coordinated with the UI and timer threads.
				mPlaybackTimer.pause();
			} else if (dmr != null && params != null && params.length > 0 && params[0].equals(DMRPlayerFragment.EXECUTE_RESUME)) {
				ALog.d("Player","SetPlaybackStateAsync::doInBackground:Resume...");
				
				dmr.resume();
				// Polling restarts at once on resume so the label catches up without waiting.
				mPlaybackTimer.start(0);
			}

			return "SetPlaybackStateAsynch executed";
		}
	}

	/**
	 * Executes on a background thread. Blocks while downloading album art
	 */
	private class DownloadAlbumArtAsynch extends
			AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onProgressUpdate(Void... voids) {
		}

		@Override
		protected void onPostExecute(String data) {
		}

		@Override
		protected String doInBackground(String... params) {
			// The download blocks on this thread; the result is applied on the UI thread, where
			// mDMR and the views are checked again.
			try {
				if (mDMR != null) {
					mDMR.downloadAlbumArt();
					
		        	Activity parent = getActivity();
		        	if (parent != null) {
			        	parent.runOnUiThread(new Runnable() {
			        		public void run() {
											        		
			        		// A device that stopped meanwhile keeps the stopped placeholder set in
			        		// updateWithTrack.
			        		if (mDMR != null && mDMR.getState() != AirDMR.MediaStatus.STOPPED) {
								Bitmap albumArt = mDMR.getAlbumArt();
				        		
				        		if (albumArt != null) {

				                	if (mIsEnlarged) {
				                		gotoControlsMode();
				                    }
				                	
					                try {
					                	// The cast throws when the current drawable is not a
					                	// BitmapDrawable; the catch then falls through to setting
					                	// the new art.
					                	Bitmap image = ((BitmapDrawable)mAlbumArtImageView.getDrawable()).getBitmap();
										// Art equal to the bitmap already shown is not set again.
										if (image != null && image.equals(albumArt)) {
											return;
										}
									} catch (Exception e) {}
					                	
									mAlbumArtImageView.setImageBitmap(albumArt);
				        		} else {
				        			if (mIsEnlarged) {
										gotoControlsMode();
				        			}

									// A download that yields no bitmap shows the default art.
									mAlbumArtImageView.setImageDrawable(getResources().getDrawable(R.drawable.image_music_art_default));
				        		}
			        		}
			        	}
			        });
	        	}
				}
			} catch (Exception e) {
				ALog.e("Player","DMRPlayerFragment::DownloadAlbumArtAsynch():E: " + e.getMessage());
			}

			return "DownloadAlbumArtAsynch executed";
		}
	}

	/**
	 * Polls with one-shot tasks: each run reschedules itself one second later unless stop or pause
	 * cleared mTimer meanwhile; a null mTimer marks the timer as stopped.
	 */
	private class PlaybackTimer {
		private Timer mTimer = new Timer();
        private TimerTask mPlaybackTimerTask = null;
        
        /**
         * Last polled values, written on the timer thread and read by the UI runnable that run
         * posts.
         */
        private long stackPosition = 0;
        private long stackDuration = 0;
        
		/**
		 * A TimerTask cannot be scheduled a second time, so start builds a new one each time
		 * before scheduling.
		 */
		private void init() {
            mPlaybackTimerTask = new TimerTask() {

                @Override
                public void run() {
                	// Query the DMR for progress on the timer thread, under the lock the media
                	// broadcasts hold while they update the current track
        			synchronized(lock) {
                		// Skipped when there is no device or the track has no progress data; the
                		// UI runnable then redraws with the last polled values.
                		if (mPlayingProgressBar != null && mDMR != null && mCurrentTrack != null
                				&& mCurrentTrack instanceof AirMediaPlayableObject) {
                			mDMR.updateTrackWithProgress((AirMediaPlayableObject) mCurrentTrack);
                			
                			stackPosition = ((AirMediaPlayableObject) mCurrentTrack).getPosition();
                			stackDuration = ((AirMediaPlayableObject) mCurrentTrack).getDuration();
                			// Keeps the seek bar's percent to milliseconds conversion in step with
                			// the polled duration.
                			mDuration = stackDuration;
                			
                			ALog.d("Player","CurrentTrack:position:" + stackPosition + ", duration:" + stackDuration);
                		}
        			}

                	Activity parent = getActivity();
                	if (parent != null) {
			        	parent.runOnUiThread(new Runnable() {
			        		public void run() {
				                // This is where any drawing/UI updates go and must run on the main thread
			                	mTrackTotalTimeLabel.setText(formatTimeForDisplay(stackDuration));
					            if (stackPosition > stackDuration) {
									mTrackTimePlayedLabel.setText(mTrackTotalTimeLabel.getText());
					            } else if (stackPosition > 0 && stackDuration > 0) {
									int percentage = (int) (stackPosition * 100.0 / stackDuration + .5);
									mPlayingProgressBar.setProgress(percentage);
									if (stackPosition > 3600000) {
							        	String hms = String.format(Locale.getDefault(), "%02d:%02d:%02d", 
							        			TimeUnit.MILLISECONDS.toHours(stackPosition),
							        			TimeUnit.MILLISECONDS.toMinutes(stackPosition) - 
							        				TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(stackPosition)),
							        			TimeUnit.MILLISECONDS.toSeconds(stackPosition) - 
							        				TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(stackPosition)));
							        	mTrackTimePlayedLabel.setText(hms);
							        } else {
							            String ms = String.format(Locale.getDefault(), "%02d:%02d", 
							            		TimeUnit.MILLISECONDS.toMinutes(stackPosition) - 
							        				TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(stackPosition)),
							        			TimeUnit.MILLISECONDS.toSeconds(stackPosition) - 
							        				TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(stackPosition)));
							            mTrackTimePlayedLabel.setText(ms);
							        }
					            } else {
					            	mPlayingProgressBar.setProgress(0);
					            }
	                		}
                		});
                		
                		// setup the next itteration, unless stop or pause came meanwhile
                		synchronized (PlaybackTimer.this) {
                			// Same monitor as start, stop and pause, so a pause that arrives
                			// during the run is seen here and no new task is scheduled.
                			if (mTimer != null) {
                				start(1000);
                			}
                		}
	            	}
                }
            };
		}
		
        /**
         * Cancels any running Timer first, so at most one Timer per instance is scheduled; delay
         * is in milliseconds.
         */
        public synchronized void start(long delay) {
            if (mTimer!=null) {
    			mTimer.cancel();
    			mTimer.purge();
    			mTimer = null;
    		}
            
        	init();
            mTimer = new Timer();
            mTimer.schedule(mPlaybackTimerTask, delay);
        }
        
        public synchronized void stop() {
        	// Alias for pause
        	pause();
        }
        
        /**
         * cancel ends the Timer's thread; purge drops cancelled tasks; nulling mTimer tells the
         * running task not to reschedule.
         */
        public synchronized void pause() {
        	if (mTimer != null) {
        		mTimer.cancel();
        		mTimer.purge();
        		mTimer = null;
        	}
        }
	}
		
	/**
	 * A one-shot ten second window: when it ends it clears bIgnoreVolumeChangesFromDMR and reloads
	 * the slider from the device volume.
	 */
	private class VolumeTimer {
		private Timer mTimer = new Timer();
	    private TimerTask mVolumeTimerTask = null;
	    
	    public VolumeTimer() {
	    	
	    }
	    
		private void init() {
			mVolumeTimerTask = new TimerTask() {

				@Override
				public void run() {
					MainActivity parent = (MainActivity) getActivity();
					if (parent != null) {
						parent.runOnUiThread(new Runnable() {
							public void run() {
								// The flag is cleared on the UI thread, the same thread on which
								// the broadcast receiver reads it.
								bIgnoreVolumeChangesFromDMR = false;
								MainActivity parent = (MainActivity) getActivity();
								if (parent != null && mDMR != null) {
									parent.volumePercent = mDMR.getVolume();
									mVolumeBar.setProgress(parent.volumePercent);
								}
							}
						});
					}

				}
			};
		}
		
	    /**
	     * stop comes first, so a restart replaces the pending task and the window counts ten
	     * seconds from the latest call.
	     */
	    public synchronized void start() {
	    	stop();
	    		    	
	    	init();
	    	mTimer = new Timer();
	        mTimer.schedule(mVolumeTimerTask, 10000);
	    }
	    
	    public synchronized void stop() {
			if (mTimer!=null) {
				mTimer.cancel();
				mTimer.purge();
				mTimer = null;
			}
	    }
		
	}


	/********************************************************************************************
	 * 
	 * 	Inner Classes Used for Broadcast Receiver intent filtering
	 *
	 */
	/**
	 * Receives ONLY those broadcasts that we're interested in, and that are
	 * distinctly from the current DMR
	 */
	private class AirDMRReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			MainActivity parent = (MainActivity) getActivity();
			if (parent != null && mDMR != null) {
				if (AirIntents.isDeviceActionInIntent(intent, "DMR_OFFLINE")) {
					parent.showDMROfflineToast(mDMR);

					// Fade the view, disable buttons, and stop progress timer
					View currentView = getView();
					if (currentView != null) {
						AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.5f);
						alpha.setDuration(0); // Make animation instant
						alpha.setFillAfter(true); // Tell it to persist after
													// the animation ends
						currentView.setAnimation(alpha);
						currentView.invalidate();
						
						RelativeLayout layout = (RelativeLayout) currentView.findViewById(R.id.DMRPlayer);
				        enableDisableViewGroup(layout, false);
				        
						if (mPlaybackTimer!=null) {
							mPlaybackTimer.stop();
						}
					}
				} else if (AirIntents.isDeviceActionInIntent(intent, "DMR_ONLINE")) {
					View currentView = getView();
					if (currentView != null) {
						AlphaAnimation alpha = new AlphaAnimation(0.5f, 1.0f);
						alpha.setDuration(0); // Make animation instant
						alpha.setFillAfter(true); // Tell it to persist after the animation ends
						currentView.setAnimation(alpha);
						currentView.invalidate();
						loadState();
						// Polling restarts only if the device came back while playing.
						if (mDMR.getState() == AirDMR.MediaStatus.PLAYING) {
							mPlaybackTimer.start(0);
						}
						
						RelativeLayout layout = (RelativeLayout) currentView.findViewById(R.id.DMRPlayer);
				        enableDisableViewGroup(layout, true);
					}
					// Reconnect: the receiver registered so far is dropped first, and the new one
					// listens for the same actions as in updateCurrentDMR.
					if (mDMRReceiver != null) {
						parent.unregisterReceiver(mDMRReceiver);
					}
					mDMRReceiver = new AirDMRReceiver();
					IntentFilter filter = mDMR.getActionsFilter(AirIntents.FILTER_DMR_OFFLINE | AirIntents.FILTER_DMR_ONLINE
							| AirIntents.FILTER_DMR_PLAYING | AirIntents.FILTER_DMR_STOPPED | AirIntents.FILTER_DMR_PAUSED
							| AirIntents.FILTER_DMR_VOLUME | AirIntents.FILTER_DMR_MUTE | AirIntents.FILTER_DMR_QUEUE_UPDATED);
					parent.registerReceiver(mDMRReceiver, filter);

					enableActionButtons();
				} else if (AirIntents.isDeviceActionInIntent(intent, "DMR_VOLUME_CHANGED")) {
					// Device volume reports are ignored while a local change's window is open, so
					// the slider keeps the user's value.
					if (mDMR != null && !bIgnoreVolumeChangesFromDMR && parent!=null) {
						parent.volumePercent = mDMR.getVolume();
						mVolumeBar.setProgress(parent.volumePercent);
					}
		        } else if (AirIntents.isDeviceActionInIntent(intent, "DMR_MUTE_CHANGED")) {
		        	if (mDMR!=null) {
		        		mIsMuted = mDMR.isMute();
		        		if (mIsMuted) {
		                    mMuteButton.setImageResource(R.drawable.btn_player_mute_disable_normal);
		                } else {
		                    mMuteButton.setImageResource(R.drawable.btn_player_mute_enable_normal);
		                }
		        	}
				} else if (AirIntents.isDeviceActionInIntent(intent, "DMR_MEDIA_PLAYING")) {
					synchronized (lock) {
						// A playing report that comes while a pause is pending is ignored, so the
						// icon does not flick back to play; the pending state is reset to NONE in
						// every case.
						if (mPlayState!=PlayState.PAUSING && mDMR!=null) {
							if (mPlaybackTimer!=null) {
								mPlaybackTimer.start(0);
							}
							updateWithTrack(AirDMR.MediaStatus.PLAYING);
							mPlayButton.setPlayPauseStates(true, false);
							
							// Reenable buttons when done
							enableActionButtons();
						}
						mPlayState = PlayState.NONE;
					}					
				} else if (AirIntents.isDeviceActionInIntent(intent, "DMR_MEDIA_STOPPED")) {
					synchronized (lock) {
						if (mDMR!=null) {
							// A stop report always stops polling and resets the views, whatever
							// command was pending.
							mPlaybackTimer.stop();
							updateWithTrack(AirDMR.MediaStatus.STOPPED);
							mPlayButton.setPlayPauseStates(false, false);
							
							// Reenable buttons when done
							enableActionButtons();
						}
						mPlayState = PlayState.NONE;
					}

				} else if (AirIntents.isDeviceActionInIntent(intent, "DMR_MEDIA_PAUSED")) {
					synchronized (lock) {				
						// A paused report that comes while a resume is pending is ignored, like
						// the playing case above.
						if (mPlayState!=PlayState.RESUMING && mDMR!=null) {
							mPlaybackTimer.pause();
							updateWithTrack(AirDMR.MediaStatus.PAUSED);
							mPlayButton.setPlayPauseStates(false, true);
							
							// Reenable buttons when done
							enableActionButtons();
						}
						mPlayState = PlayState.NONE;
					}

				} else if (AirIntents.isDeviceActionInIntent(intent, "DMR_QUEUE_UPDATED")) {
					ALog.d("Player","Queue updated - refresh buttons");
					// Queue changes can alter whether play and skip are usable.
					enableActionButtons();
				}
			}
		}
	}

	/**
	 * On a device switch it reloads everything for the new device and replaces the playback timer,
	 * starting it only if the new device is playing.
	 */
	public class DMRChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("VIEW_DMR_CHANGED")) {
				ALog.d("Player","Received broadcast - current DMR changed");
		
				updateCurrentDMR();
				if (mPlaybackTimer!=null) {
					mPlaybackTimer.stop();
				}
				mPlaybackTimer = new PlaybackTimer();
				if (mDMR!=null && mDMR.getState()==AirDMR.MediaStatus.PLAYING) {
					mPlaybackTimer.start(0);
				}
				
				if (mVolumeTimer == null) {
					mVolumeTimer = new VolumeTimer();
				}
			}
		}
	}

    /**
     * Steps the slider for rocker presses and keeps the percent within 0..100: down at 1 gives 0,
     * up at 97 gives 99, up at 98 gives 100.
     */
    private class AirActivityReceiver extends BroadcastReceiver {
    	@Override
        public void onReceive(Context context, Intent intent) {
    		if (mDMR != null) {
				MainActivity parent = (MainActivity) getActivity();
				if (parent != null) {
		            if (intent.getAction().equals(MainActivity.ACTIVITY_VOLUME_DOWN)) {
		            	int currentVolume = mVolumeBar.getProgress();
		                if (currentVolume>0) {
		                	if (currentVolume>VOLUME_ROCKER_STEP) {
		                		parent.volumePercent = currentVolume-VOLUME_ROCKER_STEP;
		                	} else {
		                		parent.volumePercent = 0;
		                	}
		                    // setProgress from code reports fromUser as false, so this does not
		                    // send a volume to the device through the slider listener.
		                    mVolumeBar.setProgress(parent.volumePercent);
		                }
		            } else if (intent.getAction().equals(MainActivity.ACTIVITY_VOLUME_UP)) {
		            	int currentVolume = mVolumeBar.getProgress();
	                	if (currentVolume<98) {
	                		parent.volumePercent = currentVolume+VOLUME_ROCKER_STEP;
	                	} else {
	                		parent.volumePercent = 100;
	                	}
		                mVolumeBar.setProgress(parent.volumePercent);
		            } else if (intent.getAction().equals(MainActivity.ACTIVITY_VOLUME_SET)) {
		            	// Applies the percent the activity already holds back to the slider.
		            	mVolumeBar.setProgress(parent.volumePercent);
		            }
				}
    		}
        }
    }

	public enum NetworkEvent {
		DOWNLOAD_ALBUMART
	}
}
