/*
 * Reports whether the device currently has a connected active network, using the system
 * connectivity service.
 */
package tw.com.weltavo.kokome.android.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkTools {
	// 檢查網路狀態
    public boolean checkInternetConnection(Context c){ 
        ConnectivityManager cm = 
            (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE); 
        NetworkInfo ni = cm.getActiveNetworkInfo(); 

        // When there is no active network, ni is null and the result is false.
        if (ni != null && ni.isConnected()) { 
            return ni.isConnected(); 
        }else{
            return false;
        } 
    } 
}
