/*
 * Hands a fixed web address to an ACTION_VIEW intent and then finishes at once, using the Holo
 * theme on API 14 and later.
 */
package jp.co.meltadex.ScanStamp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

public class otherAppActivity extends Activity
{
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Build.VERSION.SDK holds the API level as a string, so it is parsed here before comparing
		// with 14.
		if(Integer.valueOf(Build.VERSION.SDK).intValue() >= 14)
		{
			setTheme(android.R.style.Theme_Holo);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.other_app_view);

		Uri uri = Uri.parse("http://developer.example/App/Android.html");
		Intent i = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(i);
		finish();
		
	}
}
