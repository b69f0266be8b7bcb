package com.mivorio.dev711926.app761212;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.provider.Settings;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class H3ProbeTest {
    @Test
    public void probe() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        System.out.println("canWrite default " + Settings.System.canWrite(c));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_SETTINGS);
        System.out.println("canWrite after grant " + Settings.System.canWrite(c));
        AppOpsManager ops = (AppOpsManager) c.getSystemService(Context.APP_OPS_SERVICE);
        System.out.println("mode " + ops.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), c.getPackageName()));
        AssetFileDescriptor a = c.getAssets().openFd("Audio276761/low_tone.wav");
        AssetFileDescriptor b = c.getAssets().openFd("Audio276761/high_tone.wav");
        System.out.println("fd " + a.getFileDescriptor() + " " + a.getStartOffset() + " " + a.getLength());
        System.out.println("fd " + b.getFileDescriptor() + " " + b.getStartOffset() + " " + b.getLength());
        try { c.getAssets().openFd("Nowhere/low_tone.wav"); } catch (Exception e) { System.out.println("missing: " + e); }
    }
}
