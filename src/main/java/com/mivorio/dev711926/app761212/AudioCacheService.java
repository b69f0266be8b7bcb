/*
 * Android service that keeps a map of audio cache items keyed by source URI and serves the
 * CacheHelper calls by delegating to it. It starts separate worker services to download, delete,
 * save and load the map. Three inner receivers take the workers' result broadcasts, update the map
 * and rebroadcast them under AudioCache actions. The map, the loading and saving file names and a
 * pending file name are shared between the receivers and the request methods. requestCache saves
 * the loaded map first and loads the pending file only once the saver reports back, and onDestroy
 * unregisters the receivers before saving and releasing the map.
 */
package com.mivorio.dev711926.app761212;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev711926.app761212.CacheHelper.CacheListener;
import com.mivorio.dev711926.app761212.CacheItem.CacheItemStatus;
import com.mivorio.dev711926.app761212.DeleteTask.DeleteCallback;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheHelper {
    /**
     * Fallback file name for SAVE_CACHE and LOAD_CACHE requests whose FILENAME extra is missing or
     * empty.
     */
    private final static String FILENAME = "com.mivorio.dev711926.app761212_cache.dat";
    /**
     * Current map; it is replaced by the map delivered in a LOADED broadcast and set to null in
     * onDestroy, which is why every delegating method checks it for null.
     */
    private CacheHelper cache;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the file the current map came from; "" means nothing has been loaded, which makes
     * requestCache load at once and the save in onDestroy a no-op.
     */
    private String loadedFileName = "";
    /**
     * Load request deferred until the current save reports back; "" means none is waiting.
     */
    private String pendingFileName = "";
    private boolean isLoading;
    private boolean isSaving;
	/**
	 * Name of the save in flight; saver broadcasts for any other name are ignored, and saveCache
	 * will not start a second save of this same name while it is set.
	 */
	private String savingFileName;
	/**
	 * Name of the load in flight; loader broadcasts for any other name are dropped, so a late
	 * result from an earlier request cannot replace the map.
	 */
	private String loadingFileName;

	/**
	 * External listener kept on the service rather than on the map, so it survives map
	 * replacement; the forwarding listeners read this field on every status change.
	 */
	private CacheListener cacheListener;

    private final Handler handler = new Handler();
	
    /**
     * Creates a map up front so the delegating methods work even before onCreate runs.
     */
    public AudioCacheService() {
        cache = new AudioCacheMap();
    }

	
    /**
     * Turns the downloader's broadcasts into map status updates and AudioCache broadcasts, acting
     * only for URIs that already have an entry in the map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
			
            if ("com.mivorio.dev711926.app761212.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fileUri = intent.getStringExtra("com.mivorio.dev711926.app761212.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && cache.hasItem(fileUri)) {
					String filePath = intent.getStringExtra("com.mivorio.dev711926.app761212.extra.TO_PATH");
					// The status change also reaches the map listener, which sends STATUS_CHANGE,
					// so clients get that broadcast as well as the DOWNLOADING one with the target
					// path.
					cache.setItemStatus(fileUri, CacheItemStatus.DOWNLOADING);
					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("com.mivorio.dev711926.app761212.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra("com.mivorio.dev711926.app761212.extra.FROM_URI", fileUri);
					downloadingIntent.putExtra("com.mivorio.dev711926.app761212.extra.TO_PATH", filePath);
					sendBroadcast(downloadingIntent);
                }
			}
			
			if ("com.mivorio.dev711926.app761212.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev711926.app761212.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && cache.hasItem(fileUri)) {
					String filePath = intent.getStringExtra("com.mivorio.dev711926.app761212.extra.TO_PATH");
					// The downloaded flag is set before the status change so the item is already
					// marked downloaded when the status listener fires; the autoplay flag from the
					// downloader is passed on unchanged.
					cache.setItemDownloaded(fileUri, true);
					cache.setItemStatus(fileUri, CacheItemStatus.DOWNLOADED);
					boolean autoplay = intent.getBooleanExtra("com.mivorio.dev711926.app761212.extra.AUTOPLAY", false);
					Intent downloadedIntent = new Intent();
					downloadedIntent.setAction("com.mivorio.dev711926.app761212.AudioCache.broadcast.DOWNLOADED");
					downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadedIntent.putExtra("com.mivorio.dev711926.app761212.extra.FROM_URI", fileUri);
					downloadedIntent.putExtra("com.mivorio.dev711926.app761212.extra.TO_PATH", filePath);
					downloadedIntent.putExtra("com.mivorio.dev711926.app761212.extra.AUTOPLAY", autoplay);
					sendBroadcast(downloadedIntent);
                }
			} else if ("com.mivorio.dev711926.app761212.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev711926.app761212.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && cache.hasItem(fileUri)) {
					cache.setItemStatus(fileUri, CacheItemStatus.CANCELLED);
                }
			} else if ("com.mivorio.dev711926.app761212.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev711926.app761212.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && cache.hasItem(fileUri)) {
					cache.setItemStatus(fileUri, CacheItemStatus.ERROR);
					// A non-empty message goes out with the URI in FILE; otherwise the generic
					// error broadcast is sent, whose FILE is empty.
					String errorMessage = intent.getStringExtra("com.mivorio.dev711926.app761212.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.mivorio.dev711926.app761212.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.mivorio.dev711926.app761212.extra.ERROR_MESSAGE", errorMessage);
						errorIntent.putExtra("com.mivorio.dev711926.app761212.extra.FILE", fileUri);
						sendBroadcast(errorIntent);
					} else {
						sendErrorBroadcast();
					}
				}
            }
        }
    }

	/**
	 * Applies loader results only when the file name matches the load in flight, then clears the
	 * loading state so another load of that name can start.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
			
            if ("com.mivorio.dev711926.app761212.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev711926.app761212.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName)) {
					loadedFileName = filename;
					// The whole map is replaced by the one the loader parceled; the cast requires
					// the extra to be an AudioCacheMap.
					cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev711926.app761212.extra.AUDIO_CACHE");
					// A pending request for the file just loaded is satisfied, so it is dropped.
					if (filename.equals(pendingFileName)) {
						pendingFileName = "";
					}
					// The forwarding listener set in onCreate belongs to the replaced map, so the
					// same forwarding is attached to the new one; without it status changes would
					// stop being broadcast.
					cache.setListener(new CacheListener() {
						@Override
						public void onStatusChanged(String fileUri, CacheItemStatus status) {
							sendStatusBroadcast(fileUri, status);
							if (cacheListener != null) { cacheListener.onStatusChanged(fileUri, status); }
						}
					});
					Intent loadedIntent = new Intent();
					loadedIntent.setAction("com.mivorio.dev711926.app761212.AudioCache.broadcast.LOADED");
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					loadedIntent.putExtra("com.mivorio.dev711926.app761212.extra.FILENAME", filename);
					sendBroadcast(loadedIntent);
					isLoading = false;
					loadingFileName = "";
				}
			} else if ("com.mivorio.dev711926.app761212.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev711926.app761212.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName)) {
					sendCancelledBroadcast(filename);
					isLoading = false;
					loadingFileName = "";
				}
			} else if ("com.mivorio.dev711926.app761212.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev711926.app761212.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName)) {
					sendErrorBroadcast();
					isLoading = false;
					loadingFileName = "";
				}
            }
        }
    }

	/**
	 * For each of SAVED, CANCELLED and ERROR on the current save, clears the saving state and then
	 * runs any pending load, so a load queued by requestCache goes ahead even if the save failed.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
			
            if ("com.mivorio.dev711926.app761212.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev711926.app761212.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					// SAVED is rebroadcast under the AudioCache action with the file name, before
					// the saving state is cleared.
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.mivorio.dev711926.app761212.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.mivorio.dev711926.app761212.extra.FILENAME", filename);
					sendBroadcast(savedIntent);
					isSaving = false;
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName); // execute pending file load request
						pendingFileName = "";
					}
				}
            } else if ("com.mivorio.dev711926.app761212.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev711926.app761212.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					sendCancelledBroadcast(filename);
					isSaving = false;
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName); // execute pending file load request
						pendingFileName = "";
					}
				}
			} else if ("com.mivorio.dev711926.app761212.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev711926.app761212.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					sendErrorBroadcast();
					isSaving = false;
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName); // execute pending file load request
						pendingFileName = "";
					}
				}
            }
        }
    }
	
	/**
	 * Bound clients receive a LocalBinder wrapping this instance and call its public methods
	 * directly.
	 */
	@Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioCacheService>(this);
    }

	@Override
	public CacheItem getCacheItem(String fileUri) {
		// After onDestroy the map is null and an empty item is returned instead.
		return cache != null ? cache.getCacheItem(fileUri) : CacheItem.empty();
	}

	@Override
	public String getCacheDirectory() {
		return cache != null ? cache.getCacheDirectory() : "";
	}

	@Override
	public void setListener(CacheListener listener) {
		cacheListener = listener;
	}

	@Override
    public void onCreate() {
		// The map is replaced when it is missing or is the shared EMPTY instance, so the listener
		// and the writes below go to a map of this service's own.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}

		// Add a listener to the cache so that status changes are broadcast and
		// passed on to the assigned listener, if any...
		cache.setListener(new CacheListener() {
			@Override
			public void onStatusChanged(String fileUri, CacheItemStatus status) {
				sendStatusBroadcast(fileUri, status);
				if (cacheListener != null) { cacheListener.onStatusChanged(fileUri, status); }
			}
		});

		// Each receiver is registered only while its field is null, so a repeated onCreate on the
		// same instance does not register it twice; the matching in-flight state is reset at
		// registration.
		if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev711926.app761212.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev711926.app761212.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev711926.app761212.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev711926.app761212.FileDownloader.broadcast.ERROR");
			// An intent carrying a category only matches a filter that lists it, so broadcasts
			// tagged CATEGORY_DEFAULT need it here; the same holds for the two filters below.
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, intentFilter);
			}
		}

		if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev711926.app761212.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev711926.app761212.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev711926.app761212.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, intentFilter);
				isSaving = false;
				savingFileName = "";
			}
		}

		if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev711926.app761212.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev711926.app761212.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev711926.app761212.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, intentFilter);
				isLoading = false;
				loadingFileName = "";
			}
		}
    }
	
	/**
	 * From Android 13 (TIRAMISU) the receiver is registered with RECEIVER_NOT_EXPORTED so it takes
	 * broadcasts from this app only; older versions lack that flag and use the two-argument form.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
    public void onDestroy() {
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			isSaving = false;
			savingFileName = "";
		}
		
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			isLoading = false;
			loadingFileName = "";
		}
		
		saveCache(loadedFileName);
		if (cache != null) {
			cache.setListener(null);
		}
		cache = null;
    }
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

		if (action.equals("com.mivorio.dev711926.app761212.AudioCache.action.START")) {
			// Just create and start the service (if it's not running)
		} else if (action.equals("com.mivorio.dev711926.app761212.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev711926.app761212.extra.FILENAME");
			saveCache(filename != null && filename.length() > 0 ? filename : FILENAME);
        } else if (action.equals("com.mivorio.dev711926.app761212.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev711926.app761212.extra.FILENAME");
			loadCache(filename != null && filename.length() > 0 ? filename : FILENAME);
        } else if (action.equals("com.mivorio.dev711926.app761212.AudioCache.action.SET_ITEM")) {
			// Nothing is done for this action
        } else if (action.equals("com.mivorio.dev711926.app761212.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.mivorio.dev711926.app761212.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev711926.app761212.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.mivorio.dev711926.app761212.extra.AUTOPLAY", false);
			startDownload(fromUri, overwrite, autoplay);
        } else if (action.equals("com.mivorio.dev711926.app761212.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.mivorio.dev711926.app761212.extra.FROM_URI");
			deleteCacheItem(fromUri);
		}
        return START_NOT_STICKY;
    }
	
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
	
	@Override
	public String getItemPath(String fileUri) {
		// Like the getters above, these return "", false or NONE while the map is null, and the
		// setters do nothing.
		return cache != null ? cache.getItemPath(fileUri) : "";
    }
	
	@Override
	public String createItemPath(String fileUri) {
		return cache != null ? cache.createItemPath(fileUri) : "";
	}

	@Override
	public boolean hasItem(String fileUri) {
		return cache != null ? cache.hasItem(fileUri) : false;
	}

	@Override
	public boolean isCached(String fileUri) {
		return cache != null ? cache.isCached(fileUri) : false;
	}
	
	@Override
	public CacheItemStatus getItemStatus(String file) {
		return cache != null ? cache.getItemStatus(file) : CacheItemStatus.NONE;
	}
	
	@Override
	public void setItemProgress(String fileUri, int progress) {
		if (cache != null) {
			cache.setItemProgress(fileUri, progress);
		}
	}
	
	@Override
	public void setItemStatusAt(String fileUri, int time, CacheItemStatus status) {
		if (cache != null) {
			cache.setItemStatusAt(fileUri, time, status);
		}
	}

	@Override
	public String getItemFileName(String fileUri) {
		return cache != null ? cache.getItemFileName(fileUri) : "";
	}

	@Override
	public void setItemStatus(String fileUri, CacheItemStatus status) {
		if (cache != null) {
			cache.setItemStatus(fileUri, status);
		}
	}

	@Override
	public void setItemPath(String fileUri, String path) {
		if (cache != null) {
			cache.setItemPath(fileUri, path);
		}
	}

	@Override
	public void setItemDownloaded(String fileUri, boolean downloaded) {
		if (cache != null) {
			cache.setItemDownloaded(fileUri, downloaded);
		}
	}
	
	private void saveCache(String filename) {
        // Parcels the whole map into the intent for the saver service and records the name, so
        // only that save's result is acted on. For example, two SAVE_CACHE requests for "a.dat" in
        // a row start one save; the second is skipped until SAVED, CANCELLED or ERROR clears
        // savingFileName.
        if (filename != null && filename.length() > 0) {
			if (cache != null && !filename.equals(savingFileName)) {
				Intent intent = new Intent(this, AudioCacheSaver.class);
				intent.putExtra("com.mivorio.dev711926.app761212.extra.AUDIO_CACHE", (AudioCacheMap)cache);
				intent.putExtra("com.mivorio.dev711926.app761212.extra.FILENAME", filename);
				isSaving = true;
				savingFileName = filename;
				startService(intent);
			}
        }
    }

    void loadCache(String filename) {
        // Sends only the file name to the loader; the loaded map comes back in the LOADED
        // broadcast. Nothing starts while the map is null or while a load of the same name is in
        // flight.
        if (filename != null && filename.length() > 0) {
			if (cache != null && !filename.equals(loadingFileName)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.mivorio.dev711926.app761212.extra.FILENAME", filename);
				isLoading = true;
				loadingFileName = filename;
				startService(intent);
				
				// A pending load of the file that is being loaded now is no longer needed...
				if (filename.equals(pendingFileName))
					pendingFileName = "";
			}
        }
    }
	
	public void requestCache(String filename) {
		// The file name must not be null, because its length is read directly. Example: with
		// "a.dat" loaded, a request for "b.dat" sets pending to "b.dat" and saves "a.dat"; when
		// the saver reports on "a.dat", "b.dat" is loaded. A new request for "a.dat" in the
		// meantime clears the pending load instead.
		if (filename.length() > 0) {
			// not already loaded?
			if (loadedFileName == null || loadedFileName.length() == 0) {
				loadCache(filename); // start loading immediately if possible
			} else {
				if (filename.equals(loadedFileName)) {
					pendingFileName = ""; // already loaded, drop any pending load
				} else {
					// This replaces any currently pending filename; it is loaded once the current cache is saved...
					pendingFileName = filename;
					saveCache(loadedFileName);
				}
			}
		}
	}
	
	public void cancelDownload(String fileUri) {
    	if (cache == null || fileUri == null || fileUri.length() == 0) {
        	return;
        }
        // Only a file that is downloading gets cancelled
        CacheItemStatus status = cache.getItemStatus(fileUri);
        if (status == CacheItemStatus.QUEUED || status != CacheItemStatus.DOWNLOADING) {
        	return;
        }
        // The cancel is a separate request; the downloader's CANCELLED broadcast then sets the
        // CANCELLED status through the receiver above.
        Intent cancelDownloadIntent = new Intent("com.mivorio.dev711926.app761212.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        cancelDownloadIntent.putExtra("com.mivorio.dev711926.app761212.extra.FROM_URI", fileUri);
        startService(cancelDownloadIntent);
    }

    /**
     * Returns true when the file is already cached on disk or a download was started, and false
     * for a null map, an empty URI or no network; overwrite only decides whether the cache check
     * is made.
     */
    public boolean startDownload(String fromUri, boolean overwrite, boolean autoplay) {
    	if (cache == null || fromUri == null || fromUri.length() == 0) {
        	return false;
        }
    	// Check to see if URL is already in cache (ie has been downloaded)
    	if (!overwrite && cache.isCached(fromUri)) {
    		// File has already been downloaded?
    		String toPath = cache.getItemPath(fromUri);
    		// When the map says cached but the file is gone, this check fails and the code falls
    		// through to a new download.
    		File fileToCheck = new File(toPath);
    		if (fileToCheck.exists()) {
	    		// Manually update the status and return
	    		cache.setItemStatus(fromUri, CacheItemStatus.READY);
	    		Intent alreadyInCacheIntent = new Intent();
	    		alreadyInCacheIntent.setAction("com.mivorio.dev711926.app761212.AudioCache.broadcast.ALREADY_IN_CACHE");
	    		alreadyInCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    		alreadyInCacheIntent.putExtra("com.mivorio.dev711926.app761212.extra.FROM_URI", fromUri);
	    		alreadyInCacheIntent.putExtra("com.mivorio.dev711926.app761212.extra.TO_PATH", toPath);
	    		alreadyInCacheIntent.putExtra("com.mivorio.dev711926.app761212.extra.AUTOPLAY", autoplay);
	    		sendBroadcast(alreadyInCacheIntent);
	    		return true; // the file is already in the cache
    		}
    	}
	 	// Check to see if the network's alive
        if (!NetworkUtils.isNetworkAvailable()) {
        	// No connection available
        	return false;
        }
	    // The item is queued, the cache directory is created if missing, and the new path is
	    // stored before the intent is built, so the TO_PATH sent is the stored one.
	    cache.setItemStatus(fromUri, CacheItemStatus.QUEUED);
		File directory = new File(cache.getCacheDirectory());
		directory.mkdirs();
        String filePath = cache.createItemPath(fromUri);
        cache.setItemPath(fromUri, filePath);
		Intent downloadFileIntent = new Intent(this, FileDownloader.class);
        downloadFileIntent.putExtra("com.mivorio.dev711926.app761212.extra.FROM_URI", fromUri);
        downloadFileIntent.putExtra("com.mivorio.dev711926.app761212.extra.TO_PATH", cache.getItemPath(fromUri)); 
        downloadFileIntent.putExtra("com.mivorio.dev711926.app761212.extra.ACCEPT_HEADER", "audio/*"); // only accept audio
        downloadFileIntent.putExtra("com.mivorio.dev711926.app761212.extra.AUTOPLAY", autoplay);
        downloadFileIntent.putExtra("com.mivorio.dev711926.app761212.extra.OVERWRITE", false);
        // HTML is sent to the downloader as an unacceptable MIME type, together with the audio
        // Accept header.
        ArrayList<String> rejectedList = new ArrayList<String>();
        rejectedList.add("text/html");
        downloadFileIntent.putStringArrayListExtra("com.mivorio.dev711926.app761212.extra.UNACCEPTABLE_MIME_TYPES", rejectedList);
        startService(downloadFileIntent);
        return true;
    }

    public  boolean deleteCacheItem(String fileUri) {
    	// Returns false for a null map, an empty URI, no network or an item that is not cached. It
    	// returns true once a background delete has started, once a missing file has been marked
    	// not downloaded, or when the stored path is empty, in which case nothing changes.
    	if (cache == null || fileUri == null || fileUri.length() == 0 || !NetworkUtils.isNetworkAvailable()) {
        	return false;
        }
    	// Check to see if URL exists in cache (ie it has been downloaded)
    	if (!cache.isCached(fileUri)) {
    		return false;
    	}
		String path = cache.getItemPath(fileUri);
		if (path != null && path.length() > 0) {
    		File fileToDelete = new File(path);
    		if (fileToDelete.exists()) {
    			// We have to remove this file from the system so run on background thread
	    		new DeleteTask(new DeleteCallback() {
					@Override
					public void onDeleteFinished(boolean success) {
						if (success) {
							// Runs after the background delete through this service's setters,
							// which use the cache field at that time, so a replaced map gets the
							// update and a map cleared by onDestroy is skipped. The item stays in
							// the map as READY and not downloaded.
							setItemDownloaded(fileUri, false);
	        				setItemStatus(fileUri, CacheItemStatus.READY);
							Intent deletedIntent = new Intent();
							deletedIntent.setAction("com.mivorio.dev711926.app761212.AudioCache.broadcast.DELETED");
							deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							deletedIntent.putExtra("com.mivorio.dev711926.app761212.extra.FROM_URI", fileUri);
							deletedIntent.putExtra("com.mivorio.dev711926.app761212.extra.TO_PATH", path);
							sendBroadcast(deletedIntent);
						} else {
		    				// The localized message names the path that could not be deleted; it
		    				// goes out with the URI so clients can tell which item failed.
		    				String errorMessage = getString(R.string.unable_to_delete_file, path);
							Intent errorIntent = new Intent();
							errorIntent.setAction("com.mivorio.dev711926.app761212.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("com.mivorio.dev711926.app761212.extra.ERROR_MESSAGE", errorMessage);
							errorIntent.putExtra("com.mivorio.dev711926.app761212.extra.FILE", fileUri);
							sendBroadcast(errorIntent);
		    			}
		    		}
            	}
            ).execute(path);
	    	} else {
    			// The file is already gone, so the map is updated at once; no DELETED broadcast is
    			// sent, though the status listener still sends STATUS_CHANGE.
    			cache.setItemDownloaded(fileUri, false);
        		cache.setItemStatus(fileUri, CacheItemStatus.READY);
    		}
    	}
    	return true;
    }

	/**
	 * The status goes out as the enum constant's name string, so receivers need the same enum to
	 * read it back.
	 */
	void sendStatusBroadcast(String fileUri, CacheItemStatus status) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev711926.app761212.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev711926.app761212.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.dev711926.app761212.extra.FILE", fileUri);
		sendBroadcast(intent);
	}
	
	/**
	 * Used for both loader and saver cancellations; the broadcast carries only the file name, so
	 * clients cannot tell the two apart by action.
	 */
	void sendCancelledBroadcast(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev711926.app761212.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev711926.app761212.extra.FILENAME", filename);
		sendBroadcast(intent);
	}

	/**
	 * Generic error used when no specific message is available; FILE is left empty.
	 */
	void sendErrorBroadcast() {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev711926.app761212.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev711926.app761212.extra.FILE", "");
		sendBroadcast(intent);
	}
}
