/*
 * Starts another screen of this app by class name, either plainly or with a shared-element scene
 * transition. Both paths build an explicit intent with setClassName against the calling activity,
 * and the transition path first drops the pairs that have no view.
 */
package com.mivorio.dev711926.app761212;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts an app screen named by its class name.
 */
public final class ActivityLauncher {

    private ActivityLauncher() {
    }

    /**
     * Starts the activity className from activity.
     */
    public static void start(Activity activity, String className) {
        Intent intent = new Intent();
        intent.setClassName(activity, className);
        activity.startActivity(intent);
    }

    /**
     * Starts the activity className from activity with a shared-element transition of the given
     * views to the transition names they are paired with. A pair whose view is absent (null) is
     * left out, as the platform refuses it.
     */
    public static void start(Activity activity, String className, Pair[] sharedElements) {
        // Only pairs with a view are kept: three pairs with a null second view give a two-pair
        // transition.
        List<Pair<View, String>> present = new ArrayList<Pair<View, String>>();
        for (Pair pair : sharedElements) {
            if (pair.first != null) {
                present.add(pair);
            }
        }
        Intent intent = new Intent();
        intent.setClassName(activity, className);
        ActivityCompat.startActivity(activity, intent, ActivityOptionsCompat.makeSceneTransitionAnimation(
                activity, present.toArray(new Pair[present.size()])).toBundle());
    }
}
