package com.cydanix.adescapehatch;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * Escape hatch for full-screen ads.
 *
 * Once armed, a floating X appears in the top-left corner over the resumed
 * non-Unity activity after the given delay. Tapping it finishes that activity
 * and notifies the callback.
 */
public class AdEscapeHatch {

    private static final String TAG = "AlfredAdEscapeHatch";

    /**
     * Matched as a class-name prefix, so any activity class whose name starts with this counts.
     */
    private static final String DEBUGGER_PREFIX = "com.applovin.mediation.MaxDebugger";

    private static final int BUTTON_DP = 44;
    private static final int INSET_DP = 8;
    private static final int FADE_MS = 250;

    /**
     * Upper bound on a single armed session, in seconds on top of the delay.
     * Exceeding it tears the hatch down.
     */
    private static final int MAX_ARMED_SECONDS = 600;

    /**
     * This state is only read and written on the main thread. arm() and disarm() post there, and
     * the ticker and lifecycle callbacks run there.
     */
    private static Countdown sCountdown;
    private static Callback sCallback;
    // The host Unity activity, and the activity the player is on right now.
    private static WeakReference<Activity> sUnity = new WeakReference<>(null);
    private static WeakReference<Activity> sResumed = new WeakReference<>(null);
    private static Handler sHandler;
    private static Runnable sTick;
    private static boolean sCallbacksRegistered;
    private static TextView sButton;

    public interface Callback {
        void onUserClosed();
    }

    /** Arms the hatch. The work is posted to the main thread. */
    public static void arm(final Activity unityActivity, final int delaySeconds, final Callback callback) {
        // Posted so callers on any thread can use it.
        handler().post(new Runnable() {
            @Override public void run() {
                armOnMainThread(unityActivity, delaySeconds, callback);
            }
        });
    }

    /** Disarms the hatch. The work is posted to the main thread. */
    public static void disarm() {
        handler().post(new Runnable() {
            @Override public void run() { disarmOnMainThread(); }
        });
    }

    private static Handler handler() {
        if (sHandler == null) {
            sHandler = new Handler(Looper.getMainLooper());
        }
        return sHandler;
    }

    private static void armOnMainThread(Activity unityActivity, int delaySeconds, Callback callback) {
        // Re-arming must not leave a previous ticker running.
        disarmOnMainThread();

        sUnity = new WeakReference<Activity>(unityActivity);
        sCallback = callback;
        sCountdown = new Countdown(delaySeconds, MAX_ARMED_SECONDS);

        // Registered once per process and never removed. While disarmed it keeps sResumed up to
        // date, so a later arm() sees the current activity.
        if (!sCallbacksRegistered) {
            unityActivity.getApplication().registerActivityLifecycleCallbacks(new Callbacks());
            sCallbacksRegistered = true;
        }

        sTick = new Runnable() {
            @Override public void run() {
                tick();
                // A runnable that is running when disarm() or a re-arm happens must not post
                // itself again. removeCallbacks only clears runs that are still pending.
                if (sTick == this) {
                    handler().postDelayed(this, 1000);
                }
            }
        };
        // One tick per second; each counted tick is one second in Countdown.
        handler().postDelayed(sTick, 1000);
    }

    private static void disarmOnMainThread() {
        if (sTick != null) {
            handler().removeCallbacks(sTick);
        }
        sTick = null;
        sCountdown = null;
        sCallback = null;
        removeButton();
    }

    private static void tick() {
        // Any failure here disarms the hatch rather than leaving a stray X behind.
        try {
            if (sCountdown == null) {
                return;
            }
            Activity resumed = sResumed.get();
            // The debugger check reads the class of the same resumed activity that is passed in.
            switch (sCountdown.onTick(resumed, sUnity.get(), isDebugger(resumed))) {
                case SHOW:
                    showButton(resumed);
                    break;
                case HIDE:
                    removeButton();
                    break;
                case EXPIRED:
                    Log.d(TAG, "armed too long without a disarm, tearing down");
                    disarmOnMainThread();
                    break;
                case NONE:
                    break;
            }
        } catch (Throwable t) {
            Log.e(TAG, "tick() failed, disarming the escape hatch", t);
            disarmOnMainThread();
        }
    }

    // The AppLovin MAX debugger is not an ad, so no button is shown over it.
    private static boolean isDebugger(Activity resumed) {
        return resumed != null && resumed.getClass().getName().startsWith(DEBUGGER_PREFIX);
    }

    private static void showButton(Activity resumed) {
        // Only one button exists at a time. SHOW arrives every second once the delay is reached,
        // so repeats do nothing.
        if (sButton != null || resumed == null) {
            return;
        }

        ViewGroup root = (ViewGroup) resumed.getWindow().getDecorView();
        float density = resumed.getResources().getDisplayMetrics().density;
        // For example, at density 2.0 this gives an 88 px button with a 16 px margin.
        int buttonPx = (int) (BUTTON_DP * density);
        int insetPx = (int) (INSET_DP * density);

        TextView button = new TextView(resumed);
        button.setText("✕");
        button.setTextColor(Color.WHITE);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        button.setGravity(Gravity.CENTER);

        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        // Alpha 153 of 255 is about 60% opaque black.
        circle.setColor(Color.argb(153, 0, 0, 0));
        button.setBackground(circle);

        button.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                onCloseTapped();
            }
        });

        // Anchored top-left, clear of the system bars and display cutout.
        int[] inset = safeInsets(root);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(buttonPx, buttonPx, Gravity.TOP | Gravity.LEFT);
        params.leftMargin = insetPx + inset[0];
        params.topMargin = insetPx + inset[1];

        // Starts fully transparent and fades in over FADE_MS.
        button.setAlpha(0f);
        root.addView(button, params);
        button.animate().alpha(1f).setDuration(FADE_MS).start();
        sButton = button;
    }

    private static void removeButton() {
        TextView button = sButton;
        if (button == null) {
            return;
        }
        ViewGroup parent = (ViewGroup) button.getParent();
        if (parent != null) {
            parent.removeView(button);
        }
        sButton = null;
    }

    private static void onCloseTapped() {
        Callback callback = sCallback;
        Countdown countdown = sCountdown;
        // Read before removeButton() and finish(), since later callbacks may change the tracked
        // activity.
        Object adActivity = countdown == null ? null : countdown.adActivity();
        removeButton();
        // Countdown holds the activity as Object; instanceof also skips null.
        if (adActivity instanceof Activity) {
            ((Activity) adActivity).finish();
        }
        // Reset the tracking now instead of waiting for onActivityDestroyed.
        if (sCountdown != null) {
            sCountdown.onDestroyed(adActivity);
        }
        // Captured at entry, so the callback is still notified if disarm() runs during the steps
        // above.
        if (callback != null) {
            callback.onUserClosed();
        }
    }

    private static int[] safeInsets(View root) {
        WindowInsets insets = root.getRootWindowInsets();
        // Null while the view is not attached; the button then uses only the fixed margin.
        if (insets == null) {
            return new int[]{0, 0};
        }
        // API 30 and up use typed insets. Older versions fall back to the system-window insets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            return new int[]{bars.left, bars.top};
        }
        return new int[]{insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop()};
    }

    private static class Callbacks implements Application.ActivityLifecycleCallbacks {
        @Override public void onActivityResumed(Activity activity) {
            sResumed = new WeakReference<Activity>(activity);
        }

        @Override public void onActivityPaused(Activity activity) {
            if (sResumed.get() == activity) {
                // No activity is resumed until the next onActivityResumed.
                sResumed = new WeakReference<Activity>(null);
            }
        }

        @Override public void onActivityDestroyed(Activity activity) {
            if (sCountdown != null) {
                sCountdown.onDestroyed(activity);
            }
            // The button goes away together with the activity it was added to.
            TextView button = sButton;
            // Only a button created with this activity's context goes away with it.
            if (button != null && button.getContext() == activity) {
                removeButton();
            }
        }

        @Override public void onActivityCreated(Activity a, Bundle b) {}
        @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
        @Override public void onActivityStarted(Activity a) {}
        @Override public void onActivityStopped(Activity a) {}
    }
}
