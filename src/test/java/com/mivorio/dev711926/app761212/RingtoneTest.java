/*
 * Drives the context menu of both audio screens to set a track as ringtone, notification or alarm
 * sound. It then runs the SetRingtoneService they start and checks the answer broadcast, the
 * system setting and the media store. pick feeds a menu item whose group is the action and whose
 * id is the row. startedRingtoneService takes the service intent from the application's queue, and
 * runService starts the service and waits for a broadcast whose action begins with SERVICE. setUp
 * grants everything a set needs, and each test withdraws one grant, feature or readable track to
 * reach a refusal or a permission step.
 */
package com.mivorio.dev711926.app761212;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * A track made the ringtone, notification or alarm sound from both audio screens,
 * through the permission steps, and the tracks and devices that are refused.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Prefix shared by the service's extras and its answer actions, e.g. RINGTONE_TYPE,
     * RINGTONE_SET and ERROR.
     */
    private static final String SERVICE = "com.mivorio.dev711926.app761212.SetRingtoneService.";
    private static final List<Class<? extends Activity>> SCREENS =
            Arrays.<Class<? extends Activity>>asList(Audio276761.class, Audio276776.class);
    /**
     * Rows of the list that TrackInfoTest.open builds: the asset tone, the remote file and the
     * live stream.
     */
    private static final int ASSET_ROW = 0;
    private static final int FILE_ROW = 1;
    private static final int STREAM_ROW = 2;
    /** The context-menu group of each sound type. */
    private static final int[][] GROUP_AND_TYPE = {
            {1, RingtoneManager.TYPE_RINGTONE}, {2, RingtoneManager.TYPE_NOTIFICATION}, {3, RingtoneManager.TYPE_ALARM}};

    private final Application app = RuntimeEnvironment.getApplication();
    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
        // Mounted storage, the storage permission and write-settings access together are the happy
        // path. Tests that check a refusal or a request turn off exactly one of them.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        setCanWriteSettings(true);
    }

    @After
    public void tearDown() {
        host.close();
        // The current playlists are static and would otherwise carry a list into the next test.
        Audio276761_PlaylistManager.setCurrentPlaylist(null);
        Audio276776_PlaylistManager.setCurrentPlaylist(null);
    }

    private void setCanWriteSettings(boolean allowed) {
        // Write-settings access is an app op rather than a runtime grant, so it is switched
        // through the AppOpsManager shadow for this package and uid.
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private static void pick(Activity activity, int group, int row) {
        // The item id carries the row and the group carries the action. Idling the main looper
        // afterwards lets whatever the choice posts run before the test looks.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        TrackInfoTest.idle();
    }

    /**
     * The intent of the SetRingtoneService that the screen started, or null; other started
     * services are passed over.
     */
    private Intent startedRingtoneService() {
        Intent intent;
        // Each call takes services off the queue, so a second call after a match will not see the
        // same intent again.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (SetRingtoneService.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Runs the service for the intent and returns the broadcast that it answers with.
     */
    private Intent runService(Intent intent) throws Exception {
        // Only broadcasts sent after this count are searched, so an answer from an earlier run is
        // not mistaken for this one.
        final int before = shadowOf(app).getBroadcastIntents().size();
        // Flags 0 and start id 1 make a first start. The answer may arrive later, so it is polled
        // for below.
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        final Intent[] answer = new Intent[1];
        TrackInfoTest.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<Intent> sent = shadowOf(app).getBroadcastIntents();
                for (int i = before; i < sent.size(); i++) {
                    // Both answers, RINGTONE_SET and ERROR, carry the SERVICE prefix; other
                    // broadcasts are skipped.
                    if (sent.get(i).getAction() != null && sent.get(i).getAction().startsWith(SERVICE)) {
                        answer[0] = sent.get(i);
                        return true;
                    }
                }
                return false;
            }
        });
        return answer[0];
    }

    private static String settingOf(int type) {
        // Maps a RingtoneManager type to the Settings.System key that holds its default sound. Any
        // type other than ringtone or notification is taken as alarm.
        return type == RingtoneManager.TYPE_RINGTONE ? Settings.System.RINGTONE
                : type == RingtoneManager.TYPE_NOTIFICATION ? Settings.System.NOTIFICATION_SOUND : Settings.System.ALARM_ALERT;
    }

    private String defaultSound(int type) {
        return Settings.System.getString(app.getContentResolver(), settingOf(type));
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toByteArray();
    }

    /**
     * Checks that the type's default sound is a media-store entry of that type whose file, in
     * the shared folder of the type, is a copy of the screen's asset tone.
     */
    private void assertSetFromAsset(Class<? extends Activity> screen, int type) throws Exception {
        // The media-store column that must read 1 for this type.
        String flag = type == RingtoneManager.TYPE_RINGTONE ? MediaStore.Audio.AudioColumns.IS_RINGTONE
                : type == RingtoneManager.TYPE_NOTIFICATION ? MediaStore.Audio.AudioColumns.IS_NOTIFICATION
                : MediaStore.Audio.AudioColumns.IS_ALARM;
        Uri sound = Uri.parse(defaultSound(type));
        // The default must be the external audio table's URI with an entry id appended.
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ContentUris.removeId(sound));
        Cursor entry = app.getContentResolver().query(sound, new String[]{MediaStore.MediaColumns.DATA, flag,
                MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null);
        assertTrue(entry.moveToFirst());
        File copy = new File(entry.getString(0));
        assertEquals(1, entry.getInt(1));
        String name = entry.getString(2);
        entry.close();

        String folder = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS;
        // The copy must sit directly in the standard folder for the type under external storage,
        // e.g. DIRECTORY_RINGTONES for TYPE_RINGTONE.
        assertEquals(new File(Environment.getExternalStorageDirectory(), folder), copy.getParentFile());
        String asset = screen == Audio276761.class ? "low_tone.wav" : "welcome_tone.wav";
        assertEquals(asset, name);
        // Byte-for-byte comparison with the screen's asset, read from the assets folder named
        // after the screen.
        assertArrayEquals(read(app.getAssets().open(screen.getSimpleName() + "/" + asset)), read(new FileInputStream(copy)));
    }

    @Test
    public void eachSoundTypeIsSetFromAnAssetOnBothScreens() throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = TrackInfoTest.open(screen, screen.getSimpleName());
            // Each group in GROUP_AND_TYPE is picked in turn on the asset row. The intent's
            // RINGTONE_TYPE extra, read with a default of 0, must name that group's type.
            for (int[] groupAndType : GROUP_AND_TYPE) {
                pick(activity, groupAndType[0], ASSET_ROW);
                Intent intent = startedRingtoneService();
                assertNotNull(intent);
                assertEquals(groupAndType[1], intent.getIntExtra(SERVICE + "RINGTONE_TYPE", 0));
                assertEquals(SERVICE + "RINGTONE_SET", runService(intent).getAction());
                assertSetFromAsset(screen, groupAndType[1]);
            }
        }
    }

    @Test
    public void withoutWriteSettingsTheScreenAsksAndGoesOnWhenGrantedOnBothScreens() throws Exception {
        // Write access is off, so picking the alarm (group 3) must ask first and start no service.
        setCanWriteSettings(false);
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = TrackInfoTest.open(screen, screen.getSimpleName());
            pick(activity, 3, ASSET_ROW);
            assertNull(startedRingtoneService());
            AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(question.isShowing());
            // Confirming must open the system write-settings screen for this package, started for
            // a result.
            question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TrackInfoTest.idle();
            ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
            assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());

            // Access is granted before the result is delivered, as if the user allowed it. It is
            // turned off again at the end of the pass so the second screen has to ask too.
            setCanWriteSettings(true);
            shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
            TrackInfoTest.idle();
            assertEquals(SERVICE + "RINGTONE_SET", runService(startedRingtoneService()).getAction());
            assertSetFromAsset(screen, RingtoneManager.TYPE_ALARM);
            setCanWriteSettings(false);
        }
    }

    @Test
    public void withoutStoragePermissionTheScreenAsksForItAndGoesOnWhenGrantedOnBothScreens() throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            // Denied at the start of every pass, because the previous pass ends by granting it.
            shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Activity activity = TrackInfoTest.open(screen, screen.getSimpleName());
            // Group 2 is the notification sound. Without the permission the screen requests it
            // instead of starting the service.
            pick(activity, 2, ASSET_ROW);
            assertNull(startedRingtoneService());
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);

            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // The grant result goes straight to the screen, which must then have started the
            // service without another pick.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
            assertEquals(SERVICE + "RINGTONE_SET", runService(startedRingtoneService()).getAction());
            assertSetFromAsset(screen, RingtoneManager.TYPE_NOTIFICATION);
        }
    }

    @Test
    public void aLiveStreamIsRefusedOnBothScreens() throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = TrackInfoTest.open(screen, screen.getSimpleName());
            // Group 1 on the stream row: a stream cannot be set, so a toast naming the ringtone
            // type appears and no service starts.
            pick(activity, 1, STREAM_ROW);
            assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.ringtone)),
                    ShadowToast.getTextOfLatestToast());
            assertNull(startedRingtoneService());
        }
    }

    @Test
    public void withoutTelephonyThereIsNoRingtoneOnBothScreens() throws Exception {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // A phone type of NONE makes the device look like one without telephony.
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = TrackInfoTest.open(screen, screen.getSimpleName());
            // The menu is built directly for the asset row to check that no group-1 (ringtone)
            // item is offered. The size check keeps the loop from passing on an empty menu.
            ContextMenuBuilder menu = new ContextMenuBuilder(activity);
            ((TrackListAdapter.ContextMenuListener) activity).onCreateTrackContextMenu(menu, ASSET_ROW);
            for (int i = 0; i < menu.size(); i++) {
                assertFalse(menu.getItem(i).getGroupId() == 1);
            }
            assertTrue(menu.size() > 0);

            // Even a forced ringtone pick is refused with a toast and starts no service.
            pick(activity, 1, ASSET_ROW);
            assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
            assertNull(startedRingtoneService());
        }
    }

    @Test
    public void aTrackThatCannotBeReadChangesNoDefault() throws Exception {
        // The server answers 404 for the remote file, which it does not hold.
        host.serve("/elsewhere.wav", "audio/x-wav", new byte[]{1, 2, 3});
        // An earlier default is stored first, so the test can show that a failed set leaves it
        // untouched.
        String before = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/99";
        Settings.System.putString(app.getContentResolver(), Settings.System.RINGTONE, before);
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = TrackInfoTest.open(screen, screen.getSimpleName());
            // The remote file row is picked as ringtone; it cannot be read, so the service must
            // answer ERROR.
            pick(activity, 1, FILE_ROW);
            assertEquals(SERVICE + "ERROR", runService(startedRingtoneService()).getAction());
            assertEquals(before, defaultSound(RingtoneManager.TYPE_RINGTONE));
        }
        // An intent with no extras at all is refused with ERROR too.
        assertEquals(SERVICE + "ERROR", runService(new Intent(app, SetRingtoneService.class)).getAction());
        // No failed run may leave a media-store entry behind.
        Cursor entries = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        assertEquals(0, entries.getCount());
        entries.close();
    }
}
