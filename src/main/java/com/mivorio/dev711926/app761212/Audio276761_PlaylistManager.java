/*
 * Runs playlist load, expand and save requests as an IntentService, which handles one intent at a
 * time on its worker thread and reports each outcome as a broadcast. A LOAD reads a file through a
 * PlaylistFileTask and keeps the playlist only when its timestamp is recent enough. An EXPAND
 * builds a new playlist from four resource string arrays, copies creator details from the current
 * playlist and may then save the result. A SAVE writes the current playlist. The working playlist
 * lives in a static field shared by every instance, while progress is mirrored to private
 * SharedPreferences so the static helpers can read it from any context; a CANCEL intent is
 * intercepted in onStartCommand as soon as it arrives.
 */
package com.mivorio.dev711926.app761212;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio276761_PlaylistManager extends IntentService 
{
	
	/**
	 * Within this class it is replaced only after a successful load or expand, so a failed request
	 * leaves the previous playlist in place.
	 */
	private static Playlist currentPlaylist = null; // Current working playlist

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Set by a CANCEL in onStartCommand and not cleared in this class, so once set it makes later
	 * LOAD and EXPAND requests in this instance report cancellation.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Volatile because onStartCommand and onDestroy reach these tasks from the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistFileTask fileTask = null;
	private volatile Playlist.PlaylistExpandTask playlistExpander = null;

	// Attribute keeps track of state
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Does this service think it is loading a playlist?
	 */
	static boolean isLoading(ContextWrapper context)
	{
		// Reads the persisted status rather than an instance field, so it works without a
		// reference to a running service; EXPANDING counts as loading.
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Does this service think it is saving a playlist?
	 */
	static boolean isSaving(ContextWrapper context)
	{
		// EXPANDING also counts as saving because an EXPAND request can finish by saving its
		// result.
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static PlaylistStatus getStatus(ContextWrapper context) 
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		// Same preference file and key that setStatus writes; if the key is absent, the result
		// stays UNKNOWN.
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev711926.app761212.Audio276761.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	public Audio276761_PlaylistManager() {
		super("Audio276761_PlaylistManager");
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		
	}
	
	/*
	 * Cleanup. Must cleanup any running tasks!
	 */
	@Override
	public void onDestroy()
	{
		// A save in progress is not interrupted
		if (status != PlaylistStatus.SAVING && fileTask != null && (fileTask.isRunning() || fileTask.isPending())) {
			// Marks the task cancelled by setting its state directly; a SAVING status is excluded
			// by the test above, so a write in progress can finish.
			fileTask.state = Playlist.PlaylistFileTask.FileTaskState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev711926.app761212.Audio276761.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.mivorio.dev711926.app761212.PlaylistManager.extra.FILENAME");
				// The default maximum age is a day.
				final long maxAge = intent.getLongExtra("com.mivorio.dev711926.app761212.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				
				// A null or empty filename skips loading and is reported as ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					
					// Cancellation wins over the load outcome: even a playlist that was read is
					// dropped and reported as CANCELLED_LOADING.
					if (cancelled || fileTask != null && fileTask.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						
					} else if (playlist == null) {
						// Broadcast playlist was not loaded
						Intent playlistIntent = new Intent();
						playlistIntent.setAction("com.mivorio.dev711926.app761212.Audio276761.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status left by loadPlaylist, such as STALE, NOT_FOUND or
						// ERROR_LOADING, tells receivers why nothing was loaded.
						playlistIntent.putExtra("com.mivorio.dev711926.app761212.PlaylistManager.extra.STATUS", status.name());
						playlistIntent.putExtra("com.mivorio.dev711926.app761212.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(playlistIntent);
						
					} else {
	    				// Broadcast playlist was loaded
						if (playlist != null) {
	    					Intent playlistIntent = new Intent();
	    					playlistIntent.setAction("com.mivorio.dev711926.app761212.Audio276761.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    					playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    					
	    					// Published before the broadcast goes out, so receivers can fetch it
	    					// with getCurrentPlaylist.
	    					setCurrentPlaylist(playlist);
	    					
	    					playlistIntent.putExtra("com.mivorio.dev711926.app761212.PlaylistManager.extra.FILENAME", filename);
	    					
	    					sendBroadcast(playlistIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev711926.app761212.Audio276761.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist playlist = getCurrentPlaylist();
				
				if (playlist != null) {
					String playlistId = playlist.id;
					Playlist expandedPlaylist = null;
					
					// Parse parameters
					String saveAfterExpandingAs = null;
					boolean saveAfterExpanding = false;
					// A missing resource id extra defaults to 0, so the caller must supply the ids
					// of real string-array resources for all four.
					final int filesResId = intent.getIntExtra("com.mivorio.dev711926.app761212.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev711926.app761212.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descrsResId = intent.getIntExtra("com.mivorio.dev711926.app761212.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int ttypesResId = intent.getIntExtra("com.mivorio.dev711926.app761212.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					saveAfterExpandingAs = intent.getStringExtra("com.mivorio.dev711926.app761212.PlaylistManager.extra.FILENAME");
					// A null filename also passes this test, so the save flag is still read;
					// savePlaylist then reports ERROR_SAVING for the null name.
					if (!"".equals(saveAfterExpandingAs)) {
						saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev711926.app761212.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					
					/*
					 * 1. Expand
					 * 2. Save only if asked after expanding
					 */
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						
						Resources resources = getResources();
						if (resources != null) {
							
							// Create new instance of playlist task
							playlistExpander = new Playlist.PlaylistExpandTask(playlist.id, playlist.title);
							if (playlistExpander != null) {
								
								// Read the track arrays from resources
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descrs = resources.getStringArray(descrsResId);
								String[] ttypes = resources.getStringArray(ttypesResId);
		
								// Copy creator info from current playlist to expanding one
								playlistExpander.creator = playlist.creator;
								playlistExpander.creatorUrl = playlist.creatorUrl;
								playlistExpander.creatorDescription = playlist.creatorDescription;
								playlistExpander.creatorImageUrl = playlist.creatorImageUrl;
								
								// expand returns the task, and getPlaylist takes the new playlist
								// from it; the four arrays are passed in files, titles,
								// descriptions, types order.
								expandedPlaylist = playlistExpander.expand(files, titles, descrs, ttypes).getPlaylist();
							}
						}
					}
					// Checked after expand returns, since a CANCEL handled in onStartCommand can
					// stop the expander while it runs.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
	    				// Broadcast playlist was expanded
						if (expandedPlaylist != null) {
	    					Intent playlistIntent = new Intent();
	    					playlistIntent.setAction("com.mivorio.dev711926.app761212.Audio276761.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    					playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    					
	    					setCurrentPlaylist(expandedPlaylist);
	    					
	    					playlistIntent.putExtra("com.mivorio.dev711926.app761212.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
	    					sendBroadcast(playlistIntent);
						}
						
						// Saving starts after the EXPANDED broadcast, so receivers get that first
						// and a PLAYLIST_SAVED or ERROR broadcast later.
						if (saveAfterExpanding) {
							this.savePlaylist(expandedPlaylist, saveAfterExpandingAs);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if ("com.mivorio.dev711926.app761212.Audio276761.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever playlist is current; with no current playlist or no filename,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.mivorio.dev711926.app761212.PlaylistManager.extra.FILENAME"));

			} else if ("com.mivorio.dev711926.app761212.Audio276761.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	/*
	 * Handles cancel requests immediately, before queued intents are processed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{		
		if (intent != null) {
			if ("com.mivorio.dev711926.app761212.Audio276761.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				// Runs on the main thread as the intent arrives, so it can reach the running task
				// while onHandleIntent is still busy with an earlier intent.
				cancelled = true;
				
				// Stop any ongoing action
				if (fileTask != null) {
					fileTask.state = Playlist.PlaylistFileTask.FileTaskState.CANCELLED;
				}
				
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				
				// Stop service to get rid of pending tasks
				stopSelf();
			} 
		}
		// The CANCEL intent is still queued by the superclass, and onHandleIntent takes no action
		// for it.
		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(Playlist playlist, String filename) 
	{
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so onStartCommand and onDestroy can reach it while the write runs.
			fileTask = new Playlist.PlaylistFileTask(playlist);
			
			if (fileTask != null) {
				try {
					fileTask.save(this, filename);
					
					// Reached only if save returns without throwing IOException.
					setStatus(PlaylistStatus.SAVED);
					
    				Intent playlistIntent = new Intent();
    				playlistIntent.setAction("com.mivorio.dev711926.app761212.Audio276761.PlaylistManager.broadcast.PLAYLIST_SAVED");
    				playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
    				playlistIntent.putExtra("com.mivorio.dev711926.app761212.PlaylistManager.extra.FILENAME", filename);
    				sendBroadcast(playlistIntent);
					
				} catch (IOException e) {
					
					e.printStackTrace();
					
					setStatus(PlaylistStatus.ERROR_SAVING);
					
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Sends a single ERROR broadcast carrying the current status name; the filename and playlist
	 * id are added only when non-null, so receivers must cope with either being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent playlistIntent = new Intent();
		playlistIntent.setAction("com.mivorio.dev711926.app761212.Audio276761.PlaylistManager.broadcast.ERROR");
		playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistIntent.putExtra("com.mivorio.dev711926.app761212.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			playlistIntent.putExtra("com.mivorio.dev711926.app761212.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			playlistIntent.putExtra("com.mivorio.dev711926.app761212.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		sendBroadcast(playlistIntent);
	}

	private Playlist loadPlaylist(String filename, long maxAge) 
	{
		Playlist result = null;
		fileTask = new Playlist.PlaylistFileTask();
		
		if (fileTask != null) {
			try {
				// The clock is read before loading, so the time spent reading the file does not
				// count toward the file's age.
				long now = System.currentTimeMillis();
				fileTask.load(this, filename);
				
				if (!fileTask.isCancelled() &&!fileTask.isFailed()) {
					
					long diff = now - fileTask.timestamp;
					// A maxAge of zero or less turns the age check off. With the default of one
					// day, 86,400,000 ms, a file stamped two days earlier gives a diff of
					// 172,800,000 and is STALE; a timestamp in the future gives a negative diff
					// and is also STALE.
					if (maxAge > 0 && (diff < 0 || diff > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						
					} else {
						// OK, recent enough.
						result = fileTask.readPlaylist(this);
						// FRESH is set even if readPlaylist returned null, and onHandleIntent then
						// reports that null as PLAYLIST_NOT_LOADED.
						setStatus(PlaylistStatus.FRESH);
							
					}
				} else if (fileTask.isFailed()) {
					// A cancelled task falls through with no status change and stays at LOADING;
					// onHandleIntent then reports it through its own cancellation check.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND rather than as a general loading error.
				setStatus(PlaylistStatus.NOT_FOUND);
			
			} catch (IOException e) {				
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
				
			}
		}

		return result;
	}
	
	private void setStatus(PlaylistStatus statusAttr) 
	{
		// The field is updated first so broadcasts built afterwards carry this status; commit
		// writes synchronously, so a getStatus call made right after sees the new value.
		status = statusAttr;
		
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev711926.app761212.Audio276761.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
		
	}

}
