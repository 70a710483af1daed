/*
 * Holds downloaded SIP user and server lists; setting the server list also rebuilds a name-keyed
 * lookup, so getServervo needs setServervos to have run first.
 */
package tw.com.weltavo.kokome.android.data.helper;

import java.util.ArrayList;
import java.util.Hashtable;

import tw.com.weltavo.kokome.android.data.orm.Servervo;
import tw.com.weltavo.kokome.android.data.orm.Sipuservo;

public class KokomeData {

	private ArrayList<Sipuservo> sipuservos;
	private ArrayList<Servervo> servervos;
	private Hashtable<String ,Servervo> serversHashtable;
	
	public ArrayList<Sipuservo> getSipuservos() {
		// A null list yields a fresh empty list each time, so adding to it stores nothing.
		return sipuservos == null ? new ArrayList<Sipuservo>() : sipuservos;
	}
	public void setSipuservos(ArrayList<Sipuservo> sipuservos) {
		this.sipuservos = sipuservos;
	}
	public ArrayList<Servervo> getServervos() {
		return servervos == null ? new ArrayList<Servervo>() : servervos;
	}
	public void setServervos(ArrayList<Servervo> servervos) {
		this.servervos = servervos;
		// Rebuilt on each call; with duplicate names the later server replaces the earlier one.
		serversHashtable = new Hashtable<String, Servervo>();
		for(Servervo s:servervos) {
			serversHashtable.put(s.getServername(), s);
		} 
	}
	public Servervo getServervo(String servername) {
		return serversHashtable.get(servername);
	}
	
}
