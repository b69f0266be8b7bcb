/*
 * An Android activity that lists a playlist of audio tracks in a RecyclerView and controls a bound
 * AudioService that plays them. A bound AudioCacheService keeps per-track download and playback
 * status, and Audio276761_PlaylistManager loads, expands and saves the playlist, reporting back by
 * broadcast. onStart binds both services and registers four receivers, and onStop unregisters and
 * unbinds them, so service callbacks and broadcasts reach the activity only between those calls.
 * The playlist field is the shared state: it is built from resources or taken from the playlist
 * manager, then handed to the player service on connect, on play or when a new list arrives.
 * Ringtone-style context actions pass through a write-settings check and then a storage-permission
 * check before starting SetRingtoneService, with pendingRequestCode and pendingItemId carrying the
 * request across the system screens.
 */
package com.mivorio.dev711926.app761212;

import android.Manifest;
import android.app.Dialog;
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
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as click listener for the transport buttons and the shuffle and repeat indicators, and as
 * the TrackListAdapter listener for row taps (onTrackSelected) and long-press menus
 * (onCreateTrackContextMenu), so each row action lands in this class.
 */
public class Audio276761 extends MivorioActivity
        implements View.OnClickListener, TrackListAdapter.PlaylistItemListener, TrackListAdapter.ContextMenuListener {
    /**
     * Codes 1 to 3 serve three roles: context-menu group ids, permission request codes handed to
     * requestPermissions, and pendingRequestCode values replayed after the write-settings screen.
     * REQUEST_WRITE_SETTINGS only goes through startActivityForResult. The MENU_GROUP_ ids are
     * context-menu group ids only.
     */
    private static final int REQUEST_CODE_RINGTONE        = 1;
    private static final int REQUEST_CODE_NOTIFICATION    = 2;
    private static final int REQUEST_CODE_ALARM           = 3;
    private static final int MENU_GROUP_SHARE             = 4;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD          = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD   = 13;
    private static final int MENU_GROUP_PLAY_ALL          = 14;
    private static final int MENU_GROUP_PLAY_THIS         = 15;
    private static final int MENU_GROUP_PAUSE             = 16;
    private static final int MENU_GROUP_STOP              = 17;
    private static final int MENU_GROUP_REWIND            = 18;
    private static final int MENU_GROUP_DELETE            = 19;
    private static final int MENU_GROUP_TRACK_INFO        = 6;
    private static final int REQUEST_WRITE_SETTINGS       = 50;
    /**
     * Ids for the managed dialogs built in onCreateDialog; they share numeric values with the
     * request codes, but showDialog ids form a separate space, so the two do not collide.
     */
    static final int DIALOG_TRACK_INFO           = 2;
    static final int DIALOG_GETTING_TRACK_INFO   = 3;
    /**
     * Named preferences file that holds only the shuffle and repeat modes; the list scroll
     * position and player state go to getPreferences, which is a different activity-private file.
     */
    private static final String PREFS_NAME = "com.mivorio.dev711926.app761212.AudioActivity";
    private static final String PREF_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";
    /**
     * File name given to the playlist manager for every load, expand and save request, so all
     * three operate on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio276761_playlist.json";
    /**
     * Handed to cacheService.requestCache as soon as the cache service connects.
     */
    private static final String CACHE_FILENAME = "Audio276761_cache.dat";
    /**
     * Set on every PlaylistBuilder this activity creates, both when it builds from resources and
     * in expandPlaylist.
     */
    private static final String PLAYLIST_CACHE_KEY = "Audio276761/playlist_761212_711926_276761";
    private boolean retainingInstance;
    private static boolean sFirstLaunch = true;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private Playlist playlist;
    /**
     * A value of -1 in either field means no permission flow is in progress; both are set together
     * when a flow starts and reset together when it ends or is declined, and onActivityResult
     * replays a flow only when both hold real values.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType preferredPlayerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * When true, whichever comes first of the player connection or refreshTrackList starts track 0
     * and clears the flag; onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * True when the playlist comes through the playlist manager (load, expand, save) rather than
     * being built directly from resource arrays; it is saved with the instance state and it
     * decides whether onRestart and onStop talk to the manager.
     */
    private boolean playlistExpandable;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item; startRefreshProgress and
     * stopRefreshProgress swap its action view for a spinner and back.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the refresh item existed, so that onCreateOptionsMenu
     * can start the spinner once the menu is built.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Both colours start as white with alpha 0xDF and are recomputed by applyToolbarColors;
     * toolbarTextColor marks active controls and iconTint marks inactive indicators.
     */
    private int toolbarTextColor = 0xDFFFFFFF;
    private int iconTint = 0xDFFFFFFF;
    /**
     * Last text given to setTrackTitle; it is saved and restored with the instance state, and it
     * is compared with the no_track string before the title is blanked.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so after onStop it still points at
     * the previously bound service; most callers null-check it.
     */
    private AudioService playerService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * serviceBound becomes true when the connection arrives; bindRequested marks a bindService
     * call that may still be waiting, so onStart does not bind twice and onStop unbinds either
     * way.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate both the creation of the matching context-menu entries and the handling of
     * their selection in onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean cacheBound;
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();
    private AudioCacheService cacheService;
    private CacheHelper cacheHelper;
    /**
     * The most recent reconciliation task; onStop cancels it and a new one replaces it each time
     * the cache connects or reports LOADED.
     */
    private CacheStateTask cacheTask;
    /**
     * 0xFFFFFFFF equals the int -1, which onCreate treats as unset, so on creation this value is
     * replaced by AppColors.getAccentColor.
     */
    private int accentColor = 0xFFFFFFFF;
    /**
     * Background colour last applied to the music controls from the toolbar palette.
     */
    private int toolbarSwatch;
    private PlaylistManagerReceiver playlistReceiver;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    /**
     * Flipped on every blink tick; its value decides whether that tick shows or hides the
     * current-time label.
     */
    private boolean blinkVisible = false;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio276761_activity_title);
    }

    private static String getAnalyticsEventName() {
        // Lower-cases the type name before appending the suffix, which yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isParentReachable() {
        // The parent screen counts as reachable only when the active theme includes "material".
        if (themeChecker.hasTheme(this, "material")) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    /**
     * Created with no looper argument during construction on the main thread, so runnables posted
     * here from background fetches run on the UI thread.
     */
    private final Handler mainHandler = new Handler();
    
    /**
     * isNewHtml compares a live item's uri against this value; when they match, the stream-info
     * fetch is skipped and empty info is shown. It is saved under "LastBad7Html" and restored.
     */
    volatile String lastBadHtml;
    /**
     * The item whose info is being fetched. It is saved as a parcelable so that a recreated
     * activity knows a fetch was in progress, and it is cleared when results arrive, on cancel and
     * in onDestroy.
     */
    AudioItem pendingTrackItem;
    /**
     * True while the track-info dialog is open; the dialog's OK and cancel handlers clear it, and
     * it is restored from the instance state.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog; onSaveInstanceState captures it and onPrepareDialog
     * reapplies it.
     */
    int trackInfoScrollY;
    /**
     * The running background fetch; cancelling the progress dialog or destroying the activity
     * cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Text for each info-dialog section; onPrepareDialog hides any section whose string is null or
     * empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Stays -1 until onCreate reads the default display's rotation.
     */
    private int rotation = -1;
    /**
     * Each tick toggles timeCurrentView; the player receiver calls start() on Preparing, Playing
     * and Stopped and stop() on Paused.
     */
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                // blinkVisible starts false, so the first tick hides the label and sets the flag
                // true, the second shows it and sets it false, and so on in alternation.
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and time label once a second; it reschedules itself only while the
     * service reports playing, so the loop ends after a pause or stop, or once onStop has nulled
     * seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (playerService != null && seekBar != null) {
                int position = playerService.getPosition();
                // getPosition returns -1 for an unknown position; the bar is still given that
                // value while the label reads 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setTimeCurrent("0:00");
                }
                // The next tick is queued on the seek bar itself, so it runs on the UI thread.
                if (playerService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Assumes a LocalBinder from a service in this process, and reads the service from its
            // serviceRef.
            LocalBinder localBinder = (LocalBinder)binder;
            playerService = (AudioService)localBinder.serviceRef.get();
            serviceBound = true;

            // Runs first so that the bar, title and buttons reflect the service's present state
            // before the playlists are reconciled.
            updateSeekBar();

            // A service that is already paused stops the blink that Preparing or Playing started.
            if (playerService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (blinkRunner != null) {
                    blinkRunner.stop();
                }
            }
            
            // give the service our playlist if it has none, or adopt the service's copy if it is the same one
            if (playlist != null && playerService != null) {
                // An empty service receives this activity's list with autostart off. If the
                // service already holds the same playlist, its copy is adopted and also given to
                // the adapter, so both sides share one object and the row highlight follows the
                // service. A service playing a different playlist is left untouched.
                Playlist playerPlaylist = playerService.getPlaylist();
                if (playerPlaylist == null || playerPlaylist.size() == 0) {
                    playerService.setPlaylist(playlist);
                    playerService.startPosition = 0;
                    playerService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(playerPlaylist)) {
                    playlist = playerPlaylist;
                    playerService.startPosition = 0;
                    playerService.setAutoStart(false);
                    TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playerPlaylist);
                    }
                }
                // A play that was waiting for the connection starts from the first track, and the
                // flag is then cleared.
                if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            
            // Indicators are read through getShuffleMode and getRepeatMode, which prefer the
            // stored preferences over the playlist's own values.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; playerService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            LocalBinder localBinder = (LocalBinder)binder;
            cacheService = (AudioCacheService)localBinder.serviceRef.get();
            cacheBound = true;
            // Loads the cache index from CACHE_FILENAME and then immediately starts a
            // reconciliation pass; a later LOADED broadcast starts another one on the loaded data.
            cacheService.requestCache(CACHE_FILENAME);
            cacheTask = new CacheStateTask();
            cacheTask.activity = Audio276761.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Dropped together with the connection, so nothing keeps helper state from a service
            // that is gone.
            cacheHelper = null;
        }
    };

    /**
     * Builds the share text for a track. Example: title "Song", artist "A", no album and year
     * "1999" give "Song (A, 1999)"; a remote item also gets " " plus its uri. With no title the
     * uri alone is used, and a null item gives an empty description. The result is passed through
     * the listening_to format in every case.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The bracket is added only when at least one of artist, album or year is
                // non-empty; otherwise the bare title is used.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                description = title;
                // Remote tracks carry their uri, so the recipient can open the stream.
                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Records the pending action first so that a later result callback knows which sound type and
     * item to apply. Without permission, either a rationale dialog or the system prompt follows;
     * with permission already granted, the ringtone is set at once and the pending state is
     * cleared.
     */
    private void requestStoragePermissionFor(final int requestCode, final int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Must request permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The OK button requests permission with pendingRequestCode read from the field at
                // click time, and the answer arrives in onRequestPermissionsResult.
                showChoiceDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio276761.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining, or any other button, ends the flow so that
                                        // onActivityResult cannot replay it.
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                            }
                        });
            } else {
                // The system prompt's answer arrives in onRequestPermissionsResult under the same
                // request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes 1 to 3 map to ringtone, notification and alarm; any other code does nothing
            // here, but the pending state is still cleared.
            switch (requestCode) {
                case REQUEST_CODE_RINGTONE:
                    setRingtoneFromItem(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_NOTIFICATION:
                    setRingtoneFromItem(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_ALARM:
                    setRingtoneFromItem(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist, passing a maximum age in milliseconds;
     * the outcome returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
     */
    private void requestPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev711926.app761212.Audio276761.PlaylistManager.action.LOAD", null,
                this, Audio276761_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev711926.app761212.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev711926.app761212.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The fetch is marked finished before anything else, and the UI work is posted to the main
     * handler because callers may run off the UI thread. The progress dialog is removed and the
     * info dialog is shown with the fields built here.
     */
    void showTrackInfo(final AudioItem item, final PlaylistResponse response) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // The response is compared by reference with PlaylistResponse.empty(), so that
                    // shared empty instance takes the fallback branch. Example: item title "X" and
                    // response title "Y" give "X", two line separators, then "Y".
                    if (response != null && response != PlaylistResponse.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        if (response.getTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + response.getTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero streamStatus counts as online; the listener counts and
                        // bitrate follow, one per line.
                        trackInfoShoutcast = (response.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                + lineSep + getString(R.string.metadata_current_listeners, response.currentListeners, response.uniqueListeners)
                                + lineSep + getString(R.string.metadata_peak_listeners, response.peakListeners)
                                + lineSep + getString(R.string.metadata_max_listeners, response.maxListeners)
                                + lineSep + getString(R.string.metadata_bitrate, response.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked, which hides those sections; the
                    // description comes from the item itself.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            }
            );
        }
    }

    private boolean isNewHtml(String htmlUrl) {
        // A null url counts as not new; any other url is new unless it equals lastBadHtml.
        return (htmlUrl != null && !htmlUrl.equals(lastBadHtml));
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE reports
        // false.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    
    private boolean canWriteSettings() {
        // Below API 23 no runtime write-settings grant exists, so the answer is true.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * OK opens the system write-settings screen for this package; returning from it calls
     * onActivityResult with REQUEST_WRITE_SETTINGS, which continues to the storage step using the
     * saved pending values.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        showChoiceDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev711926.app761212"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
    }

    /**
     * A single Toast is reused, so quick successive messages replace the text instead of queueing;
     * null or empty messages are ignored.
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

    /**
     * A textColor of -1 means the colour is read from the toolbar theme style. Since -1 is also
     * opaque white (0xFFFFFFFF), passing white takes the theme path too. If the theme style cannot
     * be resolved, the previous toolbarTextColor stays.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            int toolbarTextStyle = ThemeUtils.resolveThemeStyleId(this, R.attr.toolbar_theme);
            if (toolbarTextStyle != 0) {
                toolbarTextColor = ThemeUtils.getStyleColor(ThemeUtils.getThemeStyle(this, toolbarTextStyle));
            }
        } else {
            toolbarTextColor = textColor;
        }

        // iconTint defaults to the text colour and is blended with the toolbar theme style when
        // one resolves; the indicators use it for their inactive look.
        iconTint = toolbarTextColor;
        int toolbarThemeStyle = ThemeUtils.resolveThemeStyleId(this, R.attr.toolbar_theme);
        if (toolbarThemeStyle != 0) {
            iconTint = ThemeUtils.blendColor(ThemeUtils.getThemeStyle(this, toolbarThemeStyle), toolbarTextColor);
        }

        // Transport buttons and time labels take toolbarTextColor, while the shuffle and repeat
        // indicators take iconTint; each view is null-checked because the controls layout may be
        // absent.
        ImageView imageButton = findViewById(R.id.play);
        if (imageButton != null) {
            imageButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        imageButton = findViewById(R.id.pause);
        if (imageButton != null) {
            imageButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }

        ImageView button = findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        button = findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }
    }

    /**
     * Both buttons share one click listener that tells them apart by the which argument;
     * dismissing with back calls cancelListener instead.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener clickListener,
                                  DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();

    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid index, the item
     * not a live stream, and telephony for ringtones only. Example: on a device without a phone
     * radio, a notification or alarm sound is set but a ringtone request shows a toast.
     */
    private void setRingtoneFromItem(int itemId, int type) {
        String externalState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemId)) {
                    item = playlist.getItem(itemId);
                }
                if (item != null) {
                    if (!item.streamSource.isLive()) {
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            // SetRingtoneService receives the item, the playlist folder and the
                            // sound type; it reports through broadcasts that SetRingtoneReceiver
                            // listens for.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev711926.app761212.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev711926.app761212.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev711926.app761212.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Maps the three RingtoneManager types to display names and throws for any other type; the
     * callers here pass only those three.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions are ignored; this covers the -1 that indexOf returns for a uri
        // missing from the playlist in AudioCacheServiceReceiver.
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each entry uses the action as its group id and the playlist position as its item id;
        // onContextItemSelected relies on that pairing.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only when the device has telephony, matching the check
            // in setRingtoneFromItem.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(REQUEST_CODE_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(REQUEST_CODE_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(REQUEST_CODE_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id carries the playlist position, and -1 goes to the superclass. Each recognised
     * group returns true even when its feature flag is off, while unknown groups return the
     * superclass result directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;
        final int itemId = item.getItemId();
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case REQUEST_CODE_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        // The write-settings grant is checked before the storage permission;
                        // without it the settings screen is shown first and the storage step is
                        // replayed on return.
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(REQUEST_CODE_RINGTONE, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, itemId);
                        }
                    }
                    break;
                case REQUEST_CODE_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(REQUEST_CODE_NOTIFICATION, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION, itemId);
                        }
                    }
                    break;
                case REQUEST_CODE_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(REQUEST_CODE_ALARM, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_ALARM, itemId);
                        }
                    }
                    break;
                case MENU_GROUP_SHARE:
                    if (shareMenuEnabled) {
                        // The share text comes from describeItem, with the app label as a fallback
                        // for an empty result; a missing track or playlist shows a toast and sends
                        // nothing.
                        Intent sharingIntent;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(itemId);
                            if (track != null) {
                                String toSend = describeItem(track);
                                if (toSend.length() == 0) {
                                    toSend = getString(R.string.listening_to, AppColors.getAppLabel(this, accentColor));
                                }
                                sharingIntent = new Intent(Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(Intent.EXTRA_TEXT, toSend);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                sharingIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            sharingIntent = null;
                        }
                        if (sharingIntent != null) {
                            startActivity(sharingIntent);
                        }
                    }
                    break;
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            track.streamSource.isLive();
                            // Storing the item and then showing the progress dialog starts the
                            // fetch, because onPrepareDialog launches the task for
                            // pendingTrackItem.
                            pendingTrackItem = track;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case MENU_GROUP_PLAY_ALL:
                    playTrackAt(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_GROUP_PLAY_THIS:
                    playTrackAt(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_GROUP_PAUSE:
                    // Pause, stop and rewind act on the player only when this activity's playlist
                    // is the one loaded in the service and isCurrentTrack accepts the position.
                    if (playerService != null && playlist != null) {
                        boolean isCurrentTrack = false;
                        if (playlist.isSamePlaylist(playerService.getPlaylist())) {
                            isCurrentTrack = playlist.isCurrentTrack(itemId);
                        }
                        if (isCurrentTrack) {
                            playerService.startPosition = 0;
                            playerService.setAutoStart(false);
                            Intent intent = new Intent(playerService.getPauseAction(), null,
                                    this, playerService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case MENU_GROUP_STOP:
                    if (playerService != null && playlist != null) {
                        boolean isCurrentTrack = false;
                        if (playlist.isSamePlaylist(playerService.getPlaylist())) {
                            isCurrentTrack = playlist.isCurrentTrack(itemId);
                        }
                        if (isCurrentTrack) {
                            playerService.startPosition = 0;
                            playerService.setAutoStart(false);
                            Intent intent = new Intent(playerService.getStopAction(), null,
                                    this, playerService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case MENU_GROUP_REWIND:
                    // For the current track the player seeks to 0 and the cached progress is
                    // reset; for any other track only the cached progress is reset, and only when
                    // the cache service is bound. The list is redrawn only if something was
                    // actually reset.
                    if (playerService != null && playlist != null) {
                        boolean isCurrentTrack = false;
                        if (playlist.isSamePlaylist(playerService.getPlaylist())) {
                            isCurrentTrack = playlist.isCurrentTrack(itemId);
                        }
                        boolean progressReset = false;
                        if (isCurrentTrack) {
                            playerService.startPosition = 0;
                            playerService.setAutoStart(false);
                            playerService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(itemId), 0);
                            }
                            progressReset = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(itemId), 0);
                                progressReset = true;
                            }
                        }
                        if (progressReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null && track.isDownloadable() && !track.streamSource.isLive()) {
                            // The third argument to startDownload matches the AUTOPLAY extra of
                            // the fallback intent used when the cache service is not bound: true
                            // here, false for MENU_GROUP_DOWNLOAD. Live streams and
                            // non-downloadable items are skipped.
                            if (cacheService != null) {
                                cacheService.startDownload(track.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev711926.app761212.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev711926.app761212.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev711926.app761212.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null && track.isDownloadable() && !track.streamSource.isLive()) {
                            if (cacheService != null) {
                                cacheService.startDownload(track.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev711926.app761212.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev711926.app761212.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev711926.app761212.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case MENU_GROUP_CANCEL_DOWNLOAD:
                    // Cancelling works only through the bound cache service; there is no intent
                    // fallback as there is for download and delete.
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                case MENU_GROUP_DELETE:
                    // Deletes the cached copy of the track, through the bound service when
                    // available and otherwise through a DELETE intent to AudioCacheService.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.deleteCacheItem(track.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev711926.app761212.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev711926.app761212.extra.FROM_URI", track.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Marks the chosen index on the activity's playlist, then reads the item through the adapter,
     * so recyclerView must already exist. Nothing is sent to the service when the item or the
     * service is missing, but the index change remains.
     */
    private void playTrackAt(int itemId) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemId);
        }
        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItemAt(itemId);
        }
        if (item != null && playerService != null) {
            playerService.setPlaylist(playlist);
            playerService.startPosition = 0;
            playerService.setAutoStart(false);

            // The play intent carries the track index. Clearing trackTitleView makes the next
            // updateSeekBar pull the title from the service again.
            Intent intent = new Intent(playerService.getPlayAction(), null,
                    this, playerService.getClass());
            intent.putExtra("com.mivorio.dev711926.app761212.extra.TRACK_INDEX", itemId);
            startService(intent);
            trackTitleView = null;
            // Without a live connection the same intent is also used to bind; once connected, the
            // seek bar is refreshed at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Saves the first fully visible row (0 when none is fully visible), plus the player state name
     * and current index, into the activity's private preferences; commit writes synchronously
     * before the activity pauses.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio276761_activity_title);

        // Setup controls
        ViewStub stub = findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub, and if inflation yields nothing the stub
        // is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id set in the music_controls layout.
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only when not already cached, and every control is
        // null-checked because the controls layout may not be present.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Setup recycler view
        recyclerView = findViewById(R.id.recycler);
        // recyclerView is used without a null check here and later, so the layout must contain
        // R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True on first creation, because the initial 0xFFFFFFFF is -1.
        if (accentColor == -1) {
            accentColor = AppColors.getAccentColor(this);
        }

        boolean isGettingTrackData = false;

        // Copy instance data
        if (savedInstanceState != null) {
            // Both flags start from the saved ShowingTrackInfo; a saved pendingTrackItem also
            // marks a fetch as in progress.
            isGettingTrackData = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                isGettingTrackData = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown again before any service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        autoPlayPending = false;
        // There are three paths: when the manager is idle and the playlist is expandable, a load
        // is requested; when it is idle and the playlist is not expandable, the playlist is built
        // from resource arrays; when the manager is busy, only the flags are set and the playlist
        // arrives later by broadcast.
        if (!Audio276761_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio276761_track_types,
                    R.array.Audio276761_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge;
                // Normally a saved playlist up to one day old is accepted; when the info dialog is
                // open or a fetch is pending, 0 is passed as the maximum age.
                if (!showingTrackInfo && !isGettingTrackData) {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                } else {
                    maxAge = 0;
                }
                requestPlaylistLoad(maxAge);
            } else {
                // The resource arrays give files, titles, descriptions and types, and the saved
                // shuffle and repeat modes are applied before the list is shown.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.cacheKey = PLAYLIST_CACHE_KEY;
                builder = builder.fromResources(this,
                        R.array.Audio276761_track_files,
                        R.array.Audio276761_track_titles,
                        R.array.Audio276761_track_descriptions,
                        R.array.Audio276761_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerName = getClass().getName();
                playlist = builder.build();
                refreshTrackList();
            }
         } else {
            // A fresh start works out expandability itself; a recreated instance keeps the
            // restored flags.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio276761_track_types,
                        R.array.Audio276761_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If the manager is mid-expansion, the spinner is shown, or deferred until the menu
            // exists.
            if (Audio276761_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set ad controls
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        // The content ad is attached to contentAdLayout.
        AdManager.attachContentAd(this, contentAdLayout);

        // Remember the display rotation
        Display disp = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation is read from the default display and kept in rotation.
        if (disp != null) {
            rotation = disp.getRotation();
        }
        // Passing -1 selects the theme-derived toolbar colours until onToolbarSwatchReady supplies
        // a palette.
        applyToolbarColors(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending fetch item is saved only when one exists, so on restore its absence means no
        // fetch was running.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog is visible; otherwise the last stored
        // value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set true here and reset in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();

        preferredPlayerType = PodcastPreferences.getPlayerType(this);
        
        // bindRequested blocks a second bind while the first is still waiting for its connection;
        // the START intent asks for player type 0.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev711926.app761212.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev711926.app761212.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound again on each start while cacheBound is false.
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev711926.app761212.AudioCache.action.START", null,
                    this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when none exists, and onStop unregisters
        // and nulls all four, so each start has exactly one registration per receiver.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev711926.app761212.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev711926.app761212.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev711926.app761212.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev711926.app761212.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev711926.app761212.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev711926.app761212.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev711926.app761212.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev711926.app761212.Audio276761.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev711926.app761212.Audio276761.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev711926.app761212.Audio276761.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev711926.app761212.Audio276761.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev711926.app761212.Audio276761.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev711926.app761212.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev711926.app761212.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev711926.app761212.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, filter);
        }
        
        // On a restart this may use the service reference kept from the earlier connection, since
        // only onDestroy clears playerService.
        updateSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and player state are saved on each pause, so refreshTrackList can
        // restore the scroll.
        savePlaylistPosition();
        retainingInstance = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // An unfinished fetch is cancelled so its callback cannot touch a destroyed activity, and
        // the player reference is dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        playerService = null;
     }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The grant is applied to pendingItemId stored when the flow began; denial, or an empty
        // result array, does nothing. The pending state is cleared in every case.
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Returning from the write-settings screen continues to the storage step only when the
        // grant now holds and a request is pending; otherwise the pending state is cleared.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemId != -1) {
                    requestStoragePermissionFor(pendingRequestCode, pendingItemId);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }
         super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable playlists, an EXPANDED status triggers a new expansion and a SAVED status
        // reloads a list up to a day old; other statuses do nothing.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio276761_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
 
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving.
        if (playlistExpandable) {
            if (!Audio276761_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // The reconciliation task is cancelled before the cache service is unbound, because it
        // reads activity.cacheService.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still waiting for its connection is released too.
        if (serviceBound || bindRequested) {
            // Unbinding clears both flags so that the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Every receiver registered in onStart is unregistered and nulled here, which lets onStart
        // create fresh ones.
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        
        // Cached views are dropped so the next updateSeekBar and setTrackTitle look them up again.
        trackTitleView = null;
        seekBar = null;
        
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantSwatch, int textSwatch) {
        // A swatch of -1 leaves the controls background unchanged; the text swatch is still
        // applied, and -1 there falls back to theme colours.
        if (vibrantSwatch != -1) {
            toolbarSwatch = vibrantSwatch;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatch);
            }
        }
        applyToolbarColors(textSwatch);
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with toolbarTextColor to show it as active;
     * SEQUENTIAL and any other mode reset the drawable and use iconTint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            switch (mode) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    view.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The mode is applied to both the activity's playlist and the service's copy. The service copy
     * is reshuffled only when it is not equivalent to the activity list, so when both are the same
     * object it is not shuffled twice. The mode is then stored in preferences.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist plist = playerService != null ? playerService.getPlaylist() : null;
        if (plist != null) {
            plist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean isOK = (playlist != null) ? plist.isEquivalentTo(playlist) : false;
                if (!isOK) {
                    plist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain icon in iconTint, ONE_TRACK shows the repeat-one icon in
     * toolbarTextColor, and ALL_TRACKS shows the plain icon in toolbarTextColor, so the two active
     * modes differ only by icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The mode goes to the service, the activity playlist and preferences, so getRepeatMode reads
     * it back on later starts.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (playerService != null) {
            playerService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is enabled the share action is pinned to the toolbar with its icon;
        // otherwise the item is removed.
        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needed, and a spinner requested earlier is started
        // now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked radio items follow the stored modes, not the playlist's own fields.
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu sub = shuffle.getSubMenu();
            if (sub != null) {
                int shuffleMode = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = sub.findItem(shuffleMode);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu sub = repeat.getSubMenu();
            if (sub != null) {
                int repeatMode;
                switch (getRepeatMode()) {
                    case OFF:
                        repeatMode = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatMode = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMode = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatMode = R.id.repeat_mode_off;
                }
                MenuItem item = sub.findItem(repeatMode);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // success marks the item as consumed; the shuffle items, unknown ids and repeat items
        // without a playlist fall through to the superclass.
        boolean success = true;
        switch (item.getItemId()) {
            case R.id.share:
                String toSend = "";
                // Priority goes to the service's now-playing text (but not the no_track
                // placeholder) with the remote uri appended, then to the playlist's current item,
                // then to the app label.
                if (playerService != null && playerService.hasTrack()) {
                    String nowPlaying = playerService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0) {
                        if (!nowPlaying.equals(getString(R.string.no_track))) {
                            toSend = getString(R.string.listening_to, nowPlaying);
                        }
                    }
                    AudioItem currentItem = playerService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (toSend.length() > 0) {
                            toSend += " ";
                        }
                        toSend += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        toSend = describeItem(playlist.getCurrentItem());
                    }
                }
                if (toSend.length() == 0) {
                    toSend = getString(R.string.listening_to, AppColors.getAppLabel(this, accentColor));
                }
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, toSend);
                startActivity(sharingIntent);
                break;
            case R.id.goto_current_track:
                // This item only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (playerService != null) {
                    Intent intent = new Intent(playerService.getStopAction(), null,
                            this, playerService.getClass());
                    startService(intent);
                }
                break;
            case R.id.refresh:
                // The scroll position is saved before the list is replaced by the expansion.
                savePlaylistPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                success = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                success = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    success = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    success = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    success = false;
                }
                break;
            default:
                success = false;
        }
        return success || super.onOptionsItemSelected(item);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        // Get preference shuffle
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // The SEQUENTIAL default gives a name when nothing is stored; Enum.valueOf throws
        // IllegalArgumentException for an unknown name rather than returning null, so the
        // fallbacks below run only when no preferences object is returned.
        if (prefs != null) {
            String val = prefs.getString(PREF_KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.valueOf(val);
            if (mode != null) {
                result = mode;
            }
        }

        // If no preference - use playlist setting
        if (result == null) {
            // Without a stored mode, the activity's playlist wins, then the service's, then
            // SEQUENTIAL.
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (playerService != null) {
                result = playerService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        // Get preference repeat
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Same lookup as getShuffleMode, defaulting to OFF.
        if (prefs != null) {
            String val = prefs.getString(PREF_KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(val);
            if (mode != null) {
                result = mode;
            }
        }

        // If no preference - use playlist setting
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (playerService != null) {
                result = playerService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    private void startRefreshProgress() {
        // Without the menu item the request is remembered in progressWhenReady and replayed by
        // onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void stopRefreshProgress() {
        // Clearing the action view restores the refresh icon; the deferred request is dropped as
        // well.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressWhenReady = false;
    }

    /**
     * Gives the manager a newly built playlist carrying this activity's cache key and modes, then
     * starts EXPAND with the resource array ids and the file name. SAVE_AFTER_EXPANDING makes it
     * save the result, and the outcome returns as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev711926.app761212.Audio276761.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio276761_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.cacheKey = PLAYLIST_CACHE_KEY;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = getClass().getName();
        Audio276761_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev711926.app761212.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio276761_track_files);
        intent.putExtra("com.mivorio.dev711926.app761212.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio276761_track_titles);
        intent.putExtra("com.mivorio.dev711926.app761212.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio276761_track_descriptions);
        intent.putExtra("com.mivorio.dev711926.app761212.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio276761_track_types);
        intent.putExtra("com.mivorio.dev711926.app761212.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev711926.app761212.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev711926.app761212.Audio276761.PlaylistManager.action.SAVE", null,
                this, Audio276761_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev711926.app761212.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist is passed through the manager's static holder before the SAVE intent is
        // started.
        Audio276761_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void refreshTrackList() {
        if (recyclerView != null) {
            // The adapter is created once; later calls only swap its playlist, keeping the
            // RecyclerView's state.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio276761));
            } else {
                TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Scrolls back to the row saved by savePlaylistPosition, or row 0.
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager !=  null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending autoplay starts track 0 only when the player is stopped, or is paused on a
            // different playlist; the flag is cleared either way.
            if (autoPlayPending && playlist != null && playerService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
                if (playerService.isStopped() || (playerService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    // Update the player service playlist, merging the playlist position & player state
    private void updateServicePlaylist(Playlist chosenList) {
        // If the service holds a different playlist than chosenList, it is left alone. If it holds
        // a related copy, its position is carried over: its current index is kept when it still
        // points at the service's current item; otherwise the item is looked up in chosenList,
        // first by item and then by uri.
        if (playerService != null && chosenList != null) {
            Playlist servicePlaylist = playerService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // When the service already holds this activity's playlist object, no index merge
                // is needed.
                if (!servicePlaylist.sameAs(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(chosenList)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index),
                            playerService.getCurrentItem())) {
                        AudioItem current = playerService.getCurrentItem();
                        if (current != null) {
                            index = chosenList.indexOf(current);
                            if (index == -1) {
                                index = chosenList.indexOf(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one that is not in chosenList, leaves chosenList's own
                    // current index.
                    if (chosenList.isValidIndex(index)) {
                        chosenList.setCurrentIndex(index);
                    }
                }
                // The player state is copied so that the new list reflects play or pause before it
                // replaces the old one.
                chosenList.playerState = playerService.getPlayerState();
            }
            playerService.setPlaylist(chosenList);
            playerService.startPosition = 0;
        }
    }

    /**
     * Applies playlists arriving from the manager: a loaded or expanded list replaces the current
     * one, a failed load triggers an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev711926.app761212.Audio276761.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service against the old
                // list; a service with no playlist also counts.
                boolean hasPlaylist = playerService != null ?
                        playerService.getPlaylist() == null ||
                                playerService.getPlaylist().isSamePlaylist(playlist) : false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio276761_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Stored modes override whatever the loaded playlist carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved straight back through the manager.
                    savePlaylist();
                    if (hasPlaylist) {
                        playerService.setPlaylist(playlist);
                        playerService.startPosition = 0;
                    }
                    updateSeekBar();
                    // A paused player on this playlist stops the blink, as in onServiceConnected.
                    if (playerService != null && isPlayingCurrentPlaylist()) {
                        if (playerService.getPlayerState() == AudioService.PlayerState.Paused) {
                            if (blinkRunner != null) {
                                blinkRunner.stop();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev711926.app761212.Audio276761.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved list available, the playlist is rebuilt by expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev711926.app761212.Audio276761.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean hasPlaylist = playerService != null ?
                        playerService.getPlaylist() == null ||
                                playerService.getPlaylist().isSamePlaylist(playlist) : false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio276761_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshTrackList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (hasPlaylist) {
                        playerService.setPlaylist(playlist);
                        playerService.startPosition = 0;
                    }
                }
                // The spinner is stopped whether or not a playlist came back.
                stopRefreshProgress();
            } else if (!"com.mivorio.dev711926.app761212.Audio276761.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev711926.app761212.Audio276761.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status stops the spinner; PLAYLIST_SAVED and other
                // statuses do nothing here.
                String statusName = intent.getStringExtra("com.mivorio.dev711926.app761212.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private void updateSeekBar() {
        // The bar is looked up on every call because onStop nulls it. It is enabled only while the
        // service plays this playlist; otherwise it is disabled and left as is.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (playerService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (playerService.hasTrack()) {
                    int duration = playerService.getDuration();
                    // The maximum is the track duration, so seek bar progress and service
                    // positions use the same unit.
                    seekBar.setMax(duration);
                    // The title is refreshed only when the view cache was cleared, as playTrackAt
                    // and onStop do.
                    if (trackTitleView == null) {
                        setTrackTitle(playerService.getNowPlayingText());
                    }
                    int position = playerService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    duration = playerService.getDuration();
                    if (duration != -1) {
                        setTimeTotal(TimeFormatter.format(duration));
                    } else {
                        setTimeTotal("0:00");
                    }
                    // The one-second updater is started only while playing.
                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service plays this playlist; the
                        // time label follows the drag in both cases.
                        if (fromUser && playerService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                playerService.seekTo(progress);
                            }
                            setTimeCurrent(TimeFormatter.format(progress));
                        }
                    }
                });
                // The play and pause buttons are switched to match the service state.
                updateControlsVisibility(playerService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when both exist and the service's playlist is the same playlist as this
        // activity's.
        return playerService != null && playlist != null &&
                playlist.isSamePlaylist(playerService.getPlaylist());
    }

    private void setTrackTitle(String trackTitle) {
        // The text is stored in statusText even when no view exists, so onSaveInstanceState keeps
        // it.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setTimeCurrent(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private void setTimeTotal(String time) {
        if (timeTotalView == null) {
            timeTotalView = findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    private void updateControlsVisibility(boolean isPlaying) {
        // Playing counts only for this activity's playlist; exactly one of play and pause is
        // shown.
        if (isPlaying && isPlayingCurrentPlaylist()) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            // Play hands the activity's playlist to the service and starts at its current index,
            // or at 0 when there is no playlist.
            if (viewId == R.id.play) {
                if (playerService != null) {
                    playerService.setPlaylist(playlist);
                    playerService.startPosition = 0;
                    Intent intent = new Intent(playerService.getPlayAction(), null,
                            this, playerService.getClass());
                    intent.putExtra("com.mivorio.dev711926.app761212.extra.TRACK_INDEX", playlist != null ?
                            playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev711926.app761212.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (playerService != null) {
                    Intent intent = new Intent(playerService.getPauseAction(), null,
                            this, playerService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (playerService != null) {
                    Intent intent = new Intent(playerService.getStopAction(), null,
                            this, playerService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service plays this playlist, previous and next go to the service;
                // otherwise only the local selection moves and the list is redrawn.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(playerService.getPrevAction(), null,
                            this, playerService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.movePrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(playerService.getNextAction(), null,
                            this, playerService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // A tap toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
                // mode.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF, with a toast at
                // each step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Runs off the UI thread to bring the cache records in line with the playlist, the files on
     * disk and the player. doInBackground returns true when any record changed, and onPostExecute
     * then redraws the list. The activity field must be set before execute.
     */
    final class CacheStateTask extends AsyncTask {
        Audio276761 activity;

        @Override
        protected final Object doInBackground(Object[] unused) {
            boolean result = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // With a network available, QUEUED items are started as downloads during the pass.
                boolean needDownload = NetworkUtils.isNetworkAvailable();
                if (activity.playerService != null) {
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.playerService.getPlaylist());
                    // When the service plays another playlist, an empty item is used, so no row is
                    // matched as current.
                    AudioItem currentItem = isSamePlaylist ?
                            activity.playerService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i=0; i<count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                boolean cacheExists = false;
                                // A record marked downloaded is checked against its file on disk,
                                // and a missing file clears the flag.
                                if (cacheItem.downloaded) {
                                    if (activity.cacheService != null &&
                                            uri != null && uri.length() > 0) {
                                        String filename = activity.cacheService.getItemPath(uri);
                                        if (new File(filename).exists()) {
                                            cacheExists = true;
                                        }
                                    }
                                }
                                if (cacheItem.downloaded && !cacheExists) {
                                    activity.cacheService.setItemDownloaded(uri, false);
                                    result = true;
                                }
                                CacheItem.CacheItemStatus cacheStatus = cacheItem.status;
                                // Only downloadable, non-live items are started, using the same
                                // flags as the plain download menu action.
                                if (needDownload && cacheStatus == CacheItem.CacheItemStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.streamSource.isLive()) {
                                        activity.cacheService.startDownload(item.uri, false, false);
                                    }
                                } else if (cacheStatus == CacheItem.CacheItemStatus.PLAYING || cacheStatus == CacheItem.CacheItemStatus.STREAMING) {
                                    // A PLAYING or STREAMING status left on a track that is no
                                    // longer current becomes STOPPED.
                                    if (!isSamePlaylist || !isCurrentItem) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The current track's status is set from the player: STREAMING or
                            // PLAYING while it plays, PAUSED when paused. A stopped player changes
                            // nothing here.
                            if (isSamePlaylist && isCurrentItem) {
                                if (activity.playerService.isPlaying()) {
                                    if (activity.playerService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.PLAYING);
                                    }
                                    result = true;
                                } else if (activity.playerService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player connection only the on-disk file check runs.
                    int count = activity.playlist.size();
                    for (int i=0; i<count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                boolean cacheExists = false;
                                if (cacheItem.downloaded) {
                                    if (activity.cacheService != null &&
                                            uri != null && uri.length() > 0) {
                                        String filename = activity.cacheService.getItemPath(uri);
                                        if (new File(filename).exists()) {
                                            cacheExists = true;
                                        }
                                    }
                                }
                                if (cacheItem.downloaded && !cacheExists) {
                                    activity.cacheService.setItemDownloaded(uri, false);
                                    result = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean boolResult = (Boolean)result;
            // The list is redrawn only for an uncancelled pass that changed something.
            if (!isCancelled() && boolResult) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A LOADED map replaces the one that the task from onServiceConnected reconciled.
            if ("com.mivorio.dev711926.app761212.AudioCache.broadcast.LOADED".equals(action)) {
                // A new reconciliation task replaces the reference in cacheTask.
                cacheTask = new CacheStateTask();
                cacheTask.activity = Audio276761.this;
                cacheTask.execute();
            } else if (playlist != null
                    && intent.getBooleanExtra("com.mivorio.dev711926.app761212.extra.AUTOPLAY", false)) {
                // For other cache broadcasts with AUTOPLAY set, the track is found by its uri and
                // played; a uri missing from the playlist gives -1, which onTrackSelected ignores.
                onTrackSelected(playlist.indexOf(intent.getStringExtra("com.mivorio.dev711926.app761212.extra.FROM_URI")));
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Player broadcasts are ignored unless the service is playing this activity's
            // playlist.
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev711926.app761212.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev711926.app761212.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev711926.app761212.extra.PLAYER_TYPE", 0);
                    // The state extra must hold a PlayerState name; valueOf throws for anything
                    // else.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                    switch (state) {
                        // Preparing resets progress to 0:00, shows the pause button and starts the
                        // blink.
                        case Preparing:
                            if (playerService != null) {
                                setTrackTitle(playerService.getNowPlayingText());
                            }
                            updateControlsVisibility(true);
                            if (blinkRunner != null && timeCurrentView != null) {
                                blinkRunner.start();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");
                            break;
                        case Stopped:
                            // The seek bar may have been nulled by onStop, so it is looked up
                            // again. The title is blanked unless it already shows no_track.
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");
                            updateControlsVisibility(false);
                            if (blinkRunner != null && timeCurrentView != null) {
                                blinkRunner.start();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updateControlsVisibility(true);
                            if (blinkRunner != null && timeCurrentView != null) {
                                blinkRunner.start();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updateControlsVisibility(false);
                            if (blinkRunner != null) {
                                blinkRunner.stop();
                            }
                            break;
                        default:
                            break;
                    }
                    // Any state change redraws the list so row indicators follow the player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev711926.app761212.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The bar and label jump to the broadcast position, which defaults to 0.
                        int position = intent.getIntExtra("com.mivorio.dev711926.app761212.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev711926.app761212.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String trackTitle = intent.getStringExtra("com.mivorio.dev711926.app761212.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track; while stopped, any other text is replaced by a
                    // blank unless the title already reads no_track.
                    if (trackTitle == null || trackTitle.length() == 0) {
                        trackTitle = getString(R.string.no_track);
                    } else if (playerService != null &&
                            playerService.getPlayerState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    }
                    setTrackTitle(trackTitle);
                } else if (!"com.mivorio.dev711926.app761212.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev711926.app761212.broadcast.ERROR".equals(action)) {
                    // An error message, when present, replaces the track title.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev711926.app761212.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev711926.app761212.SetRingtoneService.RINGTONE_SET".equals(action) ){
            } else if ("com.mivorio.dev711926.app761212.SetRingtoneService.ERROR".equals(action) ){
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        // The DIALOG_TRACK_INFO case inflates the info view, which onPrepareDialog and
        // onSaveInstanceState reuse; both OK and cancel clear showingTrackInfo.
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next show builds a fresh dialog and onPrepareDialog starts a new fetch.
                ProgressDialog dialog = new ProgressDialog(this);
                result = dialog;
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                result = super.onCreateDialog(id);
        }
        return result;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section (artist, album, year, stream status, description) is shown only when its
        // text is non-empty, and its heading and divider line are hidden with it.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView view;
                View headingView;
                View lineView;
                TextView textView;

                // Track Title
                view = trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    // An empty or null title shows the track_has_no_title string.
                    if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                        view.setText(getString(R.string.track_has_no_title));
                    } else {
                        view.setText(trackInfoTitle);
                    }
                }

                // Artist
                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Album
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Year
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // ShoutCast
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Description
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, when the description's
                        // height is known.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Showing this dialog starts the fetch for pendingTrackItem; a null item posts
            // TrackInfoErrorRunnable.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.streamSource.isLive()) {
                    // A live stream's uri that equals lastBadHtml gets empty info at once instead
                    // of a new fetch.
                    if (isNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        TrackLoadCallback callback = new TrackLoadCallback(this, item);
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, PlaylistResponse.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback(this, item);
                    // Assets are opened through the asset manager, with the playlist folder
                    // prepended: folder "audio" and uri "a.mp3" give "audio/a.mp3". If openFd
                    // fails, the fetch state is cleared and ApplyTrackRunnable is posted.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        boolean success = false;
                        try {
                            String filename = item.uri;
                            if (playlist.folder != null && !"".equals(playlist.folder)) {
                                filename = playlist.folder + "/" + filename;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            success = true;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (!success) {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new ApplyTrackRunnable(this, item));
                            }
                        }
                    } else {
                        // Other local items are read by FileInfoTask from their uri.
                        FileInfoTask task = new FileInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                if (mainHandler != null) {
                    mainHandler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

}
