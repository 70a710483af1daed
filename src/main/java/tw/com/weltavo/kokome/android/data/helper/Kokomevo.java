/*
 * Pairs one server record with a list of SIP user contacts, both stored and returned as given.
 */
package tw.com.weltavo.kokome.android.data.helper;

import java.util.List;

import tw.com.weltavo.kokome.android.data.orm.Servervo;
import tw.com.weltavo.kokome.android.data.orm.Sipuservo;

public class Kokomevo {
	
	
	private Servervo kokomeServer;
	private List<Sipuservo> contacts;
	

	public Servervo getKokomeServer() {
		return kokomeServer;
	}

	public void setKokomeServer(Servervo kokomeServer) {
		this.kokomeServer = kokomeServer;
	}

	public List<Sipuservo> getContacts() {
		// Null, not an empty list, until setContacts is called.
		return contacts;
	}

	public void setContacts(List<Sipuservo> contacts) {
		this.contacts = contacts;
	}
	
}
