/*
 * Drives the Home screen under Robolectric and checks, from the intents it records, where each
 * Home button leads and what Home stores when it is built. Each button check goes through press,
 * which clicks a button, takes the intent the click started and requires that the app's manifest
 * declares an activity for it. The settings test then builds the real preference screen from that
 * intent and picks a format. The last three tests only build a screen that hands off elsewhere and
 * check that it finishes itself.
 */
package jp.co.meltadex.ScanStamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Home and the screens that open straight from it or hand off to another app. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private static Intent press(Activity activity, int buttonId) {
        activity.findViewById(buttonId).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        // If the package manager resolves nothing, this fails with the intent in the message, so a
        // button aimed at an undeclared screen is caught here.
        assertNotNull("registered: " + started, activity.getPackageManager().resolveActivity(started, 0));
        return started;
    }

    @Test
    public void homeButtonsOpenTheirScreensAndTheSlotCountIsStored() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        String extra = home.getString(R.string.intent_image_edit);
        String pkg = "jp.co.meltadex.ScanStamp.";

        assertEquals(pkg + "NewStampCreateActivity", press(home, R.id.imageButton1).getComponent().getClassName());
        assertEquals(pkg + "ManageStampActivity", press(home, R.id.imageButton2).getComponent().getClassName());
        Intent camera = press(home, R.id.imageButton3);
        assertEquals(pkg + "ImageEditActivity", camera.getComponent().getClassName());
        // Camera and Album open the same editor and differ only in this extra, 0 for Camera and 1
        // for Album; the default -1 makes a missing extra fail.
        assertEquals(0, camera.getIntExtra(extra, -1));
        Intent album = press(home, R.id.imageButton4);
        assertEquals(pkg + "ImageEditActivity", album.getComponent().getClassName());
        assertEquals(1, album.getIntExtra(extra, -1));
        assertEquals(pkg + "MyPreferenceActivity", press(home, R.id.imageButton5).getComponent().getClassName());

        // Building Home stores the stamp slot count, 99, under sp_max_stamp_num; the default 0
        // makes an unwritten value fail.
        assertEquals(99, PreferenceManager.getDefaultSharedPreferences(home)
                .getInt(home.getString(R.string.sp_max_stamp_num), 0));
    }

    @Test
    public void settingsStoresTheChosenFormat() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent open = press(home, R.id.imageButton5);
        MyPreferenceActivity settings =
                Robolectric.buildActivity(MyPreferenceActivity.class, open).setup().get();

        ListView list = settings.getListView();
        assertEquals(1, list.getAdapter().getCount());
        // The settings screen holds one preference; clicking its row opens a dialog of two
        // formats, and the one at index 1 is stored as PNG.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        AlertDialog dialog = Pictures.latestDialog();
        ListView formats = dialog.getListView();
        assertEquals(2, formats.getAdapter().getCount());
        formats.performItemClick(formats.getAdapter().getView(1, null, formats), 1, 1);
        // Runs the work the item click posted to the main looper, so the chosen value is stored
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("PNG", PreferenceManager.getDefaultSharedPreferences(home).getString("format_list_key", ""));
    }

    /**
     * During setup the screen must start an ACTION_VIEW intent for the given page and mark itself
     * finishing.
     */
    private static void assertOpensPageAndCloses(Class<? extends Activity> screen, String page) {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse(page), started.getData());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void howtoOpensItsPageInABrowserAndCloses() {
        assertOpensPageAndCloses(HowtoActivity.class, "http://developer.example/App/Howto.html");
    }

    @Test
    public void otherAppsOpensTheDeveloperPageAndCloses() {
        assertOpensPageAndCloses(otherAppActivity.class, "http://developer.example/App/Android.html");
    }

    @Test
    public void adWallRunsThroughTheAdServiceAndCloses() {
        // Only the finishing is checked here, not what the screen started.
        assertTrue(Robolectric.buildActivity(goToAppC.class).setup().get().isFinishing());
    }
}
