/*
 * Runs one playlist screen: it builds or loads a playlist, lists its tracks in a RecyclerView and
 * drives a bound AudioService through start intents, while a bound AudioCacheService keeps
 * per-track download state. A playlist that is not expandable is built straight from resource
 * arrays in onCreate. An expandable one is requested from Audio276776_PlaylistManager, whose
 * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast hands back a Playlist through a static slot;
 * mergePlaylist, setupRecyclerView and the mode icons then bring the service and the list up to
 * date. onStart binds both services and registers four receivers, and onStop unbinds and
 * unregisters them. Row context menus carry the track index as the menu item id and lead to
 * downloads, system sound changes behind a write-settings then storage permission chain, sharing,
 * or a track info fetch whose progress and result dialogs survive recreation through the saved
 * instance state.
 */
package com.mivorio.dev711926.app761212;

import android.Manifest;
import android.app.AlarmManager;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
 * Acts as the click listener for every transport and mode button, and as the adapter's row-tap and
 * row-context-menu callback, so all user input on this screen enters through this class.
 */
public class Audio276776 extends MivorioActivity implements
        View.OnClickListener, TrackListAdapter.PlaylistItemListener,
        TrackListAdapter.ContextMenuListener {

    private static boolean debugEnabled = true;
    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it whether the
     * "material" theme is present.
     */
    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();

    /**
     * Holds the last swatch other than -1 from onToolbarSwatchReady; it is painted as the
     * background of the music controls.
     */
    private int swatchColor;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so it can be
     * written to and read from the saved instance state and compared with the no_track string by
     * the service receiver.
     */
    private String statusText;

    /**
     * Every broadcast action this screen listens for is this prefix plus a suffix; the filters in
     * onStart and the equality checks in the receivers build the same strings, so both sides must
     * change together.
     */
    private static final String BROADCAST_PREFIX = "com.mivorio.dev711926.app761212.";
    /**
     * Longer prefix for the playlist manager's broadcasts, giving for example the prefix plus
     * "Audio276776.PlaylistManager.broadcast.PLAYLIST_LOADED".
     */
    private static final String PLAYLIST_MANAGER_BROADCAST_PREFIX = BROADCAST_PREFIX
            + "Audio276776.PlaylistManager.broadcast.";

    /**
     * Named preferences file for repeat and shuffle modes; the list scroll position lives instead
     * in the activity's own getPreferences file.
     */
    private static final String PREFS_NAME = "com.mivorio.dev711926.app761212.AudioActivity";

    /**
     * Ids for the legacy showDialog, onCreateDialog and onPrepareDialog trio: the result dialog
     * with the gathered details.
     */
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * The indeterminate progress dialog whose preparation starts the fetch.
     */
    static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Request codes 1 to 3 double as permission request codes and as the pending action;
     * setSoundWithPermission and onRequestPermissionsResult map each to a RingtoneManager type.
     */
    private static final int REQUEST_CODE_RINGTONE = 1;
    private static final int REQUEST_CODE_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_ALARM_SOUND = 3;
    /**
     * Result code of the system write-settings screen; onActivityResult uses it to resume the
     * pending sound change.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Menu group ids select the action in onContextItemSelected, while the item id carries the
     * track index, so a group must stay unique across all entries added to the row menu.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOADING = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_REFRESH = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * Resolved in onCreate and passed to AppColors.getAppLabel when a share message would
     * otherwise be empty.
     */
    int accentColor = -1;
    /**
     * Together with pendingTrackIndex, remembers the sound action across permission prompts and
     * the write-settings screen; -1 in either means nothing is pending, and every refusal, cancel
     * or completion resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused by showToast so a new status replaces the text already shown instead of
     * queueing another toast.
     */
    private Toast toast = null;

    /**
     * The playlist the adapter shows; it can be swapped for the service's own instance in
     * onServiceConnected or for the manager's loaded or expanded one, so code should not hold on
     * to an old reference.
     */
    private Playlist activePlaylist;

    private CacheHelper cacheHelper;

    /**
     * View lookups cached lazily; titleText and seekBar are cleared in onStop and titleText also
     * in playTrack, and each user looks them up again when null.
     */
    private TextView titleText;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Colours for enabled and muted controls, recomputed by applyColors; inactive falls back to
     * the active colour when no toolbar theme is found.
     */
    private int activeColor = COLOR_SELECTED;
    private int inactiveColor = COLOR_SELECTED;

    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, so between onStop
     * and the next connection it still points at the previously bound service.
     */
    private AudioService audioService;
    /**
     * serviceBound is set on connection; serviceBinding marks a bind already in flight so onStart
     * and playTrack do not bind twice. onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Receivers are created and registered in onStart and unregistered and nulled in onStop; a
     * non-null field means the receiver is currently registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Background reconciliation run after the cache loads; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Phase of the paused-time blink, flipped on each BlinkTimer tick.
     */
    private boolean blinkVisible = false;

    /**
     * These flags gate both which entries the row context menu adds and whether the selected
     * entry's action runs.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;

    /**
     * When false, the share action is removed from the options menu instead of being pinned to the
     * toolbar.
     */
    private boolean showShareAction = true;

    private AudioCacheService audioCacheService;
    /**
     * Set on cache connection, cleared on disconnect or in onStop; onStart binds the cache service
     * only while it is false.
     */
    private boolean cacheBound;

    /**
     * Created with the activity, so posted runnables run on the main thread; task callbacks use it
     * to touch dialogs and views.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int rotation = -1;

    /**
     * Inflated in onCreateDialog for the info dialog and filled in onPrepareDialog; it is also
     * read in onSaveInstanceState for the scroll position.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold what the info dialog shows; all are saved and restored so the
     * dialog reappears with the same text and scroll offset after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a fetch is pending; it is saved as a parcelable so onCreate can tell a fetch
     * was running.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch, cancelled by the progress dialog's cancel listener and by onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewHtml to decide whether a live stream's info is fetched; volatile so a write
     * from another thread is seen by the main thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the track arrays describe a playlist that the manager must expand; it decides
     * whether playlists are loaded, refreshed in onRestart and saved in onStop.
     */
    private boolean playlistExpandable;

    /**
     * When true, the next setupRecyclerView or service connection starts track 0 and clears the
     * flag.
     */
    private boolean pendingRefresh;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retaining;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Non-null only after onCreateOptionsMenu kept the refresh item; startRefreshSpinner checks it
     * to decide whether it can show the spinner now.
     */
    private MenuItem refreshMenuItem;

    /**
     * Records a spinner request made before the menu existed so onCreateOptionsMenu can start it;
     * saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog should be up; the dialog's OK and cancel handlers clear it, and
     * it is saved so the dialog is shown again after recreation.
     */
    boolean showingTrackInfo;

    /**
     * Fixed category string reported for analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * The localized activity title, reported for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio276776_activity_title);
    }

    /**
     * Looks the view up lazily; when the layout has no current-time view the call does nothing.
     */
    private void setCurrentTime(String time) {
        if (currentTimeText == null) {
            currentTimeText = findViewById(R.id.time_current);
        }

        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    /**
     * Same lazy lookup as setCurrentTime, for the total-time view.
     */
    private void setTotalTime(String time) {
        if (totalTimeText == null) {
            totalTimeText = findViewById(R.id.time_total);
        }

        if (totalTimeText != null) {
            totalTimeText.setText(time);
        }
    }

    /**
     * Row taps and cache autoplay both come here; a negative position, such as -1 from indexOf
     * when a downloaded uri is not in the playlist, is ignored.
     */
    @Override
    public void onTrackSelected(int position) {
        if (position >= 0) {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Every entry uses the row index as its item id so onContextItemSelected can find the track;
     * an index outside the playlist yields a menu with no entries.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (activePlaylist != null && activePlaylist.isValidIndex(index)) {
            AudioItem audioItem = activePlaylist.getItem(index);

            if (audioItem != null) {
                // The track info entry is only offered when the row has an item; otherwise a
                // generic header is used.
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_GROUP_TRACK_INFO, index, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, as reported by hasPhoneFeature.
            if (showRingtoneMenu && hasPhoneFeature()) {
                menu.add(MENU_GROUP_RINGTONE, index, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (showNotificationMenu) {
                menu.add(MENU_GROUP_NOTIFICATION, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmMenu) {
                menu.add(MENU_GROUP_ALARM, index, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (showShareMenu) {
                menu.add(MENU_GROUP_SHARE, index, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The group id picks the action and the item id is the track index, for example group
     * MENU_GROUP_ALARM with id 4 sets the fifth track as the alarm sound.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled;

        // An item id of -1 carries no track index, so such items go straight to the superclass.
        if (itemId != -1) {
            switch (item.getGroupId()) {
            // Sound entries first need permission to change system settings; without it
            // requestWriteSettings shows a prompt and the chain resumes in onActivityResult,
            // otherwise it continues straight to the storage permission step.
            case MENU_GROUP_RINGTONE: {
                if (showRingtoneMenu) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_CODE_RINGTONE, itemId);
                        break;
                    }
                    requestWriteSettings(REQUEST_CODE_RINGTONE, itemId);
                }
                break;
            }

            case MENU_GROUP_NOTIFICATION: {
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_CODE_NOTIFICATION_SOUND, itemId);
                        break;
                    }
                    requestWriteSettings(REQUEST_CODE_NOTIFICATION_SOUND, itemId);
                }
                break;
            }

            case MENU_GROUP_ALARM: {
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_CODE_ALARM_SOUND, itemId);
                        break;
                    }
                    requestWriteSettings(REQUEST_CODE_ALARM_SOUND, itemId);
                }
                break;
            }

            // Shares a plain-text message built from the chosen row; when the message comes out
            // empty the app label is shared instead.
            case MENU_GROUP_SHARE: {
                if (showShareMenu) {
                    Intent intent;
                    if (activePlaylist != null) {
                        AudioItem audioItem = activePlaylist.getItem(itemId);
                        if (audioItem != null) {
                            String message = buildNowPlayingText(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        AppColors.getAppLabel(this, accentColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        intent = null;
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }

            // Only records the item and shows the progress dialog; the fetch itself starts in
            // onPrepareDialog for the progress dialog.
            case MENU_GROUP_TRACK_INFO: {
                if (activePlaylist != null) {
                    AudioItem audioItem = activePlaylist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.streamSource.isLive();
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            }

            // Non-downloadable items and live streams are skipped. With the cache service bound
            // the download starts directly, otherwise a DOWNLOAD intent starts the service; the
            // AUTOPLAY flag comes back in the cache broadcast, whose receiver then selects the
            // track.
            case MENU_GROUP_DOWNLOAD_AND_PLAY: {
                if (activePlaylist != null) {
                    AudioItem audioItem = activePlaylist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.streamSource.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri, false, true);
                        } else {
                            Intent intent = new Intent(
                                    "com.mivorio.dev711926.app761212.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev711926.app761212.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev711926.app761212.extra.AUTOPLAY", true);
                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }

            // Same as download-and-play but with autoplay off, so the finished download does not
            // start playback.
            case MENU_GROUP_DOWNLOAD: {
                if (activePlaylist != null) {
                    AudioItem audioItem = activePlaylist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.streamSource.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri, false, false);
                            break;
                        }

                        Intent intent = new Intent(
                                "com.mivorio.dev711926.app761212.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev711926.app761212.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.mivorio.dev711926.app761212.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                break;
            }

            // Cancelling needs the bound cache service; without it the request is dropped.
            case MENU_GROUP_CANCEL_DOWNLOADING: {
                if (activePlaylist != null && audioCacheService != null) {
                    AudioItem audioItem = activePlaylist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            // Play and refresh both restart the chosen track from the start through playTrack.
            case MENU_GROUP_PLAY: {
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case MENU_GROUP_REFRESH: {
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing; for any other row nothing happens.
            case MENU_GROUP_PAUSE: {
                if (audioService != null && activePlaylist != null
                        && activePlaylist.isSamePlaylist(audioService.getPlaylist())
                        && activePlaylist.isCurrentTrack(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
                break;
            }

            case MENU_GROUP_STOP: {
                if (audioService != null && activePlaylist != null
                        && activePlaylist.isSamePlaylist(audioService.getPlaylist())
                        && activePlaylist.isCurrentTrack(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                break;
            }

            // Resetting the current track also seeks the player to 0; for other tracks only the
            // stored cache progress is reset. The list is redrawn only when one of these happened.
            case MENU_GROUP_RESET: {
                if (audioService != null && activePlaylist != null) {
                    boolean changed;
                    if (activePlaylist.isSamePlaylist(audioService.getPlaylist())
                            && activePlaylist.isCurrentTrack(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(activePlaylist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(activePlaylist.getUri(itemId), 0);
                        changed = true;
                    } else {
                        changed = false;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deletes the cached copy, through the bound service if there is one, otherwise with a
            // DELETE intent to the cache service.
            case MENU_GROUP_DELETE: {
                if (activePlaylist != null) {
                    AudioItem audioItem = activePlaylist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCacheItem(audioItem.uri);
                            break;
                        }

                        Intent intent = new Intent(
                                "com.mivorio.dev711926.app761212.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev711926.app761212.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                }
                break;
            }

            // Unknown groups return the superclass result directly and skip the handled flag
            // below.
            default:
                return super.onContextItemSelected(item);
            }

            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * color -1 asks for the toolbar theme's colour and uses its contrast colour as active; if the
     * theme attribute is missing, activeColor keeps its previous value. The inactive colour is a
     * muted blend of the toolbar colour and the active colour.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int defaultToolbarTheme = ThemeUtils.resolveThemeStyleId(this,
                    R.attr.toolbar_theme);
            if (defaultToolbarTheme != 0) {
                color = ThemeUtils.getThemeColor(this, defaultToolbarTheme);
                activeColor = ThemeUtils.getContrastColor(color);
            }
        } else {
            activeColor = color;
        }

        inactiveColor = activeColor;

        int defaultToolbarTheme = ThemeUtils.resolveThemeStyleId(this, R.attr.toolbar_theme);
        if (defaultToolbarTheme != 0) {
            int defaultToolbarColor = ThemeUtils.getThemeColor(this,
                    defaultToolbarTheme);

            inactiveColor = ThemeUtils.getMutedColor(defaultToolbarColor,
                    activeColor);
        }

        // Transport buttons, title and times get the active colour; shuffle and repeat start with
        // the inactive one until updateShuffleIcon or updateRepeatIcon recolours them for their
        // mode.
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * The pause button shows only when the service is playing this screen's playlist; exactly one
     * of play and pause is visible after each call, so playback of another playlist still shows
     * play here.
     */
    private void updatePlayPauseVisibility(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing when no blink timer exists.
     */
    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stopping also forces the time visible, since the blink could have ended on its invisible
     * phase.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar is looked up again on each call and stays disabled unless the service is
     * playing this playlist.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    // The bar's range is the track duration, so progress and seek positions share
                    // that unit.
                    seekBar.setMax(duration);

                    // playTrack nulls titleText, so the first update after a track change sets the
                    // title from the service.
                    if (titleText == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();
                    // A position of -1 means none is known and is shown as 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Starts the once-a-second refresh chain; progressUpdater keeps reposting
                    // itself while the service reports playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each call, so only the latest one is attached.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                            int progress, boolean fromUser) {

                        // Only drags by the user seek, so setProgress calls from the updater and
                        // receivers do not feed back into the player.
                        if (fromUser) {
                            if (audioService != null) {
                                // Seeking requires this playlist to be the service's, but the time
                                // label follows the thumb either way.
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Each tick flips the current-time view between visible and invisible, so two ticks make one
     * full blink; the interval comes from BlinkTimer.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * On connection the service is taken from the LocalBinder and the screen is synced to it.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            // A paused service on this playlist resumes the blinking time display.
            if (audioService.getPlayerState() == AudioService.PlayerState.Paused
                    && isPlayingThisPlaylist()) {
                startBlink();
            }

            if (activePlaylist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();

                // If the service already holds a non-empty playlist that is the same as ours, its
                // instance is adopted so index and state are shared; if it holds none or an empty
                // one, ours is handed over. A different non-empty playlist is left alone.
                if (audioServicePlaylist != null
                        && audioServicePlaylist.size() != 0) {
                    if (activePlaylist.isSamePlaylist(audioServicePlaylist)) {
                        activePlaylist = audioServicePlaylist;

                        // startPosition 0 and auto start off keep handing over a playlist from
                        // starting or resuming playback.
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);

                        TrackListAdapter adapter = (TrackListAdapter) recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(activePlaylist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }

                // A deferred refresh restarts from the first track once the service is available.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            refreshModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its old reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // On connection the cache file is loaded and a sync task reconciles its records with
            // the playlist and player.
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.loadCache("Audio276776_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio276776.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Clears cacheHelper too; audioCacheService itself keeps its reference.
            cacheHelper = null;
        }
    };

    /**
     * Runs once per second while playing; it returns without reposting when the service or seek
     * bar is gone, which ends the chain, for example after onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            int time = audioService.getPosition();

            if (time != -1) {
                seekBar.setProgress(time);
                setCurrentTime(TimeFormatter.format(time));
            } else {
                // A position of -1 is passed through; ProgressBar clamps it to 0 while the label
                // shows 0:00.
                seekBar.setProgress(time);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }

        }
    };

    /**
     * Sets the playlist's index even without a service; playback needs both an adapter item at
     * that index and a service.
     */
    private void playTrack(int index) {
        if (activePlaylist != null) {
            activePlaylist.setCurrentIndex(index);
        }

        TrackListAdapter adapter = (TrackListAdapter) recyclerView
                .getAdapter();

        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItemAt(index);
        }

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(activePlaylist);
                audioService.startPosition = 0;
                audioService.setAutoStart(false);

                // The play intent carries the index; when the service is not bound yet the same
                // intent is used to bind it.
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.mivorio.dev711926.app761212.extra.TRACK_INDEX", index);
                startService(intent);

                // Clearing the cached title view makes updateSeekBar reload the title for the new
                // track.
                titleText = null;

                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }

        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri gives false.
     */
    private boolean isNewHtml(String uri) {
        boolean result = false;

        if (uri != null && !uri.equals(lastBadHtml)) {
            result = true;
        }

        return result;
    }

    /**
     * Needs the bound cache service and a non-empty uri; the answer is whether a file exists at
     * the cache service's path for that uri.
     */
    private boolean isCachedFileAvailable(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getItemPath(uri)).exists();
    }

    /**
     * Builds "title (artist, album, year)" with absent parts dropped, then appends the uri for
     * remote items; for example title Song, no artist, album Live, year 2001 gives "Song (Live,
     * 2001)". The result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text;

        if (audioItem != null) {
            text = audioItem.title;
            if (text != null && text.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }

                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Names the sound type for error toasts; any type other than alarm, notification or ringtone
     * throws.
     */
    private String getSoundName(int ringtoneType) {
        String humanFriendlyName = null;

        switch (ringtoneType) {
        case RingtoneManager.TYPE_ALARM:
            humanFriendlyName = getString(R.string.alarm_sound);
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            humanFriendlyName = getString(R.string.notification_sound);
            break;

        case RingtoneManager.TYPE_RINGTONE:
            humanFriendlyName = getString(R.string.ringtone);
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return humanFriendlyName;
    }

    /**
     * The same click listener serves both buttons, so it must switch on the button id; the cancel
     * listener covers back presses and outside taps.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Records the pending action first so the asynchronous permission result can finish it. With
     * storage permission already granted the sound is set at once and the pending state cleared.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale is due, the explanation dialog comes first and
            // its OK button makes the actual request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;

                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the stored code, since this runs after the dialog and
                                    // the code decides which sound type onRequestPermissionsResult
                                    // applies.
                                    ActivityCompat.requestPermissions(Audio276776.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;

                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
            case REQUEST_CODE_RINGTONE:
                setSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_CODE_NOTIFICATION_SOUND:
                setSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_CODE_ALARM_SOUND:
                setSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Opens the system screen for this package's write-settings permission; the answer arrives in
     * onActivityResult with REQUEST_CODE_WRITE_SETTINGS. Refusing the prompt clears the pending
     * action.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(
                                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev711926.app761212"));
                            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                            break;
                        }

                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Refuses without mounted external storage, for live streams, and for ringtones on devices
     * without a phone radio; otherwise SetRingtoneService receives the item, playlist folder and
     * sound type. Each refusal is reported with a long toast.
     */
    private void setSystemSound(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            AudioItem audioItem = null;
            if (activePlaylist != null) {
                if (activePlaylist.isValidIndex(trackIndex)) {
                    audioItem = activePlaylist.getItem(trackIndex);
                }

                if (audioItem != null) {
                    if (audioItem.streamSource.isLive()) {
                        String soundName = getSoundName(ringtoneType);
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        soundName), Toast.LENGTH_LONG).show();

                    } else {
                        if (!hasPhoneFeature()
                                && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this,
                                    SetRingtoneService.class);
                            intent.putExtra(
                                    "com.mivorio.dev711926.app761212.SetRingtoneService.AUDIO_ITEM",
                                    audioItem);
                            intent.putExtra(
                                    "com.mivorio.dev711926.app761212.SetRingtoneService.AUDIO_FOLDER",
                                    activePlaylist.folder);
                            intent.putExtra(
                                    "com.mivorio.dev711926.app761212.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String soundName = getSoundName(ringtoneType);
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            soundName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Play hands the playlist to the service and starts at the playlist's current index, or 0
     * without a playlist; pause and stop go straight to the service.
     */
    @Override
    public void onClick(View view) {

        if (view != null) {

            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(activePlaylist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());

                    int trackIndex = activePlaylist != null ? activePlaylist
                            .getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev711926.app761212.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev711926.app761212.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();

                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist it moves tracks itself; otherwise only the
                // local index moves and the list is redrawn to show the new selection.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (activePlaylist != null) {
                        activePlaylist.movePrevious();

                        RecyclerView.Adapter adapter = recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (activePlaylist != null) {
                        activePlaylist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
                Playlist.ShuffleMode currentMode = getShuffleMode();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    String statusText = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, statusText);
                } else {
                    String statusText = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, statusText);
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF, with a toast
                // naming the new mode.
                Playlist.RepeatMode currentMode = getRepeatMode();
                String statusText;
                switch (currentMode) {
                case ALL_TRACKS: {
                    statusText = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, statusText);
                    break;
                }

                case ONE_TRACK: {
                    statusText = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, statusText);
                    break;
                }

                case OFF: {
                    statusText = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, statusText);
                    break;
                }

                default:
                    break;
                }
            }
        }
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the row
     * saved by saveListPosition.
     */
    private void setupRecyclerView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                TrackListAdapter adapter = new TrackListAdapter(this,
                        this,
                        this, activePlaylist,
                        R.layout.audio_list_row_audio276776);
                recyclerView.setAdapter(adapter);
            } else {
                TrackListAdapter adapter = (TrackListAdapter) recyclerView
                        .getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(activePlaylist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int position = prefs.getInt(PREF_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }

            // A deferred refresh restarts from track 0 when the service is stopped, or when it is
            // paused on another playlist; the flag is cleared either way.
            if (pendingRefresh && activePlaylist != null && audioService != null) {
                boolean sameAsAudioService = activePlaylist
                        .isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused() && !sameAsAudioService) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The parent screen counts as reachable only when the "material" theme is present.
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.hasTheme(this, "material");
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The stored preference wins and defaults to OFF; Enum.valueOf throws if a stored name matches
     * no constant. The fallbacks to the playlist and the service apply only if no preferences
     * object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT,
                    Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (activePlaylist != null) {
                mode = activePlaylist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Mirrors getRepeatMode for shuffle, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    PREF_SHUFFLE_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (activePlaylist != null) {
                mode = activePlaylist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private final static String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_REPEAT = "REPEAT_MODE";
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";

    /**
     * Puts an empty shell playlist with the cache key and current modes into the manager's static
     * slot, then sends EXPAND with the resource arrays. The manager saves after expanding and
     * replies with PLAYLIST_EXPANDED or an ERROR broadcast, both of which stop the spinner started
     * here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev711926.app761212.Audio276776.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio276776_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
                this);

        builder.cacheKey = "Audio276776/playlist_761212_711926_276776";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = getClass().getName();

        Audio276776_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev711926.app761212.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio276776_track_files);
        intent.putExtra("com.mivorio.dev711926.app761212.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio276776_track_titles);
        intent.putExtra("com.mivorio.dev711926.app761212.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio276776_track_descriptions);
        intent.putExtra("com.mivorio.dev711926.app761212.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio276776_track_types);

        intent.putExtra("com.mivorio.dev711926.app761212.PlaylistManager.extra.FILENAME",
                "Audio276776_playlist.json");
        intent.putExtra("com.mivorio.dev711926.app761212.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshSpinner();
    }

    /**
     * The text is stored before the view lookup so it is kept even when the layout has no title
     * view.
     */
    private void setTrackTitle(String statusText) {
        this.statusText = statusText;

        if (titleText == null) {
            titleText = findViewById(R.id.track_title);
        }

        if (titleText != null) {
            titleText.setText(statusText);
        }
    }

    /**
     * ALL_TRACKS and ONE_TRACK use the active colour with the repeat or repeat-one icon; OFF and
     * any other value use the plain icon in the inactive colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatView = findViewById(R.id.indicator_repeat);

        if (repeatView != null) {
            switch (mode) {
            case ALL_TRACKS: {
                repeatView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(
                        ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }

            case ONE_TRACK: {
                repeatView
                        .setImageDrawable(getResources().getDrawable(
                                R.drawable.ic_repeat_one_black_24dp));
                repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }

            case OFF: {
                repeatView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }

            default: {
                repeatView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            }
        }
    }

    /**
     * SHUFFLE keeps whatever drawable is set and only switches to the active colour; the other
     * cases reset the icon and mute it.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
            case SEQUENTIAL: {
                shuffleButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }

            case SHUFFLE: {
                shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }

            default: {
                shuffleButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            }
        }

    }

    /**
     * The first fully visible row is stored. NO_POSITION, when no row is fully visible, is stored
     * as 0.
     * commit writes synchronously, before the activity can be stopped.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, listIndex);
                    // The playlist's player state and current index are stored next to the scroll
                    // position.
                    if (activePlaylist != null) {
                        editor.putString("playerState",
                                activePlaylist.playerState.name());
                        editor.putInt("currentTrack", activePlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Reads both modes from preferences and repaints the two indicators.
     */
    private void refreshModeIndicators() {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        updateShuffleIcon(shuffleMode);

        Playlist.RepeatMode repeatMode = getRepeatMode();
        updateRepeatIcon(repeatMode);
    }

    /**
     * Applies the mode to the service, the local playlist, the icon and the preferences; commit
     * writes synchronously. Menu callers pass null, so only the button shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (activePlaylist != null) {
            activePlaylist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT, mode.name());
                editor.commit();
            }
        }

        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    /**
     * The local playlist is reshuffled when shuffle is switched on; the service's playlist is
     * reshuffled only when isEquivalentTo says it is not equivalent to the local one, or when
     * there is no local playlist.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String statusText) {
        Playlist serviceActivePlaylist = null;
        if (audioService != null) {
            serviceActivePlaylist = audioService.getPlaylist();
        }

        if (activePlaylist != null) {
            activePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                activePlaylist.shuffle();
            }
        }

        if (serviceActivePlaylist != null) {
            serviceActivePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (activePlaylist != null) {
                    if (!serviceActivePlaylist.isEquivalentTo(activePlaylist)) {
                        serviceActivePlaylist.shuffle();
                    }
                } else {
                    serviceActivePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }

        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    /**
     * Zeroes the bar and the current-time label; the total time is left unchanged.
     */
    private void resetSeekBarAndTime() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    final static int COLOR_SELECTED = -536870913;

    /**
     * True only when a service is present and the playlist it holds is the same as this screen's.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && activePlaylist != null
                && activePlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 writing settings needs no runtime grant, so the check passes.
     */
    private boolean canWriteSettings() {

        boolean canWriteSettings = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }

        return canWriteSettings;
    }

    /**
     * Null or empty messages show nothing; the shared Toast is created on first use.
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
     * Without a TelephonyManager the device is assumed to have a phone; otherwise only
     * PHONE_TYPE_NONE counts as no phone.
     */
    private boolean hasPhoneFeature() {
        boolean hasPhoneFeature = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            hasPhoneFeature = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }

        return hasPhoneFeature;
    }

    /**
     * Asks the manager to load the saved playlist file with the given maximum age; it replies with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an expand.
     */
    private void loadPlaylistFile(long maxAgeMilliseconds) {
        Intent intent = new Intent(
                "com.mivorio.dev711926.app761212.Audio276776.PlaylistManager.action.LOAD",
                null, this, Audio276776_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev711926.app761212.PlaylistManager.extra.FILENAME",
                "Audio276776_playlist.json");
        intent.putExtra("com.mivorio.dev711926.app761212.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * If the service is playing some other playlist, the new one is merged only when it is the
     * same playlist, and the service's current item is looked up in it. Otherwise, or when the
     * service has no playlist, the new playlist is handed over directly.
     */
    private void mergePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                if (!servicePlaylist.sameAs(activePlaylist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept if it still points at the current item; if not,
                    // the item is looked up by identity and then by uri. For example index 3 now
                    // holding another track, with the current track found at 5, gives 5; an index
                    // that is not valid leaves the new playlist's index unchanged.
                    int mergeIndex = servicePlaylist.getCurrentIndex();
                    if (mergeIndex == -1
                            || !AudioItem.isSameItem(
                                    servicePlaylist.getItem(mergeIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService
                                .getCurrentItem();
                        if (audioItem != null) {
                            int newIndex = newPlaylist
                                    .indexOf(audioItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist
                                        .indexOf(audioItem.uri);
                            }
                            mergeIndex = newIndex;
                        } else {
                            mergeIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(mergeIndex)) {
                        newPlaylist.setCurrentIndex(mergeIndex);
                    }
                }
                // The player state is copied so the new playlist reports the same playing, paused
                // or stopped state.
                newPlaylist.playerState = audioService.getPlayerState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * The manager reads the playlist from its static slot, so the slot is filled before the SAVE
     * intent is sent.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent(
                "com.mivorio.dev711926.app761212.Audio276776.PlaylistManager.action.SAVE",
                null, this, Audio276776_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev711926.app761212.PlaylistManager.extra.FILENAME",
                "Audio276776_playlist.json");

        Audio276776_PlaylistManager.setCurrentPlaylist(activePlaylist);

        startService(intent);
    }

    /**
     * Callbacks may arrive off the main thread, so the dialog swap is posted to the handler. Task
     * and item are cleared first so a recreation after this point does not start the fetch again.
     */
    void showTrackInfo(final AudioItem requestItem,
            final PlaylistResponse playlistResponse) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    fillTrackInfo(requestItem, playlistResponse);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(requestItem.uri);
                }
            });
        }
    }

    /**
     * Compares against PlaylistResponse.empty() by reference. With a response, a non-empty
     * response title is added below the track title after two line separators, and the status
     * lines are built; artist, album and year are cleared here, so onPrepareDialog hides those
     * rows.
     */
    private void fillTrackInfo(AudioItem requestItem,
            PlaylistResponse playlistResponse) {
        if (playlistResponse != null
                && playlistResponse != PlaylistResponse.empty()) {
            String newLine = System.getProperty("line.separator");
            if (playlistResponse.getTitle().length() > 0) {
                trackInfoTitle = requestItem.title + newLine
                        + newLine + playlistResponse.getTitle();
            } else {
                trackInfoTitle = requestItem.title;
            }

            // A non-zero streamStatus reads as online and zero as offline.
            String statusString = playlistResponse.streamStatus != 0 ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline);

            trackInfoShoutcast = statusString
                    + newLine
                    + getString(R.string.metadata_current_listeners,
                            playlistResponse.currentListeners, playlistResponse.uniqueListeners)
                    + newLine
                    + getString(R.string.metadata_peak_listeners,
                            playlistResponse.peakListeners)
                    + newLine
                    + getString(R.string.metadata_max_listeners,
                            playlistResponse.maxListeners)
                    + newLine
                    + getString(R.string.metadata_bitrate, playlistResponse.bitrate);
        } else {
            trackInfoTitle = requestItem.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = requestItem.description;
    }

    /**
     * Only the write-settings screen is handled here: if the permission is now held and an action
     * is pending, the chain moves on to the storage permission step; otherwise the pending action
     * is dropped. The superclass is called for every result.
     */
    @Override
    protected void onActivityResult(int requestCode,
            int resultCode, Intent data) {

        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Wires controls, restores dialog and menu state, then either builds the playlist at once or
     * asks the manager for it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio276776_activity_title);

        // The inflated root keeps the id from its own layout. A failed inflate hides the stub.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is optional in the layout; a missing one is skipped rather than failing.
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

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler view has no null check, so the layout must contain it.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means not yet resolved. The accent colour is read once per instance.
        if (accentColor == -1) {
            accentColor = AppColors.getAccentColor(this);
        }

        boolean gettingTrackInfo;

        // A restored bundle brings back the track info dialog, the last title and the refresh menu
        // state.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState
                    .getParcelable("GettingTrackInfo");
            // A fetch counts as in progress if an item was saved or the dialog was showing.
            gettingTrackInfo = trackInfoItem != null ? true : showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        // pendingRefresh starts false on each creation.
        pendingRefresh = false;
        // When the manager is idle, the resource arrays decide whether the playlist needs
        // expanding; an expandable one is loaded from the saved file.
        if (!Audio276776_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio276776_track_types,
                    R.array.Audio276776_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMilliseconds = 0;
                // A one-day maximum age applies only while no track info is
                // shown or being fetched
                if (!showingTrackInfo && !gettingTrackInfo) {
                    maxAgeMilliseconds = AlarmManager.INTERVAL_DAY;
                }

                loadPlaylistFile(maxAgeMilliseconds);
            } else {
                // A non-expandable playlist is built directly from the four resource arrays and
                // shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
                        this);
                builder.cacheKey = "Audio276776/playlist_761212_711926_276776";
                builder = builder.fromResources(this,
                        R.array.Audio276776_track_files,
                        R.array.Audio276776_track_titles,
                        R.array.Audio276776_track_descriptions,
                        R.array.Audio276776_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerName = getClass().getName();
                activePlaylist = builder.build();

                setupRecyclerView();
            }
        } else {
            // While the manager is busy, its broadcast will deliver the playlist; only a fresh
            // start recomputes the flags, and an expand in progress shows the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio276776_track_types,
                        R.array.Audio276776_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio276776_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);

        AdManager.attachContentAd(this, contentAdLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }

        // Starts with theme-based colours; onToolbarSwatchReady repaints once a swatch is known.
        applyColors(-1);
    }

    /**
     * Called once per dialog id by the legacy dialog API; onPrepareDialog runs before each
     * showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
        case DIALOG_TRACK_INFO_PROGRESS: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the fetch and forgets the item, so nothing is
            // resumed later.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;

                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
            });

            dialog = progressDialog;
            break;
        }

        case DIALOG_TRACK_INFO: {
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        // Either way of closing the info dialog clears showingTrackInfo so it is
                        // not shown again after recreation.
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
                    });

            dialog = builder.create();
            break;
        }

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * The refresh item is kept only when a refresh action is needed; a spinner requested before
     * the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        audioService = null;
    }

    /**
     * goto_current_track only shows a toast; refresh saves the list position and then expands the
     * playlist again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handledItem = false;

        int id = item.getItemId();
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                    .show();

            handledItem = true;
        } else if (id == R.id.refresh) {
            saveListPosition();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            handledItem = true;
        } else if (id == R.id.repeat_mode_off) {
            if (activePlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handledItem = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (activePlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handledItem = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (activePlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handledItem = true;
            }
        } else if (id == R.id.share) {
            // Prefers the service's now-playing text, skipping the no_track string, and appends
            // the uri for remote items; without a loaded track it uses the playlist's current
            // item, and the app label as a last resort.
            String message = "";
            if (audioService != null && audioService.hasTrack()) {
                String nowPlayingText = audioService.getNowPlayingText();
                if (nowPlayingText != null && nowPlayingText.length() > 0
                        && !nowPlayingText.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to,
                            nowPlayingText);
                }

                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += audioItem.uri;
                }
            } else {
                if (activePlaylist != null) {
                    if (activePlaylist.getCurrentIndex() != -1) {
                        AudioItem audioItem = activePlaylist.getCurrentItem();
                        message = buildNowPlayingText(audioItem);
                    }
                }
            }

            if (message.length() == 0) {
                message = getString(R.string.listening_to,
                        AppColors.getAppLabel(this, accentColor));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(intent);

            handledItem = true;
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }

            handledItem = true;
        }

        if (!handledItem) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Saves the scroll position each time the screen pauses.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListPosition();

        retaining = false;
    }

    /**
     * For each of the five sections the heading, divider and text are shown when the value is
     * non-empty and hidden together otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case DIALOG_TRACK_INFO: {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = trackInfoView.findViewById(R.id.artist_text);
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

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null
                        && trackInfoShoutcast.length() > 0) {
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

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout, when the content height is
                        // known.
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
            break;
        }

        // Preparing the progress dialog is what starts a track-info fetch. Every path ends by
        // removing this dialog, either through showTrackInfo or a callback of the fetch.
        case DIALOG_TRACK_INFO_PROGRESS: {
            final AudioItem requestItem = trackInfoItem;
            if (requestItem != null) {
                // Live streams are queried only when the uri differs from lastBadHtml; otherwise
                // the dialog shows the item with an empty response.
                if (requestItem.streamSource.isLive()) {
                    if (isNewHtml(requestItem.uri)) {
                        trackInfoItem = requestItem;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(
                                new Audio276776_TrackLoadCallback(this, requestItem));
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{requestItem.uri});
                    } else {
                        showTrackInfo(requestItem, PlaylistResponse.empty());
                    }
                } else {
                    // Non-live items are read either from the app's assets, below the playlist
                    // folder when one is set, or from the uri by FileInfoTask.
                    trackInfoItem = requestItem;
                    Audio276776_TrackInfoCallback listener = new Audio276776_TrackInfoCallback(this, requestItem);

                    if (requestItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;

                        try {
                            String assetItemFileName = requestItem.uri;
                            // After a restore the playlist may not be back yet; then no folder
                            // is known.
                            String audioFolder = activePlaylist != null ? activePlaylist.folder : null;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                assetItemFileName = audioFolder + "/"
                                        + assetItemFileName;
                            }
                            // openFd throws IOException for a missing asset. The dialog then shows
                            // the title and description alone.
                            assetInfoTask.execute(new AssetFileDescriptor[]{
                                    this.getAssets().openFd(assetItemFileName)});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio276776_ApplyTrackRunnable(this, requestItem));
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{requestItem.uri});
                    }
                }
            } else {
                // With no item recorded, for example after a restore that lost it, the dialog is
                // dismissed with a toast.
                if (handler != null) {
                    handler.post(new Audio276776_TrackInfoErrorRunnable(this));
                }
            }

            break;
        }
        }
    }

    /**
     * Ticks the submenu entries that match the stored shuffle and repeat modes before the menu
     * shows.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu submenu = shuffleModeItem.getSubMenu();

            if (submenu != null) {
                Playlist.ShuffleMode currentMode = getShuffleMode();
                MenuItem checkItem = submenu
                        .findItem(currentMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu submenu = repeatModeItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode currentMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (currentMode) {
                case OFF: {
                    id = R.id.repeat_mode_off;
                    break;
                }

                case ALL_TRACKS: {
                    id = R.id.repeat_mode_all;
                    break;
                }

                case ONE_TRACK: {
                    id = R.id.repeat_mode_single;
                    break;
                }

                default:
                    break;
                }

                MenuItem checkItem = submenu.findItem(id);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Permission results finish the pending sound change with the stored track index; a denial
     * does nothing further. The pending state is cleared for every request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
        case REQUEST_CODE_ALARM_SOUND: {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        }

        case REQUEST_CODE_NOTIFICATION_SOUND: {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSystemSound(pendingTrackIndex,
                        RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }

        case REQUEST_CODE_RINGTONE: {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }

        default:
            super.onRequestPermissionsResult(requestCode, permissions,
                    grantResults);
            break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are re-synced: after an expand the playlist is expanded again,
     * after a save it is reloaded with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio276776_PlaylistManager
                    .getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(AlarmManager.INTERVAL_DAY);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Marks a configuration change in progress; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The pending item is saved only while a fetch runs, and the scroll offset only while the
     * dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo",
                    trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription",
                trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady",
                startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable",
                playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the player with the START action and player type 0 unless a bind exists or is in
     * flight, binds the cache service, and registers every receiver that is not yet registered.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent(
                    "com.mivorio.dev711926.app761212.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev711926.app761212.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev711926.app761212.AudioCache.action.START",
                    null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    BROADCAST_PREFIX + "broadcast.STATE_CHANGED");
            intentFilter.addAction(BROADCAST_PREFIX
                    + "broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction(BROADCAST_PREFIX
                    + "broadcast.POSITION_CHANGED");
            intentFilter.addAction(BROADCAST_PREFIX
                    + "broadcast.TRACK_CHANGED");
            intentFilter.addAction(BROADCAST_PREFIX + "broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                this.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    BROADCAST_PREFIX + "SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction(BROADCAST_PREFIX
                    + "SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                this.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_LOADED");
            intentFilter.addAction(PLAYLIST_MANAGER_BROADCAST_PREFIX
                    + "PLAYLIST_NOT_LOADED");
            intentFilter.addAction(PLAYLIST_MANAGER_BROADCAST_PREFIX
                    + "PLAYLIST_SAVED");
            intentFilter.addAction(PLAYLIST_MANAGER_BROADCAST_PREFIX
                    + "PLAYLIST_EXPANDED");
            intentFilter.addAction(PLAYLIST_MANAGER_BROADCAST_PREFIX
                    + "ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                this.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    BROADCAST_PREFIX + "AudioCache.broadcast.LOADED");
            intentFilter.addAction(BROADCAST_PREFIX
                    + "AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction(BROADCAST_PREFIX
                    + "AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            this.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }

        // audioService can still hold the previous binding's service here, so this may update the
        // bar before onServiceConnected runs.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the sync task, unbinds both services, unregisters every receiver and drops the cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable
                && !Audio276776_PlaylistManager
                        .isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            this.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            this.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            this.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            this.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        titleText = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * A swatch of -1 leaves the controls' background unchanged; the colours are reapplied from the
     * default swatch either way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int defaultSwatch) {
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout musicControlView = findViewById(R.id.music_controls);
            if (musicControlView != null) {
                musicControlView.setBackgroundColor(swatchColor);
            }
        }

        applyColors(defaultSwatch);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Without a refresh item the request is remembered and onCreateOptionsMenu starts the spinner
     * later.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears any deferred request too, so a later menu creation will not start a spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Every broadcast is ignored unless the service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ((BROADCAST_PREFIX + "broadcast.STATE_CHANGED").equals(action)) {
                    String stateName = intent
                            .getStringExtra("com.mivorio.dev711926.app761212.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev711926.app761212.extra.PLAYER_TYPE", 0);

                    // The state extra must name a PlayerState constant; Enum.valueOf throws
                    // otherwise.
                    switch (AudioService.PlayerState.valueOf(stateName)) {
                    case Stopped: {
                        resetSeekBarAndTime();

                        updatePlayPauseVisibility(false);

                        stopBlink();

                        // Stopping clears the title unless it already reads no_track.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseVisibility(true);

                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }

                    case Playing: {
                        updateSeekBar();

                        updatePlayPauseVisibility(true);

                        stopBlink();
                        break;
                    }

                    case Paused: {
                        updatePlayPauseVisibility(false);
                        startBlink();
                        break;
                    }

                    default:
                        break;
                    }

                    // The list is redrawn after every state change so the rows show the new state.
                    RecyclerView.Adapter adapter = recyclerView
                            .getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ((BROADCAST_PREFIX
                        + "broadcast.POSITION_CHANGED").equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra(
                                "com.mivorio.dev711926.app761212.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ((BROADCAST_PREFIX
                        + "broadcast.NOW_PLAYING_TEXT_CHANGED").equals(action)) {
                    // Text can arrive after the track was stopped; in that
                    // case the title is cleared unless it shows "no track"
                    String nowPlayingText = intent
                            .getStringExtra("com.mivorio.dev711926.app761212.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no_track string.
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (audioService != null
                                && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = getString(R.string.no_track);
                    }

                    setTrackTitle(nowPlayingText);
                } else if ((BROADCAST_PREFIX
                        + "broadcast.TRACK_CHANGED").equals(action)) {

                } else if ((BROADCAST_PREFIX + "broadcast.ERROR").equals(action)) {
                    String message = intent
                            .getStringExtra("com.mivorio.dev711926.app761212.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }

            }
        }
    }

    /**
     * LOADED starts a new sync task; any other action with AUTOPLAY set selects the playlist row
     * whose uri matches the broadcast's FROM_URI.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();

            // A LOADED map replaces the one that the task from onServiceConnected synced.
            if ((BROADCAST_PREFIX + "AudioCache.broadcast.LOADED").equals(action)) {
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio276776.this;
                cacheSyncTask.execute();
            } else if (activePlaylist != null
                    && intent.getBooleanExtra(BROADCAST_PREFIX + "extra.AUTOPLAY", false)) {
                onTrackSelected(activePlaylist.indexOf(
                        intent.getStringExtra(BROADCAST_PREFIX + "extra.FROM_URI")));
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ((BROADCAST_PREFIX + "SetRingtoneService.RINGTONE_SET").equals(action)) {
            } else if ((BROADCAST_PREFIX + "SetRingtoneService.ERROR").equals(action)) {
            }
        }
    }

    /**
     * Loaded and expanded playlists replace the active one, keep the stored modes, are merged into
     * the service and shown; a failed load falls back to expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ((PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_LOADED").equals(action)) {
                // Computed before activePlaylist is replaced, because it compares the service
                // against the old playlist; a service with no playlist counts as playing this one.
                boolean wasPlayingThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService
                                .getPlaylist().isSamePlaylist(activePlaylist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio276776_PlaylistManager
                        .getCurrentPlaylist();
                if (newPlaylist != null) {
                    activePlaylist = newPlaylist;
                    activePlaylist.repeatMode = repeatMode;
                    activePlaylist.shuffleMode = shuffleMode;

                    mergePlaylist(activePlaylist);

                    setupRecyclerView();

                    refreshModeIndicators();

                    // A loaded playlist is saved again at once; the expanded branch skips this
                    // because the manager saves after expanding.
                    savePlaylistFile();

                    if (wasPlayingThisPlaylist) {
                        audioService.setPlaylist(activePlaylist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    // Restores the blinking time when the service is paused on the new playlist.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startBlink();
                    }
                }
            } else if ((PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED").equals(action)) {
                expandPlaylist();
            } else if ((PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_EXPANDED").equals(action)) {
                boolean wasPlayingThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService
                                .getPlaylist().isSamePlaylist(activePlaylist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio276776_PlaylistManager
                        .getCurrentPlaylist();
                if (newPlaylist != null) {
                    activePlaylist = newPlaylist;
                    activePlaylist.repeatMode = repeatMode;
                    activePlaylist.shuffleMode = shuffleMode;

                    mergePlaylist(activePlaylist);

                    setupRecyclerView();

                    refreshModeIndicators();

                    if (wasPlayingThisPlaylist) {
                        audioService.setPlaylist(activePlaylist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops after an expand even when no playlist came back.
                stopRefreshSpinner();
            } else if ((PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_SAVED").equals(action)) {
            } else if ((PLAYLIST_MANAGER_BROADCAST_PREFIX + "ERROR").equals(action)) {
                String statusName = intent
                        .getStringExtra("com.mivorio.dev711926.app761212.PlaylistManager.extra.STATUS");

                // Among error statuses, only ERROR_EXPANDING stops the refresh spinner here.
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshSpinner();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache records with files on storage and with the player, off the main thread;
     * activity must be set before execute. Returns TRUE when any record changed so onPostExecute
     * redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio276776 activity;

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean result = false;

            // Without a playlist or a bound cache service nothing is checked and FALSE is
            // returned.
            if (activity.activePlaylist != null
                    && activity.audioCacheService != null) {
                boolean storageReadable = CacheUtils.isExternalStorageReadable();
                boolean storageWritable = CacheUtils.isExternalStorageWritable();
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.activePlaylist
                            .isSamePlaylist(activity.audioService
                                    .getPlaylist());

                    // When the service plays another playlist an empty item is used, so matches
                    // finds no current item.
                    AudioItem audioItem = isPlayingThisPlaylist ? activity.audioService
                            .getCurrentItem() : AudioItem
                            .empty();
                    int count = activity.activePlaylist.size();
                    // The loop checks for cancellation before each item, so onStop ends it between
                    // items.
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem currentItem = activity.activePlaylist
                                .getItem(i);
                        if (currentItem != null) {
                            String uri = currentItem.uri;
                            boolean isCurrentItem = currentItem.matches(audioItem);

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService
                                        .getCacheItem(uri);

                                // a downloaded item whose file cannot be found
                                // any more is marked as not downloaded
                                if (cacheItem.downloaded
                                        && !(storageReadable && activity.isCachedFileAvailable(uri))) {
                                    activity.audioCacheService
                                            .setItemDownloaded(uri, false);
                                    result = true;
                                }

                                CacheItem.CacheItemStatus cacheItemStatus = cacheItem.status;
                                // Queued items resume downloading only with writable storage, and
                                // only when downloadable and not live.
                                if (storageWritable
                                        && cacheItemStatus == CacheItem.CacheItemStatus.QUEUED) {
                                    if (currentItem.isDownloadable()
                                            && !currentItem.streamSource.isLive()) {
                                        activity.audioCacheService
                                                .startDownload(
                                                        currentItem.uri, false,
                                                        false);
                                    }
                                } else if (cacheItemStatus == CacheItem.CacheItemStatus.PLAYING
                                        || cacheItemStatus == CacheItem.CacheItemStatus.STREAMING) {
                                    if (!isPlayingThisPlaylist || !isCurrentItem) {
                                        activity.audioCacheService
                                                .setItemStatus(
                                                        uri,
                                                        CacheItem.CacheItemStatus.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The current item gets STREAMING, PLAYING or PAUSED from the
                            // service's state; a stopped service leaves it unchanged.
                            if (isPlayingThisPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService
                                            .isStreaming()) {
                                        activity.audioCacheService
                                                .setItemStatus(
                                                        uri,
                                                        CacheItem.CacheItemStatus.STREAMING);
                                        result = true;
                                    } else {
                                        activity.audioCacheService
                                                .setItemStatus(
                                                        uri,
                                                        CacheItem.CacheItemStatus.PLAYING);
                                        result = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService
                                            .setItemStatus(uri,
                                                    CacheItem.CacheItemStatus.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the downloaded-file check runs.
                    int count = activity.activePlaylist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem currentItem = activity.activePlaylist
                                .getItem(i);
                        if (currentItem != null) {
                            String uri = currentItem.uri;

                            if (activity.audioCacheService.hasItem(uri)
                                    && activity.audioCacheService.getCacheItem(uri).downloaded
                                    && !(storageReadable && activity.isCachedFileAvailable(uri))) {
                                activity.audioCacheService
                                        .setItemDownloaded(uri, false);
                                result = true;
                            }
                        }
                    }
                }
            }

            return result ? Boolean.TRUE : Boolean.FALSE;
        }

        @Override
        protected void onPostExecute(Object o) {
            // A cancelled task skips the redraw.
            if (!isCancelled()) {
                boolean refresh = ((Boolean) o).booleanValue() == true;

                if (refresh) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
