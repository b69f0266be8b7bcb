package com.mivorio.dev711926.app761212;

import com.flurry.android.a;
import com.flurry.android.b;

import java.util.HashMap;
import java.util.Map;

/**
 * Flurry callback that logs the app_launch event
 */
final class AppLaunchListener implements b {

    @Override
    public final void a() {
        // package_name is passed twice: once on its own and once inside the app_launch parameters.
        a.a("package_name", "com.mivorio.dev711926.app761212");
        final Map<String, String> launchEventParameters = new HashMap<String, String>();
        launchEventParameters.put("package_name", "com.mivorio.dev711926.app761212");
        a.a("app_launch", launchEventParameters);
    }
}
