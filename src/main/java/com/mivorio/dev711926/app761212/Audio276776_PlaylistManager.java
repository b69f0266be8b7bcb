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

// -----------------------------------------------------------------------------------------
// IntentService to load/expand/save playlists.
// -----------------------------------------------------------------------------------------
public class Audio276776_PlaylistManager extends IntentService 
{
	// -------------------------------------------------------------------------------------
	// Member variables and methods.
	// -------------------------------------------------------------------------------------
	private volatile Playlist.PlaylistFileTask 	fileTask;					// task to load/save file
	private volatile Playlist.PlaylistExpandTask expandTask;				// task to expand filenames
	private volatile boolean			cancelled;							// are we cancelled since last task ran?
	private volatile PlaylistStatus		status = PlaylistStatus.UNKNOWN;	// current status of playlist
	/**
	 * This is static so the playlist outlives each service instance. The IntentService stops
	 * itself once its queue is empty, and the next instance still finds the playlist here.
	 */
	private static Playlist				currentPlaylist;					// current playlist loaded/expanded

	// -------------------------------------------------------------------------------------
	// Constructor
	// -------------------------------------------------------------------------------------
	public Audio276776_PlaylistManager()
	{
		// This name is used for the worker thread that runs onHandleIntent.
		super("Audio276776_PlaylistManager");
	}

	// -------------------------------------------------------------------------------------
	// Get current playlist
	// -------------------------------------------------------------------------------------
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	// -------------------------------------------------------------------------------------
	// Load the specified playlist file
	// -------------------------------------------------------------------------------------
	private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
		Playlist newPlaylist = null;
		
		// Initialise state for loading from file
		fileTask = new Playlist.PlaylistFileTask();

		if (fileTask == null)
		{
			return null;
		}
		
		try
		{
			// Remember current time then load the specified file
			long currentTime = System.currentTimeMillis();

			fileTask.load(this, fileName);
			
			// If something went wrong abort
			if ((fileTask.isCancelled()) || (fileTask.isFailed()))
			{
				if (fileTask.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}

			// See if the playlist file is too old to load
			long fileAge = currentTime - fileTask.timestamp;
			
			// A maxAgeMillis of zero or less turns the age check off. A modification time in the
			// future (fileAge below zero) also counts as stale. With the default of 86400000 ms
			// (24 h), a file modified 25 hours ago is STALE and yields no playlist.
			if ((maxAgeMillis >0) && ((fileAge < 0) || (fileAge > maxAgeMillis)))
			{
				// The file is too old
	    		setStatus(PlaylistStatus.STALE);
			}
			else
			{
				// The file is fresh - load it and indicate success
				newPlaylist = fileTask.readPlaylist(this);
	    		setStatus(PlaylistStatus.FRESH);
			}
		}
		catch (FileNotFoundException e)
    	{
    		// The file could not be loaded because it did not exist
    		setStatus(PlaylistStatus.NOT_FOUND);
    	}
    	catch (IOException e)
    	{
    		e.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_LOADING);
    	}

		// Return playlist built from file data
		return newPlaylist;
	}

	// -------------------------------------------------------------------------------------
	// Get the playlist status last saved in shared preferences
	// -------------------------------------------------------------------------------------
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		// Default is status unknown
		PlaylistStatus 	 status 	= PlaylistStatus.UNKNOWN;
		// This preferences name must match the one used in setStatus, or status reads and writes
		// go to different files.
		SharedPreferences prefs 	= context.getSharedPreferences("com.mivorio.dev711926.app761212.Audio276776.PlaylistManager", Context.MODE_PRIVATE);
		// If the key is absent, the status stays UNKNOWN without reading a default.
		if ((prefs != null) && prefs.contains("STATUS"))
		{
			// valueOf throws IllegalArgumentException if the stored text is not a current constant
			// name. Renaming a PlaylistStatus constant breaks reading a value stored under the old
			// name.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	// -------------------------------------------------------------------------------------
	// Set current playlist
	// -------------------------------------------------------------------------------------
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	// -------------------------------------------------------------------------------------
	// Save the current playlist
	// -------------------------------------------------------------------------------------
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Make sure we've got a non-blank filename
		if ((null == playlist) || (null == filename) || ("".equals(filename)))
		{
    		setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		    return;
		}

		// Setting SAVING before the file task exists keeps onDestroy from cancelling the write
		// part way through.
		setStatus(PlaylistStatus.SAVING);

		// Try to save the playlist
		fileTask = new Playlist.PlaylistFileTask(playlist);
		
		if (fileTask == null)
		{
		    return;
		}
		
		try
		{
			fileTask.save(this, filename);
    		setStatus(PlaylistStatus.SAVED);
    		Intent broadcast = new Intent();
			broadcast.setAction("com.mivorio.dev711926.app761212.Audio276776.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	
			// Include the file name in broadcast
			broadcast.putExtra("com.mivorio.dev711926.app761212.PlaylistManager.extra.FILENAME", filename);
		
			// Broadcast the intent
			sendBroadcast(broadcast);
		}
		catch (IOException e)
		{
		    // Couldn't save the file so broadcast an error
			e.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	// -------------------------------------------------------------------------------------
	// Set (and save) one of the statuses we use to show if we are loading, expanding, etc
	// -------------------------------------------------------------------------------------
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		// Save status to shared preferences so any object can check what is going on
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev711926.app761212.Audio276776.PlaylistManager", Context.MODE_PRIVATE);
		if (null != prefs)
		{
			// Storing the status in a file and not static var 
			SharedPreferences.Editor  editor = prefs.edit();
			
			if (null != editor)
			{
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows. Receivers that call getStatus then see the matching value.
				editor.commit();
			}
		}
	}

	// -------------------------------------------------------------------------------------
	// Broadcast an error message
	// -------------------------------------------------------------------------------------
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev711926.app761212.Audio276776.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		// The STATUS extra carries the last value passed to setStatus, so callers must set the
		// error status before calling this.
		broadcast.putExtra("com.mivorio.dev711926.app761212.PlaylistManager.extra.STATUS", status.name());
		
		// Include the file name in broadcast if applicable
		if (null != filename)
		{
			broadcast.putExtra("com.mivorio.dev711926.app761212.PlaylistManager.extra.FILENAME", filename);
		}
		
		// Include the playlist name in broadcast if applicable
		if (null != playlistId)
		{
			broadcast.putExtra("com.mivorio.dev711926.app761212.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		// Broadcast the intent
		sendBroadcast(broadcast);
	}

	// -------------------------------------------------------------------------------------
	// Return true if we are currently expanding a playlist
	// -------------------------------------------------------------------------------------
	static boolean isExpanding(ContextWrapper context)
	{
		// This reads the persisted status. It reports the last value written, even one left by a
		// service instance that has since been destroyed.
		return (PlaylistStatus.EXPANDING == getStatus(context));
	}

	// -------------------------------------------------------------------------------------
	// Return true if we are currently loading or expanding a playlist
	// -------------------------------------------------------------------------------------
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return ((PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status));
	}

	// -------------------------------------------------------------------------------------
	// Return true if we are currently saving or expanding a playlist
	// -------------------------------------------------------------------------------------
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return ((PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status));
	}

	// -------------------------------------------------------------------------------------
	// Overridden parent service methods
	// -------------------------------------------------------------------------------------
	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// When destroying playlist manager cancel any file I/O or expanding we're running
		
		// Stop loading/saving if the current task isn't writing to a file (because if we cancel 
		// while writing then the file will be in an unknown state and may be damaged!)
		if ((status != PlaylistStatus.SAVING) && (null != fileTask) && ((fileTask.isRunning()) || (fileTask.isPending())))
		{
			fileTask.state = Playlist.PlaylistFileTask.FileTaskState.CANCELLED;
		}
		
		// Stop expanding filenames if still running or pending
		if ((null != expandTask) && ((expandTask.isRunning()) || (expandTask.isPending())))
		{
			expandTask.cancel();
		}

		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Ignore null intents
		if (null == intent)
		{
			// A null intent carries no action, so there is nothing to do.
			return;
		}
		
		// Do nothing if we don't understand the action specified
		String action = intent.getAction();
	
		// This is a LOAD operation
		if (ACTION_LOAD.equals(action))
		{
	    	setStatus(PlaylistStatus.LOADING);

			// Get file name and maximum age, abort if no file name was given
			String filename = intent.getStringExtra("com.mivorio.dev711926.app761212.PlaylistManager.extra.FILENAME");
			// The default maximum age is a day. Pass zero or a negative
			// value to load regardless of age.
			long maxAgeMillis = intent.getLongExtra("com.mivorio.dev711926.app761212.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
			
			if ((null == filename) || ("".equals(filename)))
			{
	    		setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// Load the playlist and abort if the operation was cancelled
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);

			// The cancelled flag is set from onStartCommand on the main thread while this runs on
			// the worker thread, which is why these fields are volatile.
			if ((cancelled) || ((null != fileTask) && (fileTask.isCancelled())) || ((null != expandTask) && (expandTask.isCancelled())))
			{
	    		setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// See if we succeeded in loading the playlist
			if (null == playlist)
			{
				// Notify results of failed file load operation
				intent = new Intent();
				intent.setAction("com.mivorio.dev711926.app761212.Audio276776.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				// This status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
				intent.putExtra("com.mivorio.dev711926.app761212.PlaylistManager.extra.STATUS", status.name());
				intent.putExtra("com.mivorio.dev711926.app761212.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
			}
			else
			{
				// Notify results
				if (playlist != null)
				{
					intent = new Intent();
					intent.setAction("com.mivorio.dev711926.app761212.Audio276776.PlaylistManager.broadcast.PLAYLIST_LOADED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is assigned before the broadcast goes out, so a receiver
					// calling getCurrentPlaylist gets the newly loaded playlist.
					currentPlaylist = playlist;
					intent.putExtra("com.mivorio.dev711926.app761212.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
				}
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
	    	setStatus(PlaylistStatus.EXPANDING);

			// The playlist is captured once so that the null check and the expansion use the same
			// object, even if setCurrentPlaylist replaces it meanwhile.
			Playlist	  basePlaylist			= currentPlaylist;

			// Nothing to expand without a current playlist
			if (null == basePlaylist)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// Get base playlist id and the expansion details from the intent
			String  	  playlistId   		  	= basePlaylist.id;
	    	// Each of the four resource ids must name a string array. The default 0 is not a valid
	    	// resource id, and getStringArray throws for it.
	    	int 	  	  filesResId   		  	= intent.getIntExtra      ("com.mivorio.dev711926.app761212.PlaylistManager.extra.FILES_RES_ID",0);
	    	int 	      titlesResId  		  	= intent.getIntExtra      ("com.mivorio.dev711926.app761212.PlaylistManager.extra.TITLES_RES_ID",0);
	    	int 	      descriptionsResId  	= intent.getIntExtra      ("com.mivorio.dev711926.app761212.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
	    	int 	      trackTypesResId     	= intent.getIntExtra      ("com.mivorio.dev711926.app761212.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
	    	String 	  	  filename 	  		  	= intent.getStringExtra   ("com.mivorio.dev711926.app761212.PlaylistManager.extra.FILENAME");
	    	// Only an empty file name disables the save. A missing (null) name still passes here,
	    	// and savePlaylist then reports ERROR_SAVING.
	    	boolean 	  saveAfterExpanding  	= ((!"".equals(filename)) && (intent.getBooleanExtra("com.mivorio.dev711926.app761212.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));
	    	Resources 	  resources 		  	= null;
    		Playlist	  playlist				= null;
			
	    	if (cancelled)
	    	{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, basePlaylist.id);
				return;
	    	}
	    	else if ((resources = getResources()) != null)
	    	{
	    		// Get playlist expander we will use for the expansion
	    		expandTask = new Playlist.PlaylistExpandTask(basePlaylist.id, basePlaylist.title);
	    		
	    		if (expandTask != null)
	    		{
					// Get strings to use to expand playlist
		    		String[] files 		 	= resources.getStringArray(filesResId);
					String[] titles 		= resources.getStringArray(titlesResId);
					String[] descriptions 	= resources.getStringArray(descriptionsResId);
					String[] trackTypes 	= resources.getStringArray(trackTypesResId);

					// Fill in properties needed to expand the strings from the current playlist config
					expandTask.creator = basePlaylist.creator;
					expandTask.creatorUrl = basePlaylist.creatorUrl;
					expandTask.creatorDescription = basePlaylist.creatorDescription;
					expandTask.creatorImageUrl = basePlaylist.creatorImageUrl;
					
		    		// Build and finalise the expanded playlist from the various strings
					playlist = expandTask.expand(files, titles, descriptions, trackTypes).getPlaylist();
	    		}
	    	}
			
			// The expand task can be cancelled from onStartCommand while build is running. In that
			// case its result is dropped rather than published.
			if ((null != expandTask) && (expandTask.isCancelled()))
			{
				// We finished expanding but the operation was cancelled - no point broadcasting results!
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			if (playlist == null)
			{
				// Notify results of failed file expansion
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId );
			}
			else
			{
				// Notify results of successful file expansion
				setStatus(PlaylistStatus.EXPANDED);
				
				if (playlist != null)
				{
					// Send broadcast
					intent = new Intent();
					intent.setAction("com.mivorio.dev711926.app761212.Audio276776.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is assigned before the broadcast, so receivers can fetch the
					// expanded playlist straight away.
					currentPlaylist = playlist;
					intent.putExtra("com.mivorio.dev711926.app761212.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					sendBroadcast(intent);
				}
				
				// Must also save after expanding if requested to do so
				if (saveAfterExpanding)
				{
					// The save runs after the EXPANDED broadcast, so the persisted status moves on
					// to SAVING and then SAVED or ERROR_SAVING.
					savePlaylist(playlist, filename);
				}
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
	    	// SAVING is set before the write starts so that onDestroy leaves the file task alone
	    	// and does not interrupt a write in progress.
	    	setStatus(PlaylistStatus.SAVING);

			String  filename  = intent.getStringExtra("com.mivorio.dev711926.app761212.PlaylistManager.extra.FILENAME");
			
			// Save current playlist
			savePlaylist(currentPlaylist, filename);
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// Cancelling is handled in onStartCommand
			;
		}
	}

	// -------------------------------------------------------------------------------------
	// Overridden service method
	// -------------------------------------------------------------------------------------
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cancel requests are handled here straight away, everything is then passed on 
		// to be queued for onHandleIntent.
		if (intent != null)
		{
			// See if they want to cancel
			String action = intent.getAction();
			
			// Cancel is handled here rather than in onHandleIntent because onHandleIntent runs
			// queued intents one at a time. A queued cancel would only be seen after the running
			// task had already finished.
			if (ACTION_CANCEL.equals(action))
			{
				// Set cancelled status so queued requests know they were cancelled
				cancelled = true;
				
				// Cancel loading/saving if we currently loading/saving
				if (null != fileTask)
				{
					fileTask.state = Playlist.PlaylistFileTask.FileTaskState.CANCELLED;
				}
				
				// Cancel expanding filenames if we currently busy
				if (null != expandTask)
				{
					expandTask.cancel();
				}
				
				// Stop the service
				stopSelf();
			}
		}

		// Every intent, including CANCEL, is still handed to the superclass to be queued.
		// onHandleIntent then ignores CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
	
	// -------------------------------------------------------------------------------------
	// Service actions
	// -------------------------------------------------------------------------------------
	public static final String ACTION_LOAD    							= "com.mivorio.dev711926.app761212.Audio276776.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE    							= "com.mivorio.dev711926.app761212.Audio276776.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL  							= "com.mivorio.dev711926.app761212.Audio276776.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND  							= "com.mivorio.dev711926.app761212.Audio276776.PlaylistManager.action.EXPAND";
}
