/*
 * Loads, expands and saves playlists on the service's worker thread, one queued intent at a time,
 * and reports each outcome as a local broadcast. Callers start it with action intents such as the
 * one from createLoadIntent. A LOAD or EXPAND leaves its result in the static currentPlaylist,
 * which a later EXPAND or SAVE reads, so loading, or setCurrentPlaylist, has to come before those
 * two. Every status change is also written to shared preferences, so other components can poll
 * progress through readStatus and the is… helpers. A CANCEL intent is acted on in onStartCommand
 * on the main thread rather than in the queue.
 */
package com.valleno.raadkurdi;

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
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results as local broadcasts.
 */
public class Audioplayer_1592138860_149d732697_PlaylistManager extends IntentService {

	private static final String ACTION_LOAD = "com.valleno.raadkurdi.Audioplayer_1592138860_149d732697.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.valleno.raadkurdi.Audioplayer_1592138860_149d732697.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.valleno.raadkurdi.Audioplayer_1592138860_149d732697.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.valleno.raadkurdi.Audioplayer_1592138860_149d732697.PlaylistManager.action.CANCEL";
	
	private static final String ACTION_PLAYLIST_LOADED = "com.valleno.raadkurdi.Audioplayer_1592138860_149d732697.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.valleno.raadkurdi.Audioplayer_1592138860_149d732697.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = "com.valleno.raadkurdi.Audioplayer_1592138860_149d732697.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.valleno.raadkurdi.Audioplayer_1592138860_149d732697.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String ACTION_ERROR = "com.valleno.raadkurdi.Audioplayer_1592138860_149d732697.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.valleno.raadkurdi.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE = "com.valleno.raadkurdi.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.valleno.raadkurdi.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.valleno.raadkurdi.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valleno.raadkurdi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.valleno.raadkurdi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valleno.raadkurdi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.valleno.raadkurdi.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.valleno.raadkurdi.PlaylistManager.extra.PLAYLIST_ID";

	private static final String NAME = "com.valleno.raadkurdi.Audioplayer_1592138860_149d732697.PlaylistManager";

	/**
	 * Used only when a LOAD intent has no max-age extra; createLoadIntent always puts 0, which
	 * turns the age check in loadPlaylist off.
	 */
	private static final long DEFAULT_MAX_AGE_MILLIS = 1000L * 60 * 60 * 24;// one day
																		// by
																		// default

	private volatile Playlist.PlaylistLoader playlistStore;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
	 * objects while onHandleIntent may still be using them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Kept in memory for the broadcasts and mirrored to preferences by setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives this service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only by a CANCEL in onStartCommand; nothing in this class sets it back to false.
	 */
	private volatile boolean cancelled;

	public Audioplayer_1592138860_149d732697_PlaylistManager() {
		super("Audioplayer_1592138860_149d732697_PlaylistManager");
	}

	/**
	 * A max age of 0 means any stored copy is accepted, however old.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1592138860_149d732697_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	public static String getPrefix() {
		return NAME + ".";
	}

	/**
	 * Reads the value that setStatus writes under "STATUS". setStatus always stores an enum
	 * constant's name, so valueOf finds a match; if the key is absent, the result is UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = c.getSharedPreferences(NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A store that is saving is left alone, so a write that has started is not marked
		// cancelled on teardown.
		if (status != PlaylistStatus.SAVING && playlistStore != null) {
			if (playlistStore.IsLoading() || playlistStore.IsTransforming()) {
				playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.IsExpanding() || playlistExpander.IsFinished()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE_MILLIS);
				// An empty or missing name fails at once with ERROR_LOADING, before any storage is
				// touched.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
				// Any of the three cancellation flags turns the result into CANCELLED_LOADING,
				// even if a playlist was read.
				if (cancelled || playlistStore != null && playlistStore.IsCancellationPending()
						|| playlistExpander != null && playlistExpander.IsCancellationPending()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (loadedPlaylist != null) {

					if (loadedPlaylist != null) {
						final Intent broadCastIntent = new Intent();
						broadCastIntent.setAction(ACTION_PLAYLIST_LOADED);
						broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast, so a receiver that calls getCurrentPlaylist
						// already sees the new playlist.
						currentPlaylist = loadedPlaylist;
						broadCastIntent.putExtra(EXTRA_FILENAME, filename);
						broadCastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcastManager.sendBroadcast(broadCastIntent);
					}
				} else {
					final Intent broadCastIntent = new Intent();
					broadCastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status loadPlaylist left behind, such as STALE or NOT_FOUND, so
					// receivers can tell why nothing was loaded.
					broadCastIntent.putExtra(EXTRA_STATUS, status.name());
					broadCastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadCastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist pl = currentPlaylist;
				// Expansion works on the playlist from an earlier LOAD or from setCurrentPlaylist;
				// without one it ends as ERROR_EXPANDING.
				if (pl == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// The ids default to 0 when absent, and getStringArray(0) throws
				// Resources.NotFoundException, so callers must supply all four arrays.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// "".equals(null) is false, so a missing filename with the save flag set still
				// gives saveFile true; savePlaylist then rejects it and reports ERROR_SAVING.
				boolean saveFile = !("".equals(filename))
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, pl.id);
					return;
				} else if (pl != null) {
					final Resources res = getResources();
					if (res != null) {
						// Stored in the field before expanding, so a CANCEL or onDestroy on the
						// main thread can reach this expander.
						playlistExpander = new Playlist.PlaylistExpander(pl.id, pl.title);
						if (playlistExpander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							playlistExpander.description = pl.description;
							playlistExpander.imageUrl = pl.imageUrl;
							playlistExpander.author = pl.author;
							playlistExpander.link = pl.link;
							expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).toPlaylist();
						}
					}
				}

				// Checked after expand returns, so a cancel that arrived during expansion throws
				// away the result.
				if (playlistExpander != null && playlistExpander.IsCancellationPending()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, pl.id);
					return;
				}

				if (expandedPlaylist != null) {

					setStatus(PlaylistStatus.EXPANDED);
					// Called with the expanded playlist, before currentPlaylist is replaced.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						final Intent broadCastIntent = new Intent();
						broadCastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadCastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadCastIntent);
					}
					// Saving changes status again, to SAVED or ERROR_SAVING, so EXPANDED does not
					// remain the final status.
					if (saveFile) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, pl.id);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist pl = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Saves whatever currentPlaylist holds now; a null playlist or filename ends as
				// ERROR_SAVING.
				savePlaylist(pl, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Either broadcasts PLAYLIST_SAVED with status SAVED, or broadcasts ERROR with status
	 * ERROR_SAVING and the filename.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		boolean error = false;
		if (pl == null || filename == null || "".equals(filename)) {
			error = true;
		} else {
			setStatus(PlaylistStatus.SAVING);
			boolean success = false;
			// Replaces playlistStore, so later cancel requests target this save, and the SAVING
			// status keeps onDestroy from marking it cancelled.
			playlistStore = new Playlist.PlaylistLoader(pl);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.putInStorage(this, filename);
				success = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (success) {
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} else {
				error = true;
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The extras always carry the current status name, which tells receivers whether loading,
	 * expanding, saving or a cancel failed; the filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Returns the playlist only when it was read fully, was not cancelled and is fresh enough;
	 * otherwise it returns null and records the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlistLoaded = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore == null) {
			return playlistLoaded;
		}
		try {
			// Taken before the read, so the age is measured from when the load began.
			long now = System.currentTimeMillis();
			playlistStore.getFromStorage(this, filename);
			if (!playlistStore.IsCancellationPending() && !playlistStore.IsIncomplete()) {

				long playlistAge = now - playlistStore.playlistXmlLastModifiedMs;
				// A negative age, from a modification time in the future, counts as stale.
				// Example: with a one-day limit of 86,400,000 ms, a file written 25 hours ago is
				// 90,000,000 ms old, so the result is STALE and null.
				if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return playlistLoaded;
				} else {
					playlistLoaded = playlistStore.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// Called before onHandleIntent assigns currentPlaylist.
					AudioService.onPlaylistLoaded(playlistLoaded);
				}
			} else if (!playlistStore.IsCancellationPending()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlistLoaded;
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", this.status);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus made after setStatus returns sees
				// the new value.
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These reflect only the last status written by setStatus, not whether a service is actually
	 * running.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus st = readStatus(cw);
		return st == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus st = readStatus(cw);
		return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus st = readStatus(cw);
		return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by super and later reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
