/*
 * Loads a photo from the camera app or an image picker, shows it as the background of an editing
 * screen, lets the user stack stamp images over it, and writes the composed area out as a JPEG or
 * PNG file. onCreate fills a hidden strip with one button per stamp file flagged in shared
 * preferences, then starts the camera or the picker; onActivityResult decodes the returned image
 * with a sample size taken from its Exif size, resizes and possibly rotates it in onBitmapResize,
 * and hands a mutable copy to the image view through onAddBackImage. Saving and sharing both
 * capture the background layout's drawing cache, crop it to the image area and compress it, and
 * saving also registers the file with MediaStore and the media scanner. A color picker edits the
 * shared mColor through three seek bars or a palette grid dialog. The bitmaps srcimg,
 * original_srcimg and newBitmap are shared state that a new load recycles before decoding again.
 */
package jp.co.meltadex.ScanStamp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Locale;

/**
 * Deprecated calls such as Display.getWidth, setBackgroundDrawable, showDialog, dismissDialog and
 * onCreateDialog are used throughout, so deprecation warnings are suppressed for the whole class.
 */
@SuppressWarnings("deprecation")
public class ImageEditActivity extends Activity {
    
    //定数
    private String CAMERA_TEMP_IMAGE_PATH = "/DCIM/Camera/.tmp.jpg";//カメラアプリから取得したイメージを保存するパス

    /**
     * format_flg holds one of these two values; onActivityResult sets it when the preference
     * screen returns, and onSaveImage, onSaveShareImage and shareImage branch on it for the
     * extension, the compressor and the MIME type.
     */
    private static final int FORMAT_JPEG = 0;//拡張子JPEG
    private static final int FORMAT_PNG = 1; //拡張子PNG

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; the camera
     * and library codes are acted on only with RESULT_OK, the preference code whatever the result
     * code.
     */
    private static final int REQUEST_CAMERA = 1;//カメラアプリ連携時のリクエストコード
    private static final int REQUEST_LIBRARY = 2;//画像選択時のリクエストコード
    private static final int REQUEST_PREFERENCE = 4;//設定画面のリクエストコード
    
    /**
     * These match the Exif orientation tag values that ShowExif stores in rotation_flg;
     * onBitmapResize applies only the 90-degree value and the two save paths only the 270-degree
     * value.
     */
    public static final int ORIENTATION_NORMAL =1;//回転フラグ 通常
    public static final int ORIENTATION_ROTATE_90=6;//回転フラグ 時計回りに90度
    public static final int ORIENTATION_ROTATE_180=3;//回転フラグ 180度
    public static final int ORIENTATION_ROTATE_270=8;//回転フラグ 時計回りに270度
    /**
     * Value of the intent_image_edit extra that selects the camera; a bundle lacking that key also
     * reads 0 from getInt and so also selects the camera.
     */
    private static final int INTENT_EDIT_CAMERA = 0;

    //変数
    private Bitmap original_srcimg = null;
    /**
     * The decoded and resized image, null until a load succeeds; Button_Edit04_OnClick and
     * shareImage check it before writing anything.
     */
    private Bitmap srcimg = null;
    /**
     * Mutable copy of srcimg that imageView_EditImage actually shows; the save paths use its size
     * to work out the crop, and onBitmapRotation270 replaces it with a rotated copy.
     */
    private  Bitmap newBitmap = null;

    /**
     * The scroll view wraps linearLayout, the row that onCreate fills with one button per stamp;
     * Button_Edit03_OnClick toggles its visibility and tapping a stamp hides it again.
     */
    private HorizontalScrollView scrollView;//スクロールビュー
    private LinearLayout linearLayout;//リニアレイアウト

    /**
     * Default shared preferences, holding the stamp count and per-stamp flags read in onCreate,
     * the picker color under sp_color, and the output format under format_list_key.
     */
    private SharedPreferences preferences;
    
    /**
     * Raw Exif orientation of the last loaded image, or 0 when the tag is missing; the camera
     * branch resets it to 0 before reading the new file.
     */
    private int rotation_flg = 0;//回転フラグ
    /**
     * Pixel size read from Exif tags and used only to choose the decode sample size; a value of 0
     * from a missing tag skips subsampling.
     */
    private int image_width = 0;//画像の幅
    private int image_height = 0;//画像の高さ
    /**
     * Overwritten in onCreate with the display width; onBitmapResize scales images so their
     * shorter side equals this value.
     */
    private int DEFAULT_WIDTH = 480;//画像表示時の幅　初期値
    private int DEFAULT_HEIGHT = 640;//画像表示時の高さ　初期値
    /**
     * Bound used when choosing the decode sample size; onCreate lowers it to 640 for one
     * device-model prefix.
     */
    private int MAX_IMAGE_SIZE = 800; //保存画像最大幅・高さ
    private int format_flg = 0;//保存時の拡張子 JPEG ->0,PNG ->1
    private String stamp_label = "";//スタンプラベル名
    /**
     * Receives the chosen color when a background-mode picker is confirmed, just before it is
     * written to sp_color.
     */
    private int string_color = 0;//描画文字色

    /**
     * Set by getCameraImage to the EXTRA_OUTPUT target file; the camera branch of onActivityResult
     * deletes it after loading only when the image was read from that file rather than from a
     * returned URI.
     */
    private File mTmpFile;
    /**
     * Full path of the file most recently written by onSaveImage or onSaveShareImage; shareImage
     * reads it right after onSaveShareImage to build the URI it sends.
     */
    private String output_filename;

    /**
     * Both layouts are looked up in onStart; onTouchEvent hides them while a finger is down and
     * shows them again on release.
     */
    private LinearLayout layoutEditMenu;
    private LinearLayout layoutAd;
    /**
     * The picker layout built by the latest colorDialog call; kept in a field so the palette
     * dialog's click handler can push a chosen swatch into its labels and seek bars.
     */
    private View dialogView;
    private LayoutInflater inflater;
    /**
     * Unit id given to each AdView that onStart creates.
     */
    private final String MY_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
    /**
     * CHANGE_TEXT is both the id of the managed palette dialog used with showDialog,
     * onCreateDialog and dismissDialog and a colorDialog mode; CHANGE_BACKGROUND is used only as a
     * mode.
     */
    final int CHANGE_TEXT = 0;
    final int CHANGE_BACKGROUND = 1;
    /**
     * Recreated on every onStart and destroyed on every onStop, so a new banner request is made
     * each time the activity becomes visible.
     */
    private AdView adView;
    
    /**
     * Palette of 52 ARGB entries, each with alpha byte 0xFF; the palette grid in onCreateDialog
     * shows one cell per entry and reads the entry at the clicked position.
     */
    final int COLOR_TABLE[] = new int[]{0xffffffff, 0xFFC0C0C0, 0xFF808080, 0xFF000000,
            0xFFFFC0C0, 0xFFFF6060, 0xFFFF0000, 0xFF800000,
            0xFFFFE0C0, 0xFFFFB060, 0xFFFF8000, 0xFF804000,
            0xFFFFFFC0, 0xFFFFFF60, 0xFFFFFF00, 0xFF808000,
            0xFFE0FFC0, 0xFFB0FF60, 0xFF80FF00, 0xFF408000,
            0xFFC0FFC0, 0xFF60FF60, 0xFF00FF00, 0xFF008000,
            0xFFC0FFE0, 0xFF60FFB0, 0xFF00FF80, 0xFF008040,
            0xFFC0FFFF, 0xFF60FFFF, 0xFF00FFFF, 0xFF008080,
            0xFFC0E0FF, 0xFF60B0FF, 0xFF0080FF, 0xFF004480,
            0xFFC0C0FF, 0xFF6060FF, 0xFF0000FF, 0xFF000080,
            0xFFE0C0FF, 0xFFB060FF, 0xFF8000FF, 0xFF400080,
            0xFFFFC0FF, 0xFFFF60FF, 0xFFFF00FF, 0xFF800080,
            0xFFFFC0E0, 0xFFFF60B0, 0xFFFF0080, 0xFF800040,};
    /**
     * Working color of the picker; each seek bar or swatch change rewrites one or more of its
     * channels, and the picker's OK button copies it out. The channel masks keep its alpha byte.
     */
    int mColor = 0xffffffff;
    /**
     * Receives mColor when a picker opened in CHANGE_TEXT mode is confirmed.
     */
    int mTextColor = 0xFFC0C0C0;
    
    int mBackgroundColor = 0xFF000000;

    /* (非 Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Build.VERSION.SDK is the API level as a string; level 14 and above get the Holo theme,
        // which has to be set before super.onCreate and setContentView to affect the inflated
        // views.
        if(Integer.valueOf(android.os.Build.VERSION.SDK).intValue() >= 14) {
            setTheme(android.R.style.Theme_Holo);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_edit_view);
        
        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        
        // Display size in pixels for the current orientation; only the width feeds the resize
        // step.
        DEFAULT_WIDTH = display.getWidth();
        DEFAULT_HEIGHT = display.getHeight();
        
        String model = android.os.Build.MODEL;
        // The length check guards the six-character substring, which would throw on a shorter
        // model name.
        if (model.length()>=6){
            if (model.substring(0,6).compareTo("IS11LG") == 0){
                MAX_IMAGE_SIZE = 640;
            }
        }
        
        //設定情報を取得する(プリファレンス)
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
       
        scrollView = (HorizontalScrollView) findViewById( R.id.scrollerView );
        linearLayout = (LinearLayout) findViewById( R.id.linearStamp );

        // Stamp images are PNG files in the stamp directory, each named by the view_hanko_no_
        // string plus an index, and the boolean preference with that same name marks which indices
        // exist.
        File temp_file = getStampPath();
        String path = temp_file.getAbsolutePath() + "/";

        // Indices from 0 up to sp_max_stamp_num minus one are scanned; with the default of 0 no
        // buttons are added.
        int max_stamp_num = preferences.getInt(getString(R.string.sp_max_stamp_num), 0);
        for (int i = 0;i < max_stamp_num;i++){
            String check_hanko = getString(R.string.view_hanko_no_) + String.valueOf(i);
            if (preferences.getBoolean(check_hanko, false) == true ) {
                temp_file = getStampPath();
                final String output_filename = temp_file.getAbsolutePath() + "/" + check_hanko + ".png";
                // A flagged stamp whose file is missing or cannot be decoded is skipped without a
                // button.
                Bitmap image =  BitmapFactory.decodeFile(output_filename);
                if (image == null) continue;
            
                final Button b = new Button( this );
                // The file path is kept in the button's content description so the click handler
                // can decode the stamp again at full size.
                b.setContentDescription(output_filename);
                float scale;
                // Each thumbnail is scaled to 200 px wide with its aspect kept; a 400x300 stamp
                // gives scale 0.5 and a 200x150 button background.
                float thumbnail_width = 200;
                if (image.getWidth() == 0) scale = 1;
                else                       scale = thumbnail_width / image.getWidth();
                Matrix matrix = new Matrix();
                matrix.postScale(scale, scale);
                b.setBackgroundDrawable( new BitmapDrawable(
                        Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true)
                        )
                  );
                // The full-size decode is freed here unless the scale is 1, when the button shows it
                // itself.
                if (((BitmapDrawable) b.getBackground()).getBitmap() != image) image.recycle();
                // Each tap decodes the stamp file again and adds a new TouchImageView to the
                // background layout, so repeated taps add separate stamp views rather than moving
                // one.
                b.setOnClickListener(
                 new Button.OnClickListener() {
                     public void onClick(View v) {
                         RelativeLayout ralativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout_EditBacImage);
                         TouchImageView imageView = new TouchImageView( getApplicationContext() );
                         Bitmap image =  BitmapFactory.decodeFile((String)b.getContentDescription());
                         imageView.setImageBitmap(image);
                         imageView.setAdjustViewBounds(false);
                         imageView.setScaleType(ImageView.ScaleType.MATRIX);
                         imageView.setMinimumHeight(2400);
                         imageView.setMinimumWidth(1440);
                         imageView.setPadding(0, 0, 0, 0);
                         imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
                               
                         // A RelativeLayout draws later children above earlier ones, so the newest
                         // stamp sits on top; the save paths capture this same layout, which is
                         // how stamps reach the written file.
                         ralativeLayout.addView(imageView);
                         
                         scrollView.setVisibility(View.INVISIBLE);
                     }
                 });
                linearLayout.addView( b );
            }
        }
        
        // The strip starts hidden until Button_Edit03 shows it.
        scrollView.setVisibility(View.INVISIBLE);
        

        Button btn = null;
        
        // 遷移元のアクティビティで保管されたデータを受け取るには、getIntent()を使う
        Intent intent = getIntent();

        // 遷移元から送られるデータを取り出すには、Intentに指定した情報を抜き出すときの値と同じものを指定する
        if (intent != null) {
            Bundle bundle = getIntent ().getExtras ();
            if (bundle != null) {
                // 値を指定して取り出す
                if (bundle.getInt(getString(R.string.intent_image_edit)) == INTENT_EDIT_CAMERA){
                    model = android.os.Build.MODEL;
                    // Model names starting with SC- get an error dialog instead of the camera, and
                    // its OK finishes the activity. The early return means the four edit-button
                    // listeners below are never set on this path.
                    if (model.substring(0,3).compareTo("SC-") == 0){
                        AlertDialog.Builder altDlgBuilder = new AlertDialog.Builder(this);
                        altDlgBuilder.setTitle("Information");
                        altDlgBuilder.setMessage(R.string.message_model_error );
                        altDlgBuilder.setOnCancelListener(null);
                        altDlgBuilder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                finish();
                            }
                        } );
                        altDlgBuilder.show();
                        return;
                    }else{
                        getCameraImage();
                    }
                } else  getLibraryImage();
            }
        }

        // ImageButtonを取得
        btn = (Button)findViewById(R.id.imageButton_Edit01);
        // Edit01 asks before leaving, Edit02 opens the color picker, Edit03 toggles the stamp
        // strip and Edit04 saves the composed image.
        btn.setOnClickListener( new View.OnClickListener(){
            public void onClick(View v) {
                Button_Edit01_OnClick();
            }
        });

        // 色設定ボタンを取得
        btn = (Button)findViewById(R.id.imageButton_Edit02);
        btn.setOnClickListener( new View.OnClickListener(){
            public void onClick(View v) {
                Button_Edit02_OnClick();
            }
        });
        // スタンプ一覧ボタンを取得
        btn = (Button)findViewById(R.id.imageButton_Edit03);
        btn.setOnClickListener( new View.OnClickListener(){
            public void onClick(View v) {
                Button_Edit03_OnClick();
            }
        });
        // savebtnを取得
        btn = (Button)findViewById(R.id.imageButton_Edit04);
        btn.setOnClickListener( new View.OnClickListener(){
            public void onClick(View v) {
                Button_Edit04_OnClick();
            }
        });

    }
    
    /**
     * Runs each time the activity comes to the foreground, pairing with onStop: every call builds
     * a fresh banner view and adds it to linearLayoutAd before loading a request into it.
     */
    public void onStart() {
        super.onStart(); 
        

        layoutEditMenu = (LinearLayout) findViewById(R.id.linearLayout_EditMenu);
        
        // 広告の作成
        this.adView = new AdView(this, AdSize.BANNER, MY_AD_UNIT_ID);

        layoutAd = (LinearLayout) findViewById(R.id.linearLayoutAd);
        layoutAd.addView(adView);

        // 一般的なリクエストを行う
        AdRequest adRequest = new AdRequest();

        // リクエストを行う
        adView.loadAd(adRequest);
    }
    
    public void onStop() {
        super.onStop(); 
        
        // Stops any ad request in progress while the activity is not visible, and drops the banner;
        // onStart adds a new one.
        adView.stopLoading();
        layoutAd.removeView(adView);
        adView.destroy();
    }
    @Override
    public boolean onTouchEvent(MotionEvent event){
        // Only touches that no child view consumed reach here; pressing hides the ad and edit menu
        // and lifting shows them again, while other actions leave their visibility unchanged.
        int action = event.getAction();
        switch(action){
        case MotionEvent.ACTION_DOWN:
            layoutAd.setVisibility(View.INVISIBLE);
            layoutEditMenu.setVisibility(View.INVISIBLE);
            break;
        case MotionEvent.ACTION_UP:
            layoutAd.setVisibility(View.VISIBLE);
            layoutEditMenu.setVisibility(View.VISIBLE);
            break;
        }

        return super.onTouchEvent(event);
     }
    /**
     * Confirms before closing: OK finishes the activity, Cancel only dismisses the dialog.
     */
    void Button_Edit01_OnClick(){

        AlertDialog.Builder altDlgBuilder = new AlertDialog.Builder(this);
        altDlgBuilder.setTitle("Information");
         CharSequence Message = getResources().getText(R.string.message_return) ;
        altDlgBuilder.setMessage(Message);
        altDlgBuilder.setOnCancelListener(null);
        altDlgBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        } );
        altDlgBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                finish();
            }
        } );
        altDlgBuilder.show();
    }
    void Button_Edit02_OnClick(){
        // A stored color with a zero alpha byte, including the default 0 when nothing is stored,
        // is made opaque and written back before use, so the picker starts from an opaque color;
        // 0x00336699 becomes 0xFF336699.
        if ((preferences.getInt(getString(R.string.sp_color), 0) >>> 24) == 0 ){
            SharedPreferences.Editor preferenceEditor = preferences.edit();
            preferenceEditor.putInt(getString(R.string.sp_color), preferences.getInt(getString(R.string.sp_color), 0) | 0xFF000000 );
            preferenceEditor.commit();
        }
        mColor = preferences.getInt(getString(R.string.sp_color), 0);
        colorDialog(CHANGE_BACKGROUND);
    }
    void Button_Edit03_OnClick(){
        if (scrollView.getVisibility() == View.VISIBLE ) scrollView.setVisibility(View.INVISIBLE);
        else                                             scrollView.setVisibility(View.VISIBLE);
    }
    
    void Button_Edit04_OnClick(){
        // Like shareImage, there is nothing to save until an image has been loaded.
        if (srcimg == null){
            infoDialogDisp("",R.string.message_image_not );
            return;
        }
        // An IOException from the final close is only logged; a file that cannot be created is
        // handled inside onSaveImage with its own dialog.
        try {
            onSaveImage();
        } catch (IOException e) {
            e.printStackTrace();
        }                                
    }

    /**
     * カメラアプリでイメージ取得
     */
    public  void getCameraImage (){
        //カメラアプリ連携用のインテントを立てる。
        Intent intent = new Intent();
        // EXTRA_OUTPUT asks the camera app to write the full image to the temp file;
        // onActivityResult falls back to that same path when the result carries no data URI.
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        //カメラアプリで取得した画像の一時ファイル
        mTmpFile = new File(Environment.getExternalStorageDirectory(), CAMERA_TEMP_IMAGE_PATH);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTmpFile));
        startActivityForResult(intent, REQUEST_CAMERA);
    }
    /**
     * 画像を選択する
     */
    public  void getLibraryImage (){
        //ライブラリから画像選択を許可するインテントを立てる。
        Intent intent = new Intent();
        // ACTION_GET_CONTENT with an image MIME type lets the user choose from any image provider;
        // the chosen content URI comes back in onActivityResult.
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, REQUEST_LIBRARY);
    }
    /**
     * ビットマップを270度回転
     */
    protected void onBitmapRotation270(){
        // The new sizes equal the old ones, so both scale factors are 1 and the matrix amounts to
        // a 270-degree turn; createBitmap then gives a bitmap with width and height swapped, so
        // 480x640 becomes 640x480.
        int width = newBitmap.getWidth();
        int height = newBitmap.getHeight();

        int newWidth = newBitmap.getWidth();
        int newHeight = newBitmap.getHeight();

        float scaleWidth = ((float) newWidth ) / width;
        float scaleHeight= ((float) newHeight ) / height;

        Matrix matrix = new Matrix();

        matrix.postScale(scaleWidth, scaleHeight);
        matrix.postRotate(270);

        Bitmap resizedBitmap = Bitmap.createBitmap( newBitmap, 0, 0,
                width, height, matrix, true);
        // The old bitmap is freed only after the rotated copy exists, which the view then shows.
        newBitmap.recycle();
        newBitmap = resizedBitmap;
        ((ImageView) findViewById(R.id.imageView_EditImage)).setImageBitmap(newBitmap);
    }
    /* (非 Javadoc)
     * ライブラリから画像選択後、または、カメラアプリで撮影後
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void  onActivityResult(final int requestCode, final int resultCode,final Intent data) {
        // A gallery pick and a camera shot with RESULT_OK both decode into srcimg and refresh the
        // view; the preference screen's return refreshes format_flg whatever its result code, and
        // a cancelled camera or gallery result changes nothing.
        int del_flg;
        
        if (resultCode == RESULT_OK && requestCode == REQUEST_LIBRARY) {
            Uri uri = data.getData();
            InputStream in = null;
            // The old bitmaps are freed before decoding so the previous and the new image are not
            // held at once; original_srcimg is recreated afterwards from the resized result.
            if (srcimg != null ){
                srcimg.recycle();
                srcimg = null;
            }
            if (original_srcimg != null ){
                original_srcimg.recycle();
                original_srcimg = null;
            }
            try {
                try {
                    in = getContentResolver().openInputStream(uri);
                    //回転フラグ 画像の幅 画像の高さ を取得する
                    try {
                        String fileName ;
                        ContentResolver cr = getContentResolver();
                        String[] columns = {MediaStore.Images.Media.DATA};
                        // The MediaStore DATA column gives the file path that ExifInterface needs;
                        // with no cursor or a null path the URI's own path is used instead, which
                        // is the file path for a file URI.
                        Cursor c = cr.query(uri, columns, null, null, null);
                        if (c != null) {
                            c.moveToFirst();
                            fileName = c.getString(0);
                            c.close();
                            if(fileName == null){
                                fileName = uri.getPath();
                            }
                        } else {
                            fileName = uri.getPath();
                        }

                        ExifInterface exif = new ExifInterface (fileName);
                        // Exif failures are only logged, and decoding still goes ahead with
                        // whatever size and orientation values the fields hold.
                        ShowExif(exif);
                    }
                    catch(IOException e) {
                        e.printStackTrace();
                    }
                    
                    //画像を読み込み
                    BitmapFactory.Options bfo = new BitmapFactory.Options();
                    // Subsampling applies only when both sides exceed MAX_IMAGE_SIZE, dividing the
                    // longer side by it: a 3264x2448 photo with limit 800 gives 3264/800 = 4 and
                    // decodes at 816x612, while a 1000x700 image decodes at full size.
                    if (image_width > MAX_IMAGE_SIZE && image_height > MAX_IMAGE_SIZE ){
                        if (image_width > image_height){
                            bfo.inSampleSize = image_width / MAX_IMAGE_SIZE;
                        }else{
                            bfo.inSampleSize = image_height / MAX_IMAGE_SIZE;
                        }
                    }
                    bfo.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    if (newBitmap != null ){
                        newBitmap.recycle();
                        newBitmap = null;
                    }
                    // decodeStream returns null for data it cannot read; then the resize and copy
                    // are skipped and onAddBackImage leaves the view as it was.
                    srcimg = BitmapFactory.decodeStream(in, null, bfo);
                    if (srcimg!= null) onBitmapResize();//イメージファイルのリサイズ
                    if (srcimg!= null) original_srcimg = srcimg.copy(Bitmap.Config.ARGB_8888, true);
                    onAddBackImage();
               
                }
                catch( FileNotFoundException e ) {
                    e.printStackTrace();
                }
            }
            finally {
                if( in != null ) {
                    try {
                        in.close();
                    }
                    catch( IOException e ) {
                        e.printStackTrace();
                    }
                }
            }
        }else if (resultCode == RESULT_OK && requestCode == REQUEST_CAMERA) {
            // del_flg is raised only when the camera returned no data URI and the image is read
            // from the temp file, so an image delivered by URI leaves that file in place.
            del_flg = 0;

            Uri uri = null;
            if (data != null) {
                uri = data.getData();
            }
            if (uri == null) {
                File f = new File(Environment.getExternalStorageDirectory(), CAMERA_TEMP_IMAGE_PATH);

                //保存したイメージを読み込む
                uri = Uri.fromFile(f);
                del_flg++;              
                if (uri == null) return;
            }
            InputStream in = null;
            if (srcimg != null ){
                srcimg.recycle();
                srcimg = null;
            }
            if (original_srcimg != null ){
                original_srcimg.recycle();
                original_srcimg = null;
            }
            try {
                try {
                    // Orientation and size are cleared first, so if Exif reading fails the image
                    // decodes without subsampling and is treated as having no orientation tag.
                    rotation_flg = 0;
                    image_width = 0;
                    image_height = 0;

                    in = getContentResolver().openInputStream(uri);
                    try {
                        String fileName ;
                        ContentResolver cr = getContentResolver();
                        String[] columns = {MediaStore.Images.Media.DATA};
                        Cursor c = cr.query(uri, columns, null, null, null);
                        if (c != null) {
                            c.moveToFirst();
                            fileName = c.getString(0);
                            c.close();
                            if(fileName == null){
                                fileName = uri.getPath();
                            }
                        } else {
                            fileName = uri.getPath();
                        }
                       
                        ExifInterface exif = new ExifInterface (fileName);
                        ShowExif(exif);
                    }
                    catch(IOException e) {
                        e.printStackTrace();
                    }
                    BitmapFactory.Options bfo = new BitmapFactory.Options();
                    // Same sample-size rule as the gallery branch: both sides must exceed
                    // MAX_IMAGE_SIZE and the longer side is divided by it.
                    if (image_width > MAX_IMAGE_SIZE && image_height > MAX_IMAGE_SIZE ){
                        if (image_width > image_height){
                            bfo.inSampleSize = image_width / MAX_IMAGE_SIZE;
                        }else{
                            bfo.inSampleSize = image_height / MAX_IMAGE_SIZE;
                        }
                    }
                    bfo.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    if (newBitmap != null ){
                        newBitmap.recycle();
                        newBitmap = null;
                    }
                    srcimg = BitmapFactory.decodeStream(in, null, bfo);
                    if (srcimg!= null) onBitmapResize();//イメージファイルのリサイズ
                    if (srcimg!= null) original_srcimg = srcimg.copy(Bitmap.Config.ARGB_8888, true);
                    
                    onAddBackImage();
                    // The temp file is deleted only after the image has been decoded and shown,
                    // and only when it was the source.
                    if(del_flg > 0 && mTmpFile !=null ) mTmpFile.delete();
                }
                catch( FileNotFoundException e ) {
                    e.printStackTrace();
                }
            }
            finally {
                if( in != null ) {
                    try {
                        in.close();
                    }
                    catch( IOException e ) {
                        e.printStackTrace();
                    }
                }
            }
        }else if (requestCode == REQUEST_PREFERENCE) {
            // An empty or missing format_list_key value counts as JPEG and any string other than
            // JPEG selects PNG, so a stored PNG value sets FORMAT_PNG.
            final String format_str = preferences.getString("format_list_key","");
            if (format_str.equals("JPEG") || format_str.equals("")){
                format_flg = FORMAT_JPEG;
            }else {
                format_flg = FORMAT_PNG;
            }
        }
    }
    /**
     * Each missing tag becomes 0, which the callers treat as no orientation or an unknown size.
     */
    private void ShowExif (ExifInterface exif){
        String orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
        String length = exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH);
        String width = exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH);
        // Exif情報がない場合は0とする
        rotation_flg = orientation != null ? Integer.valueOf(orientation) : 0;
        image_height = length != null ? Integer.valueOf(length) : 0;
        image_width = width != null ? Integer.valueOf(width) : 0;

    }
    /* イメージファイルのリサイズ　処理
     * @see android.graphics.Bitmap
     * 
     */
    protected void onBitmapResize(){
        // Resizes when both sides exceed DEFAULT_WIDTH or any orientation tag was read, making the
        // shorter side DEFAULT_WIDTH with the aspect kept: with 480, an 816x612 image gives ratio
        // 1.333 and 640x480, and a tagged 300x400 image is enlarged to 480x640.
        int width = srcimg.getWidth();
        int height = srcimg.getHeight();
        int newWidth ;
        int newHeight ;
        
        int new_img_width = DEFAULT_WIDTH;         
        int new_img_height = DEFAULT_HEIGHT;       
        
        if (width > DEFAULT_WIDTH && height > DEFAULT_WIDTH  || rotation_flg != 0){
            if(width == height){
                newWidth  = DEFAULT_WIDTH;
                newHeight = DEFAULT_WIDTH;
            }else if (width < height){
                float ratio = (float)width / (float)DEFAULT_WIDTH;
                newWidth = DEFAULT_WIDTH;
                newHeight = (int)((float)height / ratio);
            }else{
                float ratio = ((float)width / (float)height);
                newWidth = (int)((float)DEFAULT_WIDTH * ratio);
                newHeight = DEFAULT_WIDTH;
            }
            // An image already at the target size returns here, before the rotation step as well.
            if (width == newWidth && height == newHeight)return;

            float widthScale = (float)newWidth / width;
            float heightScale = (float)newHeight / height;
            
            Matrix matrix = new Matrix();
            matrix.postScale(widthScale, heightScale);

            // Only the 90-degree tag is applied here; postRotate after postScale turns the already
            // scaled image, and createBitmap returns it with width and height swapped.
            if (rotation_flg == ORIENTATION_ROTATE_90){
                matrix.postRotate(90);
            }
            
            Bitmap resizedBitmap = Bitmap.createBitmap(
                    srcimg, 0, 0, width, height, matrix, true);
            
            // The bitmap from before resizing is freed once srcimg is about to refer to the new
            // one.
            srcimg.recycle();
            
            srcimg=resizedBitmap;
        }
    }
//**************************************************************************
    // 編集時の背景へイメージ追加
    public void onAddBackImage() {
        // The view gets a mutable copy rather than srcimg itself, so replacing or rotating
        // newBitmap leaves srcimg untouched; with a null srcimg the current picture stays.
        if (srcimg != null) {
            if (newBitmap != null) {
                newBitmap.recycle();
                newBitmap = null;
            }
            newBitmap = srcimg.copy(Bitmap.Config.ARGB_8888, true);
        
            ImageView image = (ImageView) findViewById(R.id.imageView_EditImage);      
            image.setImageBitmap(newBitmap);        
        }
    }
    /**
     * イメージファイルの保存
     * @throws IOException 
     */
    public void onSaveImage() throws IOException{
        // Captures the background layout with its stacked stamps through the drawing cache, crops
        // it to the image area, writes it under a timestamped name, registers it with MediaStore
        // and the media scanner, and reports the path in a dialog.
        File temp_file = getSavePath();
        output_filename = temp_file.getAbsolutePath() + "/";
        
        Calendar date_time = Calendar.getInstance();
        int year = date_time.get(Calendar.YEAR);
        int month = date_time.get(Calendar.MONTH);
        int date = date_time.get(Calendar.DATE);
        int hour = date_time.get(Calendar.HOUR_OF_DAY);
        int minute = date_time.get(Calendar.MINUTE);
        int second = date_time.get(Calendar.SECOND);
        // Calendar.MONTH is zero-based, hence the +1. Fields are zero-padded, so different times
        // give different strings. A second save within the same second reuses the name, and
        // FileOutputStream overwrites that file.
        String date_str = String.format(Locale.US, "%04d%02d%02d%02d%02d%02d",
                            year, month + 1, date, hour, minute, second);
        
        if (format_flg == FORMAT_JPEG) {
            output_filename = output_filename + date_str + ".jpg";
        }else{
            output_filename = output_filename + date_str + ".png";
        }
        
        FileOutputStream out = null;
        try {
         
            out = new FileOutputStream(output_filename);

            // Turning the cache off and back on drops any earlier capture, so getDrawingCache
            // renders the layout with the stamps it has now.
            RelativeLayout ralativeLayout = (RelativeLayout)findViewById(R.id.relativeLayout_EditBacImage);
            ralativeLayout.setDrawingCacheEnabled(false);
            ralativeLayout.setDrawingCacheEnabled(true);
            Bitmap tmpbitmap = Bitmap.createBitmap(ralativeLayout.getDrawingCache());
            
            
            // scale maps newBitmap's width onto the capture width, so n_x works out to the capture
            // width and n_y is the image height at that width; a 720 px wide capture of a 480x640
            // bitmap gives scale 1.5, n_x 720 and n_y 960.
            float scale = (float)tmpbitmap.getWidth() / (float)newBitmap.getWidth();
            float n_x = (float)newBitmap.getWidth() * scale;
            float n_y = (float)newBitmap.getHeight() * scale;
            
            Bitmap bitmap ;
            Matrix matrix = new Matrix();
            matrix.postScale(1.0f, 1.0f);
            
            // The matrix only rotates, and only for the 270-degree tag; its scale of 1 keeps the
            // crop size.
            if (rotation_flg == ORIENTATION_ROTATE_270){
                matrix.postRotate(270);
            }
            
            float x, y;
            if (tmpbitmap.getWidth() > n_x){
                x = (tmpbitmap.getWidth() - n_x) / 2.0f;
            }else x = 0;//イメージファイルの幅が変
            
            // When the capture is taller than the scaled image, a band of height n_y centred
            // vertically is kept, so a 1000 px tall capture with n_y 960 is cropped from y 20;
            // otherwise the whole capture is used.
            if (tmpbitmap.getHeight() > n_y){
                y = (tmpbitmap.getHeight() - n_y) / 2.0f;
            
                bitmap = Bitmap.createBitmap(
                        tmpbitmap, (int)x, (int)y, (int)n_x, (int)n_y, matrix, true);
            }else{
                y = 0;//イメージファイルの幅が変
             
                bitmap = Bitmap.createBitmap(
                        tmpbitmap, (int)x, (int)y, tmpbitmap.getWidth(), tmpbitmap.getHeight(), matrix, true);
            }
            tmpbitmap.recycle();
            tmpbitmap = null;

            // Quality 100 affects only JPEG output, since PNG is lossless and ignores the quality
            // value.
            if (format_flg == FORMAT_JPEG) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            }else{
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            out.flush();
            out.close();

            // The MediaStore row records title, MIME type, byte size and the DATA path of the
            // written file, and the scanner call then reads the file itself for the media index.
            ContentValues values = new ContentValues();
            ContentResolver contentResolver = getContentResolver();
            String image_type;
            if (format_flg == FORMAT_JPEG) {
                image_type = "image/jpeg";
                values.put(MediaStore.Images.Media.MIME_TYPE, image_type);
                values.put(MediaStore.Images.Media.TITLE, date_str + ".jpg");
            }        
            else{
                image_type = "image/png";
                values.put(MediaStore.Images.Media.MIME_TYPE, image_type);
                values.put(MediaStore.Images.Media.TITLE, date_str + ".png");
            }
            long file_long = (new File(output_filename)).length();
            values.put(MediaStore.MediaColumns.SIZE, file_long);
            values.put(MediaStore.Images.Media.DATA, output_filename);
            contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            String filenames[] = new String[1];
            filenames[0] = output_filename;

            String filetypes[] = new String[1];
            filetypes[0] = image_type;
            MediaScannerConnection.scanFile(getApplicationContext(),
                    filenames, filetypes, null);
                        
            SharedPreferences.Editor preferenceEditor = preferences.edit();
            preferenceEditor.putBoolean(stamp_label, true);
            preferenceEditor.commit();
            
            AlertDialog.Builder altDlgBuilder = new AlertDialog.Builder(this);
            altDlgBuilder.setTitle("Information");
            Resources res = getResources();
            CharSequence Message = output_filename + res.getText(R.string.message_save_ok);

            altDlgBuilder.setMessage(Message);
            altDlgBuilder.setOnCancelListener(null);
            altDlgBuilder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            } );
            altDlgBuilder.show();
        }
        catch( FileNotFoundException e ) {
            e.printStackTrace();
            AlertDialog.Builder altDlgBuilder = new AlertDialog.Builder(this);
            altDlgBuilder.setTitle("Information");
            altDlgBuilder.setMessage(R.string.message_save_error );
            altDlgBuilder.setOnCancelListener(null);
            altDlgBuilder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    finish();
                }
            } );
            altDlgBuilder.show();

        }
        finally {
            // After a successful save the stream was already closed above; closing a
            // FileOutputStream a second time does nothing.
            if (out != null) out.close();
        }
    }
    //イメージファイル保存先
    public File getStampPath() {        
        // Uses the path_stamp_save directory under external storage when it is mounted, creating
        // only its last level with mkdir; otherwise returns the system data directory. Stamp files
        // are read from here and shared copies are written here.
        File path;
        if( hasSDCard() ) {
            path = new File( getSDCardPath() + getString(R.string.path_stamp_save) );
            path.mkdir();
        }else{
            path = Environment.getDataDirectory();
        }
        return path;
    }
    /**
     * Saved images go to the public Pictures directory when external storage is mounted, and to
     * the system data directory otherwise.
     */
    public File getSavePath() {        
        File path;
        if( hasSDCard() ) {
            path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            path.mkdir();
        }else{
            path = Environment.getDataDirectory();
        }
        return path;
    }
    // SDカードがあるかどうか
    public boolean hasSDCard() {
        // Only the MEDIA_MOUNTED state counts, so read-only media also returns false.
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }
    // SDカードのパスを取得する
    public String getSDCardPath() {
        File sdcard = Environment.getExternalStorageDirectory();
        return sdcard.getAbsolutePath();
    }

    /**
     * オプションメニュー作成。
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        //XMLで定義したオプションメニューを読み込む
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.mainmenu, menu);
        return true;
    }

    /**
     * オプションメニュー選択時の処理
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item still falls through to the superclass, whose result is returned.
        switch (item.getItemId()) {
        case R.id.item01:
            shareImage();//共有処理
            break;
        case R.id.item02:
            dispInformation();//Information表示
            break;
        case R.id.item03:
            dispHowto();//HowTo表示

            break;
        }
        return super.onOptionsItemSelected(item);
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // 設定画面表示
    ////////////////////////////////////////////////////////////////////////////////////////////////
    void dispInformation() {
        //設定画面をインテントで開く。
        Intent pref = new Intent();
        // The activity is addressed by a class name built at run time in this package, so renaming
        // MyPreferenceActivity or HowtoActivity fails only when the intent is started.
        // REQUEST_PREFERENCE makes onActivityResult reread the format on return.
        pref.setClassName(this.getPackageName(), this.getClass().getPackage().getName() + ".MyPreferenceActivity" );
        startActivityForResult(pref, REQUEST_PREFERENCE);
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // ヘルプ画面表示
    ////////////////////////////////////////////////////////////////////////////////////////////////
    void dispHowto() {
        //ヘルプ画面をインテントで開く。
        Intent pref = new Intent();
        pref.setClassName(this.getPackageName(), this.getClass().getPackage().getName() + ".HowtoActivity");
        startActivity(pref);
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // 情報表示ダイアログ
    ////////////////////////////////////////////////////////////////////////////////////////////////
    void infoDialogDisp(String title_str,int res_no) {
        // title_str is prefixed to the message text rather than used as the title, which is always
        // Information.
        AlertDialog.Builder altDlgBuilder = new AlertDialog.Builder(this);
        altDlgBuilder.setTitle("Information");
        
        Resources res = getResources();
        CharSequence Message = title_str + res.getText(res_no);
        altDlgBuilder.setMessage(Message);
        altDlgBuilder.setOnCancelListener(null);
        altDlgBuilder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        } );
        altDlgBuilder.show();
    }
    /**
     * 画像を共有する
     */
    void shareImage() {
        // Writes the shared copy to a fixed ScanStamp file in the stamp directory, replacing the
        // previous shared copy, then offers it through a chooser; when no activity handles
        // ACTION_SEND the exception is dropped.
        if (srcimg == null){
            infoDialogDisp("",R.string.message_image_not );
        } else {
            try {
                onSaveShareImage();
                Uri uri = Uri.fromFile(new File(output_filename));
                Intent intent = new Intent(Intent.ACTION_SEND);
                if (format_flg == FORMAT_JPEG){
                    intent.setType("image/jpg");
                }else{
                    intent.setType("image/png");
                }
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                try {
                    startActivity(Intent.createChooser(intent, null));
                } catch (ActivityNotFoundException e){
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Same capture and crop as onSaveImage, but with a fixed file name and without media
     * registration, preference update or confirmation dialog.
     */
    public void onSaveShareImage() throws IOException{
        File temp_file = getStampPath();
        output_filename = temp_file.getAbsolutePath() + "/";
        if (format_flg == FORMAT_JPEG) {
            output_filename = output_filename + "ScanStamp.jpg";
        }else{
            output_filename = output_filename + "ScanStamp.png";
        }
        
        FileOutputStream out = null;
        
        try {
            out = new FileOutputStream(output_filename);
            
            RelativeLayout ralativeLayout = (RelativeLayout)findViewById(R.id.relativeLayout_EditBacImage);
            ralativeLayout.setDrawingCacheEnabled(false);
            ralativeLayout.setDrawingCacheEnabled(true);
            Bitmap tmpbitmap = Bitmap.createBitmap(ralativeLayout.getDrawingCache());
            
            
            float scale = (float)tmpbitmap.getWidth() / (float)newBitmap.getWidth();
            float n_x = (float)newBitmap.getWidth() * scale;
            float n_y = (float)newBitmap.getHeight() * scale;
 
            Matrix matrix = new Matrix();
            matrix.postScale(1.0f, 1.0f);
            
            if (rotation_flg == ORIENTATION_ROTATE_270){
                matrix.postRotate(270);
            }

            float x, y;
            if (tmpbitmap.getWidth() > n_x){
                x = (tmpbitmap.getWidth() - n_x) / 2.0f;
            }else x = 0;//イメージファイルの幅が変
            
            Bitmap bitmap ;
            if (tmpbitmap.getHeight() > n_y){
                y = (tmpbitmap.getHeight() - n_y) / 2.0f;
            
                bitmap = Bitmap.createBitmap(
                        tmpbitmap, (int)x, (int)y, (int)n_x, (int)n_y, matrix, true);
            }else{
                y = 0;//イメージファイルの幅が変
             
                bitmap = Bitmap.createBitmap(
                        tmpbitmap, (int)x, (int)y, tmpbitmap.getWidth(), tmpbitmap.getHeight(), matrix, true);
            }
            tmpbitmap.recycle();
            tmpbitmap = null; 
            
            // This rotates newBitmap and the background shown; the bitmap written below is the
            // cropped capture.
            if (rotation_flg == ORIENTATION_ROTATE_270){
                onBitmapRotation270();//ビットマップを270度回転
            }
            
            if (format_flg == FORMAT_JPEG) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            }else{
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            out.flush();
            out.close();
        }
        catch( FileNotFoundException e ) {
            e.printStackTrace();
            // shareImage then opens no chooser for a file that was not written.
            throw e;
        }
        finally {
            if (out != null) out.close();
        }
    }
    //**************************************************************************
    // 色設定処理
    //**************************************************************************
    private void colorDialog(final int where) {
        
        // Viewに流し込む値
        final String rString = getResources().getString(R.string.color_picker_red);
        // Each call inflates a fresh picker view into dialogView and seeds its labels, preview and
        // seek bars from mColor's channels; mColor 0xFF336699 shows red 51, green 102 and blue
        // 153.
        final String gString = getResources().getString(R.string.color_picker_green);
        final String bString = getResources().getString(R.string.color_picker_blue);

        // XMLで定義したものを読み込んでViewを作る。
        inflater = LayoutInflater.from(this);
        dialogView = inflater.inflate(R.layout.dialog_picker, null);

        // タイトル部にR,G,Bの値を表示するTextViewを割り当てる。
        final TextView textR = (TextView)dialogView.findViewById(R.id.colorPickerTextR);
        textR.setText(String.format("%s(%d)", rString, (mColor & 0x00FF0000) >> 16));
        final TextView textG = (TextView)dialogView.findViewById(R.id.colorPickerTextG);
        textG.setText(String.format("%s(%d)", gString, (mColor & 0x0000FF00) >> 8));
        final TextView textB = (TextView)dialogView.findViewById(R.id.colorPickerTextB);
        textB.setText(String.format("%s(%d)", bString, (mColor & 0x000000FF)));
        
        // 選択した色を表示するTextViewに背景色を割り当てる。
        final TextView viewer = (TextView)dialogView.findViewById(R.id.colorPickerViewer);
        viewer.setBackgroundColor(mColor);
        // Tapping the preview opens the managed palette dialog, which showDialog creates once
        // through onCreateDialog and reuses afterwards.
        viewer.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {
                // 色選択ダイヤログを開く
                showDialog(CHANGE_TEXT);
            }
        });

        // red のシークバー
        SeekBar seekBarR = (SeekBar)dialogView.findViewById(R.id.colorPickerSeekBarR);
        // The progress is set before the listener is attached, so seeding the bar does not rewrite
        // mColor.
        seekBarR.setProgress((mColor & 0x00FF0000) >> 16);
        seekBarR.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int value = seekBar.getProgress();
                textR.setText(String.format("%s(%d)", rString, value));
                // The mask clears only the red byte and keeps alpha, green and blue; mColor
                // 0xFF336699 with value 255 becomes 0xFFFF6699. All three callbacks apply the same
                // update.
                mColor = (mColor & 0xFF00FFFF) | (value << 16);
                viewer.setBackgroundColor(mColor);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                int value = seekBar.getProgress();
                textR.setText(String.format("%s(%d)", rString, value));
                mColor = (mColor & 0xFF00FFFF) | (value << 16);
                viewer.setBackgroundColor(mColor);
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                int value = seekBar.getProgress();
                textR.setText(String.format("%s(%d)", rString, value));
                mColor = (mColor & 0xFF00FFFF) | (value << 16);
                viewer.setBackgroundColor(mColor);
            }
        });

        // green のシークバー
        SeekBar seekBarG = (SeekBar)dialogView.findViewById(R.id.colorPickerSeekBarG);
        seekBarG.setProgress((mColor & 0x0000FF00) >> 8);
        seekBarG.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int value = seekBar.getProgress();
                textG.setText(String.format("%s(%d)", gString, value));
                // The mask clears only the green byte; mColor 0xFF336699 with value 0 becomes
                // 0xFF330099.
                mColor = (mColor & 0xFFFF00FF) | (value << 8);
                viewer.setBackgroundColor(mColor);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                int value = seekBar.getProgress();
                textG.setText(String.format("%s(%d)", gString, value));
                mColor = (mColor & 0xFFFF00FF) | (value << 8);
                viewer.setBackgroundColor(mColor);
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                int value = seekBar.getProgress();
                textG.setText(String.format("%s(%d)", gString, value));
                mColor = (mColor & 0xFFFF00FF) | (value << 8);
                viewer.setBackgroundColor(mColor);
            }
        });
        
        // blue のシークバー
        SeekBar seekBarB = (SeekBar)dialogView.findViewById(R.id.colorPickerSeekBarB);
        seekBarB.setProgress(mColor & 0x000000FF);
        seekBarB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int value = seekBar.getProgress();
                textB.setText(String.format("%s(%d)", bString, value));
                // The mask clears only the blue byte; mColor 0xFF336699 with value 16 becomes
                // 0xFF336610.
                mColor = (mColor & 0xFFFFFF00) | value;
                viewer.setBackgroundColor(mColor);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                int value = seekBar.getProgress();
                textB.setText(String.format("%s(%d)", bString, value));
                mColor = (mColor & 0xFFFFFF00) | value;
                viewer.setBackgroundColor(mColor);
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                int value = seekBar.getProgress();
                textB.setText(String.format("%s(%d)", bString, value));
                mColor = (mColor & 0xFFFFFF00) | value;
                viewer.setBackgroundColor(mColor);
            }
        });

        // 色選択ダイアログの構築
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setView(dialogView); //XMLから作ったViewを割り当てる。
        // Confirming copies the working color out; closing the dialog any other way leaves mColor
        // edited but stores nothing.
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int idx) {
                // Only the background case is persisted, under sp_color, which
                // Button_Edit02_OnClick reads back next time.
                switch(where) {
                    case CHANGE_TEXT:
                        // 色設定
                        mTextColor = mColor;
                        break;
                    case CHANGE_BACKGROUND:
                        string_color = mColor;
                        SharedPreferences.Editor preferenceEditor = preferences.edit();
                        preferenceEditor.putInt(getString(R.string.sp_color), string_color);
                        preferenceEditor.commit();
                        break;
                }
            }
        });
        alert.show();
    }

    /**
     * Builds the palette dialog only for CHANGE_TEXT and passes other ids to the superclass. Since
     * showDialog caches the dialog, the grid and its listener are built once per activity
     * instance, and the handler reaches the picker through the dialogView field at click time, so
     * it updates the picker colorDialog built most recently.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == CHANGE_TEXT) {
            // Viewに流し込む値
            final String rString = getResources().getString(R.string.color_picker_red);
            final String gString = getResources().getString(R.string.color_picker_green);
            final String bString = getResources().getString(R.string.color_picker_blue);

            // XMLで定義したものを読み込んでViewを作る。（Listに対してクリックリスナをセットする場合は必要）
            View selecterView = LayoutInflater.from(this).inflate(R.layout.dialog_selecter, null);
            
            // XMLのGridViewに対してAdapterをセットする。
            // GridViewそのものにはタイトルを表示する必要が無いので、setContentDescription(title)のようなことはしていない。
            GridView gridView = (GridView)selecterView.findViewById(R.id.colorSelectGridView);
            // getView keeps the standard item view and only paints its background with the palette
            // entry at the same position.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1){
                // 単一データの表示方法を作り変えないとグリットではなくリストとして表示されてしまう。
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    view.setBackgroundColor(COLOR_TABLE[position]);
                    return view;
                }
            };
            // ArrayAdapter needs one item per cell, so one empty string is added per palette
            // entry.
            for(int i = 0; i < COLOR_TABLE.length; i++) {
                adapter.add("");
            }
            gridView.setAdapter(adapter);
                
            //GridViewに対してリスナを設定する。
            gridView.setOnItemClickListener(new GridView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    
                    // 選択された色の値をセット
                    mColor = COLOR_TABLE[arg2];
                    
                    // タイトル部にR,G,Bの値を表示するTextViewを割り当てる。
                    final TextView textR = (TextView)dialogView.findViewById(R.id.colorPickerTextR);
                    textR.setText(String.format("%s(%d)", rString, (mColor & 0x00FF0000) >> 16));
                    final TextView textG = (TextView)dialogView.findViewById(R.id.colorPickerTextG);
                    textG.setText(String.format("%s(%d)", gString, (mColor & 0x0000FF00) >> 8));
                    final TextView textB = (TextView)dialogView.findViewById(R.id.colorPickerTextB);
                    textB.setText(String.format("%s(%d)", bString, (mColor & 0x000000FF)));
                    
                    // 選択した色を表示するTextViewに背景色を割り当てる。
                    final TextView viewer = (TextView)dialogView.findViewById(R.id.colorPickerViewer);
                    viewer.setBackgroundColor(mColor);
                    
                    // red のシークバー
                    SeekBar seekBarR = (SeekBar)dialogView.findViewById(R.id.colorPickerSeekBarR);
                    // setProgress fires the seek bars' listeners, which rewrite each channel of
                    // mColor with the value it already has from the swatch, so the chosen color
                    // stays as it is.
                    seekBarR.setProgress((mColor & 0x00FF0000) >> 16);
                    
                    // green のシークバー
                    SeekBar seekBarG = (SeekBar)dialogView.findViewById(R.id.colorPickerSeekBarG);
                    seekBarG.setProgress((mColor & 0x0000FF00) >> 8);

                    // blue のシークバー
                    SeekBar seekBarB = (SeekBar)dialogView.findViewById(R.id.colorPickerSeekBarB);
                    seekBarB.setProgress(mColor & 0x000000FF);

                    // 色選択ダイヤログを閉じる
                    dismissDialog(CHANGE_TEXT);
                }
            });
            
            // 色選択ダイアログの構築
            return new AlertDialog.Builder(this)
                .setView(selecterView)
                .setNegativeButton("Cancel", null)
                .create();
        }
        return super.onCreateDialog(id);
    }
}
