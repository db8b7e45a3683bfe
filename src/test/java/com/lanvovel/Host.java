package com.lanvovel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/**
 * Does for the tests what Android does for the app: starts the activity a screen asked for,
 * and hands a finished screen's result back to the screen that started it.
 */
public final class Host {

    private Host() {
    }

    /** The intent of the next activity the screen started and nobody took yet, or null. */
    public static Intent next(Activity from) {
        ShadowLooper.idleMainLooper();
        return shadowOf(from).getNextStartedActivity();
    }

    /** Starts the activity of the intent, through create, start, resume and post-create. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
            ShadowLooper.idleMainLooper();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts an activity of the app with no extras. */
    public static <T extends Activity> T open(Class<T> type) {
        return open(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), type));
    }

    /** Lets the main looper run, for up to five seconds, until the view's text holds the part (a timer's post). */
    public static void awaitText(Activity activity, int id, String part) {
        TextView view = activity.findViewById(id);
        for (int i = 0; i < 500 && !view.getText().toString().contains(part); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    /** Clicks a view of the screen and lets the main looper run. */
    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Hands the result the finished screen set back to the screen that started it. */
    public static void returnResult(Activity parent, Intent request, Activity child) {
        ShadowActivity shadow = shadowOf(child);
        shadowOf(parent).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
        ShadowLooper.idleMainLooper();
    }
}
