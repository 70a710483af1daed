/*
 * Probes a server in three steps: it resolves the host name, fetches a config JSON over HTTP, and
 * checks that the JSON parses into Servervo with both rtmpport fields present. isServerAlive
 * fetches through getHttpContent, which opens a URLConnection with 2-second timeouts and reads the
 * body via convertStreamToString. getHttpContent2 is a separate fetch through Apache HttpClient
 * with the same timeouts. Failures are logged and returned as false, null or an empty string
 * rather than thrown.
 */
package tw.com.weltavo.kokome.android.tools;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import tw.com.weltavo.kokome.android.data.orm.Servervo;

public class ServerStatusTools {
	/**
	 * 檢查伺服器位址的狀態是否正常
	 * @param ipLink
	 * @param port
	 * @return
	 */
	public static boolean isServerAlive(String ipLink, int port){
		try {
			// An unknown host returns false here, before any HTTP request is made.
			InetAddress.getByName(ipLink);
		} catch (UnknownHostException e1) {
			e1.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		
		// 透過ctrljson來看設定檔
		String strPort ="";
		// Port 80 and non-positive ports are left out of the URL, while 8080 adds ":8080".
		if(port > 0 && port != 80)
			strPort = ":" + Integer.toString(port);
		
			
		String url ="http://"+ipLink + strPort +"/kokome/ctrljson?cmd=app&task=config";
		Log.i("isServerAlive", url);
		
		String jsonConfig = ServerStatusTools.getHttpContent(url);
		if (jsonConfig == null || jsonConfig.equals(""))
			return false;
		
		boolean isalive = false;
		// Both field names must appear in the text before parsing is attempted; otherwise isalive
		// stays false.
		if(jsonConfig.indexOf("rtmpport1") >= 0 && jsonConfig.indexOf("rtmpport2") >= 0){
			try {
				Type jsontype = new TypeToken<Servervo>() {}.getType();
				Gson gson = new Gson();
				Servervo jsonObject  = gson.fromJson(jsonConfig, jsontype);

				// If Gson leaves either port null, toString throws and the catch below reports the
				// server as down.
				Log.i("rtmpport1", jsonObject.getRtmpport1().toString());
				Log.i("rtmpport2", jsonObject.getRtmpport2().toString());
				isalive = true;
			} catch (JsonSyntaxException ue) {
				ue.printStackTrace();
				return false;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		
		return isalive;
	}
	
	public static String getHttpContent(String urlString){
		URLConnection conn;
		try {
			conn = new URL(urlString).openConnection();
			// timeout
			conn.setConnectTimeout(2000);
			conn.setReadTimeout(2000);
			
			// Timeouts and connection failures throw IOException here. The catch below handles
			// them and the method returns null.
			InputStream in = conn.getInputStream();
			return ServerStatusTools.convertStreamToString(in);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	private static String convertStreamToString(InputStream is) throws UnsupportedEncodingException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		
		String line = null;
		try {
			// Each line gets a "\n" appended, so non-empty content ends with a newline. The reader
			// decodes bytes with the platform default charset.
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
	
	// other method
	public static String getHttpContent2(String url){
		HttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.
		int timeoutConnection = 2000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT) 
		// in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = 2000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		HttpClient client = new DefaultHttpClient(httpParameters);
		HttpResponse response;
        StringBuilder builder = new StringBuilder();
	    HttpGet get = new HttpGet(url);
	    BufferedReader in = null;
		try {
			response = client.execute(get);
			in =new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			String line = in.readLine();
		    while (line != null){
		    	// Unlike getHttpContent, this joins lines with no separator.
		    	builder.append(line);
		        line = in.readLine();
		    }
		} catch (Exception e) {
			Log.e("Error", e.getMessage());
			e.printStackTrace();
		}finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// On failure this returns whatever was read before the error, or "" if nothing was read,
		// so it does not return null.
		return builder.toString();
	}
}
