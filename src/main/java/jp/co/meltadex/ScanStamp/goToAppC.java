/*
 * Starts the AppCCloud SDK, opens its ad web activity and then closes at once; the finish override
 * then stops that same SDK instance.
 */
package jp.co.meltadex.ScanStamp;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;

import net.app_c.cloud.sdk.AppCCloud;

public class goToAppC extends Activity
{
	private AppCCloud appCCloud;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		if(Integer.valueOf(Build.VERSION.SDK).intValue() >= 14)
		{
			setTheme(android.R.style.Theme_Holo);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.other_app_view);

		appCCloud = new AppCCloud(this).start();
		appCCloud.Ad.callWebActivity();
		finish();
		
	}
	@Override
	public void finish() {
		 super.finish();
	     // appCCloud is assigned before onCreate calls finish, so it is not null on that path.
	     appCCloud.finish();
	}
}
