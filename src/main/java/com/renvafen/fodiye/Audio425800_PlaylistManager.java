/*
 * Runs playlist work as an IntentService: load, expand and save requests are handled one after
 * another on a single worker thread, while cancel requests are caught earlier on the main thread
 * in onStartCommand. Each step records a PlaylistStatus in a volatile field and in shared
 * preferences, so the static status helpers can read it from any context. Results go out as local
 * broadcasts and, for loads and expansions, to AudioService. The static loadedPlaylist links the
 * steps: a load or setLoadedPlaylist must come before an expand or a save can find a playlist to
 * work on.
 */
package com.renvafen.fodiye;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio425800_PlaylistManager extends IntentService
{
	//
	// Various intent actions and extras
	//
	static final String action = "com.renvafen.fodiye.Audio425800.PlaylistManager.action";
	/**
	 * Prefix of every result broadcast action below.
	 */
	static final String broadcastAction = "com.renvafen.fodiye.Audio425800.PlaylistManager.broadcast";

	/**
	 * Keys read from request intents and also written into result broadcasts; their prefix differs
	 * from the action prefix.
	 */
	static final String extraFilename = "com.renvafen.fodiye.PlaylistManager.extra.FILENAME";
	static final String extraPlaylistId = "com.renvafen.fodiye.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * A value of 0 or less turns off the age check; when the extra is absent, onHandleIntent uses
	 * one day.
	 */
	static final String extraMaxAgeMillisecs = "com.renvafen.fodiye.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String extraStatus = "com.renvafen.fodiye.PlaylistManager.extra.STATUS";
	/**
	 * Ids of string array resources read during an expand; an absent extra gives 0.
	 */
	static final String extraFilesResId = "com.renvafen.fodiye.PlaylistManager.extra.FILES_RES_ID";
	static final String extraTitlesResId = "com.renvafen.fodiye.PlaylistManager.extra.TITLES_RES_ID";
	static final String extraDescriptionsResId = "com.renvafen.fodiye.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String extraTrackTypesResId = "com.renvafen.fodiye.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Honoured only when the expand intent's filename is not an empty string.
	 */
	static final String extraSaveAfterExpanding = "com.renvafen.fodiye.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static final String actionLoad = action + ".LOAD";
	static final String actionCancel = action + ".CANCEL";
	static final String actionExpand = action + ".EXPAND";
	static final String actionSave = action + ".SAVE";

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
	 * them.
	 */
	public static final String broadcastPlaylistLoaded = broadcastAction + ".PLAYLIST_LOADED";
	public static final String broadcastPlaylistNotLoaded = broadcastAction + ".PLAYLIST_NOT_LOADED";
	public static final String broadcastPlaylistExpanded = broadcastAction + ".PLAYLIST_EXPANDED";
	public static final String broadcastPlaylistSaved = broadcastAction + ".PLAYLIST_SAVED";
	public static final String broadcastError = broadcastAction + ".ERROR";
	
	/**
	 * Name of the preferences file; it holds a single key, the status name.
	 */
	private static final String prefsFile = "com.renvafen.fodiye.Audio425800.PlaylistManager";
	private static final String prefSuffixStatus = "STATUS";

	/**
	 * Volatile because the main thread reads it in onDestroy while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The loader of the current load or save, kept in a field so onStartCommand and onDestroy can
	 * mark it CANCELLED.
	 */
	private volatile Playlist.Loader playlistLoader;
	/**
	 * This class only ever sets it to true, so once a cancel arrives, later intents sent to the
	 * same service instance also see it.
	 */
	private volatile boolean cancelled;

	private volatile Playlist.Expander playlistExpander;

	private LocalBroadcastManager broadcaster;

	/**
	 * Static, so it outlives each service instance; load and expand successes and
	 * setLoadedPlaylist write it, expand and save read it.
	 */
	private static Playlist loadedPlaylist;

	/** The running service, for isRunning. */
	private static Audio425800_PlaylistManager instance;
	
	//
	// Constructor
	//
	public Audio425800_PlaylistManager()
	{
		// Names the worker thread that runs onHandleIntent.
		super("Audio425800_PlaylistManager");
	}

	//
	// Builds an intent that loads the playlist from the given file, regardless of its age
	//
	static Intent createLoadIntent(
			Context context, 
			String filename)
	{
		// Explicit intent aimed at this service with the load action.
		final Intent i = new Intent(Audio425800_PlaylistManager.actionLoad, null, context, Audio425800_PlaylistManager.class);
		i.putExtra(extraFilename, filename);
		// A max age of 0 skips the age check in loadPlaylist, so a saved copy of any age is
		// accepted.
		i.putExtra(extraMaxAgeMillisecs, 0L);
		return i;
	}

	//
	// Loads a playlist if the file can be read, the loader was not cancelled and the data is recent enough
	//
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist result = null;
		// A new loader on each call, stored in the field so a cancel arriving on the main thread
		// can reach it.
		playlistLoader = new Playlist.Loader();
		if (playlistLoader != null)
		{
			try
			{
				// Taken before reading, so the age is measured from the moment the load started.
				final long msStart = System.currentTimeMillis();

				//
				// Read the playlist data from the given file
				//
				playlistLoader.load(this, filename);
				//
				// Stop if the loader was cancelled or failed
				//
				if (playlistLoader.isCancelled() || (playlistLoader.state == Playlist.Loader.State.FAILED))
				{
					// Returns with no status change, so the status is still the one onHandleIntent
					// set before the call.
					return null;
				}
				//
				// Is the loaded copy older than allowed?
				//
				final long ageMillisecs = msStart - playlistLoader.timestampMillis;
				// Example: max age one day (86,400,000 ms) and a copy saved 25 hours earlier gives
				// an age of 90,000,000 ms, which is STALE; a timestamp later than the start gives
				// a negative age and is also STALE.
				if ((maxAgeMillisecs > 0) && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs)))
				{
					//
					// If so, mark it as stale
					//
					this.setStatus(PlaylistStatus.STALE);
					// The null result makes onHandleIntent send the not-loaded broadcast with
					// status STALE.
					return null;
				}
				//
				// The copy of the playlist is fresh. Build the playlist from our loader
				//
				result = new Playlist(playlistLoader, this);
				//
				// If we are here, that means everything went correctly, and we can go set the status to mark success
				//
				this.setStatus(PlaylistStatus.FRESH);
				//
				// Hand the loaded playlist to the audio service
				//
				AudioService.playlistLoaded(result);

			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a kind of IOException, so this catch must come before
				// the next one.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(prefsFile, MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(prefSuffixStatus))
		{
			// The stored text is a name that setStatus wrote earlier; the default is never used
			// because contains was checked first.
			status = PlaylistStatus.valueOf(prefs.getString(prefSuffixStatus, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix()
	{
		// Matches the start of every action and broadcast name above, but not the extra keys,
		// which use a different prefix.
		return "com.renvafen.fodiye.Audio425800.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist playlist)
	{
		// Lets other code supply the playlist that a later expand or save works on, without
		// running a load first.
		Audio425800_PlaylistManager.loadedPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null or empty filename or a missing playlist ends here with ERROR_SAVING and an error
		// broadcast that carries the filename, even when it is null.
		if ((playlist == null) || (filename == null) || "".equals(filename))
		{
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		}
		this.setStatus(PlaylistStatus.SAVING);
		// Wraps the playlist for writing; onDestroy leaves this loader alone while the status is
		// SAVING.
		this.playlistLoader = new Playlist.Loader(playlist);
		if (playlistLoader == null)
		{
			return;
		}
		
		try
		{
			playlistLoader.state = Playlist.Loader.State.SAVING;
			
			DataOutputStream os = null;
			try
			{
				// openFileOutput writes into the app's private files directory and replaces any
				// existing file with that name.
				os = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(filename, MODE_PRIVATE)));
				playlistLoader.write(os);
				playlistLoader.state = Playlist.Loader.State.SAVED;
			}
			catch (IOException e)
			{
				playlistLoader.state = Playlist.Loader.State.FAILED;
				// Rethrown so the outer catch sets the status and sends the error broadcast in one
				// place.
				throw e;
			}
			finally
			{
				if (os != null)
				{
					try
					{
						// Runs on both paths. An exception from flush or close replaces any
						// exception thrown by the write; close runs even when flush fails.
						os.flush();
					}
					finally
					{
						os.close();
					}
				}
			}

		}
		catch (IOException e)
		{
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		}
		// Reached only after write, flush and close all finished without an exception.
		this.setStatus(PlaylistStatus.SAVED);
		//
		// Broadcast the filename that the playlist was saved to
		//
		final Intent intent = new Intent();
		intent.setAction(broadcastPlaylistSaved);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(extraFilename, filename);
		// broadcaster is set in onCreate, which runs before any onHandleIntent call.
		broadcaster.sendBroadcast(intent);
	}

	private void setStatus(PlaylistStatus status)
	{
		// The field is set first because broadcastError reads it for its status extra.
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(prefsFile, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(prefSuffixStatus, status.name());
				// commit writes synchronously, so getStatus called from elsewhere sees the new
				// value once this returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(broadcastError);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status just before calling this, so the extra names the failure.
		intent.putExtra(extraStatus, status.name());
		if (filename != null)
		{
			intent.putExtra(extraFilename, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(extraPlaylistId, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist()
	{
		return Audio425800_PlaylistManager.loadedPlaylist;
	}

	/**
	 * Reads the persisted status, so these helpers need no running service, but they may return a
	 * status left behind by an earlier run.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading because an expand delivers a playlist.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts too, because an expand can end with a save.
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isRunning(ContextWrapper context)
	{
		// Busy while the service exists and loads or expands: only those deliver a playlist. A
		// status left in preferences by an ended process doesn't count.
		return (instance != null) && isLoading(context);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Read by isRunning; cleared again in onDestroy.
		instance = this;
		//
		// Local broadcasts report the results to the rest of the app
		//
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While the status is SAVING the loader is not marked, so a write in progress keeps its
		// own state.
		if ((this.status != PlaylistStatus.SAVING) && (playlistLoader != null) &&
			((playlistLoader.state == Playlist.Loader.State.LOADING) || (playlistLoader.state == Playlist.Loader.State.SAVING)))
		{
			playlistLoader.state = Playlist.Loader.State.CANCELLED;
		}
		// Only a queued or running expander is cancelled.
		if ((playlistExpander != null) && 
			((playlistExpander.state == Playlist.Expander.State.QUEUED) || (playlistExpander.state == Playlist.Expander.State.RUNNING)))
		{
			playlistExpander.cancel();
		}
		// Cleared only if the static still points to this instance.
		if (instance == this)
		{
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		Playlist playlist;
		if (intent != null)
		{
			final String intentAction = intent.getAction();

			if (actionLoad.equals(intentAction))
			{
				// Persisted first, so isLoading and isRunning report the load while it runs.
				this.setStatus(PlaylistStatus.LOADING);
				playlist = null;

				final String filename = intent.getStringExtra(Audio425800_PlaylistManager.extraFilename);
				//
				// We have to be able to specify the maximum age in case the calling object doesn't want its playlist to be 
				// older than a certain value (one day by default)
				//
				final long maxAgeMillisecs = intent.getLongExtra(extraMaxAgeMillisecs, DateUtils.DAY_IN_MILLIS);

				if ((filename != null) && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAgeMillisecs);
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				//
				// If we returned with no playlist loaded due to the service being stopped, then we set the status as expected and
				// report the cancellation
				//
				if (cancelled || 
					(playlistLoader != null && playlistLoader.isCancelled()) || 
					(playlistExpander != null && playlistExpander.isCancelled()))
				{
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					playlist = null;
					this.broadcastError(filename, null);
				}
				else if (playlist != null)
				{
					final Intent broadcast = new Intent();
					broadcast.setAction(broadcastPlaylistLoaded);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast so that receivers calling getLoadedPlaylist already
					// see it.
					loadedPlaylist = playlist;
					broadcast.putExtra(extraFilename, filename);
					broadcast.putExtra(extraPlaylistId, playlist.id);
					broadcaster.sendBroadcast(broadcast);
				}
				else
				{
					final Intent broadcast = new Intent();
					broadcast.setAction(broadcastPlaylistNotLoaded);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcast.putExtra(extraStatus, status.name());
					broadcast.putExtra(extraFilename, filename);
					broadcaster.sendBroadcast(broadcast);
					
				}
			}
			else if (actionExpand.equals(intentAction))
			{
				this.setStatus(PlaylistStatus.EXPANDING);
				playlist = null;
				// The base comes from an earlier load or from setLoadedPlaylist.
				final Playlist basePlaylist = Audio425800_PlaylistManager.loadedPlaylist;
				if (basePlaylist == null)
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				final String playlistId = basePlaylist.id;
				final int filesResId = intent.getIntExtra(extraFilesResId, 0);
				final int titlesResId = intent.getIntExtra(extraTitlesResId, 0);
				final int descriptionsResId = intent.getIntExtra(extraDescriptionsResId, 0);
				final int trackTypesResId = intent.getIntExtra(extraTrackTypesResId, 0);
				final String filename = intent.getStringExtra(extraFilename);
				// A null filename passes this test, then savePlaylist rejects it with
				// ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) &&
					intent.getBooleanExtra(Audio425800_PlaylistManager.extraSaveAfterExpanding, false);

				// A cancel received earlier stops the expand before any resources are read.
				if (cancelled)
				{
					playlist = null;
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);

				}
				else if (basePlaylist != null)
				{
					final Resources res = this.getResources();
					if (res != null)
					{
						// The new expander takes the base playlist's id and name; its other
						// metadata is copied below.
						playlistExpander = new Playlist.Expander(basePlaylist.id, basePlaylist.name);
						if (playlistExpander != null)
						{
							// The four arrays are read and passed to addTracks in the same order
							// as the resource ids.
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);
							playlistExpander.author = basePlaylist.author;
							playlistExpander.imageName = basePlaylist.imageName;
							playlistExpander.summary = basePlaylist.summary;
							playlistExpander.category = basePlaylist.category;

							playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				//
				// If we returned with no playlist expanded due to the service being stopped, then we set the status as expected and
				// report the cancellation
				//
				if ((playlistExpander != null) && (playlistExpander.isCancelled()))
				{
					// Checked before the result, so a cancelled expander drops even a playlist
					// that was built.
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					playlist = null;
					this.broadcastError(null, playlistId);
				}
				else if (playlist != null)
				{
					this.setStatus(PlaylistStatus.EXPANDED);
					//
					// Hand the playlist that was expanded to the audio service
					//
					AudioService.playlistExpanded(playlist);
					final Intent broadcast = new Intent();
					broadcast.setAction(broadcastPlaylistExpanded);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaces the base playlist, so a later save or expand uses the expanded one.
					loadedPlaylist = playlist;
					broadcast.putExtra(extraPlaylistId, playlist.id);
					broadcaster.sendBroadcast(broadcast);
					if (saveAfterExpanding)
					{
						// Runs in the same intent after the expanded broadcast, so the saved
						// broadcast or error comes second.
						this.savePlaylist(playlist, filename);
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
				}
			}
			else if (actionSave.equals(intentAction))
			{
				this.setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(extraFilename);

				// Saves whatever loadedPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				this.savePlaylist(Audio425800_PlaylistManager.loadedPlaylist, filename);
			}
			else if (actionCancel.equals(intentAction))
			{

			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a cancel can act while
		// onHandleIntent is busy with an earlier intent.
		if (intent != null)
		{
			final String intentAction = intent.getAction();
			if (actionCancel.equals(intentAction))
			{
				cancelled = true;

				if (playlistLoader != null)
				{
					playlistLoader.state = Playlist.Loader.State.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				// The service is stopped after marking the loader and expander; onDestroy then
				// runs its own cancel checks.
				stopSelf();
			}
		}
		// The superclass still queues the cancel intent, which then reaches onHandleIntent after
		// earlier intents.
		return super.onStartCommand(intent, flags, startId);
	}
}
