package jp.co.meltadex.ScanStamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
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
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                picture.setPixel(x, y, x * 3 < width ? DARK : x * 3 < width * 2 ? GREY : LIGHT);
            }
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(format, 100, out);
        }
        return file;
    }

    /**
     * Mounts the SD card. The media store of a phone of the app's era takes a file's path (_data);
     * Robolectric's fake one refuses it, so it is taken out and the content resolver records the
     * inserts instead.
     */
    static void mountSdCard() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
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

    /** A 60x40 JPEG whose EXIF says that it is to be turned 90 degrees clockwise. */
    static File writeTurned() throws IOException {
        File picture = write(sdCard("turned.jpg"), Bitmap.CompressFormat.JPEG, 60, 40);
        ExifInterface exif = new ExifInterface(picture.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        return picture;
    }

    static File sdCard(String path) {
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    /** Plays the gallery: answers the activity's last request with a picture file. */
    static void pickFromAlbum(Activity activity) throws IOException {
        pickFromAlbum(activity, write(sdCard("picked.png"), Bitmap.CompressFormat.PNG));
    }

    static void pickFromAlbum(Activity activity, File picked) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        if (!Intent.ACTION_GET_CONTENT.equals(request.getAction())) {
            throw new AssertionError("not a gallery request: " + request);
        }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
    }

    /**
     * Plays the camera: writes a picture to the file that the request names as EXTRA_OUTPUT and
     * answers with no Uri. Returns that file.
     */
    static File takeWithCamera(Activity activity) throws IOException {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.getAction());
        File output = new File(((Uri) request.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        write(output, Bitmap.CompressFormat.JPEG);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        return output;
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
