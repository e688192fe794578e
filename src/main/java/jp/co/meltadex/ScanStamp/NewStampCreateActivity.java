/*
 * Lets the user turn a photo into a stamp image. On creation it offers a camera shot or an album
 * pick, and onActivityResult decodes the chosen image, reads its Exif size and orientation into
 * fields, downsamples it, crops and scales it to a centered square, then hands it to onEditImage.
 * onEditImage rebuilds newBitmap from srcimg whenever the seek bar threshold changes, turning each
 * pixel either transparent or opaque black. Saving writes newBitmap as a PNG into the first free
 * numbered slot tracked in shared preferences, registers it with the media store and marks the
 * slot used. A source image must be loaded before editing or saving has anything to work on, and a
 * banner ad is attached on each start and removed on each stop.
 */
package jp.co.meltadex.ScanStamp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class NewStampCreateActivity extends Activity {

    /**
     * Request codes let onActivityResult tell a camera result from an album result.
     */
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_LIBRARY = 2;

    /**
     * Relative to the external storage root; the camera is asked to write here, and the camera
     * branch reads it back when the result carries no Uri.
     */
    private String CAMERA_TEMP_IMAGE_PATH = "/DCIM/Camera/" + ".tmp.jpg";
    private File mTmpFile;
    private Bitmap original_srcimg = null;
    /**
     * Decoded and resized source; every threshold pass starts from a fresh copy of it.
     */
    private Bitmap srcimg = null;
    /**
     * Thresholded result that is shown and saved; it is recycled and replaced on each edit.
     */
    private Bitmap newBitmap = null;
    /**
     * Brightness threshold compared against each of R, G and B; the seek bar keeps it between 40
     * and rotate_max.
     */
    private int alpha_color = 160;
    /**
     * Used as the seek bar maximum, so it is also the highest threshold the user can set.
     */
    private int rotate_max = 246;
    private int rotate;
    /**
     * Exif orientation value, 0 when the tag is absent; 6 is rotated during resize and 8 is
     * rotated just before saving.
     */
    private int rotation_flg = 0;
    public static final int ORIENTATION_NORMAL = 1;//回転無し
    public static final int ORIENTATION_ROTATE_180 = 3;
    public static final int ORIENTATION_ROTATE_90 = 6;
    public static final int ORIENTATION_ROTATE_270 = 8;
    /**
     * Exif pixel dimensions, 0 when missing; they are used only to pick the decode sample size.
     */
    private int image_width = 0;
    private int image_height = 0;
    /**
     * Overwritten with the screen width in onCreate; onBitmapResize uses it as the side of the
     * output square.
     */
    private int DEFAULT_WIDTH = 480;
    private int DEFAULT_HEIGHT = 640;
    /**
     * Both Exif sides must exceed this before the decoder downsamples.
     */
    private int MAX_IMAGE_SIZE = 800;
    /**
     * Preference key of the slot chosen by onSaveImage; it is reused as the media title and to
     * mark the slot taken.
     */
    private String stamp_label = "";

    private String output_filename;
    /**
     * Kept for building dialogs inside listeners, where this refers to the listener object.
     */
    private Context c;
    private SharedPreferences preferences;
    private SeekBar seekBar;

    // admob
    private LinearLayout layoutAd;    // 通知先ViewGroup
    private AdView adView;
    private final String MY_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";    // 取得した広告ユニットID
                                                                    // ハイフンとアンダーバーまちがいやすいので注意

    // constructor
    public NewStampCreateActivity() {
        super();
        // Assigned here so anonymous listeners created later can reach the activity through c.
        c = NewStampCreateActivity.this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // ActionBarの背景色変更
        if (Integer.valueOf(Build.VERSION.SDK) >= 14) {
            setTheme(android.R.style.Theme_Holo);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_stamp_create);

        // 画面サイズ取得
        WindowManager wm = getWindowManager();
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // Screen size in pixels replaces the defaults; only the width drives the resize branches.
        DEFAULT_WIDTH = display.getWidth();
        DEFAULT_HEIGHT = display.getHeight();

        // Get the app's shared preferences
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        //しきい値シークバー
        seekBar = (SeekBar)findViewById(R.id.alphaBar);
        seekBar.setMax(rotate_max);
        // rotate is still 0 here, so the bar starts at zero until a loaded image sets it to
        // alpha_color.
        seekBar.setProgress(rotate);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override public void onProgressChanged(SeekBar seekBar,int progress, boolean fromUser) {
            }
            // The threshold is applied only when the finger lifts, so the full pixel pass in
            // onEditImage runs once per drag rather than on every step.
            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                // Low values are clamped: progress 25 gives a threshold of 40.
                if (seekBar.getProgress() < 40) {
                    alpha_color = 40;
                } else {
                    alpha_color = seekBar.getProgress();
                }
                onEditImage();
            }
        });

        // Cancel button
        Button btn_cancel = (Button) findViewById(R.id.buttonCancel);
        btn_cancel.setText(getString(R.string.button_new_stamp_cancel));
        btn_cancel.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });

        // Save button
        Button btn_save = (Button) findViewById(R.id.buttonSave);
        btn_save.setText(getString(R.string.button_new_stamp_save));
        btn_save.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View view) {
                // onSaveImage reports a missing file through its own dialog; any other IOException
                // reaches here and is only printed.
                try {
                    onSaveImage();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });


        //ダイアログの作成
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        //タイトルを設定
        alertDialogBuilder.setTitle(
                getString(R.string.message_new_stamp_create));

        //アイテムを設定
        final CharSequence[] items = {
                "Camera",
                "Album"};
        // which is the index into items: 0 starts the camera, 1 opens the album.
        alertDialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                	// Models whose name begins with "SC-" get a message and the activity finishes
                	// instead of the camera opening.
                	if(Build.MODEL.substring(0,3).compareTo("SC-") == 0){
                        // c is used because inside this listener this is the listener, not the
                        // activity.
                        AlertDialog.Builder ad = new AlertDialog.Builder(c);
                        ad.setTitle("Information");
            			ad.setMessage(R.string.message_model_error);
                        ad.setOnCancelListener(null);
                        ad.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, int id) {
                              dialog.cancel();
                              finish();
                          }
                        });
                        ad.show();                		
                	}else{
                		getCameraImage();
                	}
                } else if (which == 1) {
                    getLibraryImage();
                }
            }
        });

        //表示
        alertDialogBuilder.show();

    }

    //------------------------------------------------------------------------------------------
    // admob standard
    //------------------------------------------------------------------------------------------
    @Override
    public void onStart() {
      // A new banner is built and added to the ad container each time the activity starts, then a
      // request is sent for it.
      super.onStart();
      // 広告オブザーバを構築
      adView = new AdView(this, AdSize.BANNER, MY_AD_UNIT_ID);
      // 通知先ViewGroupを追加
      layoutAd = (LinearLayout) findViewById(R.id.linearLayoutAd);
      layoutAd.addView(adView);

      // 広告リクエスト
      AdRequest adRequest = new AdRequest();
      adView.loadAd(adRequest);
    }
    
    @Override
    public void onStop() {
      super.onStop();
      // onStart adds a new banner, so this one is dropped.
      adView.stopLoading();
      // The banner is detached from the container before it is destroyed, so the next onStart adds
      // its own.
      layoutAd.removeView(adView);
      adView.destroy();
    }

    /* カメラで取得起動 */
    public void getCameraImage() {
        Intent intent = new Intent();

        // フォルダが無ければ作成
        File dir = new File(Environment.getExternalStorageDirectory() + "/DCIM/Camera");
        // mkdir creates only the last folder level, and its result is ignored when the folder
        // already exists.
        dir.mkdir();

        // カメラ起動（Intent経由）
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        // The file is kept in mTmpFile so the camera branch can delete it once it has been
        // decoded.
        mTmpFile = new File(Environment.getExternalStorageDirectory(), CAMERA_TEMP_IMAGE_PATH);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTmpFile));
        startActivityForResult(intent, REQUEST_CAMERA);

    }

    /* ライブラリから取得 */
    public void getLibraryImage() {
        Intent intent = new Intent();
        // Any image type is accepted; the picked item returns as a content Uri in data.
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, REQUEST_LIBRARY);
    }

    // 270度回転
    protected void onBitmapRotation270() {
        // Both scale factors work out to 1 because the new size equals the old, so only the 270
        // degree turn takes effect, swapping width and height when they differ.
        int w = newBitmap.getWidth();
        int h = newBitmap.getHeight();
        int newWidth = newBitmap.getWidth();
        int newHeight = newBitmap.getHeight();
        float scaleWidth = ((float) newWidth) / w;
        float scaleHeight = ((float) newHeight) / h;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        matrix.postRotate(270);
        Bitmap resizedBitmap = Bitmap.createBitmap(
            newBitmap, 0, 0, w, h, matrix, true);
        // The unrotated bitmap is recycled and newBitmap now refers to the rotated copy.
        newBitmap.recycle();
        newBitmap = resizedBitmap;
    }

    /* ライブラリから選択 または カメラで撮影したあとに呼び出される */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 失敗時は処理しない
        if (resultCode != RESULT_OK)
            return;

        // 取得したライブラリの情報を表示
        if( requestCode == REQUEST_LIBRARY ) {
            Uri uri = data.getData();

            InputStream in = null;

            // 前のBitmap, srcimgを解放
            if (srcimg != null) {
                srcimg.recycle();
                srcimg = null;
            }
            if (original_srcimg != null) {
                original_srcimg.recycle();
                original_srcimg = null;
            }
            // The bar is moved to show the threshold that is currently in force for the new image.
            seekBar.setProgress(alpha_color);

            try {
                try {
                    
                    in = getContentResolver().openInputStream(uri);
                    try{
                        // MediaStore上の実際のURIを取得
                        ContentResolver cr = getContentResolver();
                        String[] columns = { MediaStore.Images.Media.DATA };
                        // This local c hides the activity field c within this block.
                        Cursor c = cr.query(uri, columns, null, null, null);
                        String filename = null;
                        if (c != null) {
                            c.moveToFirst();
                            // ExifInterface needs a file path, so the media store path is tried
                            // first and the Uri path is the fallback when the query or the column
                            // gives nothing.
                            filename = c.getString(0);
                            c.close();
                            if (filename == null) {
                                filename = uri.getPath();
                            }
                        } else {
                            filename = uri.getPath();
                        }
                        ExifInterface exif = new ExifInterface(filename);
                        // If the Exif read throws, the size and orientation fields are left as
                        // they were before this pick.
                        ShowExif(exif);
                    }catch(IOException e){
                        e.printStackTrace();
                    }

                    BitmapFactory.Options bfo = new BitmapFactory.Options();

                    // サイズをDownSampling
                    if( image_width > MAX_IMAGE_SIZE && image_height > MAX_IMAGE_SIZE ){
                        if( image_width > image_height ){
                            bfo.inSampleSize = image_width / MAX_IMAGE_SIZE;
                        }else{
                            bfo.inSampleSize = image_height / MAX_IMAGE_SIZE;
                        }
                    }

                    bfo.inPreferredConfig = Bitmap.Config.ARGB_8888;

                    // The previous edit is freed before decoding, as it is rebuilt from the new
                    // source anyway.
                    if (newBitmap != null)
                    {
                        newBitmap.recycle();
                        newBitmap = null;
                    }
                    // The stream opened before the Exif lookup is the one decoded here; the lookup
                    // itself reads through the file path.
                    srcimg = BitmapFactory.decodeStream(in, null, bfo);

                    if (srcimg != null) {
                        // 画像を規定サイズにする
                        this.onBitmapResize();
                    }

                    try{
                        // The copy is attempted in ARGB_8888 first; if that throws, a collection
                        // is requested and a smaller RGB_565 copy is tried.
                        original_srcimg = srcimg.copy(Bitmap.Config.ARGB_8888, true);
                    }catch(Exception e){
                        System.gc();
                        original_srcimg = srcimg.copy(Bitmap.Config.RGB_565, true);
                    }

                    // The preview is built at once with the current threshold.
                    onEditImage();

                }catch(FileNotFoundException e){
                    e.printStackTrace();
                }
            }
            finally{
                if(in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
        else if( requestCode == REQUEST_CAMERA ) {

            Uri uri = null;
            int del_flg = 0;
            rotate = 90;
            
            if( data != null )
                uri = data.getData();

            // When the camera returns no Uri, the image is read from the temp file it was told to
            // write, and del_flg marks that file for deletion.
            if (uri == null) {
                final File f = new File(Environment.getExternalStorageDirectory(), CAMERA_TEMP_IMAGE_PATH);
                uri = Uri.fromFile(f);
                del_flg++;
                if (uri == null) {
                    return;
                }
            }

            InputStream in = null;

            // 前のBitmap, srcimgを解放
            if (srcimg != null) {
                srcimg.recycle();
                srcimg = null;
            }
            if (original_srcimg != null) {
                original_srcimg.recycle();
                original_srcimg = null;
            }
            seekBar.setProgress(alpha_color);

            try {
                try {
                    // The Exif fields are cleared first so that a photo without tags does not
                    // inherit the size or orientation of an earlier image.
                    rotation_flg = 0;
                    image_width = 0;
                    image_height = 0;

                    in = getContentResolver().openInputStream(uri);
                    try{

                        // MediaStore上の実際のURIを取得
                        ContentResolver cr = getContentResolver();
                        String[] columns = { MediaStore.Images.Media.DATA };
                        Cursor c = cr.query(uri, columns, null, null, null);
                        String filename = null;
                        if( c != null ){
                            c.moveToFirst();
                            filename = c.getString(0);
                            c.close();
                            if (filename == null) {
                                filename = uri.getPath();
                            }
                        }
                        else
                        {
                            filename = uri.getPath();
                        }
                        ExifInterface exif = new ExifInterface(filename);
                        ShowExif(exif);
                    
                    }catch(IOException e){
                        e.printStackTrace();
                    }

                    // サイズをDownSampling
                    BitmapFactory.Options bfo = new BitmapFactory.Options();
                    
                    if( image_width > MAX_IMAGE_SIZE && image_height > MAX_IMAGE_SIZE ){
                        if( image_width > image_height ){
                            bfo.inSampleSize = image_width / MAX_IMAGE_SIZE;
                        }else{
                            bfo.inSampleSize = image_height / MAX_IMAGE_SIZE;
                        }
                    }

                    bfo.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    if (newBitmap != null)
                    {
                        newBitmap.recycle();
                        newBitmap = null;
                    }
                    srcimg = BitmapFactory.decodeStream(in, null, bfo);
                    /*画像を規定サイズにする*/
                    if( srcimg != null){
                        onBitmapResize();
                    }

                    try{
                        original_srcimg = srcimg.copy(Bitmap.Config.ARGB_8888, true);
                    }catch(Exception e){
                        System.gc();
                        original_srcimg = srcimg.copy(Bitmap.Config.RGB_565, true);
                    }

                    onEditImage();

                    // The temp file is removed only after it has been decoded, and only when it
                    // was the source.
                    if (del_flg > 0 && mTmpFile != null) {
                        mTmpFile.delete();
                    }

                }catch(FileNotFoundException e){
                    e.printStackTrace();
                }
            }
            finally{
                if(in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
    }

    /*****
     * Exif情報の一部を設定する（タグが無い場合は0）
     * @param exif
     */
    private void ShowExif(ExifInterface exif) {
        // Each missing tag reads as 0, so a width of 0 disables downsampling and an orientation of
        // 0 means no rotation is applied.
        rotation_flg = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
        image_height = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);
        image_width = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
    }

    /*******
     * 画像のリサイズ処理
     */
    protected void onBitmapResize() {
        int newWidth;
        int newHeight;
        int w = srcimg.getWidth();
        int h = srcimg.getHeight();

        // Calcurate new size
        // 戻り値の解像度のデフォルト値
        newWidth = DEFAULT_WIDTH;
        newHeight = DEFAULT_HEIGHT;

        // && binds tighter than ||, so a resize happens when both sides exceed DEFAULT_WIDTH, or
        // whenever any orientation tag is present.
        if( w > DEFAULT_WIDTH && h > DEFAULT_WIDTH || rotation_flg !=0 ) {

            // 正方形画像
            if( w == h ){
                newWidth = DEFAULT_WIDTH;
                newHeight = DEFAULT_WIDTH;
                
            }
            // 画像を規定解像度の物まで小さくする
            else if( w < h ){
                // Portrait example with DEFAULT_WIDTH 480: w=960, h=1280 gives r=2 and a target of
                // 480x640.
                float r = w / (float)DEFAULT_WIDTH;
                newWidth = DEFAULT_WIDTH;
                newHeight = (int)( h/r );
            }
            else {
                // Landscape example with DEFAULT_WIDTH 480: w=1280, h=960 gives r≈1.333 and a
                // target of 640x480.
                float r = w / (float)h;
                newWidth = (int)( DEFAULT_WIDTH * r);
                newHeight = DEFAULT_WIDTH;
            }

            // サイズが同じならリサイズしない
            if( w != newWidth || h != newHeight ){
                float scaleWidth = ((float) newWidth) / w;
                float scaleHeight = ((float) newHeight) / h;
                Matrix matrix = new Matrix();
                matrix.postScale(scaleWidth, scaleHeight);
                // Only orientation 6 is turned here; orientation 8 is handled in onSaveImage.
                if (rotation_flg == ORIENTATION_ROTATE_90) {
                    matrix.postRotate(90);
                }
                // 中央を正方形に切り取る
                int s = Math.min(w, h);
                Bitmap resizedBitmap = Bitmap.createBitmap(srcimg,
                    (w - s) / 2, (h - s) / 2, s, s,
                    matrix, true);
                srcimg.recycle();
                srcimg = resizedBitmap;
            }
        }
    }

    /**********************************
     ** 画像を編集
     **********************************/
    public void onEditImage(){
        // With no source loaded this does nothing, which leaves newBitmap null so a save shows the
        // no-image message.
        if (srcimg != null)
        {
            if (newBitmap != null)
            {
                newBitmap.recycle();
                newBitmap = null;
            }
            try{
                // Each pass copies from srcimg so that successive thresholds do not build on the
                // previous black and white result.
                newBitmap = srcimg.copy(Bitmap.Config.ARGB_8888, true);
            }catch(Exception e){
                System.gc();
                newBitmap = srcimg.copy(Bitmap.Config.RGB_565, true);
            }

            // Getting Bitmap Width and Height
            final int widthBitmap = newBitmap.getWidth();
            final int heightBitmap = newBitmap.getHeight();
            // One int per pixel in ARGB order; a 480x480 image needs 230400 entries.
            int[] pixels = new int[widthBitmap * heightBitmap];
            newBitmap.getPixels(pixels, 0, widthBitmap, 0, 0, widthBitmap, heightBitmap);
            int offset = 0;
            int index = 0;
            for (int y = 0; y < heightBitmap; ++y)
            {
              offset = y * widthBitmap;
              for (int x = 0; x < widthBitmap; ++x)
              {
                index = offset + x;
                // R,G,Bすべてがしきい値より明るい、または透明な画素は透明に、それ以外は黒にする
                if( ( (pixels[index] & 0x00FF0000) >>> 16 > alpha_color && (pixels[index] & 0x0000FF00) >>> 8 > alpha_color  && (pixels[index] & 0x000000FF) >>> 0 > alpha_color )
                        || ((pixels[index] & 0xFF000000) >>> 24) == 0 )
                {
                    // 0 is fully transparent; 0xFF000000 is opaque black.
                    pixels[index] = 0;
                }
                else
                {
                    pixels[index] = 0xFF000000;
                }
              }
            }
            newBitmap.setPixels(pixels, 0, widthBitmap, 0, 0, widthBitmap, heightBitmap);

            // The alpha flag is set so the transparent pixels are kept when the bitmap is drawn or
            // compressed.
            newBitmap.setHasAlpha(true);

            ImageView image = (ImageView) findViewById(R.id.imageView_NewStamp);
            image.setImageBitmap(newBitmap);
        }
    }

    /**********************************
     * 画像を保存
     * *********************************/
    public void onSaveImage() throws IOException {
        if (newBitmap != null)
        {
            File path = getSavePath();

            // 保存先を決定
            output_filename = path.getAbsolutePath() + "/";

            // The slot count comes from preferences and defaults to 0, which leaves no slots at
            // all.
            int max_stamp = preferences.getInt(getString(R.string.sp_max_stamp_num), 0);
            int i = 0;
            stamp_label = "";
            // Example: if slots 0 and 1 are marked true and slot 2 is false, the label becomes the
            // prefix followed by 2, and the file name is that label plus .png.
            for( i = 0; i < max_stamp; i++ ){
                stamp_label = getString(R.string.view_hanko_no_) + String.valueOf(i);
                if( !preferences.getBoolean(stamp_label, false) ){
                    output_filename += stamp_label + ".png";
                    break;
                }
            }

            // 保存残数が無い場合
            if( i >= max_stamp ){
                //alert-dialog
                AlertDialog.Builder ad = new AlertDialog.Builder(this);
                ad.setTitle("Information");
                ad.setMessage(R.string.message_save_max_error);
                ad.setOnCancelListener(null);
                ad.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                      dialog.cancel();
                      finish();
                  }
                });
                ad.show();
                return;
            }


            FileOutputStream out = null;
            try {
                out = new FileOutputStream(output_filename);

                // The rotation replaces newBitmap itself, so the saved file is turned 270 degrees
                // from what was previewed.
                if (rotation_flg == ORIENTATION_ROTATE_270) {
                    onBitmapRotation270();
                }

                newBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                out.close();

                // ContentProviderへの登録
                ContentValues values = new ContentValues();
                ContentResolver resolver = this.getContentResolver();
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                values.put(MediaStore.Images.Media.TITLE, stamp_label + ".png" );
                // The size is read after the stream is flushed and closed, so it reflects the
                // written PNG.
                values.put(MediaStore.Images.Media.SIZE, new File(output_filename).length());
                values.put(MediaStore.Images.Media.DATA, output_filename);
                resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                String[] paths = {
                        output_filename
                };
                String[] mimeTypes = {
                        "image/png"
                };
                // The file is also scanned with no callback, so the save continues without waiting
                // for the scan.
                MediaScannerConnection.scanFile(
                        getApplicationContext(),
                        paths,
                        mimeTypes,
                        null
                );

                // 設定に追加
                SharedPreferences.Editor editor = preferences.edit();
                // The slot is marked only after the file is written, so a failed save leaves it
                // free; commit writes synchronously.
                editor.putBoolean(stamp_label, true);
                editor.commit();

                //alert-dialog
                AlertDialog.Builder ad = new AlertDialog.Builder(this);
                ad.setTitle("Information");
                Resources res = this.getResources();
                CharSequence message = res.getText(R.string.message_stamp_save_ok);
                ad.setMessage(message);
                ad.setOnCancelListener(null);
                ad.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                      dialog.cancel();
                      finish();
                  }
                });
                ad.show();

            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
                //alert-dialog
                AlertDialog.Builder ad = new AlertDialog.Builder(this);
                ad.setTitle("Information");
                ad.setMessage(R.string.message_save_error);
                ad.setOnCancelListener(null);
                ad.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                      dialog.cancel();
                      finish();
                  }
                });
                ad.show();

            }
            finally {
                if (out != null) out.close();
            }
        }
        else{
            //alert-dialog
            AlertDialog.Builder ad = new AlertDialog.Builder(this);
            ad.setTitle("Information");
            ad.setMessage(R.string.message_image_not);
            ad.setOnCancelListener(null);
            ad.setNegativeButton("OK", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                  dialog.cancel();
              }
            });
            ad.show();
        }
    }

    /***************************************************
     * 保存先取得
     */
    public File getSavePath() {
        File path = null;

        // The stamp folder under external storage is used when it is mounted; otherwise the device
        // data directory is returned.
        if (hasSDCard()) {
            // We can read and write the media
            path = new File(getSDCardPath()+getString(R.string.path_stamp_save));
            // mkdir creates only the final folder, so the path resource's parent folders must
            // already exist.
            path.mkdir();
        } else {
            path = Environment.getDataDirectory();
        }

        return path;
    }

    /***************************************************
     * SDCardチェック
     * @return
     */
    public boolean hasSDCard() {
        // Only the mounted state counts as usable, so a read-only card falls back to the data
        // directory.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /***************************************************
     * SDCardパス取得
     * @return
     */
    public String getSDCardPath() {
        File path = Environment.getExternalStorageDirectory();
        return path.getAbsolutePath();
    }

}
