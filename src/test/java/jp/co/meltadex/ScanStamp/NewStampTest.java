/*
 * Exercises the new-stamp screen from Home's first button through its source dialog, picture
 * import, threshold bar and save. open builds the screen from the intent Home started and answers
 * the Camera or Album dialog that appears during setup; Pictures then supplies the picture, and
 * stamp reads the bitmap the stamp view shows. The tests expect a save to write
 * ScanStamp/view_hanko_no_N.png on the mounted SD card for the first slot N whose flag is unset,
 * and to set that flag, so slots and files are checked together.
 */
package jp.co.meltadex.ScanStamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class NewStampTest {

    private MainActivity home;
    private SharedPreferences preferences;

    @Before
    public void mountSdCardAndOpenHome() {
        Pictures.mountSdCard();
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
        preferences = PreferenceManager.getDefaultSharedPreferences(home);
    }

    /** Opens New stamp as Home's button does and chooses Camera (0) or Album (1) in its dialog. */
    private NewStampCreateActivity open(int source) {
        home.findViewById(R.id.imageButton1).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        NewStampCreateActivity screen = Robolectric.buildActivity(NewStampCreateActivity.class, intent).setup().get();
        // The dialog is shown while the screen is set up, so it is the latest one once build
        // returns.
        AlertDialog choice = Pictures.latestDialog();
        shadowOf(choice).clickOnItem(source);
        return screen;
    }

    private static Bitmap stamp(Activity screen) {
        return Pictures.shown(screen, R.id.imageView_NewStamp);
    }

    private static void moveBar(Activity screen, int progress) {
        SeekBar bar = (SeekBar) screen.findViewById(R.id.alphaBar);
        bar.setProgress(progress);
        // setProgress alone only changes the value; the stop-tracking call, made here as a finger
        // lifting off the bar, is what the tests expect to redo the stamp.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    @Test
    public void albumPictureBecomesAStampThatIsSavedInTheFirstFreeSlot() throws Exception {
        NewStampCreateActivity screen = open(1);
        Pictures.pickFromAlbum(screen);
        Bitmap stamp = stamp(screen);
        // At the default threshold, (5, 5) and (15, 5) come out opaque black and (25, 5) fully
        // transparent.
        assertEquals(0xFF000000, stamp.getPixel(5, 5));
        assertEquals(0xFF000000, stamp.getPixel(15, 5));
        assertEquals(0, stamp.getPixel(25, 5));

        screen.findViewById(R.id.buttonSave).performClick();
        AlertDialog saved = Pictures.latestDialog();
        assertEquals(screen.getString(R.string.message_stamp_save_ok), Pictures.message(saved));
        File file = Pictures.sdCard("ScanStamp/view_hanko_no_0.png");
        assertTrue(file.exists());
        assertTrue(preferences.getBoolean("view_hanko_no_0", false));
        Pictures.assertRegistered(screen, file, "image/png");
        // The success dialog's negative button closes the screen.
        Pictures.press(saved, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(screen.isFinishing());

        // Slot 0's flag is now set, so the second save must go to slot 1.
        NewStampCreateActivity second = open(1);
        Pictures.pickFromAlbum(second);
        second.findViewById(R.id.buttonSave).performClick();
        assertTrue(Pictures.sdCard("ScanStamp/view_hanko_no_1.png").exists());
        assertTrue(preferences.getBoolean("view_hanko_no_1", false));
    }

    @Test
    public void thresholdBarRedoesTheStampFromTheUntouchedPicture() throws Exception {
        NewStampCreateActivity screen = open(1);
        Pictures.pickFromAlbum(screen);
        moveBar(screen, 60);
        // A threshold of 60 clears (15, 5) while (5, 5) stays black.
        assertEquals(0, stamp(screen).getPixel(15, 5));
        assertEquals(0xFF000000, stamp(screen).getPixel(5, 5));
        moveBar(screen, 10);
        assertEquals(0, stamp(screen).getPixel(15, 5));
        assertEquals(0xFF000000, stamp(screen).getPixel(5, 5));
        moveBar(screen, 200);
        // At 200, the pixel at (15, 5), cleared at 60 and at 10, is black again; a transparent
        // pixel could not turn black if the bar worked on the last stamp, so each move must start
        // from the picture as picked.
        assertEquals(0xFF000000, stamp(screen).getPixel(15, 5));
        assertEquals(0, stamp(screen).getPixel(25, 5));
    }

    @Test
    public void pictureTurnedByItsExifIsRotatedScaledToTheScreenWidthAndCutSquare() throws Exception {
        NewStampCreateActivity screen = open(1);
        Pictures.pickFromAlbum(screen, Pictures.writeTurned(ExifInterface.ORIENTATION_ROTATE_90));

        Bitmap stamp = stamp(screen);
        // The turned picture is scaled to the 320-wide screen and cut to a 320 square, with its
        // dark side at the top, as at (160, 20).
        assertEquals(320, stamp.getWidth());
        assertEquals(320, stamp.getHeight());
        assertEquals(0xFF000000, stamp.getPixel(160, 20));
        assertEquals(0, stamp.getPixel(160, 300));
    }

    @Test
    public void cameraPictureIsReadFromItsOutputFileWhichIsThenDeleted() throws Exception {
        NewStampCreateActivity screen = open(0);
        File output = Pictures.takeWithCamera(screen);
        assertEquals(0xFF000000, stamp(screen).getPixel(5, 5));
        // The camera's output file is deleted once read; the second run covers a camera result
        // with no file path, which must still give a stamp.
        assertFalse(output.exists());

        NewStampCreateActivity second = open(0);
        Pictures.takeWithCameraThatGivesNoPath(second);
        assertEquals(0xFF000000, stamp(second).getPixel(5, 5));
    }

    @Test
    public void comingBackFromTheCameraKeepsOneAdBanner() {
        home.findViewById(R.id.imageButton1).performClick();
        ActivityController<NewStampCreateActivity> screen =
                Robolectric.buildActivity(NewStampCreateActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        screen.pause().stop().restart().resume();
        // After leaving and coming back, the ad container must still hold exactly one banner.
        assertEquals(1, ((ViewGroup) screen.get().findViewById(R.id.linearLayoutAd)).getChildCount());
    }

    @Test
    public void saveWithNoPictureOrNoFreeSlotSaysSoAndWritesNothing() throws Exception {
        NewStampCreateActivity screen = open(1);
        screen.findViewById(R.id.buttonSave).performClick();
        assertEquals(screen.getString(R.string.message_image_not), Pictures.message(Pictures.latestDialog()));

        SharedPreferences.Editor full = preferences.edit();
        // Sets the flags for slots 0 to 98, the 99 slots Home stores as the limit, so that no slot
        // is free.
        for (int i = 0; i < 99; i++) {
            full.putBoolean("view_hanko_no_" + i, true);
        }
        full.commit();
        Pictures.pickFromAlbum(screen);
        screen.findViewById(R.id.buttonSave).performClick();
        assertEquals(screen.getString(R.string.message_save_max_error), Pictures.message(Pictures.latestDialog()));
        // Only flags were set above, so a file in slot 0 here would mean the refused save wrote
        // anyway.
        assertFalse(Pictures.sdCard("ScanStamp/view_hanko_no_0.png").exists());
    }

    @Test
    public void modelWithoutCameraSupportIsToldSoAndTheScreenCloses() {
        // With this device model, choosing Camera must show message_model_error and start nothing,
        // and the dialog's negative button closes the screen.
        ShadowBuild.setModel("SC-02B");
        NewStampCreateActivity screen = open(0);
        AlertDialog refusal = Pictures.latestDialog();
        assertEquals(screen.getString(R.string.message_model_error), Pictures.message(refusal));
        assertNull(shadowOf(screen).getNextStartedActivity());
        Pictures.press(refusal, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void cancelCloses() {
        NewStampCreateActivity screen = open(1);
        screen.findViewById(R.id.buttonCancel).performClick();
        assertTrue(screen.isFinishing());
    }
}
