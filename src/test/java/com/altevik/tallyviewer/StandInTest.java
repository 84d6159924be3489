package com.altevik.tallyviewer;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import tally.TallyServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the job tests: a fresh Tally stand-in with the company data file, its address in the
 * lan_address setting, and helpers that drive the app's own screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {

    TallyServer tally;

    @Before
    public void startTally() throws Exception {
        tally = TallyServer.start(0, new File("stubs/tally/company.xml"));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("lan_address", "http://127.0.0.1:" + tally.port()).commit();
    }

    @After
    public void stopTally() {
        tally.stop();
    }

    /** The main screen, with its data source (LAN) chosen. */
    static SelectionActivity mainScreen() {
        return Robolectric.buildActivity(SelectionActivity.class).setup().get();
    }

    /** Taps the main screen's entry with this title, and returns the fragment it shows. */
    static Fragment open(SelectionActivity main, String title) {
        ListView screens = (ListView) main.findViewById(R.id.screen_list);
        int position = java.util.Arrays.asList(SelectionActivity.SCREENS).indexOf(title);
        screens.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Starts the activity that this one started last. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        return started(from, type).get();
    }

    /** Starts the activity that this one started last, and returns its controller. */
    static <T extends Activity> ActivityController<T> started(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("started " + intent, intent != null && intent.getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, intent).setup();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most 20 s (loopj retries a refused connection for about 8 s). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
        }
        throw new AssertionError("timed out");
    }

    /** Waits until the view shows this text, and returns all that it shows. */
    static String waitForText(final View view, final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(view).contains(text);
            }
        });
        return texts(view);
    }

    /** The texts of the shown TextViews under a view, one a line, after laying it out. */
    static String texts(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 480, view.getMeasuredHeight());
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return String.join("\n", texts);
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Sets the date in the date dialog shown last and confirms it. */
    static void answerDatePicker(int year, int month, int day) {
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Picks the day book's date with the main screen's Date item. */
    static void pickDayBookDate(SelectionActivity main, int year, int month, int day) {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_date));
        answerDatePicker(year, month, day);
    }

    static void type(View form, int id, String text) {
        ((TextView) form.findViewById(id)).setText(text);
    }

    static View row(View screen, int list, int position) {
        RecyclerView rows = (RecyclerView) screen.findViewById(list);
        texts(rows);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }
}
