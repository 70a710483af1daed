/*
 * Keeps the server list plus a name-keyed lookup table rebuilt by setServervos; the table starts
 * null, so getServervo needs setServervos first.
 */
package tw.com.weltavo.kokome.android.data.helper;

import java.util.ArrayList;
import java.util.Hashtable;

import tw.com.weltavo.kokome.android.data.orm.Servervo;

public class KokomeServerData {
	private ArrayList<Servervo> servervos;
	private Hashtable<String ,Servervo> serversHashtable;

	public ArrayList<Servervo> getServervos() {
		return servervos == null ? new ArrayList<Servervo>() : servervos;
	}
	public void setServervos(ArrayList<Servervo> servervos) {
		this.servervos = servervos;
		serversHashtable = new Hashtable<String, Servervo>();
		// With duplicate names the last entry wins.
		for(Servervo s:servervos) {
			serversHashtable.put(s.getServername(), s);
		}
	}
	public Servervo getServervo(String servername) {
		return serversHashtable.get(servername);
	}
	
}
