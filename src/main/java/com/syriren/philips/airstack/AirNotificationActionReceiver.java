/*
 * Handles taps on the media notification's buttons and redraws that notification for one renderer.
 * onReceive finds the renderer by the UUID extra and re-registers one state receiver on the
 * service. It then either exits, or on a worker thread redraws with the transport buttons disabled
 * and sends a stop, play/pause, previous or next command. updateNotification builds a small and an
 * expanded RemoteViews, wires each button to a broadcast back to this receiver carrying the same
 * UUID, and posts the result under AirService.NOTIFICATION_ID. updateContentView sets which
 * buttons are enabled, play/pause visibility and album art; later state broadcasts and a 10-second
 * timer call updateNotification again so the buttons come back on.
 */
package com.syriren.philips.airstack;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.RemoteViews;

import com.syriren.philips.airupnp.R;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class AirNotificationActionReceiver extends BroadcastReceiver
{
	
	/**
	 * Static so it outlives each receiver instance the system creates per broadcast; it is the
	 * only handle used to unregister the previously registered state receiver from the service.
	 */
	private static AirDMRReceiver mDMRReceiver = null; 
	/**
	 * Set on each broadcast that names a known renderer and read by the inner state receiver of
	 * the same instance, so state broadcasts redraw the renderer last acted on.
	 */
	private AirDMR mDMR = null;
	@Override
	public void onReceive(final Context context, Intent intent)
	{
		ALog.d("AirNotification", "Notification: onReceive...");
		if (intent != null)
		{
			// Every action intent built in updateNotification carries this UUID extra; a missing
			// UUID or no controller instance ends handling with no effect.
			String uuid = intent.getStringExtra(AirService.UUID);
			ALog.d("AirNotification", "Notification: onReceive... UUID:" + uuid);
			if (uuid != null && AirController.instance() != null)
			{
				// A UUID the controller no longer knows also does nothing, not even re-registering
				// the state receiver.
				final AirDMR dmr = AirController.instance().getDMR(uuid);
				if (dmr != null)
				{
					mDMR = dmr;
					final String action = intent.getAction();
					if(action != null)
					{
						// Only one state receiver is kept registered, across the receiver objects
						// the system creates per broadcast. The previous one is unregistered first
						// so that repeated taps don't stack receivers on the service.
						if(mDMRReceiver != null)
						{
							AirService.instance().unregisterReceiver(mDMRReceiver);
							mDMRReceiver = null;
						}
						// The inner receiver is bound to this instance, so its redraws use the
						// mDMR set just above.
						mDMRReceiver = new AirDMRReceiver();
						
						//Create a filter for the messages we're interested in and register the receiver for these messages
						IntentFilter filter = dmr.getActionsFilter(AirIntents.FILTER_DMR_OFFLINE | AirIntents.FILTER_DMR_ONLINE
								| AirIntents.FILTER_DMR_PLAYING | AirIntents.FILTER_DMR_STOPPED | AirIntents.FILTER_DMR_PAUSED);
						// Registered on the service's context rather than the broadcast's, so it
						// stays registered after onReceive returns; the filter comes from the
						// renderer's getActionsFilter for offline, online, playing, stopped and
						// paused broadcasts.
						AirService.instance().registerReceiver(mDMRReceiver, filter);  
						//The update action needs no further handling here
						if(action.equals(AirService.UPDATE_ACTION))
						{	
						}
						else if(action.equals(AirService.EXIT_ACTION))
						{
							// updateNotification draws only while
							// AirService.isServiceInForeground() is true; playback is stopped,
							// asynchronously, only when isPlayingFromOurQueue() holds.
							AirService.goBackground();
							if (dmr.isPlayingFromOurQueue())
							{
								dmr.stopAsync();
							}
						}
						else
						{
							// The commands below run on a new thread instead of inside onReceive;
							// action and dmr are final so the Runnable can read them.
							Thread thread = new Thread(new Runnable()
							{
								public void run()
								{
									// Redraws first with the four transport buttons disabled,
									// which also starts the 10-second re-enable timer in
									// updateContentView, so taps while the command runs hit
									// disabled buttons.
									updateNotification(dmr, true);
									// Large and small variants share one handling path; they
									// differ only in which view holds the button.
									if(action.equals(AirService.LARGE_STOP_ACTION) ||
											action.equals(AirService.SMALL_STOP_ACTION))
									{
										dmr.stop();
										ALog.d("AirNotification", "Stopping playback on " + dmr.getName());
									}
									else if(action.equals(AirService.LARGE_PLAY_ACTION) ||
											action.equals(AirService.SMALL_PLAY_ACTION))
									{
										//Pause the dmr if we are playing
										if(dmr.getState().equals(AirDMR.MediaStatus.PLAYING))
										{
											// Play and pause buttons both send the play action, so
											// the renderer's current state picks pause, resume or
											// starting the queue; any other state sends nothing.
											dmr.pause();
											ALog.d("AirNotification", "Pausing playback on " + dmr.getName());
										}
										//Resume the dmr if we are paused
										else if(dmr.getState().equals(AirDMR.MediaStatus.PAUSED))
										{
											dmr.resume();
											ALog.d("AirNotification", "Resuming playback on " + dmr.getName());
										}
										//And start playback of the queue if we were previously stopped
										else if(dmr.getState().equals(AirDMR.MediaStatus.STOPPED))
										{
											dmr.playQueueNowAsync();
											ALog.d("AirNotification", "Starting playback of queue on " + dmr.getName());
										}
									}
									else if(action.equals(AirService.PREVIOUS_ACTION))
									{
										dmr.skipPrevious();
										ALog.d("AirNotification", "Skipping to previous track queued on " + dmr.getName());
									}
									else if(action.equals(AirService.NEXT_ACTION))
									{
										dmr.skipNext();
										ALog.d("AirNotification", "Skipping to next track queued on " + dmr.getName());
									}	
								}
							});
							// An action that matches none of the branches still gets the disabled
							// redraw, and its buttons stay off until the timer re-enables them.
							thread.start();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Any matching state broadcast redraws the last renderer acted on with buttons enabled, so the
	 * notification follows playback changes made elsewhere.
	 */
	private class AirDMRReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if(mDMR != null)
			{
				updateNotification(mDMR, false);
			}
		}
	}
	
	/**
	 * Builds and posts the notification for dmr; it does nothing if dmr is null, the service isn't
	 * in the foreground, the main activity class can't be loaded, or the renderer has no current
	 * track. disableActionButtons is passed on to updateContentView for both views.
	 */
	@SuppressLint("NewApi")
	public static void updateNotification(AirDMR dmr, boolean disableActionButtons)
	{
		if (dmr != null)
		{
			if(AirService.isServiceInForeground())
			{
				Class<?> airstudio;
				NotificationCompat.Builder builder = new NotificationCompat.Builder(AirService.instance())
						.setSmallIcon(R.drawable.image_appicon_notification).
						setContentText(AirService.instance().getResources().getString(R.string.app_name)).
						setContentTitle(AirService.instance().getResources().getString(R.string.airstudio));
				builder.setDefaults(64);
				try
				{
					// The activity is looked up by name at run time; if loading fails, the error
					// is logged and no notification is posted.
					airstudio = Class.forName("com.syriren.philips.airstudioplus.MainActivity");
				}
				catch (Exception e)
				{
					ALog.e("AirNotification", "updateNotification:" + e.getMessage());
					return;
				}
				Intent notificationIntent = new Intent(AirController.instance().getApplication(), airstudio);
				// Tapping the notification body opens that activity; FLAG_UPDATE_CURRENT reuses an
				// existing PendingIntent with request code 0 and replaces its extras.
				PendingIntent pendingAppIntent = PendingIntent.getActivity(AirController.instance().getApplication(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				builder.setContentIntent(pendingAppIntent);

				AirMediaObject mediaObject = dmr.getCurrentTrack();
				if (mediaObject != null)
				{
					String noteTitle = dmr.getName();
					String noteText = mediaObject.getArtist();
					String subText = mediaObject.getTitle();
					
					//Next we'll define the pending intents for each of the actions we have for the notification
					Intent largeStopIntent = new Intent(AirController.instance().getApplication(),	AirNotificationActionReceiver.class);
					largeStopIntent.putExtra(AirService.UUID, dmr.getUUID());
					largeStopIntent.setAction(AirService.LARGE_STOP_ACTION);
					// All these broadcast PendingIntents use request code 0 but stay distinct
					// because their actions differ; FLAG_UPDATE_CURRENT swaps in the current UUID,
					// so every button targets the renderer of the latest redraw.
					PendingIntent pendingLargeStopIntent = PendingIntent.getBroadcast(AirService.instance(), 0, largeStopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					Intent smallStopIntent = new Intent(AirController.instance().getApplication(),	AirNotificationActionReceiver.class);
					smallStopIntent.putExtra(AirService.UUID, dmr.getUUID());
					smallStopIntent.setAction(AirService.SMALL_STOP_ACTION);
					PendingIntent pendingSmallStopIntent = PendingIntent.getBroadcast(AirService.instance(), 0, smallStopIntent, PendingIntent.FLAG_UPDATE_CURRENT);

					Intent largePlayIntent = new Intent(AirController.instance().getApplication(), AirNotificationActionReceiver.class);
					largePlayIntent.putExtra(AirService.UUID, dmr.getUUID());
					largePlayIntent.setAction(AirService.LARGE_PLAY_ACTION);
					PendingIntent pendingLargePlayIntent = PendingIntent.getBroadcast(AirService.instance(), 0, largePlayIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					Intent smallPlayIntent = new Intent(AirController.instance().getApplication(), AirNotificationActionReceiver.class);
					smallPlayIntent.putExtra(AirService.UUID, dmr.getUUID());
					smallPlayIntent.setAction(AirService.SMALL_PLAY_ACTION);
					PendingIntent pendingSmallPlayIntent = PendingIntent.getBroadcast(AirService.instance(), 0, smallPlayIntent, PendingIntent.FLAG_UPDATE_CURRENT);

					//Intents for large playback controls
					Intent prevIntent = new Intent(AirController.instance().getApplication(), AirNotificationActionReceiver.class);
					prevIntent.putExtra(AirService.UUID, dmr.getUUID());
					prevIntent.setAction(AirService.PREVIOUS_ACTION);
					PendingIntent pendingPrevIntent = PendingIntent.getBroadcast(AirService.instance(), 0, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					Intent nextIntent = new Intent(AirController.instance().getApplication(), AirNotificationActionReceiver.class);
					nextIntent.putExtra(AirService.UUID, dmr.getUUID());
					nextIntent.setAction(AirService.NEXT_ACTION);
					PendingIntent pendingNextIntent = PendingIntent.getBroadcast(AirService.instance(), 0, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					Intent exitIntent = new Intent(AirController.instance().getApplication(), AirNotificationActionReceiver.class);
					exitIntent.putExtra(AirService.UUID, dmr.getUUID());
					exitIntent.setAction(AirService.EXIT_ACTION);
					PendingIntent pendingExitIntent = PendingIntent.getBroadcast(AirService.instance(), 0, exitIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					
					//The contentView is set to a RemoteViews object containing a version of the notification
					//customized for this app. See also: notification_small.xml
					
					//Build our small (non-expanded) view:
					RemoteViews smallContentView = new RemoteViews(AirService.instance().getPackageName(), 
							R.layout.notification_small);
					// setViewPadding exists only from API 16, hence the version check; the padding
					// values are pixels.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
					{
						//Adjust padding of the middle layout
						smallContentView.setViewPadding(R.id.notification_middle_layout, 12, 8, 8, 8);
					}
					if(mediaObject.getAlbumArtURL() != null)
					{
						// A string URLUtil accepts as a URL is used as-is; anything else is
						// treated as a local file path and turned into a file URI.
						if(URLUtil.isValidUrl(mediaObject.getAlbumArtURL()))
						{
							smallContentView.setImageViewUri(R.id.notification_image_iv, Uri.parse(mediaObject.getAlbumArtURL()));
						}
						else
						{
							Uri albumArtURI = Uri.fromFile(new File(mediaObject.getAlbumArtURL()));
							if(albumArtURI != null)
							{
								smallContentView.setImageViewUri(R.id.notification_image_iv, albumArtURI);
							}
						}
					}
					else
					{
						smallContentView.setImageViewResource(R.id.notification_image_iv, R.drawable.image_music_art_default);
					}

					smallContentView.setTextViewText(R.id.notification_speaker, noteTitle);
					smallContentView.setTextViewText(R.id.notification_artist, noteText);
					smallContentView.setOnClickPendingIntent(R.id.close, pendingExitIntent);
					smallContentView.setOnClickPendingIntent(R.id.stop, pendingSmallStopIntent);
					smallContentView.setOnClickPendingIntent(R.id.pause, pendingSmallPlayIntent);
					smallContentView.setOnClickPendingIntent(R.id.play, pendingSmallPlayIntent);  //Just clicking play will restart the queued tracks if we're stopped
					
					//Build our large (expanded view)
					RemoteViews largeContentView = new RemoteViews(AirService.instance().getPackageName(), 
							R.layout.notification_large);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
					{
						//Adjust padding of the middle layout
						largeContentView.setViewPadding(R.id.notification_middle_layout, 12, 8, 8, 8);
					}
					// Same art and text logic as the small view; the expanded view adds the track
					// title and the previous and next buttons.
					if(mediaObject.getAlbumArtURL() != null)
					{
						if(URLUtil.isValidUrl(mediaObject.getAlbumArtURL()))
						{
							largeContentView.setImageViewUri(R.id.notification_image_iv, Uri.parse(mediaObject.getAlbumArtURL()));
						}
						else
						{
							Uri albumArtURI = Uri.fromFile(new File(mediaObject.getAlbumArtURL()));
							if(albumArtURI != null)
							{
								largeContentView.setImageViewUri(R.id.notification_image_iv, albumArtURI);
							}
						}
					}
					else
					{
						largeContentView.setImageViewResource(R.id.notification_image_iv, R.drawable.image_music_art_default);
					}
					largeContentView.setTextViewText(R.id.notification_speaker, noteTitle);
					largeContentView.setTextViewText(R.id.notification_artist, noteText);
					largeContentView.setTextViewText(R.id.notification_track_title, subText);
					largeContentView.setOnClickPendingIntent(R.id.close, pendingExitIntent);
					largeContentView.setOnClickPendingIntent(R.id.stop, pendingLargeStopIntent);
					largeContentView.setOnClickPendingIntent(R.id.pause, pendingLargePlayIntent);
					largeContentView.setOnClickPendingIntent(R.id.play, pendingLargePlayIntent);  //Just clicking play will restart the queued tracks if we're stopped
					largeContentView.setOnClickPendingIntent(R.id.prev, pendingPrevIntent);
					largeContentView.setOnClickPendingIntent(R.id.next, pendingNextIntent);
	
					// Enabled state, play/pause visibility and art are applied last; with
					// disableActionButtons true each of these two calls schedules its own
					// 10-second timer, so one redraw starts two.
					smallContentView = updateContentView(smallContentView, dmr, disableActionButtons);
					largeContentView = updateContentView(largeContentView, dmr, disableActionButtons);
					
					Notification note = builder.build();
					// The custom view is set on the built Notification object rather than through
					// the builder.
					note.contentView = smallContentView;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
					{
						/*
						 * Only set content priority on API16 or better.
						 * Low priority moves the notification towards the bottom of the notification list.
						 */
						note.priority = Notification.PRIORITY_LOW; //Values range from -2 to 2, the lower the closer to the bottom of the notification sections
						/*
						 * Set large content as bigContentView on API16 or better. 
						 * This will allow the view to expand.
						 */
						note.bigContentView = largeContentView;
					}
	
					NotificationManager notificationManager = (NotificationManager) AirService.instance().getSystemService(Context.NOTIFICATION_SERVICE);
					// Posting with the same NOTIFICATION_ID replaces the existing notification
					// instead of adding another.
					notificationManager.notify(AirService.NOTIFICATION_ID, note);
				}
			}
			return;
		}
	}
	
	/**
	 * Mutates and returns the given RemoteViews; with a null dmr it is returned unchanged.
	 */
	public static RemoteViews updateContentView(RemoteViews baseContentView, final AirDMR dmr, boolean disableActionButtons)
	{
		RemoteViews contentView = baseContentView;
		if (dmr != null)
		{
			if(disableActionButtons)
			{
				// The disabled state covers prev, pause, play and next only; close and stop stay
				// clickable.
				contentView.setBoolean(R.id.prev, "setEnabled", false);
				contentView.setBoolean(R.id.pause, "setEnabled", false);
				contentView.setBoolean(R.id.play, "setEnabled", false);
				contentView.setBoolean(R.id.next, "setEnabled", false);
				
				//Re-enable the action buttons after 10 seconds by updating the notification
				final Timer timer = new Timer();
				TimerTask task = new TimerTask()
				{
					public void run()
					{
						timer.cancel();
						// The redraw passes false, so it starts no further timer.
						updateNotification(dmr, false);
					}
				};
				// A new Timer is created per call and ends after its one task. After 10000 ms it
				// redraws with the buttons enabled, if the service is still in the foreground.
				timer.schedule(task, 10000);
			}
			else
			{
				contentView.setBoolean(R.id.pause, "setEnabled", true);
				contentView.setBoolean(R.id.play, "setEnabled", true);
				// Previous and next are off for an empty queue and on in repeat-all or shuffle
				// mode; otherwise each end is checked, e.g. on track 1 of 3 previous is off and
				// next is on.
				if(dmr.getQueueSize() == 0)
				{
					//Previous and next buttons indicate if the previous or next action will be performed or not.
					contentView.setBoolean(R.id.prev, "setEnabled", false); 
					contentView.setBoolean(R.id.next, "setEnabled", false);
				}
				else if(dmr.isRepeatAllMode() || dmr.isShuffleMode())
				{
					contentView.setBoolean(R.id.prev, "setEnabled", true);
					contentView.setBoolean(R.id.next, "setEnabled", true);	
				}
				else
				{
					//If we are playing the first track disable previous. If we are on the last track disable next.
					if(dmr.isFirstTrackOnQueue())
					{
						contentView.setBoolean(R.id.prev, "setEnabled", false);  
					}
					else
					{
						contentView.setBoolean(R.id.prev, "setEnabled", true); 
					}
					
					if(dmr.isLastTrackOnQueue())
					{
						contentView.setBoolean(R.id.next, "setEnabled", false); 
					}
					else
					{
						contentView.setBoolean(R.id.next, "setEnabled", true); 
					}	
				}
				// Only one of pause and play is shown; a state other than stopped, paused or
				// playing leaves the visibility from the layout.
				if (dmr.getState().equals(AirDMR.MediaStatus.STOPPED) || dmr.getState().equals(AirDMR.MediaStatus.PAUSED) )
				{
					contentView.setViewVisibility(R.id.pause, View.GONE);		
					contentView.setViewVisibility(R.id.play, View.VISIBLE);		
				}
				else if(dmr.getState().equals(AirDMR.MediaStatus.PLAYING))
				{
					contentView.setViewVisibility(R.id.pause, View.VISIBLE);		
					contentView.setViewVisibility(R.id.play, View.GONE);		
				}
			}
			
			// Album art is set again here after the caller already set it; no current track or no
			// art URL gives the default image.
			AirMediaObject mediaObject = dmr.getCurrentTrack();
			if (mediaObject != null && mediaObject.getAlbumArtURL() != null)
			{
				if (URLUtil.isValidUrl(mediaObject.getAlbumArtURL()))
				{
					contentView.setImageViewUri(R.id.notification_image_iv, Uri.parse(mediaObject.getAlbumArtURL()));
				}
				else
				{
					Uri albumArtURI = Uri.fromFile(new File(mediaObject.getAlbumArtURL()));
					if (albumArtURI != null)
					{
						contentView.setImageViewUri(R.id.notification_image_iv, albumArtURI);
					}
				}
			}
			else
			{
				contentView.setImageViewResource(R.id.notification_image_iv, R.drawable.image_music_art_default);
			}
		
		}
		return contentView;
	}
}
