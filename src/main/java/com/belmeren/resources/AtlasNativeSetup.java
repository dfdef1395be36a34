/*
 * Shows a native progress screen while AtlasResourceService fetches resources, then recreates the
 * activity once they are ready. begin saves a language preference and returns false if resources
 * are already ready. Otherwise it builds the screen, records the activity for waiting and starts
 * the service unless it is already running. A Handler polls the service's static fields every 500
 * ms to update the label, percentage and bar; tapping the label after an error starts the service
 * again.
 */
package com.belmeren.resources;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.WeakHashMap;

public final class AtlasNativeSetup {
    /**
     * Weak keys let finished activities be collected without being removed; waiting reads this
     * map.
     */
    private static final WeakHashMap<Activity, Boolean> active =
        new WeakHashMap<Activity, Boolean>();

    private final WeakReference<Activity> owner;
    private final TextView label, number;
    private final Drawable bar;
    private final Handler handler = new Handler();
    private final Runnable refresh = new Runnable() {
        public void run() {
            Activity activity = owner.get();
            // Polling stops for good once the activity is gone, finishing or destroyed;
            // isDestroyed exists only from API 17, hence the version check.
            if (activity == null || activity.isFinishing()
                    || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed())) return;
            if (!AtlasResourceService.running && AtlasResourceService.error == null
                    && AtlasResourceService.ready(activity)) {
                // The flag makes sure recreate runs only once; the activity is removed first so
                // that waiting returns false for it afterwards.
                if (!restarting) {
                    restarting = true;
                    active.remove(activity);
                    number.setText("100%"); bar.setLevel(10000); activity.recreate();
                }
                return;
            }
            // Capped at 99 so that 100% appears only in the ready branch; the drawable level runs
            // from 0 to 10000, so 42% gives 4200.
            int percent = Math.max(0, Math.min(99, AtlasResourceService.percent));
            number.setText(percent + "%"); bar.setLevel(percent * 100);
            if (AtlasResourceService.error != null) {
                label.setText(AtlasResourceService.error+"\nTap here to retry");
            } else {
                label.setText(AtlasResourceService.phase + " · "+bytes(AtlasResourceService.downloaded)+" / "
                    + bytes(AtlasResourceService.total)+" · "+bytes((long)AtlasResourceService.bytesPerSecond)+"/s");
            }
            // Reschedules itself; only the early returns above end the loop.
            handler.postDelayed(this, 500);
        }
    };
    private boolean restarting;

    private AtlasNativeSetup(Activity activity) {
        owner = new WeakReference<Activity>(activity);
        activity.setContentView(id(activity, "layout", "extrat_screen"));
        // Blanks every TextView in the layout tree before the three views below get their own
        // text.
        clearLabels(activity.findViewById(id(activity, "id", "extrator_parent")));
        label = (TextView)activity.findViewById(id(activity, "id", "progress_bar_label"));
        number = (TextView)activity.findViewById(id(activity, "id", "progress_number_label"));
        bar = ((ImageView)activity.findViewById(id(activity, "id", "progress_bar"))).getDrawable();
        label.setText("Preparing resource download…"); number.setText("0%"); bar.setLevel(0);
        label.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Activity activity = owner.get();
                if (activity != null && !AtlasResourceService.running && AtlasResourceService.error != null) start(activity);
            }
        });
        handler.post(refresh);
    }

    private static int id(Activity activity, String type, String name) {
        int value = activity.getResources().getIdentifier(name, type, activity.getPackageName());
        // getIdentifier returns 0 for an unknown name, so a missing resource fails at once and the
        // message names it.
        if (value == 0) throw new IllegalStateException("Missing native setup resource: " + name);
        return value;
    }

    private static void clearLabels(View view) {
        if (view instanceof TextView) ((TextView)view).setText("");
        if (view instanceof ViewGroup) for (int i=0;i<((ViewGroup)view).getChildCount();i++)
            clearLabels(((ViewGroup)view).getChildAt(i));
    }

    private static void start(Activity activity) {
        Intent intent = new Intent(activity, AtlasResourceService.class);
        try {
            // From Android O the service must be started with startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) activity.startForegroundService(intent);
            else activity.startService(intent);
        } catch (Exception e) {
            // A failed start is reported through the shared error field, which refresh shows with
            // the retry hint.
            AtlasResourceService.error="Cannot start setup. Reopen BELMEREN to retry.";
        }
    }

    /** Returns true when native setup is displayed. */
    public static boolean begin(Activity activity) {
        activity.getSharedPreferences(activity.getPackageName()+".v2.playerprefs",
            Activity.MODE_PRIVATE).edit().putInt("LocalLanguage", 10).apply();
        if (AtlasResourceService.ready(activity)) return false;
        new AtlasNativeSetup(activity);
        active.put(activity, Boolean.TRUE);
        if (!AtlasResourceService.running) start(activity);
        return true;
    }

    public static boolean waiting(Activity activity) { return active.containsKey(activity); }

    /**
     * Uses binary units with a US decimal point. For example, 5242880 gives "5.0 MB" and 1536
     * gives "2 KB", because %.0f rounds 1.5 up.
     */
    private static String bytes(long value) {
        if (value >= 1024L*1024*1024) return String.format(Locale.US,"%.2f GB", value/1073741824.0);
        if (value >= 1024L*1024) return String.format(Locale.US,"%.1f MB", value/1048576.0);
        if (value >= 1024L) return String.format(Locale.US,"%.0f KB", value/1024.0);
        return value+" B";
    }
}
