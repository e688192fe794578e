package jp.co.meltadex.ScanStamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;

import org.robolectric.Robolectric;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/** What the tests share: the phone's SD card, pictures that the other apps hand back, dialogs. */
final class Pictures {

    static final int DARK = 0xFF141414;
    static final int GREY = 0xFF646464;
    static final int LIGHT = 0xFFF0F0F0;

    private Pictures() {
    }

    /** A 30x20 picture of three vertical bands, dark, grey and light, each ten pixels wide. */
    static File write(File file, Bitmap.CompressFormat format) throws IOException {
        return write(file, format, 30, 20);
    }

    /** A picture of three vertical bands of equal width, dark, grey and light. */
    static File write(File file, Bitmap.CompressFormat format, int width, int height) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bands(width, height).compress(format, 100, out);
        }
        return file;
    }

    private static Bitmap bands(int width, int height) {
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                picture.setPixel(x, y, x * 3 < width ? DARK : x * 3 < width * 2 ? GREY : LIGHT);
            }
        }
        return picture;
    }

    /**
     * Mounts the SD card, with the camera's DCIM/Camera folder that a phone's card has, and puts
     * the phone's media store in place of Robolectric's fake one, which refuses a file's path
     * (_data) and answers no scan_file call.
     */
    static void mountSdCard() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        sdCard("DCIM/Camera").mkdirs();
        Robolectric.setupContentProvider(PhoneMediaStore.class, MediaStore.AUTHORITY);
    }

    /** Asserts that the file was the last one registered with the media store, and scanned. */
    static void assertRegistered(Activity activity, File file, String mimeType) {
        List<ShadowContentResolver.InsertStatement> inserts =
                shadowOf(activity.getContentResolver()).getInsertStatements();
        ShadowContentResolver.InsertStatement last = inserts.get(inserts.size() - 1);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, last.getUri());
        assertEquals(file.getAbsolutePath(), last.getContentValues().getAsString(MediaStore.Images.Media.DATA));
        assertEquals(mimeType, last.getContentValues().getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.getAbsolutePath()));
    }

    /** A 60x40 JPEG whose EXIF orientation says how it is to be turned. */
    static File writeTurned(int orientation) throws IOException {
        File picture = write(sdCard("turned.jpg"), Bitmap.CompressFormat.JPEG, 60, 40);
        ExifInterface exif = new ExifInterface(picture.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return picture;
    }

    static File sdCard(String path) {
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    /** Plays the gallery: answers the activity's last request with a picture's media store Uri. */
    static void pickFromAlbum(Activity activity) throws IOException {
        pickFromAlbum(activity, write(sdCard("picked.png"), Bitmap.CompressFormat.PNG));
    }

    static void pickFromAlbum(Activity activity, File picked) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        if (!Intent.ACTION_GET_CONTENT.equals(request.getAction())) {
            throw new AssertionError("not a gallery request: " + request);
        }
        Uri picture = MediaStore.scanFile(activity.getContentResolver(), picked);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(picture));
    }

    /**
     * Plays the camera: writes a picture through the content resolver to the media store Uri that
     * the request hands it as EXTRA_OUTPUT and answers with no Uri. Returns the file behind it.
     */
    static File takeWithCamera(Activity activity) throws IOException {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.getAction());
        Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(ContentResolver.SCHEME_CONTENT, output.getScheme());
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            bands(30, 20).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        String[] data = { MediaStore.Images.Media.DATA };
        try (Cursor path = activity.getContentResolver().query(output, data, null, null, null)) {
            path.moveToFirst();
            return new File(path.getString(0));
        }
    }

    /**
     * Plays a camera that keeps its picture in a store of its own: it answers with a content Uri
     * that opens to a JPEG of the three bands and whose _data is empty.
     */
    static void takeWithCameraThatGivesNoPath(Activity activity) throws IOException {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri picture = Uri.parse("content://camera/pictures/1");
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        resolver.setCursor(picture, new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public String getString(int column) { return null; }
            @Override public void close() { }
        });
        File taken = write(sdCard("camera/1.jpg"), Bitmap.CompressFormat.JPEG);
        resolver.registerInputStream(picture, new FileInputStream(taken));
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(picture));
    }

    /** The bitmap that the screen's ImageView shows. */
    static Bitmap shown(Activity screen, int imageViewId) {
        return ((BitmapDrawable) ((ImageView) screen.findViewById(imageViewId)).getDrawable()).getBitmap();
    }

    static AlertDialog latestDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }
}
