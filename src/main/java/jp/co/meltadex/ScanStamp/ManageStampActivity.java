/*
 * Lists the saved stamps as a vertical column of image buttons inside a scroll view built in code,
 * and lets the user disable one after a confirmation dialog. For each slot below the stored limit
 * it reads a boolean preference keyed by the slot label, and when that flag is true it loads the
 * PNG of the same name from the save directory as the button background. Confirming writes false
 * for that key, then finishes and restarts this activity so that the list is rebuilt from the
 * preferences.
 */
package jp.co.meltadex.ScanStamp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.File;

public class ManageStampActivity extends Activity {
	private SharedPreferences preferences;
	LinearLayout	linearLayout;
	ScrollView	scrollView;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        // Below API 14 the light theme is used instead, and in both cases the theme is set before
        // super.onCreate.
        if (Integer.valueOf(Build.VERSION.SDK).intValue() >= 14) {
        	setTheme(android.R.style.Theme_Holo);
        } else {
        	setTheme(android.R.style.Theme_Light);
        }
		
		
		super.onCreate(savedInstanceState);
		
		// レイアウト
		scrollView = new ScrollView(this);
		scrollView.setBackgroundResource(R.drawable.clear_background2);
        linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
		
		// Preferences
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
		
        // 画像の読み込み
		File save_path = getSavePath();
		String stamp_path = save_path.getAbsolutePath() + "/";
		
        // The default of 0 applies when MainActivity has never stored the limit, which leaves the
        // loop empty.
        int maxStamp = preferences.getInt(getString(R.string.sp_max_stamp_num), 0);
		
		// スタンプを配置
        for (int i=0; i<maxStamp; i++) {
			// Each label is the view_hanko_no_ prefix followed by the slot number; for slot 5 it
			// is the prefix plus "5", and that one string serves as both the preference key and
			// the file name, with ".png" added for the file.
			final String stamp_label = getString(R.string.view_hanko_no_) + String.valueOf(i);
			// スタンプが有効の場合 (False or True)
			if (preferences.getBoolean(stamp_label, false)) {
				// 画像の読み込み
				save_path = getSavePath();
				Bitmap image = BitmapFactory.decodeFile(save_path.getAbsolutePath() + "/" +stamp_label + ".png" );
				final Button b = new Button(this);
				// The label is kept on the button so the OK handler can read back which slot was
				// pressed.
				b.setContentDescription(stamp_label);  // Viewの処理に利用

				b.setBackgroundDrawable(new BitmapDrawable(image));
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// ダイアログ作成
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
								v.getContext());
						// ダイアログタイトル
						alertDialogBuilder.setTitle("Information");
						// ダイアログメッセージ
						CharSequence message = getResources().getText(R.string.message_stamp_delete);
						alertDialogBuilder.setMessage(message);
						// キャンセル時のリスナーなし
						alertDialogBuilder.setOnCancelListener(null);
						// Cancelボタンクリック処理
						alertDialogBuilder.setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// ダイアログを閉じる
								dialog.cancel();
							}
						});	 		  
						// OKボタンクリック処理
						alertDialogBuilder.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// ダイアログを閉じる
								dialog.cancel();
								
								
								// Preferenceを書き換え
								SharedPreferences.Editor editor = preferences.edit();
								String stamp_key = (String) b.getContentDescription();
								// Only the preference flag is cleared here, and the PNG file stays
								// where it is.
								editor.putBoolean(stamp_key, false);

								editor.commit();

								
								// 画面を開き直す
								finish();
								// Restarting the activity with a fresh intent is how the list
								// refreshes, because onCreate skips every slot whose flag is now
								// false.
								Intent intent= new Intent();
							    intent.setClassName(getPackageName(), getClass().getPackage().getName() + ".ManageStampActivity");
							    startActivity(intent);
							}
						});	 		  
						// ダイアログ表示
						alertDialogBuilder.show();

					}
				});
				linearLayout.addView(b);
			}
		}

		scrollView.addView(linearLayout);
		setContentView(scrollView);

	}
	
	@Override
	public void onDestroy() {
	  super.onDestroy();
	  // The button column is cleared on destroy, and each restart through the dialog builds a new
	  // one.
	  linearLayout.removeAllViews();
	  scrollView.removeAllViews();
	}
	
	/**
	 * Returns the stamp folder under external storage when that storage is mounted, calling mkdir
	 * to create a single directory level; otherwise it falls back to the system data directory.
	 */
	public File getSavePath(){
		File save_path;
		// SDカードがあるか
		if(hasSDCard()){
			// The path_stamp_save string is appended straight to the storage root, and no
			// separator is added between the two in this code.
			save_path = new File( getSDCardPath() + getString(R.string.path_stamp_save));
			save_path.mkdir();
			return save_path;
		}else {
			//SDカードがなかった時の処理
			return Environment.getDataDirectory();
		}
	}
	
	// SDカードがあるかを調べる
	public boolean hasSDCard(){

		// SDカードの状態をチェック

		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

			// SDカードあり

			return true;

		}else {

			// SDカードなし

			return false;

		}

	}

	// SDカードのパスを取得する

	public String getSDCardPath(){

		//  external storage のディレクトリを取得

		File extDir=Environment.getExternalStorageDirectory();

		// The result is the storage root's absolute path, and any separator is left to the caller.
		return extDir.getAbsolutePath();

	}

}
