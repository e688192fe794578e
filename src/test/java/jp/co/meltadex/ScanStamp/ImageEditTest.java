/*
 * Tests the picture editor, which opens from Home's Camera or Album button with a picture as its
 * background, lets saved stamps be placed, dragged, pinched and tinted on it, and saves or shares
 * the composed result. Before each test one stamp, slot 0, is saved on a mounted SD card with its
 * flag set, so the stamp strip holds one thumbnail unless a test adds more. open goes through Home
 * so the editor gets the same extra as from a real button press; placeStamp, touch, pinch and
 * pixelOf then drive it with real touch events and read what it draws. Saved files are checked in
 * the public Pictures folder, shared ones on the SD card.
 */
package jp.co.meltadex.ScanStamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ImageEditTest {

    /**
     * Kept so every editor is opened from the same Home, whose recorded intents open reads.
     */
    private MainActivity home;
    /**
     * The app's default preferences, where the tests set stamp flags, the stamp colour sp_color
     * and the save format format_list_key.
     */
    private SharedPreferences preferences;

    @Before
    public void oneSavedStamp() throws Exception {
        Pictures.mountSdCard();
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
        preferences = PreferenceManager.getDefaultSharedPreferences(home);
        // Slot 0's stamp: the tests give each stamp both its file and its true flag.
        Pictures.write(Pictures.sdCard("ScanStamp/view_hanko_no_0.png"), Bitmap.CompressFormat.PNG);
        preferences.edit().putBoolean("view_hanko_no_0", true).commit();
    }

    /** Opens the editor as Home's Camera (imageButton3) or Album (imageButton4) button does. */
    private ImageEditActivity open(int homeButton) {
        home.findViewById(homeButton).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        // The editor is built from Home's intent because that intent carries the extra that tells
        // Camera from Album.
        return Robolectric.buildActivity(ImageEditActivity.class, intent).setup().get();
    }

    private ImageEditActivity openWithPicture() throws Exception {
        ImageEditActivity screen = open(R.id.imageButton4);
        Pictures.pickFromAlbum(screen);
        return screen;
    }

    private static TouchImageView placeStamp(ImageEditActivity screen) {
        // Opening the strip and clicking its first thumbnail places slot 0's stamp on the picture
        // layer.
        screen.findViewById(R.id.imageButton_Edit03).performClick();
        ((ViewGroup) screen.findViewById(R.id.linearStamp)).getChildAt(0).performClick();
        ViewGroup layer = (ViewGroup) screen.findViewById(R.id.relativeLayout_EditBacImage);
        // Runs the work the click posted to the main looper before the layer is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The newest stamp is taken to be the layer's last child.
        return (TouchImageView) layer.getChildAt(layer.getChildCount() - 1);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event with both times set to now and no meta state; it is recycled
        // after dispatch because obtain takes it from a shared pool.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Two fingers at (100, 200) and (100 + span, 200). */
    private static void pinch(View view, int action, float span) {
        // Both pointers are fingers with ids 0 and 1, so the view sees one continuous two-finger
        // gesture across calls, and span is their distance along x; span 200, for example, puts
        // them at (100, 200) and (300, 200).
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            fingers[i].id = i;
            fingers[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            at[i].x = 100 + i * span;
            at[i].y = 200;
        }
        long now = SystemClock.uptimeMillis();
        // Two pointers, no meta or button state, precision 1 in x and y, and zero for device, edge
        // flags, source and flags.
        MotionEvent event = MotionEvent.obtain(now, now, action, 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static int pixelOf(View view, int x, int y) {
        // Draws the view into a bitmap of its own size and reads one pixel, so the result includes
        // tint and alpha as drawn, not only the drawable's bitmap.
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        return shot.getPixel(x, y);
    }

    @Test
    public void albumPictureIsTheBackgroundAndStampsArePlacedOnIt() throws Exception {
        ImageEditActivity screen = openWithPicture();
        Bitmap background = Pictures.shown(screen, R.id.imageView_EditImage);
        // The album picture is shown as it is, and (25, 5) holds its light colour.
        assertEquals(Pictures.LIGHT, background.getPixel(25, 5));

        View menu = screen.findViewById(R.id.linearLayout_EditMenu);
        // A finger down on the screen hides the edit menu and the ad bar; lifting it shows the
        // menu again.
        touch(screen.getWindow().getDecorView(), MotionEvent.ACTION_DOWN, 160, 200);
        assertEquals(View.INVISIBLE, menu.getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.linearLayoutAd).getVisibility());
        touch(screen.getWindow().getDecorView(), MotionEvent.ACTION_UP, 160, 200);
        assertEquals(View.VISIBLE, menu.getVisibility());

        View strip = screen.findViewById(R.id.scrollerView);
        assertEquals(View.INVISIBLE, strip.getVisibility());
        // The stamp button toggles the strip: one press shows it with slot 0's single thumbnail,
        // the next hides it.
        screen.findViewById(R.id.imageButton_Edit03).performClick();
        assertEquals(View.VISIBLE, strip.getVisibility());
        assertEquals(1, ((ViewGroup) screen.findViewById(R.id.linearStamp)).getChildCount());
        screen.findViewById(R.id.imageButton_Edit03).performClick();
        assertEquals(View.INVISIBLE, strip.getVisibility());

        TouchImageView placed = placeStamp(screen);
        // The placed stamp keeps the 30-pixel width of its picture, and placing it closes the
        // strip.
        assertEquals(30, ((BitmapDrawable) placed.getDrawable()).getBitmap().getWidth());
        assertEquals(View.INVISIBLE, strip.getVisibility());

        screen.findViewById(R.id.imageButton_Edit01).performClick();
        AlertDialog ask = Pictures.latestDialog();
        assertEquals(screen.getString(R.string.message_return), Pictures.message(ask));
        // The return button first asks with message_return; its positive button closes the editor.
        Pictures.press(ask, DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void pictureTurnedByItsExifIsRotatedAndScaledToTheScreenWidth() throws Exception {
        ImageEditActivity screen = open(R.id.imageButton4);
        Pictures.pickFromAlbum(screen, Pictures.writeTurned(ExifInterface.ORIENTATION_ROTATE_90));

        Bitmap background = Pictures.shown(screen, R.id.imageView_EditImage);
        // After turning, the picture stands 320 by 480 with 320 as the screen width; its dark end
        // is at the top (y 40) and its light end at the bottom (y 440).
        assertEquals(320, background.getWidth());
        assertEquals(480, background.getHeight());
        assertTrue(Color.red(background.getPixel(160, 40)) < 60);
        assertTrue(Color.red(background.getPixel(160, 440)) > 200);
    }

    @Test
    public void cameraPictureIsReadFromItsOutputFileWhichIsThenDeleted() throws Exception {
        ImageEditActivity screen = open(R.id.imageButton3);
        // The camera writes its picture to an output file, which must be gone once the editor has
        // read it; the second editor covers a camera result with no file path, which must still
        // show the picture.
        File output = Pictures.takeWithCamera(screen);
        Bitmap background = Pictures.shown(screen, R.id.imageView_EditImage);
        assertTrue(Color.red(background.getPixel(5, 5)) < 60);
        assertTrue(Color.red(background.getPixel(25, 5)) > 200);
        assertFalse(output.exists());

        ImageEditActivity second = open(R.id.imageButton3);
        Pictures.takeWithCameraThatGivesNoPath(second);
        assertTrue(Color.red(Pictures.shown(second, R.id.imageView_EditImage).getPixel(5, 5)) < 60);
    }

    @Test
    public void comingBackFromAnotherScreenKeepsOneAdBanner() {
        home.findViewById(R.id.imageButton4).performClick();
        ActivityController<ImageEditActivity> screen =
                Robolectric.buildActivity(ImageEditActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        // Leaving and coming back runs onRestart and onResume again, and the ad container must
        // still hold exactly one banner.
        screen.pause().stop().restart().resume();
        assertEquals(1, ((ViewGroup) screen.get().findViewById(R.id.linearLayoutAd)).getChildCount());
    }

    @Test
    public void stampExactlyAsWideAsItsThumbnailKeepsItsPicture() throws Exception {
        // A second stamp in slot 1, made with sizes 200 and 20 so that it is exactly as wide as
        // its thumbnail; in that case the thumbnail's bitmap must not be recycled.
        Pictures.write(Pictures.sdCard("ScanStamp/view_hanko_no_1.png"), Bitmap.CompressFormat.PNG, 200, 20);
        preferences.edit().putBoolean("view_hanko_no_1", true).commit();
        View thumbnail = ((ViewGroup) openWithPicture().findViewById(R.id.linearStamp)).getChildAt(1);
        assertFalse(((BitmapDrawable) thumbnail.getBackground()).getBitmap().isRecycled());
    }

    @Test
    public void placedStampIsDraggedPinchedHiddenByALongPressAndTintedByTheStoredColour() throws Exception {
        ImageEditActivity screen = openWithPicture();
        TouchImageView placed = placeStamp(screen);

        // Down at (5, 5) and a move to (45, 65) shift the stamp by (40, 60), so left becomes 40
        // and top 60; the left margin is stored as well, so a new layout pass keeps the place.
        touch(placed, MotionEvent.ACTION_DOWN, 5, 5);
        touch(placed, MotionEvent.ACTION_MOVE, 45, 65);
        touch(placed, MotionEvent.ACTION_UP, 45, 65);
        assertEquals(40, placed.getLeft());
        assertEquals(60, placed.getTop());
        assertEquals(40, ((ViewGroup.MarginLayoutParams) placed.getLayoutParams()).leftMargin);

        // With sp_color set to blue, a tap makes the stamp draw its pixel at (5, 5) fully blue.
        preferences.edit().putInt("sp_color", 0xFF0000FF).commit();
        touch(placed, MotionEvent.ACTION_DOWN, 5, 5);
        touch(placed, MotionEvent.ACTION_UP, 5, 5);
        assertEquals(0xFF0000FF, pixelOf(placed, 5, 5));

        touch(placed, MotionEvent.ACTION_DOWN, 100, 200);
        // The second finger goes down as pointer index 1, coded into the action's pointer-index
        // bits.
        pinch(placed, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200);
        pinch(placed, MotionEvent.ACTION_MOVE, 250);
        pinch(placed, MotionEvent.ACTION_MOVE, 500);
        pinch(placed, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 500);
        float[] matrix = new float[9];
        placed.getImageMatrix().getValues(matrix);
        // The expected scale of 2 is 500 / 250, the spans of the two moves; measured from the 200
        // at the second finger's down it would be 2.5.
        assertEquals(2, matrix[Matrix.MSCALE_X], 0.01);

        touch(placed, MotionEvent.ACTION_DOWN, 5, 5);
        // Holding a finger down for 2 seconds without lifting is a long press, which hides the
        // stamp by setting its alpha to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, placed.getImageAlpha());
    }

    @Test
    public void colourPickerAndGridSetTheStampColour() throws Exception {
        ImageEditActivity screen = openWithPicture();
        screen.findViewById(R.id.imageButton_Edit02).performClick();
        // The colour picker dialog has three bars from 0 to 255, a label for each bar, and a
        // viewer that shows the colour.
        AlertDialog picker = Pictures.latestDialog();
        TextView viewer = (TextView) picker.findViewById(R.id.colorPickerViewer);
        SeekBar red = (SeekBar) picker.findViewById(R.id.colorPickerSeekBarR);
        assertEquals(255, red.getMax());

        red.setProgress(200);
        assertEquals("Red(200)", ((TextView) picker.findViewById(R.id.colorPickerTextR)).getText().toString());
        // Red at 200, that is 0xC8, with green and blue at 0 gives 0xFFC80000; the label shows the
        // same value as Red(200).
        assertEquals(0xFFC80000, ((ColorDrawable) viewer.getBackground()).getColor());

        // Clicking the viewer opens a grid of 52 preset colours; cell 33 sets the bars to 96, 176
        // and 255, that is 0x60, 0xB0 and 0xFF.
        viewer.performClick();
        AlertDialog grid = Pictures.latestDialog();
        GridView cells = (GridView) grid.findViewById(R.id.colorSelectGridView);
        assertEquals(52, cells.getAdapter().getCount());
        cells.performItemClick(cells.getAdapter().getView(33, null, cells), 33, 33);
        assertEquals(96, red.getProgress());
        assertEquals(176, ((SeekBar) picker.findViewById(R.id.colorPickerSeekBarG)).getProgress());
        assertEquals(255, ((SeekBar) picker.findViewById(R.id.colorPickerSeekBarB)).getProgress());

        Pictures.press(picker, DialogInterface.BUTTON_POSITIVE);
        // The picker's positive button stores those bars as 0xFF60B0FF under sp_color.
        assertEquals(0xFF60B0FF, preferences.getInt("sp_color", 0));
    }

    private static File onlyFileIn(File folder, String extension) {
        // listFiles keeps only names with the given ending; exactly one must match, and a missing
        // folder gives null, which fails the test.
        File[] files = folder.listFiles((dir, name) -> name.endsWith(extension));
        assertEquals(1, files.length);
        return files[0];
    }

    @Test
    public void saveWritesTheComposedPictureAndFollowsTheFormatSetting() throws Exception {
        ImageEditActivity screen = openWithPicture();
        TouchImageView placed = placeStamp(screen);
        // The picture, 213 high, is centred in its layer, so this is the picture's top edge in
        // layer coordinates.
        int pictureTop = (screen.findViewById(R.id.relativeLayout_EditBacImage).getHeight() - 213) / 2;
        touch(placed, MotionEvent.ACTION_DOWN, 5, 5);
        // Moves the stamp's corner to 250 right and 100 down from the picture's top left, so that
        // (255, 110) of the saved picture lies on the stamp, 5 and 10 pixels into it.
        touch(placed, MotionEvent.ACTION_MOVE, 5 + 250, 5 + pictureTop + 100);
        touch(placed, MotionEvent.ACTION_UP, 5 + 250, 5 + pictureTop + 100);

        screen.findViewById(R.id.imageButton_Edit04).performClick();
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // With the default format, saving writes one JPEG into the public Pictures folder; the
        // dialog shows its full path followed by message_save_ok, and the file is registered as
        // image/jpeg.
        File saved = onlyFileIn(pictures, ".jpg");
        assertEquals(saved.getAbsolutePath() + screen.getString(R.string.message_save_ok),
                Pictures.message(Pictures.latestDialog()));
        Pictures.assertRegistered(screen, saved, "image/jpeg");
        Bitmap written = BitmapFactory.decodeFile(saved.getAbsolutePath());
        // The saved picture is 320 wide and 213 high, give or take 1; it is dark at (50, 50),
        // light at (300, 50), and dark again at (255, 110) where the stamp lies.
        assertEquals(320, written.getWidth());
        assertEquals(213, written.getHeight(), 1);
        assertTrue(Color.red(written.getPixel(50, 50)) < 60);
        assertTrue(Color.red(written.getPixel(300, 50)) > 200);
        assertTrue(Color.red(written.getPixel(255, 110)) < 60);

        // Menu item02 opens settings for a result; the format is written straight to the
        // preferences and the result comes back cancelled, so the PNG save that follows shows that
        // the stored setting decides the format.
        shadowOf(screen).clickMenuItem(R.id.item02);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(MyPreferenceActivity.class.getName(), settings.getComponent().getClassName());
        preferences.edit().putString("format_list_key", "PNG").commit();
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        saved.delete();
        screen.findViewById(R.id.imageButton_Edit04).performClick();
        Pictures.assertRegistered(screen, onlyFileIn(pictures, ".png"), "image/png");
    }

    @Test
    public void pictureTurnedBy270StaysShownAfterSharing() throws Exception {
        ImageEditActivity turned = open(R.id.imageButton4);
        Pictures.pickFromAlbum(turned, Pictures.writeTurned(ExifInterface.ORIENTATION_ROTATE_270));
        shadowOf(turned).clickMenuItem(R.id.item01);
        // After the picture turned by 270 degrees is shared, the bitmap still shown as the
        // background must not be recycled.
        assertFalse(Pictures.shown(turned, R.id.imageView_EditImage).isRecycled());
    }

    @Test
    public void shareWritesTheShareFileAndOpensAChooserAndShareOrSaveWithNoPictureSaysSo() throws Exception {
        ImageEditActivity empty = open(R.id.imageButton4);
        // Cancelling the album pick leaves the editor with no picture, so sharing and saving both
        // show message_image_not.
        shadowOf(empty).receiveResult(shadowOf(empty).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        shadowOf(empty).clickMenuItem(R.id.item01);
        assertEquals(empty.getString(R.string.message_image_not), Pictures.message(Pictures.latestDialog()));
        empty.findViewById(R.id.imageButton_Edit04).performClick();
        assertEquals(empty.getString(R.string.message_image_not), Pictures.message(Pictures.latestDialog()));

        ImageEditActivity screen = openWithPicture();
        shadowOf(screen).clickMenuItem(R.id.item01);
        // Sharing opens a chooser that wraps ACTION_SEND; its stream is the file
        // ScanStamp/ScanStamp.jpg on the SD card, which must decode to a picture.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        File shared = Pictures.sdCard("ScanStamp/ScanStamp.jpg");
        assertEquals(Uri.fromFile(shared), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(BitmapFactory.decodeFile(shared.getAbsolutePath()).getWidth() > 0);
    }

    @Test
    public void howtoFromTheMenuOpensTheHowtoScreen() throws Exception {
        ImageEditActivity screen = openWithPicture();
        // The options menu holds three items, and item03 opens the how-to screen.
        assertEquals(3, shadowOf(screen).getOptionsMenu().size());
        shadowOf(screen).clickMenuItem(R.id.item03);
        assertEquals(HowtoActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
