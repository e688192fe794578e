/*
 * Checks the stamp list screen, which shows one button for each stamp slot whose flag is set in
 * the default preferences. Before each test, slots 0 and 3 are filled with a PNG file and a true
 * flag, and the gap between them shows the list follows the flags rather than a running count. The
 * tests click a button, answer the delete dialog, and read back the flags and the buttons that
 * remain.
 */
package jp.co.meltadex.ScanStamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ScrollView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ManageStampTest {

    private SharedPreferences preferences;

    @Before
    public void twoSavedStamps() throws Exception {
        Pictures.mountSdCard();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        preferences = PreferenceManager.getDefaultSharedPreferences(home);
        for (String stamp : new String[] {"view_hanko_no_0", "view_hanko_no_3"}) {
            Pictures.write(Pictures.sdCard("ScanStamp/" + stamp + ".png"), Bitmap.CompressFormat.PNG);
            preferences.edit().putBoolean(stamp, true).commit();
        }
    }

    private static ManageStampActivity open(Intent intent) {
        return Robolectric.buildActivity(ManageStampActivity.class, intent).setup().get();
    }

    private static ViewGroup buttons(ManageStampActivity screen) {
        // The list is reached by position: the content view's first child, a ScrollView, and that
        // view's first child; a change to this nesting breaks every test here.
        return (ViewGroup) ((ScrollView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    @Test
    public void okOnTheDeleteDialogClearsTheStampAndTheReopenedListLacksIt() {
        ManageStampActivity screen = open(new Intent());
        assertEquals(2, buttons(screen).getChildCount());
        // The buttons show the stamp pictures, and slot 0's picture is expected to be 30 wide.
        assertEquals(30, ((BitmapDrawable) buttons(screen).getChildAt(0).getBackground()).getBitmap().getWidth());
        buttons(screen).getChildAt(1).performClick();
        AlertDialog ask = Pictures.latestDialog();
        assertEquals(screen.getString(R.string.message_stamp_delete), Pictures.message(ask));
        Pictures.press(ask, DialogInterface.BUTTON_POSITIVE);

        // The default is true, so this passes only if slot 3's flag, behind the second button, was
        // written as false and not merely left unset.
        assertFalse(preferences.getBoolean("view_hanko_no_3", true));
        assertTrue(preferences.getBoolean("view_hanko_no_0", false));
        assertTrue(screen.isFinishing());
        // Deleting closes the screen and starts it again; building from the started intent checks
        // that the fresh list holds only slot 0, named by its content description.
        Intent reopen = shadowOf(screen).getNextStartedActivity();
        ManageStampActivity reopened = open(reopen);
        assertEquals(1, buttons(reopened).getChildCount());
        assertEquals("view_hanko_no_0", buttons(reopened).getChildAt(0).getContentDescription());
    }

    @Test
    public void listIsStillThereAfterLeavingAndComingBack() {
        ActivityController<ManageStampActivity> screen = Robolectric.buildActivity(ManageStampActivity.class).setup();
        // A full stop and restart must neither add the buttons a second time nor lose them.
        screen.pause().stop().restart().resume();
        assertEquals(2, buttons(screen.get()).getChildCount());
    }

    @Test
    public void cancelOnTheDeleteDialogKeepsTheStamp() {
        ManageStampActivity screen = open(new Intent());
        buttons(screen).getChildAt(0).performClick();
        // Cancel leaves the flag, the buttons and the screen as they were.
        Pictures.press(Pictures.latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(preferences.getBoolean("view_hanko_no_0", false));
        assertEquals(2, buttons(screen).getChildCount());
        assertFalse(screen.isFinishing());
    }
}
