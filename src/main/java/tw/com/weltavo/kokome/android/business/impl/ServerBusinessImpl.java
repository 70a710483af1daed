/*
 * Fetches a server's data as JSON over HTTP GET and turns it into a Kokomevo. getKokomevo builds
 * the URL from host, port and an optional start date, then getHttpContent downloads the body as
 * one string. It then parses that string with Gson and stamps the server part and each contact
 * with the given servername. Any failure in the download or the parse gives null.
 */
package tw.com.weltavo.kokome.android.business.impl;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import tw.com.weltavo.kokome.android.data.helper.Kokomevo;
import tw.com.weltavo.kokome.android.data.orm.Sipuservo;
import tw.com.weltavo.kokome.android.tools.DateUtil;

public class ServerBusinessImpl {
	/**
	 * 連線到Server的Url來取得資料
	 * 由json response內容解析出Kokomevo
	 * @param servername
	 * @param host
	 * @param port
	 * @param from
	 * @return
	 */
	public Kokomevo getKokomevo(String servername, String host, int port, Date from) {
		// Both parts start empty, so a default port or a missing date adds nothing to the URL.
		String portstr = "";
		String fromdateStr = "";
		Kokomevo kokomevo = null;
		
		// 如果不是80 port就要補上port
		if (port > 0 && port != 80) {
			portstr = ":" + String.valueOf(port);
		}
		
		// 有from date, 就把from date補上
		if (from != null) {
			// The single space between the date and the time becomes %20, so the query string
			// carries no raw space.
			fromdateStr = "&from=" + DateUtil.convertDate2String(from, "yyyy-MM-dd HH:mm:ss").replaceAll(" ", "%20");
		}
		
		// 組合出URL
		String urlStr = "http://" + host + portstr + "/kokome/ctrljson?cmd=app&task=data" + fromdateStr;
		// Null here means the request threw, so the parse is skipped and null is returned.
		String jsonString = getHttpContent(urlStr);
		
		// 有取得內容,則開始解析Json資料
		if (jsonString != null) {
			try {
				// One timestamp is taken before parsing and is used as the update date of this
				// fetch.
				Date updateDate = new Date();
				Type jsontype = new TypeToken<Kokomevo>(){}.getType();
				Gson gson = new Gson();
				kokomevo = gson.fromJson(jsonString, jsontype);
				// If the JSON has no server object or no rtmpport1 value, this throws, and the
				// catch turns the result into null.
				Log.i("rtmpport1", kokomevo.getKokomeServer().getRtmpport1().toString());
				Log.i("rtmpport2", kokomevo.getKokomeServer().getRtmpport2().toString());
				
				// 正確取回資料時,加入host & 更新時間, 與servername
				kokomevo.getKokomeServer().setHost(host);
				kokomevo.getKokomeServer().setServername(servername);
				kokomevo.getKokomeServer().setUpdatedate(updateDate);
				Log.i("Server Host", kokomevo.getKokomeServer().getHost());
				Log.i("Server Name", kokomevo.getKokomeServer().getServername());
				
				// 補上servername給sipuservo
				for(int i=0; i<kokomevo.getContacts().size(); i++) {
					kokomevo.getContacts().get(i).setServername(servername);
					Log.i("Sipuser servername", kokomevo.getContacts().get(i).getServername());
					Log.i("Sipuser uuid", kokomevo.getContacts().get(i).getSipuuid());
				}
				
			} catch (Exception ex) {
				Log.e("Error: ", String.valueOf(ex.getMessage()));
				ex.printStackTrace();
				// A half-filled object is thrown away, so callers only ever get a complete result
				// or null.
				kokomevo = null;
			}
		}
		
		return kokomevo;
	}

	
	/**
	 * 透過GET來取得對應的json內容
	 * @param url
	 * @return
	 */
	private String getHttpContent(String url) {
		// A new client is made on each call and shut down in finally, so no connection outlives
		// the call.
		HttpClient client = new DefaultHttpClient();
		StringBuilder contentBuilder = new StringBuilder();
		HttpGet get = new HttpGet(url);
        try {
            HttpResponse response = client.execute(get);
            // The body is read whatever the HTTP status is, so an error page is returned as
            // content too.
            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops line breaks, so a multi-line body is joined into one line.
                contentBuilder.append(line);
            }
        } catch (Exception ex) {
        	Log.e("Error", String.valueOf(ex.getMessage()));
        	ex.printStackTrace();
        	return null;
        } finally {
        	client.getConnectionManager().shutdown();
        }
        
        return contentBuilder.toString();
	}
}
