package com.sylario.indianlove;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists in a
 * background thread.
 *
 * <p>The operations are requested through actions that are handled by this service when an
 * {@link Intent} is sent to it. Their results are broadcast within the package, using the
 * {@link LocalBroadcastManager}:
 *  - PLAYLIST_LOADED
 *  - PLAYLIST_EXPANDED
 *  - PLAYLIST_NOT_LOADED
 *  - PLAYLIST_SAVED
 *  - ERROR
 *
 * The last status of the service is kept in a {@link SharedPreferences} file.
 * @see Playlist
 */
public class PlaylistManager extends IntentService {
    
    // The playlist last loaded or expanded.
    private static Playlist currentPlaylist;
    
    // Reads and writes a playlist file.
    private volatile Playlist.PlaylistLoader loader;
    // Expands a playlist.
    private volatile Playlist.PlaylistExpander expander;
    
    // Sends local broadcasts.
    private LocalBroadcastManager broadcastManager; 
    
    // Tells whether the service has been cancelled or not.
    private volatile boolean cancelled;
    
    /**
     * Written on the worker thread in onHandleIntent and read from onStartCommand and onDestroy on
     * the main thread, hence volatile. It always equals the last value passed to setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Creates an intent to load the playlist stored in the corresponding file, whatever
     * the time it was last updated.
     * @param context
     * @param filename     Name of the playlist file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(context, PlaylistManager.class);
        intent.setAction(ACTION_LOAD);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 disables the age check.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Reads a playlist file.
     * @return The new playlist or null if an error occurred or the playlist is too old.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist p = null;
        
        loader = new Playlist.PlaylistLoader();
        
        if (loader != null) {
            try {
                // The clock is read before the file, so the age is measured from when loading
                // started.
                final long currentMillis = System.currentTimeMillis();
                
                loader.load(this, filename);
                
                // On a cancelled or FAILED load, no playlist is built and the status is left as
                // the caller set it.
                if (!loader.isCancelled() && loader.state != Playlist.PlaylistLoader.LoadState.FAILED) {
                    final long ageMillis = currentMillis-loader.timestamp;
                    // Zero or a negative maximum turns the check off. A timestamp in the future
                    // also counts as stale. With the 24 h default, a file written 25 h ago gives
                    // 90000000 > 86400000, so it is STALE.
                    final boolean stale = maxAgeMillis>0 && (ageMillis<0 || ageMillis>maxAgeMillis);
                    if (stale) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        p = new Playlist(loader, this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(p);
                    }
                }
            }
            
            catch (FileNotFoundException e) {
                // This catch must stay before the IOException one, since FileNotFoundException is
                // its subclass and Java rejects the reverse order.
                setStatus(PlaylistStatus.NOT_FOUND);
            } 
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return p;
    }
    
    /**
     * Reads the last status of the service from a {@link SharedPreferences} file.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when no status was ever stored.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs!=null && prefs.contains(PREF_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored name is no longer a
            // PlaylistStatus constant.
            result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        
        return result;
    }
    
    /**
     * @return A string that serves as a prefix for the name of the actions and broadcasts 
     * of this service.
     */
    public static String getActionPrefix() {
        return "com.sylario.indianlove.Audioplayer_1624543275_78e0a1e3f5.PlaylistManager.";
    }
    
    /**
     * readStatus and saveStatus share this file name. Changing it makes the stored status
     * unreadable.
     */
    static final String SHARED_PREFERENCES_NAME = "com.sylario.indianlove.Audioplayer_1624543275_78e0a1e3f5.PlaylistManager";
    /**
     * Identifier for the preference variable used to store the last issued status of the service.
     */
    static final String PREF_STATUS = "STATUS";

    // Maximum age of a loaded playlist when the intent does not give one: 24 hours.
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    
    /**
     * @see #onHandleIntent(Intent)
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    
    /**
     * @see #onHandleIntent(Intent)
     */
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sylario.indianlove.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.sylario.indianlove.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sylario.indianlove.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.sylario.indianlove.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.sylario.indianlove.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.sylario.indianlove.PlaylistManager.extra.TITLES_RES_ID";

	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.sylario.indianlove.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.sylario.indianlove.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.sylario.indianlove.PlaylistManager.extra.STATUS";

	/**
	 * Updates the service status to keep the last one retrievable in future instances through 
	 * a {@link SharedPreferences} file.
	 */
	private void setStatus(final PlaylistStatus status) {
		// The field is set first so broadcasts built afterwards from status carry the new value.
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		// Being static, the playlist outlives a single service instance for as long as the process
		// lives.
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	private void broadcastPlaylistSaved(final String filename) {
		Intent message = new Intent();

		message.setAction(BROADCAST_PLAYLIST_SAVED);
		message.addCategory(Intent.CATEGORY_DEFAULT);

		message.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(message);
	}

	/**
	 * @return True if an expansion operation is either ongoing or to be initiated. 
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context)==PlaylistStatus.EXPANDING);
	}

	/**
	 * @return True if a load or expand operation is either ongoing or to be initiated.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);
	}

	/**
	 * @return True if a save or expand operation is either ongoing or to be initiated.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
	}

	/**
	 * Creates the PlaylistManager. 
	 * 
	 * @see IntentService#IntentService(String)
	 */
	public PlaylistManager() {
		super(PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a CANCEL acts while an
		// earlier load or expand is still on the worker thread. The cancelled flag is never reset
		// in this instance.
		if (intent!=null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				// Cancel any ongoing operation.
				if (loader!=null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander!=null) {
					expander.cancel();
				}

				stopSelf();
			}
		}
		// The CANCEL intent still reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	private void saveStatus(final String key, final PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs!=null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, status.name());
				// commit() writes synchronously, so the status is stored before the caller's next
				// step or broadcast.
				edit.commit();    
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId) {
		Intent message = new Intent();

		message.setAction(BROADCAST_ERROR);
		message.addCategory(Intent.CATEGORY_DEFAULT);

		// The status tells receivers which operation failed and how.
		message.putExtra(EXTRA_STATUS, status.name());
		if (filename!=null) {
			message.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId!=null) {
			message.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(message);
	}

	/**
	 * Cancels any unfinished load or expand operation.
	 */
	@Override
	public void onDestroy() {
		// During a save, the loader field holds the saver made by savePlaylist, so it is not
		// cancelled here.
		if (!status.equals(PlaylistStatus.SAVING)) {
			if (loader!=null && (loader.state == Playlist.PlaylistLoader.LoadState.STARTED 
					|| loader.state == Playlist.PlaylistLoader.LoadState.RUNNING)) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		// The expander is cancelled whatever the status.
		if (expander!=null && (expander.state == Playlist.PlaylistExpander.ExpandState.STARTED 
				|| expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Executes the requested operation (load, expand, save or cancel).
	 * @see #ACTION_EXPAND
	 * @see #ACTION_LOAD
	 * @see #ACTION_SAVE
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// The intent can be null when the system restarts the service.
		if (intent==null) {
			return;
		}

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Stored before any check, so isLoadingOrExpanding reports true from here.
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The 24 h default applies only when the extra is absent. createLoadIntent passes 0 to
			// disable the age check.
			final long maxAgeMillis = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

			Playlist playlist = null;

			// A missing or empty filename fails before any loader is created.
			if (filename==null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			playlist = loadPlaylist(filename, maxAgeMillis);

			// A cancel wins over a loaded playlist. In that case currentPlaylist is not replaced,
			// though AudioService may already have been given the playlist.
			if (cancelled || (loader!=null && loader.isCancelled()) || (expander!=null&&expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// Send response broadcast.
			if (playlist!=null) {
				Intent message = new Intent();

				message.setAction(BROADCAST_PLAYLIST_LOADED);
				message.addCategory(Intent.CATEGORY_DEFAULT);

				// Set only on success, so a failed load keeps the previous playlist for EXPAND and
				// SAVE.
				currentPlaylist = playlist;

				message.putExtra(EXTRA_FILENAME, filename);
				message.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

				broadcastManager.sendBroadcast(message);
			}
			else {
				Intent message = new Intent();

				message.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				message.addCategory(Intent.CATEGORY_DEFAULT);

				// Receivers get STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the loader ended
				// FAILED without an exception.
				message.putExtra(EXTRA_STATUS, this.status.name());
				message.putExtra(EXTRA_FILENAME, filename);

				broadcastManager.sendBroadcast(message);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Expansion starts from the last loaded or expanded playlist. With none, it fails with
			// neither filename nor id.
			final Playlist input = currentPlaylist;

			Playlist output = null;

			if (input != null) {
				final String playlistId = input.id;

				// The set of resources to build the playlist with.
				
				// Resource ID of the string array of audio files.
				final int filesResId = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);
				// Resource ID of the string array of titles for each audio file.
				final int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				// Resource ID of the string array of descriptions, one for each audio file.
				final int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				// Resource ID of the string array of audio track types, one for each audio track.
				final int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);

				// The playlist is saved after expansion if requested and the filename is not empty.
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// A null filename passes this test. savePlaylist then rejects it with
				// ERROR_SAVING.
				final boolean saveAfterExpansion = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// Exit without creating an expander if the cancelled flag is set at this point.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, input.id);
					return;
				}
				else if (input != null) {
					// Obtain the resources used to build the playlist.
					final Resources r = getResources();
					if (r != null) {
						// Create an expander for the input playlist, reachable for cancellation.
						expander = new Playlist.PlaylistExpander(input.id, input.name);
						if (expander != null) {
							// Import playlist parameters and data.
							final String[] files = r.getStringArray(filesResId);
							final String[] titles = r.getStringArray(titlesResId);
							final String[] descriptions = r.getStringArray(descriptionsResId);
							final String[] trackTypes = r.getStringArray(trackTypesResId);

							// Metadata comes from the input playlist. Only the track data comes
							// from resources.
							expander.title = input.title;
							expander.author = input.author;
							expander.description = input.description;
							expander.artwork = 
									input.artwork;

							// Build the expanded playlist.
							output = 
									expander.setTrackData(
											files, 
											titles,
											descriptions, 
											trackTypes)
											.expand();
						}
					}
				}

				// A cancel during expand() is reported even if an output was built, and
				// currentPlaylist stays the input.
				if (expander!=null && expander.isCancelled()) {
					// The expansion was cancelled.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				// Fail if the output playlist is null.
				if (output!=null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(output);

					Intent message = new Intent();

					message.setAction(BROADCAST_PLAYLIST_EXPANDED);
					message.addCategory(Intent.CATEGORY_DEFAULT);

					// Later EXPAND and SAVE requests work on the expanded playlist.
					currentPlaylist = output;

					message.putExtra(EXTRA_PLAYLIST_ID, output.id);

					broadcastManager.sendBroadcast(message);

					// Receivers see EXPANDED first, then SAVED or an error. The stored status ends
					// as SAVED or ERROR_SAVING, not EXPANDED.
					if (saveAfterExpansion)
						savePlaylist(output, filename);
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
	}


	/**
	 * Writes p to filename. A null playlist or a null or empty filename gives ERROR_SAVING and an
	 * error broadcast.
	 */
	private void savePlaylist(final Playlist p, final String filename) {
		if (p==null || filename==null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Kept in the loader field, so a CANCEL during the save also sets its state to CANCELLED.
		loader = new Playlist.PlaylistLoader(p);
		if (loader==null) {
			return;
		}
		try {
			loader.save(this, filename);

			// Update service status.
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Reached only when save threw an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
}
