/*
 * Hands the URL in the howto_url string resource to whichever activity handles ACTION_VIEW, then
 * finishes itself at once, so going back returns to the screen that started it.
 */
package jp.co.meltadex.ScanStamp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

public class HowtoActivity extends Activity {
	
	private WebView mWebView;

	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle saveInstanceState) {
        // The theme is set before super.onCreate so that it applies to the views created
        // afterwards.
        if (Integer.valueOf(Build.VERSION.SDK).intValue() >= 14) {
        	setTheme(android.R.style.Theme_Holo);
        }
        super.onCreate(saveInstanceState);
        setContentView(R.layout.howto_view);
        
        // 外部ブラウザーを呼び出す場合。　
		Uri uri = Uri.parse(getString(R.string.howto_url));
		Intent i = new Intent(Intent.ACTION_VIEW, uri); 
		startActivity(i);
		finish();
    }

}
