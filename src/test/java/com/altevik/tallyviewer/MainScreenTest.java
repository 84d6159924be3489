/*
 * Robolectric checks of the main screen and the Settings gate. The first test starts from
 * SplashScreen through AppLauncher.start, checks the screen list and the data-source radio group,
 * then starts a second splash and leaves it early. The second test walks SettingsActivity.open's
 * secret dialog with a wrong and then a right key, and then saves an address through the
 * lan_address preference.
 */
package com.altevik.tallyviewer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.altevik.tallyviewer.utility.SplashScreen;
import com.altevik.tallyviewer.utility.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void startsFromSplashToMainScreenWithEveryScreenAndDataSource() throws Exception {
        SelectionActivity main = (SelectionActivity) AppLauncher.start();
        ListView screens = (ListView) main.findViewById(R.id.screen_list);
        // 14 is the length of SelectionActivity.SCREENS.
        assertEquals(14, screens.getAdapter().getCount());
        assertEquals("Dashboard", screens.getAdapter().getItem(0));
        // LAN is the source right after start because onCreate checks source_lan.
        assertTrue(Util.isDataSource(Util.DATA_SOURCE_LAN));
        ((RadioGroup) main.findViewById(R.id.data_source)).check(R.id.source_offline);
        // Offline must clear both networked sources.
        assertTrue(!Util.isDataSource(Util.DATA_SOURCE_LAN) && !Util.isDataSource(Util.DATA_SOURCE_TALLY_NET));

        // A second splash is started and left with Back before its time runs out, then destroyed.
        org.robolectric.android.controller.ActivityController<SplashScreen> left = Robolectric.buildActivity(SplashScreen.class).setup();
        left.get().onBackPressed();
        left.pause().stop().destroy();
        // After the wait, the left splash must have started nothing.
        Thread.sleep(300);
        assertNull(shadowOf(left.get()).getNextStartedActivity());
    }

    @Test
    public void settingsSaveLanAddressBehindTheRegistrationSecret() {
        SelectionActivity main = Robolectric.buildActivity(SelectionActivity.class).setup().get();
        // Storing a secret makes SettingsActivity.open ask for it instead of opening Settings
        // directly.
        main.getSharedPreferences("svireg", Context.MODE_PRIVATE).edit().putString("secret", "s3cret").commit();

        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("wrong");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle runs the queued click work, so the toast can be read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Incorrect Secret Key", ShadowToast.getTextOfLatestToast());
        // A wrong key leaves no started activity.
        assertNull(shadowOf(main).getNextStartedActivity());

        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(" S3CRET ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());

        // Settings is built from the captured intent, as the gate would start it.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        ((EditTextPreference) activity.findPreference("lan_address")).setText("http://127.0.0.1:9000");
        assertEquals("http://127.0.0.1:9000",
                PreferenceManager.getDefaultSharedPreferences(main).getString("lan_address", null));
    }
}
