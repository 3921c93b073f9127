package com.torvalin.djngelaburlangit;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as its own click listener for the transport buttons and as the adapter's listener for track
 * taps and per-row context menus, so PlaylistAdapter calls back into onTrackSelected and
 * onCreateTrackContextMenu below.
 */
public class Audio571737 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener,
		PlaylistAdapter.OnTrackContextMenuListener {

	private static boolean firstLaunch = true;
	/**
	 * Static, so one ParentNavigation instance is shared by every instance of this activity;
	 * isParentReachable delegates to it.
	 */
	private static AndromoActivity.ParentNavigation parentNavigation = new AndromoActivity.ParentNavigation();
	private int toolbarColor;
	private String statusText;
	/**
	 * Filled in by audioServiceConnection from the ServiceBinder and cleared in onDestroy; it can
	 * be null even while audioServiceBound is true if the binder's reference yields null, which is
	 * why callers test it directly.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	/**
	 * Set when cacheServiceConnection connects; the context-menu cache actions fall back to
	 * starting AudioCacheService by intent when this is null.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheStatusTask cacheStatusTask;
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track-info dialog, captured in onSaveInstanceState and
	 * reapplied by onPrepareDialog after layout so a rotated dialog keeps its place.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo* strings are the text shown by dialog 2; they are filled by fillTrackInfo or
	 * the TrackInfoTask listener and saved in the instance state so the dialog can be rebuilt
	 * after recreation without fetching again.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while progress dialog 3 is up; non-null means a fetch is in
	 * flight. It is saved as a Parcelable so a recreated activity shows dialog 3 again, and
	 * cleared when a result arrives or the progress dialog is cancelled.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by shouldFetchMetadata: a live stream whose URL equals this value gets empty
	 * metadata instead of a ShoutcastInfoTask. Volatile because it can be read from code running
	 * off the main thread; it is restored from the instance state.
	 */
	volatile String lastBad7HtmlUrl;
	/**
	 * True when Playlist.isExpandable reports the playlist must be built by the manager service;
	 * it gates saving in onStop and reloading in onRestart.
	 */
	private boolean playlistIsExpandable;
	private boolean autoPlayFirst;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Set when a refresh spinner is requested before the options menu exists; onCreateOptionsMenu
	 * honours it once refreshItem is available.
	 */
	private boolean startProgressWhenActionReady;
	/**
	 * Whether the options menu keeps its refresh item; set alongside playlistIsExpandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is meant to be visible; its OK button and cancel clear it, and
	 * onPrepareDialog fills the views only while it is set.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheUpdater cacheUpdater;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Position of this class in the activity_000_classes array, or -1 when not found; onCreate
	 * computes it once and the share fallback text uses it to get the activity title.
	 */
	int activityIndex = -1;
	/**
	 * Pending sound request, 1 ringtone, 2 notification, 3 alarm, with the chosen track in
	 * pendingTrackIndex; both are -1 when nothing is pending. They carry the request across the
	 * write-settings screen and the storage permission prompt.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Read from PodcastPreferences in onStart.
	 */
	private PlaybackMode playbackMode = PlaybackMode.STREAM;
	private Toast toast = null;
	/**
	 * Tint for active controls and the shuffle/repeat indicators; applyControlColors replaces both
	 * values from the toolbar theme or the swatch colour.
	 */
	private int controlColor = -536870913;
	private int inactiveControlColor = -536870913;
	/**
	 * bindingAudioService is raised as soon as bindService is called, before the connection
	 * arrives, so onStart never binds twice and onStop still unbinds a binding whose connection
	 * has not arrived yet.
	 */
	private boolean audioServiceBound = false;
	private boolean bindingAudioService = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareTrackEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * Phase of the paused-time blink: true while the current-time label is hidden.
	 */
	private boolean timeHidden = false;
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int rotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1; consumed once by
	 * onServiceConnected or updatePlaylistView, whichever finds both a playlist and a service
	 * first.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is assumed to be this app's ServiceBinder; the resulting reference may
			// still be null, so every use below re-checks audioService.
			Audio571737.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			Audio571737.this.audioServiceBound = true;
			Audio571737.this.updateControls();
			Audio571737.isDebugLoggingEnabled();
			// When the service is already paused on this activity's playlist, the current-time
			// label starts blinking straight away.
			if (Audio571737.this.audioService != null && Audio571737.this.isPlaylistInService()
					&& Audio571737.this.audioService.getState() == AudioService.State.Paused) {
				Audio571737.this.startTimeBlink();
			}
			// Reconciles the two playlists. If the service holds a non-empty playlist that isSame
			// as ours, the activity adopts the service's instance so both share one current index
			// and state; if the service holds nothing, ours is pushed to it. A different non-empty
			// playlist in the service is left alone and keeps playing.
			if (Audio571737.this.playlist != null && Audio571737.this.audioService != null) {
				Playlist servicePlaylist = Audio571737.this.audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (Audio571737.this.playlist.isSame(servicePlaylist)) {
						Audio571737.this.playlist = servicePlaylist;
						Audio571737.this.audioService.errorCount = 0;
						Audio571737.this.audioService.setCachingEnabled(Audio571737.isCacheEnabled());
						Audio571737.isCacheEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter) Audio571737.this.recyclerView.getAdapter();
						if (adapter != null) {
							// The adapter is pointed at the adopted instance so highlighted rows
							// follow the service's current track.
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					Audio571737.this.audioService.setPlaylist(Audio571737.this.playlist);
					Audio571737.this.audioService.errorCount = 0;
					Audio571737.this.audioService.setCachingEnabled(Audio571737.isCacheEnabled());
				}
				Audio571737.isCacheEnabled();
				// One-shot autoplay: an explicit autoPlayTrack wins over autoPlayFirst and both
				// are cleared. Example: launched with AutoPlayTrack 3, track 3 plays and
				// autoPlayTrack drops back to -1 so a later reconnect does not restart it.
				if (Audio571737.this.autoPlayTrack >= 0) {
					Audio571737.this.playTrack(Audio571737.this.autoPlayTrack);
					Audio571737.this.autoPlayTrack = -1;
					Audio571737.this.autoPlayFirst = false;
				} else if (Audio571737.this.autoPlayFirst) {
					Audio571737.this.playTrack(0);
					Audio571737.this.autoPlayFirst = false;
				}
			}
			// Runs whether or not a playlist exists, so the shuffle and repeat icons reflect the
			// saved modes even before the playlist arrives.
			Audio571737.this.updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			Audio571737.this.audioServiceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// Same ServiceBinder pattern as the audio connection, here for the cache service.
			Audio571737.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			Audio571737.this.cacheServiceBound = true;
			AudioCacheService service = Audio571737.this.cacheService;
			if ("audio_cache.dat".length() > 0) {
				// Makes the shared audio_cache.dat the service's current cache file. If a cache
				// map is loaded under another non-empty name, that file is saved and closed first
				// and the switch passes false; with no current name it passes true; with no map
				// loaded it switches with false.
				if (service.cacheMap != null) {
					if (!"audio_cache.dat".equals(service.currentFilename)) {
						if (service.currentFilename == null || service.currentFilename.length() <= 0) {
							service.setCurrentFile("audio_cache.dat", true);
						} else {
							service.save(service.currentFilename);
							service.closeCache(service.currentFilename);
							service.setCurrentFile("audio_cache.dat", false);
						}
					}
				} else {
					service.setCurrentFile("audio_cache.dat", false);
				}
			}
			// Starts the merge only when the per-activity cache file is neither already being
			// loaded by the service nor its current file, so repeated connections do not queue
			// duplicate merges.
			if ("Audio571737_cache.dat".length() > 0 && !AudioCacheService.isLoadingCache(service, "Audio571737_cache.dat")
					&& !"Audio571737_cache.dat".equals(service.currentFilename)) {
				// merge the activity's own cache into the shared one
				Intent intent = new Intent(service, AudioCacheLoader.class);
				intent.putExtra("com.torvalin.djngelaburlangit.extra.FILENAME", "Audio571737_cache.dat");
				intent.putExtra("com.torvalin.djngelaburlangit.extra.MERGE_AND_DELETE", true);
				service.startService(intent);
			}
			Audio571737.isCacheEnabled();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			Audio571737.this.cacheServiceBound = false;
			// Dropping the updater with the service ensures no updater refers to a disconnected
			// cache service.
			Audio571737.this.cacheUpdater = null;
			Audio571737.isCacheEnabled();
		}
	};

	// toggles the current time display while paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each run flips the label once between visible and invisible and records the new
			// phase in timeHidden; repetition is left to BlinkTimer, and stopTimeBlink forces the
			// label back to visible.
			if (Audio571737.this.timeCurrentView != null) {
				int visibility;
				if (Audio571737.this.timeHidden) {
					visibility = View.VISIBLE;
				} else {
					visibility = View.INVISIBLE;
				}
				Audio571737.this.timeCurrentView.setVisibility(visibility);
				Audio571737.this.timeHidden = !Audio571737.this.timeHidden;
			}
		}
	});

	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Mirrors the service position into the seek bar and current-time label; a position of
			// -1 from the service is shown as 0:00.
			if (Audio571737.this.audioService != null) {
				if (Audio571737.this.seekBar != null) {
					int position = Audio571737.this.audioService.getCurrentPosition();
					if (position != -1) {
						Audio571737.this.seekBar.setProgress(position);
						Audio571737.this.setCurrentTime(TimeFormatter.format(position));
					} else {
						Audio571737.this.seekBar.setProgress(position);
						Audio571737.this.setCurrentTime("0:00");
					}
					// Reschedules itself once per second only while the service reports playing,
					// so the chain ends by itself on pause or stop; with no seek bar it ends
					// immediately.
					if (Audio571737.this.audioService.isPlaying()) {
						Audio571737.this.seekBar.postDelayed(Audio571737.this.progressUpdater, 1000L);
					}
					return;
				}
				Audio571737.isDebugLoggingEnabled();
			}
		}
	};

	/**
	 * Builds the share message for one track. Worked examples with title Song: artist A and year
	 * 2001 give "Song (A, 2001)"; album B and year 2001 with no artist give "Song (B, 2001)"; only
	 * year 2001 gives "Song (2001)"; nothing extra leaves "Song". A remote item appends a space
	 * and its URI; a track with no title falls back to its URI alone.
	 */
	private String buildShareText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					} else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				// For a remote item whose title came out empty no leading space is added, so the
				// URI stands alone.
				text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		// The result is always passed through the listening_to string format, even when text
		// stayed empty because item was null.
		return getString(R.string.listening_to, text);
	}

	/**
	 * Second stage of setting a sound: needs WRITE_EXTERNAL_STORAGE. When it is missing, either a
	 * rationale dialog or the system prompt follows, and the request code is the sound type (1, 2
	 * or 3) so onRequestPermissionsResult can map the grant back to the right sound; the pending
	 * fields carry the track index across that round trip.
	 */
	private void setSoundWithPermission(int requestType, int trackIndex) {
		this.pendingPermissionType = requestType;
		this.pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// Declining or dismissing the rationale clears the pending request so a
						// later unrelated grant cannot apply a stale track.
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								Audio571737.this.pendingPermissionType = -1;
								Audio571737.this.pendingTrackIndex = -1;
								return;
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the stored pendingPermissionType as the request code, the
								// same value the direct request passes as requestType.
								ActivityCompat.requestPermissions(Audio571737.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										Audio571737.this.pendingPermissionType);
								return;
							default:
								Audio571737.this.pendingPermissionType = -1;
								Audio571737.this.pendingTrackIndex = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio571737.this.pendingPermissionType = -1;
						Audio571737.this.pendingTrackIndex = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
			return;
		}
		// Permission already granted: 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION, 3 to
		// TYPE_ALARM; other values do nothing, and the pending fields are cleared in every case.
		switch (requestType) {
			case 1:
				setSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		this.pendingPermissionType = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Asks the manager service to load the saved playlist JSON, passing the caller's maximum age
	 * through; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
	 * the latter makes PlaylistManagerReceiver expand from resources instead.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.torvalin.djngelaburlangit.Audio571737.PlaylistManager.action.LOAD", null, this,
				Audio571737_PlaylistManager.class);
		intent.putExtra("com.torvalin.djngelaburlangit.PlaylistManager.extra.FILENAME", "Audio571737_playlist.json");
		intent.putExtra("com.torvalin.djngelaburlangit.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Fills the track-info fields for a live stream. With metadata other than the instance
	 * returned by ShoutcastMetadata.empty(), the title becomes the item title, a blank line and
	 * the stream's title, and the detail text has five lines: online or offline (status non-zero
	 * means online), current and unique listeners, peak, maximum and bitrate. Artist, album and
	 * year are emptied so onPrepareDialog hides those sections.
	 */
	private void fillTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
		String shoutcastText;
		if (metadata != null && metadata != ShoutcastMetadata.empty()) {
			String separator = System.getProperty("line.separator");
			// When the stream title is empty, only the item title is kept, without the blank line.
			trackInfoTitle = metadata.getTitle().length() > 0 ? item.title + separator + separator + metadata.getTitle() : item.title;
			shoutcastText = new StringBuilder()
					.append(getString(metadata.status != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
					metadata.currentListeners, metadata.uniqueListeners)).append(separator)
					.append(getString(R.string.metadata_peak_listeners,
					metadata.peakListeners)).append(separator)
					.append(getString(R.string.metadata_max_listeners,
					metadata.maxListeners)).append(separator)
					.append(getString(R.string.metadata_bitrate,
					metadata.bitrate)).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Result path for live streams: clears the in-flight markers at once, then posts the dialog
	 * work to the main-thread handler because the listener may fire outside the UI flow.
	 */
	private void showShoutcastInfo(final AudioItem item, final ShoutcastMetadata metadata) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// Removes the progress dialog before showing the info dialog, and resets the
					// scroll so a new track starts at the top.
					Audio571737.this.removeDialog(3);
					Audio571737.this.fillTrackInfo(item, metadata);
					Audio571737.this.trackInfoScrollY = 0;
					Audio571737.this.showingTrackInfo = true;
					Audio571737.this.showDialog(2);
					Audio571737.this.shouldFetchMetadata(item.uri);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL gets the plain icon in the inactive tint and SHUFFLE the active tint; any other
	 * value also falls back to the inactive look.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveControlColor;
					break;
				case SHUFFLE:
					color = controlColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to both the activity's playlist and the service's copy, updates the
	 * indicator, persists the mode under PLAYLIST_MODE and shows the optional message. Switching
	 * to SHUFFLE reshuffles the activity's list first so its order can be copied to the service
	 * below.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean copied = false;
				if (this.playlist != null) {
					// reuse the activity's shuffle order when both lists match
					if (this.playlist.shuffleOrder != null && (servicePlaylist.items == null
							|| servicePlaylist.items.size() == 0
							|| this.playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
						// Copied into a new list so later changes to one playlist's order do not
						// alter the other's.
						servicePlaylist.shuffleOrder = new ArrayList<>(this.playlist.shuffleOrder);
						copied = true;
					}
				}
				if (!copied) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so getSavedShuffleMode sees the new value on the
				// very next read.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF shows the repeat icon in the inactive tint, ONE_TRACK the repeat-one icon and ALL_TRACKS
	 * the repeat icon, both in controlColor; the filter set on the last line of the switch is the
	 * one that remains.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveControlColor;
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = controlColor;
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = controlColor;
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Unlike shuffle, the service is told through setRepeatMode rather than by editing its
	 * playlist; the mode is then mirrored on the local playlist, the indicator and the REPEAT_MODE
	 * preference.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The same listener handles both buttons and tells them apart by the which argument;
	 * dismissing the dialog goes to the separate cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener)
				.create().show();
	}

	private void showPlayingControls(boolean playing) {
		// Pause is shown only when the service is playing this activity's own playlist; play and
		// pause are swapped so exactly one of them is visible when both views exist.
		boolean showPause = playing && isPlaylistInService();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	private static boolean isProgressTrackingEnabled() {
		return true;
	}

	/**
	 * Checks the cached file through the cache service's path mapping; false without a bound cache
	 * service or with an empty path.
	 */
	private boolean isCachedFilePresent(String path) {
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getCacheFilePath(path)).exists();
	}

	/**
	 * A null URL is never fetched, and neither is the URL stored in lastBad7HtmlUrl.
	 */
	private boolean shouldFetchMetadata(String url) {
		return url != null && !url.equals(lastBad7HtmlUrl);
	}

	/**
	 * First stage of setting a sound on devices that gate system settings: after confirmation it
	 * opens the manage-write-settings screen for this package with request code 50, and
	 * onActivityResult resumes with the stored pending request.
	 */
	private void requestWriteSettings(int requestType, int trackIndex) {
		this.pendingPermissionType = requestType;
		this.pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						Audio571737.this.pendingPermissionType = -1;
						Audio571737.this.pendingTrackIndex = -1;
						return;
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.torvalin.djngelaburlangit"));
						Audio571737.this.startActivityForResult(intent, 50);
						return;
					}
					default:
						Audio571737.this.pendingPermissionType = -1;
						Audio571737.this.pendingTrackIndex = -1;
						return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				Audio571737.this.pendingPermissionType = -1;
				Audio571737.this.pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Hands a newly loaded or expanded playlist to the service while keeping its place. If the
	 * activity's current playlist differs from the service's in any compared field, the service's
	 * current track is looked up in the new list; if the service playlist is not isSame as the new
	 * one, the method returns and the service keeps its own list. Player state is copied last so
	 * the new list reports paused or playing correctly.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.syncState();
				Playlist current = this.playlist;
				boolean equal = true;
				if (current != servicePlaylist) {
					// A null current playlist fails instanceof and counts as different.
					if (current instanceof Playlist) {
						if (!ObjectUtils.equal(servicePlaylist.name, current.name) || !ObjectUtils.equal(servicePlaylist.id, current.id)
								|| !ObjectUtils.equal(servicePlaylist.url, current.url) || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
								|| !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
								|| !ObjectUtils.equal(servicePlaylist.refreshMode, current.refreshMode)
								|| !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
								|| !ObjectUtils.equal(servicePlaylist.activityClassName, current.activityClassName)
								|| !ObjectUtils.equal(servicePlaylist.items, current.items)
								|| !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
							equal = false;
						}
					} else {
						equal = false;
					}
				}
				if (!equal) {
					if (!servicePlaylist.isSame(newPlaylist)) {
						return;
					}
					// locate the service's current track in the new playlist
					int index = servicePlaylist.getCurrentIndex();
					findIndex: {
						if (index == -1 || !AudioItem.same(servicePlaylist.get(index), audioService.getCurrentItem())) {
							AudioItem item = audioService.getCurrentItem();
							if (item != null) {
								findItem: {
									if (newPlaylist.items != null && item != null) {
										int size = newPlaylist.items.size();
										for (index = 0; index < size; index++) {
											if (item.equals(newPlaylist.items.get(index))) {
												// Breaking out of findItem keeps the matching index;
												// falling off the loop reaches index = -1 and
												// triggers the URI search.
												break findItem;
											}
										}
									}
									index = -1;
								}
								if (index == -1) {
									String uri = item.uri;
									if (newPlaylist.items != null && uri != null) {
										int size = newPlaylist.items.size();
										for (index = 0; index < size; index++) {
											if (uri.equalsIgnoreCase(newPlaylist.items.get(index).uri)) {
												// Breaking out of findIndex skips the remaining -1
												// assignments and keeps the URI match.
												break findIndex;
											}
										}
										index = -1;
									} else {
										index = -1;
									}
								}
							} else {
								index = -1;
							}
						}
					}
					// An index still at -1 leaves the new playlist's own current index untouched.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			// Reached also when the service had no playlist yet; the error count is reset so the
			// new list starts clean.
			audioService.setPlaylist(newPlaylist);
			audioService.errorCount = 0;
		}
	}

	/**
	 * Reuses one Toast so quick successive messages replace each other instead of queueing.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private static boolean isDebugLoggingEnabled() {
		return false;
	}

	/**
	 * A colour of -1 means derive it from the toolbar theme's primary text colour; when that theme
	 * attribute is missing, controlColor keeps its previous value. The inactive colour is derived
	 * from the active one through the same theme, and the shuffle and repeat indicators get the
	 * inactive tint until their own update methods recolour them.
	 */
	private void applyControlColors(int color) {
		if (color == -1) {
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
				controlColor = color;
			}
		} else {
			controlColor = color;
		}
		inactiveControlColor = controlColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveControlColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), controlColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(controlColor);
		}
		TextView currentView = (TextView) findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(controlColor);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = (TextView) findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(controlColor);
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist, an item at a valid index, not a live
	 * stream, and telephony when a ringtone is asked for. Each failure shows a long toast and
	 * stops; otherwise SetRingtoneService receives the item, the playlist folder and the sound
	 * type.
	 */
	private void setSound(int trackIndex, int soundType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.get(trackIndex);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.torvalin.djngelaburlangit.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.torvalin.djngelaburlangit.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.torvalin.djngelaburlangit.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
				Toast.LENGTH_LONG).show();
	}

	private void setTotalTime(String text) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(text);
		}
	}

	private static boolean isNowPlayingEnabled() {
		return true;
	}

	/**
	 * Moves the playlist cursor even when nothing can play yet. Playback starts only if the
	 * adapter has a row at the index and a service reference exists; caching is switched off for
	 * this play and the title view is dropped so the next setStatusText looks it up again.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setCachingEnabled(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.torvalin.djngelaburlangit.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			// When the service reference exists but the connection flag is not set, the play
			// intent doubles as the bind intent and the connection callback refreshes the
			// controls; otherwise they are refreshed here.
			if (!audioServiceBound) {
				bindingAudioService = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateControls();
		}
	}

	private void setCurrentTime(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private static boolean isCacheEnabled() {
		return false;
	}

	private static String getAnalyticsEventName() {
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
	 * type other than alarm, ringtone or notification.
	 */
	private String getSoundTypeName(int soundType) {
		int resId;
		if (soundType != RingtoneManager.TYPE_ALARM) {
			switch (soundType) {
				case RingtoneManager.TYPE_RINGTONE:
					resId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					resId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		} else {
			resId = R.string.alarm_sound;
		}
		return getString(resId);
	}

	/**
	 * statusText is kept even when the view is missing so updateControls and the receivers can
	 * compare it with no_track later.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Rebuilds the playlist from the resource arrays through the manager service. An empty
	 * playlist carrying id, modes and owner class is placed in the manager's static slot first,
	 * then the intent passes the resource ids and asks for the result to be saved to the playlist
	 * file; the spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.torvalin.djngelaburlangit.Audio571737.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio571737_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.id = "Audio571737/playlist_0";
		builder.refreshMode = Playlist.RefreshMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio571737_PlaylistManager.setPlaylist(builder.build());
		intent.putExtra("com.torvalin.djngelaburlangit.PlaylistManager.extra.FILES_RES_ID", R.array.Audio571737_track_files);
		intent.putExtra("com.torvalin.djngelaburlangit.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio571737_track_titles);
		intent.putExtra("com.torvalin.djngelaburlangit.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio571737_track_descriptions);
		intent.putExtra("com.torvalin.djngelaburlangit.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio571737_track_types);
		intent.putExtra("com.torvalin.djngelaburlangit.PlaylistManager.extra.FILENAME", "Audio571737_playlist.json");
		intent.putExtra("com.torvalin.djngelaburlangit.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
	 * saved scroll position.
	 */
	private void updatePlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			// Autoplay here does not interrupt the user: it starts only if the service is stopped,
			// or paused on a different playlist (the && binds tighter than ||). autoPlayTrack is
			// consumed either way; without a service the request stays pending for
			// onServiceConnected.
			if (autoPlayTrack >= 0) {
				boolean same = playlist.isSame(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !same) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayFirst) {
					return;
				}
				boolean same = playlist.isSame(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !same) {
					playTrack(0);
				}
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * Named preferences file holding the shuffle and repeat modes; it is distinct from
	 * getPreferences, which holds the list position.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.torvalin.djngelaburlangit.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Saved preference first; because getSavedRepeatMode falls back to OFF whenever the
	 * preferences exist, the playlist, service and OFF fallbacks apply only when no preferences
	 * object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Enum.valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
	 * constant name.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences preferences = getAudioPreferences();
		return preferences != null
				? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	/**
	 * Same pattern as getSavedRepeatMode, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences preferences = getAudioPreferences();
		return preferences != null
				? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
				: null;
	}

	/**
	 * Scrolls to the row stored under listIndex, or row 0 when none was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int position = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}

	/**
	 * Stores the first fully visible row, turning -1 (no row fully visible) into 0, together with
	 * the playlist's player state and current track. Nothing is written before the layout manager
	 * exists.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * The activity's playlist counts as the service's only when isSame reports a match; most
	 * playback UI updates are gated on this.
	 */
	private boolean isPlaylistInService() {
		return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
	}

	/**
	 * Below Android M, writing system settings needs no user grant, so this reports true.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing TelephonyManager is treated as telephony present; only PHONE_TYPE_NONE rules
	 * ringtones out.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * The running flag keeps a second start from posting the task twice.
	 */
	private void startTimeBlink() {
		if (blinkTimer != null) {
			if (!blinkTimer.running) {
				blinkTimer.handler.postDelayed(blinkTimer.task, blinkTimer.intervalMillis);
				blinkTimer.running = true;
			}
		}
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Without a refresh item yet, the request is remembered and replayed by onCreateOptionsMenu.
	 */
	private void startRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenActionReady = false;
		} else {
			// the refresh item is not created yet, start once the menu is ready
			startProgressWhenActionReady = true;
		}
	}

	private void stopRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenActionReady = false;
	}

	/**
	 * Re-finds the seek bar on every call because onStop drops it. With the service playing this
	 * activity's playlist, a prepared player sets the bar's maximum to the duration, the time
	 * labels and the progress ticker; status text is only filled when missing or still no_track.
	 * Otherwise every control is reset and blinking stops.
	 */
	private void updateControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistInService()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setStatusText(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					String positionText;
					if (position != -1) {
						seekBar.setProgress(position);
						positionText = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						positionText = "0:00";
					}
					setCurrentTime(positionText);
					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// fromUser filters out the programmatic setProgress calls made by the
						// ticker and broadcasts, which would otherwise seek back into the player;
						// seeking also requires the service to hold this playlist.
						if (fromUser && Audio571737.this.audioService != null) {
							if (Audio571737.this.isPlaylistInService()) {
								Audio571737.this.audioService.seekTo(progress);
							}
							Audio571737.this.setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {}
				});
				showPlayingControls(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			showPlayingControls(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setStatusText(getString(R.string.no_track));
			stopTimeBlink();
			// Redraws the rows so no row keeps showing a playing or paused state.
			RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The manager service reads the playlist from its static slot, so setPlaylist must happen
	 * before startService.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.torvalin.djngelaburlangit.Audio571737.PlaylistManager.action.SAVE", null, this,
				Audio571737_PlaylistManager.class);
		intent.putExtra("com.torvalin.djngelaburlangit.PlaylistManager.extra.FILENAME", "Audio571737_playlist.json");
		Audio571737_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private void stopTimeBlink() {
		// The label is forced visible so a blink stopped mid-phase cannot leave the time hidden.
		if (blinkTimer != null && timeCurrentView != null) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onTrackSelected(int index) {
		// Negative indexes from the adapter are ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.get(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareTrackEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio571737_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The same array onCreate searches to compute activityIndex.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentNavigation.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
					setSoundWithPermission(pendingPermissionType, pendingTrackIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.torvalin.djngelaburlangit.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.torvalin.djngelaburlangit.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					return;
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return;
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return;
				}
			} else {
				if (id == R.id.prev) {
					if (isPlaylistInService()) {
						startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
						return;
					}
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						return;
					}
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
				if (id == R.id.next) {
					if (isPlaylistInService()) {
						startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
						return;
					}
					if (playlist != null) {
						playlist.next(Playlist.Advance.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						return;
					}
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
				if (id == R.id.indicator_shuffle) {
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
						return;
					}
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					return;
				}
				if (id == R.id.indicator_repeat) {
					Playlist.RepeatMode repeatMode = getRepeatMode();
					switch (repeatMode) {
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							return;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						default:
							break;
					}
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Showing progress dialog 3 is what starts the fetch: onPrepareDialog reads
		// pendingTrackInfoItem and launches the matching task.
		if (groupId == 6) {
			if (this.playlist != null) {
				AudioItem track = this.playlist.get(itemId);
				if (track != null) {
					pendingTrackInfoItem = track;
					showDialog(3);
				}
			}
			return true;
		}
		// Sound groups 1 to 3 need write-settings access first, then storage permission; both
		// stages reuse the group number as the request type.
		switch (groupId) {
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(1, itemId);
						break;
					}
					requestWriteSettings(1, itemId);
				}
				break;
			case 2:
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, itemId);
						break;
					}
					requestWriteSettings(2, itemId);
				}
				break;
			case 3:
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, itemId);
						break;
					}
					requestWriteSettings(3, itemId);
				}
				break;
			// Falls back to "listening to" plus the activity title when the built text is empty;
			// no share sheet opens if the track or playlist is missing.
			case 4:
				if (shareTrackEnabled) {
					Intent intent = null;
					if (this.playlist != null) {
						AudioItem track = this.playlist.get(itemId);
						if (track != null) {
							String text = buildShareText(track);
							String shareText = text.length() == 0
									? getString(R.string.listening_to, ActivityNames.getTitle(this, activityIndex)) : text;
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Download then autoplay. The play intent targets this track in AudioService and
			// carries the playlist id, the manager prefix, the title and a PendingIntent that
			// reloads the playlist file, so playback can start after the download even if this
			// activity is gone. Two separate RequestCodes.next() values keep the two
			// PendingIntents from matching each other.
			case 11:
				if (this.playlist != null) {
					AudioItem track = this.playlist.get(itemId);
					if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = this.playlist;
						String title = track.title;
						Intent playIntent = new Intent("com.torvalin.djngelaburlangit.audio.action.PLAY", null, this,
								AudioService.class);
						playIntent.putExtra("com.torvalin.djngelaburlangit.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.torvalin.djngelaburlangit.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.torvalin.djngelaburlangit.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.torvalin.djngelaburlangit.extra.PLAYLIST_MANAGER_PREFIX",
								Audio571737_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.torvalin.djngelaburlangit.extra.TITLE", title);
						}
						Intent loadIntent = Audio571737_PlaylistManager.createLoadIntent(this, "Audio571737_playlist.json");
						playIntent.putExtra("com.torvalin.djngelaburlangit.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent != null) {
							// A bound cache service is called directly; otherwise the same request
							// goes to AudioCacheService as a DOWNLOAD intent with the autoplay
							// intent attached.
							if (cacheService != null) {
								cacheService.download(track.uri, false, true, autoplayIntent);
							} else {
								Intent downloadIntent = new Intent("com.torvalin.djngelaburlangit.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.torvalin.djngelaburlangit.extra.FROM_URI", track.uri);
								downloadIntent.putExtra("com.torvalin.djngelaburlangit.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.torvalin.djngelaburlangit.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(downloadIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							break;
						}
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				break;
			// Plain download: live streams and non-downloadable items are skipped.
			case 12:
				if (this.playlist != null) {
					AudioItem track = this.playlist.get(itemId);
					if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
						if (cacheService == null) {
							Intent downloadIntent = new Intent("com.torvalin.djngelaburlangit.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.torvalin.djngelaburlangit.extra.FROM_URI", track.uri);
							downloadIntent.putExtra("com.torvalin.djngelaburlangit.extra.AUTOPLAY", false);
							startService(downloadIntent);
							break;
						}
						cacheService.downloadIfNeeded(track.uri);
					}
				}
				break;
			// Cancel is sent only for entries QUEUED or DOWNLOADING, with a timestamp and the
			// cache service's current file name so FileDownloader can match the request.
			case 13:
				if (this.playlist != null && cacheService != null) {
					AudioItem track = this.playlist.get(itemId);
					if (track != null) {
						String uri = track.uri;
						if (cacheService.cacheMap != null && uri != null && uri.length() > 0) {
							CacheItem.Status status = cacheService.cacheMap.getStatus(uri);
							if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
								Intent cancelIntent = new Intent("com.torvalin.djngelaburlangit.FileDownloader.action.CANCEL",
										null, cacheService.getApplicationContext(), FileDownloader.class);
								cancelIntent.putExtra("com.torvalin.djngelaburlangit.extra.FROM_URI", uri);
								cancelIntent.putExtra("com.torvalin.djngelaburlangit.extra.TIMESTAMP", System.currentTimeMillis());
								cancelIntent.putExtra("com.torvalin.djngelaburlangit.extra.AUDIO_CACHE_FILENAME",
										cacheService.currentFilename);
								cacheService.startService(cancelIntent);
							}
						}
					}
				}
				break;
			// Groups 14 and 15 both simply play the chosen track.
			case 14:
			case 15:
				playTrack(itemId);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when this track is the service's current item of this same
			// playlist.
			case 16:
				if (audioService != null && this.playlist != null
						&& this.playlist.isSame(audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
					audioService.errorCount = 0;
					audioService.setCachingEnabled(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && this.playlist != null
						&& this.playlist.isSame(audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
					audioService.errorCount = 0;
					audioService.setCachingEnabled(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			// Restart: the current track is rewound in the player, and its stored progress is
			// reset in the cache when a cache service exists; for any other track only the stored
			// progress is reset. The list is redrawn only if something changed.
			case 18:
				if (audioService != null && this.playlist != null) {
					boolean changed = false;
					if (this.playlist.isSame(audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
						audioService.errorCount = 0;
						audioService.setCachingEnabled(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(this.playlist.getUri(itemId), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setProgress(this.playlist.getUri(itemId), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Delete goes to the bound cache service directly or, without one, as a DELETE intent
			// to AudioCacheService.
			case 19:
				if (this.playlist != null) {
					AudioItem track = this.playlist.get(itemId);
					if (track != null) {
						if (cacheService == null) {
							Intent deleteIntent = new Intent("com.torvalin.djngelaburlangit.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.torvalin.djngelaburlangit.extra.FROM_URI", track.uri);
							startService(deleteIntent);
							break;
						}
						cacheService.delete(track.uri);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio571737_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(layoutManager);
		// Finds this class in the activity list by full name. Example: package
		// com.torvalin.djngelaburlangit with entry Audio571737 matches
		// com.torvalin.djngelaburlangit.Audio571737.
		if (activityIndex == -1) {
			String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
			String name = getClass().getName();
			String prefix = getPackageName() + ".";
			int index = -1;
			for (int i = 0; i < classNames.length; i++) {
				if (name.equals(prefix + classNames[i])) {
					index = i;
					break;
				}
			}
			activityIndex = index;
		}
		boolean trackInfoPending;
		// trackInfoPending becomes true when the info dialog was showing or a fetch was still
		// running at save time.
		if (bundle != null) {
			trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBad7HtmlUrl = bundle.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;
		if (!Audio571737_PlaylistManager.isInitialized(this)) {
			playlistIsExpandable = Playlist.isExpandable(this);
			if (playlistIsExpandable) {
				needRefreshAction = true;
				// Passes a maximum age of 0 instead of one day when track-info state is being
				// restored.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.id = "Audio571737/playlist_0";
				builder.source = Playlist.Builder.Source.RESOURCES;
				Resources resources = getResources();
				builder.setTracks(resources.getStringArray(R.array.Audio571737_track_files),
						resources.getStringArray(R.array.Audio571737_track_titles),
						resources.getStringArray(R.array.Audio571737_track_descriptions),
						resources.getStringArray(R.array.Audio571737_track_types));
				builder.refreshMode = Playlist.RefreshMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				updatePlaylistView();
			}
		} else {
			if (bundle == null) {
				// Fresh launch with an initialised manager: both flags take Playlist.isExpandable;
				// after recreation the saved values stay.
				needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this);
			}
			if (Audio571737_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			rotation = defaultDisplay.getRotation();
		}
		// -1 asks applyControlColors to derive the colour from the toolbar theme;
		// onToolbarSwatchReady may recolour later.
		applyControlColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						Audio571737.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						Audio571737.this.showingTrackInfo = false;
					}
				}).create();
				break;
			}
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (Audio571737.this.trackInfoTask != null) {
							Audio571737.this.trackInfoTask.cancel(true);
							Audio571737.this.trackInfoTask = null;
							Audio571737.this.pendingTrackInfoItem = null;
							Audio571737.this.removeDialog(3);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenActionReady) {
				startRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.share: {
				String text = "";
				if (audioService != null && audioService.isPrepared()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem current = audioService.getCurrentItem();
					if (current != null && current.isRemote()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + current.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildShareText(playlist.getCurrent());
				}
				String shareText = text.length() == 0
						? getString(R.string.listening_to, ActivityNames.getTitle(this, activityIndex)) : text;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after layout, when the description's
							// height is known and the saved offset can be reached.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Audio571737.this.trackInfoScrollY);
								}
							});
						}
						return;
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
				return;
			}
		} else if (id == 3) {
			final AudioItem item = this.pendingTrackInfoItem;
			if (item != null) {
				// Live streams use ShoutcastInfoTask unless their URL is the one stored in
				// lastBad7HtmlUrl, in which case empty metadata is shown straight away.
				if (item.type.isLiveStream()) {
					if (shouldFetchMetadata(item.uri)) {
						this.pendingTrackInfoItem = item;
						ShoutcastInfoTask.Listener listener = new ShoutcastInfoTask.Listener() {
							@Override
							public void onShoutcastInfo(ShoutcastMetadata metadata) {
								Audio571737.this.showShoutcastInfo(item, metadata);
							}
						};
						ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{item.uri});
						return;
					}
					showShoutcastInfo(item, ShoutcastMetadata.empty());
					return;
				}
				this.pendingTrackInfoItem = item;
				TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
					@Override
					public void onTrackInfo(final String title, final String artist, final String album, final String year) {
						// The listener clears the in-flight markers at once and posts the dialog
						// swap to the main-thread handler.
						Audio571737.this.trackInfoTask = null;
						Audio571737.this.pendingTrackInfoItem = null;
						if (Audio571737.this.handler != null) {
							Audio571737.this.handler.post(new Runnable() {
								@Override
								public final void run() {
									Audio571737.this.removeDialog(3);
									// An empty or null fetched title falls back to the playlist
									// item's own title.
									Audio571737.this.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
									Audio571737.this.trackInfoArtist = artist;
									Audio571737.this.trackInfoAlbum = album;
									Audio571737.this.trackInfoYear = year;
									Audio571737.this.trackInfoShoutcast = "";
									Audio571737.this.trackInfoDescription = item.description;
									Audio571737.this.trackInfoScrollY = 0;
									Audio571737.this.showingTrackInfo = true;
									Audio571737.this.showDialog(2);
								}
							});
						}
					}
				};
				// Asset tracks are read through an AssetFileDescriptor; others go to
				// UrlTrackInfoTask with the item's URI.
				if (item.isAsset()) {
					AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
					trackInfoTask = assetTask;
					try {
						String uri = item.uri;
						// Builds the asset path from the playlist folder. Example: folder music
						// and uri a.mp3 give music/a.mp3; a null or empty folder leaves a.mp3.
						String folder = playlist.folder;
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						this.pendingTrackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									Audio571737.this.removeDialog(3);
									Audio571737.this.fillTrackInfo(item, null);
									Audio571737.this.trackInfoScrollY = 0;
									Audio571737.this.showingTrackInfo = true;
									Audio571737.this.showDialog(2);
								}
							});
						}
						return;
					}
				}
				UrlTrackInfoTask urlTask = new UrlTrackInfoTask(listener);
				trackInfoTask = urlTask;
				urlTask.execute(new String[]{item.uri});
				return;
			}
			// Posted so the progress dialog is removed after the current show call has finished.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						Audio571737.this.removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(itemId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionType = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistIsExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Audio571737_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (pendingTrackInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		bundle.putString("LastBad7Html", lastBad7HtmlUrl);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		playbackMode = PodcastPreferences.getPlaybackMode(this);
		if (!audioServiceBound && !bindingAudioService) {
			bindingAudioService = true;
			Intent intent = new Intent("com.torvalin.djngelaburlangit.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.torvalin.djngelaburlangit.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.torvalin.djngelaburlangit.broadcast.STATE_CHANGED");
			filter.addAction("com.torvalin.djngelaburlangit.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.torvalin.djngelaburlangit.broadcast.POSITION_CHANGED");
			filter.addAction("com.torvalin.djngelaburlangit.broadcast.TRACK_CHANGED");
			filter.addAction("com.torvalin.djngelaburlangit.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.torvalin.djngelaburlangit.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.torvalin.djngelaburlangit.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.torvalin.djngelaburlangit.Audio571737.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.torvalin.djngelaburlangit.Audio571737.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.torvalin.djngelaburlangit.Audio571737.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.torvalin.djngelaburlangit.Audio571737.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.torvalin.djngelaburlangit.Audio571737.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		updateControls();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (playlistIsExpandable && !Audio571737_PlaylistManager.isBusy(this)) {
			savePlaylist();
		}
		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}
		if (audioServiceBound || bindingAudioService) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			bindingAudioService = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// A background of -1 is ignored, but the text colour is still applied; -1 there makes
		// applyControlColors derive it from the theme.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyControlColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.torvalin.djngelaburlangit.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.torvalin.djngelaburlangit.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * PLAYLIST_LOADED: decides first whether the service may receive the new list, which is
		 * not the case without a service, or when the service holds a playlist that is not isSame
		 * as the activity's old one. The loaded list then takes the user's saved modes, is synced
		 * with the service, shown, saved and, if allowed, handed to the service, after which the
		 * controls are refreshed.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean loaded = "com.torvalin.djngelaburlangit.Audio571737.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action);
			boolean updateService = true;
			if (loaded) {
				// Parsed as null || (non-null && not same), so a service without any playlist may
				// receive it.
				if (Audio571737.this.audioService == null || Audio571737.this.audioService.getPlaylist() != null
						&& !Audio571737.this.audioService.getPlaylist().isSame(Audio571737.this.playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = Audio571737.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio571737.this.getShuffleMode();
				Playlist loadedPlaylist = Audio571737_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null) {
					Audio571737.this.playlist = loadedPlaylist;
					Audio571737.this.playlist.repeatMode = repeatMode;
					Audio571737.this.playlist.shuffleMode = shuffleMode;
					Audio571737.this.syncServicePlaylist(Audio571737.this.playlist);
					Audio571737.this.updatePlaylistView();
					Audio571737.this.updateModeIndicators();
					// Saved again so the file records the repeat and shuffle modes just applied.
					Audio571737.this.savePlaylist();
					if (updateService) {
						Audio571737.this.audioService.setPlaylist(Audio571737.this.playlist);
						Audio571737.this.audioService.errorCount = 0;
					}
					Audio571737.isProgressTrackingEnabled();
					Audio571737.this.updateControls();
					Audio571737.isDebugLoggingEnabled();
					if (Audio571737.this.audioService != null && Audio571737.this.isPlaylistInService()
							&& Audio571737.this.audioService.getState() == AudioService.State.Paused) {
						Audio571737.this.startTimeBlink();
					}
					Audio571737.isCacheEnabled();
				}
				return;
			}
			// No saved playlist could be loaded, so it is rebuilt from the resource arrays.
			if ("com.torvalin.djngelaburlangit.Audio571737.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Audio571737.this.expandPlaylist();
				return;
			}
			// Same adoption as for a loaded list but without savePlaylist, since the expand
			// request already asked the manager to save; the spinner stops even when the manager
			// returned no playlist.
			if ("com.torvalin.djngelaburlangit.Audio571737.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (Audio571737.this.audioService == null || Audio571737.this.audioService.getPlaylist() != null
						&& !Audio571737.this.audioService.getPlaylist().isSame(Audio571737.this.playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = Audio571737.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio571737.this.getShuffleMode();
				Playlist expandedPlaylist = Audio571737_PlaylistManager.getPlaylist();
				if (expandedPlaylist != null) {
					Audio571737.this.playlist = expandedPlaylist;
					Audio571737.this.playlist.repeatMode = repeatMode;
					Audio571737.this.playlist.shuffleMode = shuffleMode;
					Audio571737.this.syncServicePlaylist(Audio571737.this.playlist);
					Audio571737.this.updatePlaylistView();
					Audio571737.this.updateModeIndicators();
					if (updateService) {
						Audio571737.this.audioService.setPlaylist(Audio571737.this.playlist);
						Audio571737.this.audioService.errorCount = 0;
					}
					Audio571737.isCacheEnabled();
				}
				Audio571737.this.stopRefreshProgress();
				return;
			}
			// Only ERROR broadcasts reach the status check; Enum.valueOf throws
			// IllegalArgumentException if the STATUS extra is not a PlaylistStatus name.
			if (!"com.torvalin.djngelaburlangit.Audio571737.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.torvalin.djngelaburlangit.Audio571737.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusExtra = intent.getStringExtra("com.torvalin.djngelaburlangit.PlaylistManager.extra.STATUS");
				if (statusExtra != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
					switch (status) {
						case ERROR_EXPANDING:
							Audio571737.this.stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Audio571737.isCacheEnabled();
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Ignores every broadcast while the service is playing another playlist, so one screen
		 * does not show another's progress. For STATE_CHANGED the STATE extra must name an
		 * AudioService.State, since valueOf throws on a null or unknown name.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!Audio571737.this.isPlaylistInService()) {
				return;
			}
			if ("com.torvalin.djngelaburlangit.broadcast.STATE_CHANGED".equals(action)) {
				String stateExtra = intent.getStringExtra("com.torvalin.djngelaburlangit.extra.STATE");
				intent.getIntExtra("com.torvalin.djngelaburlangit.extra.PLAYER_TYPE", 0);
				switch (AudioService.State.valueOf(stateExtra)) {
					// Preparing shows pause early and zeroes the position; Stopped resets the bar
					// and blanks the status unless it already reads no_track; Playing rebuilds the
					// controls and restarts the ticker through updateControls; Paused shows play
					// and starts blinking.
					case Preparing:
						if (Audio571737.this.audioService != null) {
							Audio571737.this.setStatusText(Audio571737.this.audioService.getNowPlayingText());
						}
						Audio571737.this.showPlayingControls(true);
						Audio571737.this.stopTimeBlink();
						if (Audio571737.this.seekBar != null) {
							Audio571737.this.seekBar.setProgress(0);
						}
						Audio571737.this.setCurrentTime("0:00");
						break;
					case Stopped:
						Audio571737.this.resetSeekBar();
						Audio571737.this.showPlayingControls(false);
						Audio571737.this.stopTimeBlink();
						if (Audio571737.this.statusText != null
								&& !Audio571737.this.statusText.equals(Audio571737.this.getString(R.string.no_track))) {
							Audio571737.this.setStatusText("");
						}
						break;
					case Playing:
						Audio571737.isProgressTrackingEnabled();
						Audio571737.this.updateControls();
						Audio571737.this.showPlayingControls(true);
						Audio571737.this.stopTimeBlink();
						break;
					case Paused:
						Audio571737.this.showPlayingControls(false);
						Audio571737.this.startTimeBlink();
						break;
					default:
						break;
				}
				// Redraws the rows so the playing or paused marker follows the new state.
				RecyclerView.Adapter adapter = Audio571737.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.torvalin.djngelaburlangit.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio571737.this.seekBar != null) {
					// A missing SEEK_POSITION extra is read as 0.
					int position = intent.getIntExtra("com.torvalin.djngelaburlangit.extra.SEEK_POSITION", 0);
					Audio571737.this.seekBar.setProgress(position);
					Audio571737.this.setCurrentTime(TimeFormatter.format(position));
					return;
				}
				Audio571737.isDebugLoggingEnabled();
				return;
			}
			if ("com.torvalin.djngelaburlangit.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				Audio571737.isNowPlayingEnabled();
				// An empty text becomes no_track. Non-empty text arriving while the service is
				// stopped blanks the status instead, unless the status already reads no_track.
				String nowPlaying = intent.getStringExtra("com.torvalin.djngelaburlangit.extra.NOW_PLAYING_TEXT");
				if (nowPlaying != null && nowPlaying.length() != 0) {
					if (Audio571737.this.audioService != null
							&& Audio571737.this.audioService.getState() == AudioService.State.Stopped
							&& Audio571737.this.statusText != null
							&& !Audio571737.this.statusText.equals(Audio571737.this.getString(R.string.no_track))) {
						nowPlaying = "";
					}
				} else {
					nowPlaying = Audio571737.this.getString(R.string.no_track);
				}
				Audio571737.this.setStatusText(nowPlaying);
				return;
			}
			// TRACK_CHANGED needs no action here; an ERROR message replaces the status text when
			// present.
			if (!"com.torvalin.djngelaburlangit.broadcast.TRACK_CHANGED".equals(action)
					&& "com.torvalin.djngelaburlangit.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.torvalin.djngelaburlangit.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					Audio571737.this.setStatusText(errorMessage);
				}
			}
		}
	}

	// brings the cache entries of the playlist in line with the files on storage and the player state
	final class CacheStatusTask extends AsyncTask {
		/**
		 * Must be assigned before execute, since doInBackground reads the playlist and services
		 * through it with no null check.
		 */
		Audio571737 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.cacheService != null) {
				String externalStorageState = Environment.getExternalStorageState();
				boolean storageReadable;
				// Read-only mounted storage still counts as readable, because files are only
				// checked for existence.
				if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)
						&& !Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState)) {
					storageReadable = false;
				} else {
					storageReadable = true;
				}
				boolean connected = ConnectivityChecker.isConnected();
				if (activity.audioService != null) {
					boolean inService = activity.playlist.isSame(activity.audioService.getPlaylist());
					AudioItem current;
					if (inService) {
						current = activity.audioService.getCurrentItem();
					} else {
						// isCurrent only takes effect together with inService, so a playlist not
						// held by the service never marks a track current, whatever the empty item
						// holds.
						current = AudioItem.empty();
					}
					int count = activity.playlist.size();
					changed = false;
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem track = activity.playlist.get(index);
						if (track != null) {
							String uri = track.uri;
							boolean isCurrent;
							if (current != null && track.uri != null && current.uri != null) {
								// URIs are normalised and compared ignoring case, so differently
								// written forms of one address still match the playing item.
								isCurrent = AudioItem.normalizeUri(track.uri).equalsIgnoreCase(AudioItem.normalizeUri(current.uri));
							} else {
								isCurrent = false;
							}
							if (activity.cacheService.contains(uri)) {
								CacheItem cached = activity.cacheService.getCacheItem(uri);
								if (cached.downloaded) {
									if (!(storageReadable && activity.isCachedFilePresent(cached.filePath))) {
										activity.cacheService.setCached(uri, false);
										changed = true;
									}
								} else if (cached.status == CacheItem.Status.DOWNLOADED) {
									if (storageReadable && activity.isCachedFilePresent(cached.filePath)) {
										activity.cacheService.setCached(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
									}
									changed = true;
								}
								CacheItem.Status status = cached.status;
								// Queued downloads resume only with a connection, and never for
								// live streams or non-downloadable items.
								if (connected && status == CacheItem.Status.QUEUED) {
									if (track.isDownloadable() && !track.type.isLiveStream()) {
										activity.cacheService.downloadIfNeeded(track.uri);
									}
								} else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
										&& (!inService || !isCurrent)) {
									activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
									changed = true;
								}
							}
							if (inService && isCurrent) {
								CacheItem.Status newStatus;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newStatus = CacheItem.Status.STREAMING;
									} else {
										newStatus = CacheItem.Status.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										// A current track that is neither playing nor paused, such
										// as one stopped or still preparing, keeps its cache
										// status.
										continue;
									}
									newStatus = CacheItem.Status.PAUSED;
								}
								activity.cacheService.setStatus(uri, newStatus);
								changed = true;
							}
						}
					}
				} else {
					int count = activity.playlist.size();
					changed = false;
					// Without a bound audio service only the stored-file checks run; playback
					// statuses are left as they are.
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem track = activity.playlist.get(index);
						if (track != null) {
							String uri = track.uri;
							if (activity.cacheService.contains(uri)) {
								CacheItem cached = activity.cacheService.getCacheItem(uri);
								if (cached.downloaded) {
									if (storageReadable && activity.isCachedFilePresent(cached.filePath)) {
										continue;
									}
									activity.cacheService.setCached(uri, false);
								} else {
									if (cached.status != CacheItem.Status.DOWNLOADED) {
										continue;
									}
									if (storageReadable && activity.isCachedFilePresent(cached.filePath)) {
										activity.cacheService.setCached(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
