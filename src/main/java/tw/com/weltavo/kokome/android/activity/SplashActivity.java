/*
 * Startup screen that shows the splash layout and makes sure the local database exists. It also
 * initialises `DensityUtil` and saves a default server entry taken from string resources. A switch
 * to `MainActivity` is posted on a handler 2000 ms after creation, and `onDestroy` removes it
 * again through the same handler.
 */
package tw.com.weltavo.kokome.android.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import tw.com.weltavo.kokome.android.business.BusinessGetter;
import tw.com.weltavo.kokome.android.business.KokomeBusiness;
import tw.com.weltavo.kokome.android.tools.DBHelper;
import tw.com.weltavo.kokome.android.tools.DensityUtil;

public class SplashActivity extends BasicActivity {

    private final int SPLASH_DISPLAY_LENGHT = 2000; // 延遲 2 秒
    private final Handler handler = new Handler();
	
    @Override
    public void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState); 
        setContentView(R.layout.splash); 
        DBHelper help = new DBHelper(SplashActivity.this);
        // A failure here is only logged, and startup goes on.
        try {
        help.createDatabase();
        }
        catch (Exception e) {
		    Log.d("!!", "Unable to create database");
		}
        DensityUtil.initDensityUtil(this);
        // The 2000 ms count starts before the default-server save below runs.
        handler.postDelayed(new Runnable(){    
            public void run() { 
                // 切換到主 Activity
                toActivity(MainActivity.class);
            } 
        }, SPLASH_DISPLAY_LENGHT); // 延遲後執行
        // Errors from saving the default entry are printed and do not stop the splash.
        String defaultServername  = this.getResources().getString(R.string.defaultServername);
        String defaultServerhost = this.getResources().getString(R.string.defaultServerhost);
        try {
            Log.d("defaultServername", defaultServername);
            Log.d("defaultServerhost", defaultServerhost);
        KokomeBusiness kokomeBiz = BusinessGetter.getKokomeBusiness(cf);
        kokomeBiz.saveDefaultKokomeSererData(defaultServername, defaultServerhost);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    } 
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving the splash early cancels the switch to the main screen.
        handler.removeCallbacksAndMessages(null);
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        setContentView(R.layout.splash); //設定改變時重新繪製UI
    }
}
