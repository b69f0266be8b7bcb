/*
 * Combines two separate mechanisms. Statically, register and unregister manage one process-wide
 * broadcast receiver; when a Paused broadcast arrives while resumePending is set, it stores the
 * broadcast's current item and clears the flag. Per instance, show keeps a pending action and runs
 * it at most once: before or after the subclass's tryShow, depending on getState, or later from
 * onPaused or onResumed. Subclasses supply the loading, showing, state and reset logic.
 */
package com.mivorio.dev711926.app761212;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Manages and shows the interstitial ads.
 */
public abstract class InterstitialHelperBase
{
    boolean adsEnabled = true;

    private static AudioServiceReceiver receiver;
    static AudioItem currentItem;
    static boolean playing;
    static boolean resumePending;
    static Context appContext;
    private Runnable pendingAction;

    /**
     * At most one receiver exists per process. Later calls do nothing until unregister clears it.
     * It leaves the static appContext unset.
     */
    static void register(Context context)
    {
        if (receiver != null)
            return;
        IntentFilter filter = new IntentFilter("com.mivorio.dev711926.app761212.broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new AudioServiceReceiver();
        context.registerReceiver(receiver, filter);
    }

    static void unregister(Context context)
    {
        if (receiver != null) {
            try {
                // Android throws IllegalArgumentException when the receiver was not registered
                // with this context; the field is still cleared so that a later register can
                // create a new receiver.
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            receiver = null;
        }
    }

    public final boolean show(Activity activity, Runnable action)
    {
        pendingAction = action;
        // Trace: in BEFORE_SHOW the action runs here, so the second runPending below finds
        // nothing. In any other state it runs after tryShow if the show fails or the state then
        // reads AFTER_SHOW; otherwise it waits for onPaused or onResumed.
        if (getState() == AppBarState.BEFORE_SHOW) {
            runPending();
            AdManager.refresh();
        }
        boolean ret = tryShow(activity);

        // getState is read again because tryShow may have changed it.
        if (!ret || getState() == AppBarState.AFTER_SHOW) {
            runPending();
            AdManager.refresh();
        }
        return ret;
    }

    private void runPending()
    {
        if (pendingAction != null) {
            pendingAction.run();

            // Cleared after running, so each stored action runs once even when several state
            // checks match.
            pendingAction = null;
        }
    }

    protected abstract boolean canShow(Activity activity);

    protected abstract boolean isLoaded();

    protected abstract boolean tryShow(Activity activity);

    protected abstract int getState();

    protected abstract void reset();

    protected void onHidden()
    {
    }

    protected final void onPaused()
    {
        // ON_RESUME is accepted here too, so an action pending in that state runs at the pause,
        // and the later onResumed call finds nothing to run.
        if ((getState() == AppBarState.ON_PAUSE) || (getState() == AppBarState.ON_RESUME)) {
            runPending();
        }
        AdManager.refresh();
    }

    protected final void onResumed()
    {
        if (getState() == AppBarState.ON_RESUME) {
            runPending();
        }
        AdManager.refresh();
    }

    public static class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            if ((intent == null) || !"com.mivorio.dev711926.app761212.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                return;
            }
            String stateCode = intent.getStringExtra("com.mivorio.dev711926.app761212.extra.STATE");
            AudioService.PlayerState state;
            try {
                state = AudioService.PlayerState.valueOf(stateCode);
            } catch (IllegalArgumentException | NullPointerException e) {
                // The extra is missing or names no PlayerState constant.
                return;
            }
            switch (state) {
                case Paused:
                    // Only the first Paused broadcast after resumePending is set records the item;
                    // all other states are ignored.
                    if (InterstitialHelperBase.resumePending) {
                        InterstitialHelperBase.currentItem = intent.getParcelableExtra("com.mivorio.dev711926.app761212.extra.CURRENT_ITEM");
                        InterstitialHelperBase.resumePending = false;
                    }
                    break;
            }
        }
    }
}
