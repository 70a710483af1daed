/*
 * Operations on locally stored servers and their contacts: registering a server by host,
 * refreshing its data from that server, deleting it, and reading servers, contacts or one contact
 * back. Every method may throw, so callers handle failures themselves.
 */
package tw.com.weltavo.kokome.android.business;

import tw.com.weltavo.kokome.android.data.helper.KokomeData;
import tw.com.weltavo.kokome.android.data.helper.KokomeServerData;
import tw.com.weltavo.kokome.android.data.orm.Servervo;
import tw.com.weltavo.kokome.android.data.orm.Sipuservo;

public interface KokomeBusiness {
	void saveDefaultKokomeSererData(String servername,String host) throws Exception;
	void saveOrUpdateKokomeServerData(String servername,String host) throws Exception;
	void deleteKokomeServerData(String servername,String host) throws Exception;
	Sipuservo addKokomeSererData(String host,String uuid) throws Exception;
	Servervo getServervoByServername(String servername) throws Exception;

	KokomeData getAllKokomeData() throws Exception;
	KokomeServerData getAllKokomeServerData() throws Exception;
	Sipuservo getSipuservo(String sipuuid,String servername) throws Exception;
	boolean updateKokomeServerData(Servervo servervo) throws Exception;
}
