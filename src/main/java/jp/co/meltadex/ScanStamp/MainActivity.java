/*
 * Home screen of the app. On creation it stores the stamp limit of 99 in the default shared
 * preferences, wires five buttons to handlers that start other activities of this package by class
 * name, and places a banner ad in the linearLayoutAd container. ManageStampActivity reads that
 * limit with a default of 0, so it lists nothing until this screen has run once. The ad view is
 * built in onCreate and is then stopped in onStop and released in onDestroy, so both of those rely
 * on onCreate having completed.
 */
package jp.co.meltadex.ScanStamp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

/**
 * MainActivity 
 */

public class MainActivity extends Activity {

	/**
	 * These values are sent to ImageEditActivity as the intent_image_edit extra: camera starts
	 * carry 0 and album starts carry 1.
	 */
	private static final int INTENT_EDIT_CAMERA = 0;
	private static final int INTENT_EDIT_ALBUM = 1;
	/**
	 * Request code that is passed along when the settings screen is launched.
	 */
	private static final int REQUEST_PREFERENCE = 4;
	
	/**
	 * This is the upper bound on stamp slots, so ManageStampActivity checks slot numbers 0 through
	 * 98.
	 */
	private final int MAX_STAMP_NUM = 99;
	
	private SharedPreferences preferences;
	
	// 広告用
	private AdView adView;
	private final String MY_AD_UNIT_ID = "YOUR_AD_UNIT_ID";
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Build.VERSION.SDK is a string that is parsed into the API level here, so devices on API
        // 14 and up get the Holo theme before super.onCreate runs.
        if (Integer.valueOf(Build.VERSION.SDK).intValue() >= 14) {
        	setTheme(android.R.style.Theme_Holo);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
    	/*
    	 *  preferences 設定値の取得
    	 */
    	preferences = PreferenceManager.getDefaultSharedPreferences(this);
    	// preferences 設定値の記録
    	{
    		// Every launch rewrites the limit, and commit writes it synchronously, so the value is
    		// stored before any button can open another screen.
    		SharedPreferences.Editor editor = preferences.edit();
    		editor.putInt(getString(R.string.sp_max_stamp_num), MAX_STAMP_NUM);
    		editor.commit();
    	}

        
        /*
    	 * 各ボタンにイメージボタンを設定
    	 */
    	// 新規スタンプ作成
    	Button btn_new_create = (Button) findViewById(R.id.imageButton1); 
    	// Each listener only forwards the click to a package-private handler method, which keeps
    	// the launch logic out of onCreate.
    	btn_new_create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
            	Button_new_create_OnClick();
            }
        });
    	// スタンプ管理
    	Button btn_manage = (Button) findViewById(R.id.imageButton2);
    	btn_manage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
            	Button_manage_OnClick();
            }
        });
    	// カメラ
    	Button btn_camera = (Button) findViewById(R.id.imageButton3);
    	btn_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
            	Button_camera_OnClick();
            }
        });
    	// アルバム
    	Button btn_album = (Button) findViewById(R.id.imageButton4);
    	btn_album.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
            	Button_album_OnClick();
            }
        });
    	// 設定
    	Button btn_settings = (Button) findViewById(R.id.imageButton5);
    	btn_settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
            	Button_settings_OnClick();
            }
        });
   
    	// 広告を追加
        adView = new AdView(this, AdSize.BANNER, MY_AD_UNIT_ID);
        LinearLayout layout = (LinearLayout) findViewById(R.id.linearLayoutAd);
        layout.addView(adView);
        AdRequest request = new AdRequest();
        adView.loadAd(request);        
    }
	
	/*
	 * 広告の読み込みを停止
	 * @see android.app.Activity#onStop()
	 */
	@Override
	public void onStop() {
	  super.onStop();
	  // Loading stops while the screen is hidden, because onStop runs whenever another activity
	  // started from here covers it.
	  adView.stopLoading();
	}	

	@Override
	public void onDestroy() {
	  super.onDestroy();
	  // The ad view is released last, after the activity's own teardown.
	  adView.destroy();
	}
   
    /**
     * 新規スタンプ作成ボタンが押されたときの処理
     */
    void Button_new_create_OnClick() {
	    Intent intent= new Intent();
	    // The target name is this class's package plus a fixed simple name, so renaming or moving
	    // the target activity breaks this launch at runtime, not at compile time.
	    intent.setClassName(getPackageName(), getClass().getPackage().getName() + ".NewStampCreateActivity");
	    startActivity(intent);
    }
    
    
    /**
     * スタンプ管理ボタンが押されたときの処理
     */
    void Button_manage_OnClick() {
	    Intent intent= new Intent();
	    intent.setClassName(getPackageName(), getClass().getPackage().getName() + ".ManageStampActivity");
	    startActivity(intent);
    }
   
    /**
     * カメラボタンが押されたときの処理
     */
    void Button_camera_OnClick() {
	    Intent intent= new Intent();
	    intent.setClassName(getPackageName(), getClass().getPackage().getName() + ".ImageEditActivity");
	    // Both the camera and album handlers open the same ImageEditActivity, and only this extra
	    // tells them apart.
	    intent.putExtra(getString(R.string.intent_image_edit), INTENT_EDIT_CAMERA);
	    startActivity(intent);
    }
    
    /**
     * アルバムボタンが押されたときの処理
     */
    void Button_album_OnClick() {
	    Intent intent= new Intent();
	    intent.setClassName(getPackageName(), getClass().getPackage().getName() + ".ImageEditActivity");
	    intent.putExtra(getString(R.string.intent_image_edit), INTENT_EDIT_ALBUM);
	    startActivity(intent);
    }
	
    /**
     * 設定ボタンが押されたときの処理 
     */
    void Button_settings_OnClick() {
	    Intent intent= new Intent();
	    intent.setClassName(getPackageName(), getClass().getPackage().getName() + ".MyPreferenceActivity");
	    // This is the only launch here that asks for a result, tagged with REQUEST_PREFERENCE.
	    startActivityForResult(intent,REQUEST_PREFERENCE);    	

    }


}
