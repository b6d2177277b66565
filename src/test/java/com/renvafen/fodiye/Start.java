/*
 * Runs the app's launcher screen under Robolectric as a standalone program and prints it, and
 * gives the other tests describe, a text form of the screen. main runs Screen through JUnitCore,
 * prints each failure's trace to standard error and exits with 0 only when every test passed.
 * Screen finds the launcher activity through the package manager, sets it up, and waits up to 10 s
 * for the list to hold items before printing.
 */
package com.renvafen.fodiye;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android would, with Robolectric as its host: the launcher activity from the
 * manifest is created, started, resumed and shown, and what the screen shows is printed.
 */
public final class Start
{
    public static void main(String[] args)
    {
        Result result = JUnitCore.runClasses(Screen.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The launched screen as text. */
    static String describe(Activity activity)
    {
        View root = activity.getWindow().getDecorView();
        // A fixed 1080 by 1920 pixel measure and layout makes the RecyclerView lay out its rows,
        // so there are children to read.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        StringBuilder text = new StringBuilder();
        text.append("Title: ").append(((AppCompatActivity) activity).getSupportActionBar().getTitle()).append('\n');
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Only attached child views are read, so rows outside the 1920-pixel frame are not listed.
        for (int i = 0; i < list.getChildCount(); i++)
        {
            View row = list.getChildAt(i);
            text.append(row.isActivated() ? "> " : "  ")
                    .append(((TextView) row.findViewById(R.id.item_title)).getText()).append(" - ")
                    .append(((TextView) row.findViewById(R.id.item_description)).getText()).append('\n');
        }
        text.append("Now playing: ").append(((TextView) activity.findViewById(R.id.track_title)).getText()).append('\n');
        text.append("Time: ").append(((TextView) activity.findViewById(R.id.time_current)).getText()).append(" / ")
                .append(((TextView) activity.findViewById(R.id.time_total)).getText()).append('\n');
        // Only the play button is checked; when it is not visible the line reads pause.
        text.append("Button: ").append(activity.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play" : "pause");
        return text.toString();
    }

    @RunWith(RobolectricTestRunner.class)
    public static final class Screen
    {
        @Test
        public void launch() throws Exception
        {
            AppHost host = new AppHost();
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            // The class named by the launch intent's component must be an Activity, so the printed
            // screen is whatever the manifest declares as launcher.
            Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, launch).setup().get();
            RecyclerView list = activity.findViewById(R.id.recycler);
            // The playlist arrives asynchronously, so right after setup the adapter can still be
            // null or empty.
            if (!host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 10000))
            {
                throw new AssertionError("The playlist did not load within 10 s:\n" + describe(activity));
            }
            System.out.println(describe(activity));
        }
    }
}
