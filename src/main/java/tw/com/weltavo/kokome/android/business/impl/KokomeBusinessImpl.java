/*
 * Stores servers and their contacts through ORMLite DAOs, filling them from each server's JSON
 * endpoint. Adding or saving a server first checks that the host answers, then fetches its data
 * over HTTP, parses it with Gson and upserts the server row and its contacts.
 * updateKokomeServerData refetches only changes since the stored update date, and only once at
 * least a day has passed. Each database helper opens its own connection source from the factory
 * and closes it in finally, ignoring close errors, so methods combine by calling one another
 * rather than by sharing a connection. Single-row lookups return null on failure, while writes
 * print the stack trace and rethrow.
 */
package tw.com.weltavo.kokome.android.business.impl;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.support.ConnectionSource;

import java.lang.reflect.Type;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import tw.com.weltavo.kokome.android.business.BasicBusiness;
import tw.com.weltavo.kokome.android.business.KokomeBusiness;
import tw.com.weltavo.kokome.android.dao.ServervoDao;
import tw.com.weltavo.kokome.android.dao.SipuservoDao;
import tw.com.weltavo.kokome.android.data.helper.KokomeData;
import tw.com.weltavo.kokome.android.data.helper.KokomeServerData;
import tw.com.weltavo.kokome.android.data.helper.Kokomevo;
import tw.com.weltavo.kokome.android.data.orm.Servervo;
import tw.com.weltavo.kokome.android.data.orm.Sipuservo;
import tw.com.weltavo.kokome.android.tools.ConnectionFactory;
import tw.com.weltavo.kokome.android.tools.DateUtil;
import tw.com.weltavo.kokome.android.tools.ServerStatusTools;
import tw.com.weltavo.kokome.android.tools.StringUtil;

public class KokomeBusinessImpl extends BasicBusiness implements KokomeBusiness  {

	public KokomeBusinessImpl(ConnectionFactory cf) {
		super(cf);
	}

	/**
	 * Removes the server row and then every contact with the same server name; host is only
	 * logged. Failures are rethrown after the stack trace is printed.
	 */
	@Override
	public void deleteKokomeServerData(String servername,String host)  throws Exception {
		Log.d("deleteKokomeServerData", "servername="+servername+", host="+host);
		ConnectionSource connectionSource = cf.getConnectionSource();
		ServervoDao servervoDao = new ServervoDao(connectionSource);
		SipuservoDao sipuservoDao = new SipuservoDao(connectionSource);
		try {
			servervoDao.deleteServervoFromServername(servername);
			sipuservoDao.deleteSipuservoFromServername(servername);
		} catch (Exception e){
			e.printStackTrace();
			throw e;
		} finally {
			try {
				connectionSource.close();
			} catch (SQLException e) {
			}
		}
	}
	
	@Override
	public Sipuservo addKokomeSererData(String host, String uuid) throws Exception {
		// A host already stored keeps its server name; otherwise the first unused name among
		// kokome1, kokome2 and so on is picked. For example, with kokome1 and kokome2 stored, the
		// loop checks both and settles on kokome3. A lookup that throws also counts as unused,
		// because getServervoByServername returns null then.
		Servervo svo = getServervoByHost(host);
		String tempservername;
		if (svo==null) {
			int i = 1;
			while (true) {
				tempservername = "kokome"+i;
				if (getServervoByServername(tempservername)==null)
					break;
				i++;
			}			
		} else {
			tempservername = svo.getServername();
		}
		// Throws UnknownHostException when the host does not answer, in which case no contact is
		// returned.
		saveOrUpdateKokomeServerData(tempservername,host);
		Log.d("KokomeBusinessImpl","addKokomeSererData tempservername=" + tempservername+", host="+host);
		// Returns the contact for uuid under the chosen server, or null when the DAO finds none or
		// the lookup fails.
		return getSipuservo(uuid, tempservername);
	}

	@Override
	public void saveDefaultKokomeSererData(String servername,String host) throws Exception{
		// Seeds a server only when the count is exactly zero; a failed count returns -1 and so
		// seeds nothing.
		if (getServervoCount(null,null)==0){
			saveOrUpdateKokomeServerData(servername, host);
				
		}
	}
	@Override
	public void saveOrUpdateKokomeServerData(String servername,String host) throws Exception{
		int webport = 80;
		// For host.example:8080, host becomes host.example and webport 8080, and a port that
		// parses to zero or below falls back to 80. A colon at position 0 is not treated as a port
		// separator.
		if (host!=null && host.indexOf(":")>0){//如: host.example:8080
			String[] hostarray = host.split(":");
			host = hostarray[0];
			webport = StringUtil.StringToInt(hostarray[1]) ; 
			if (webport<=0)
				webport = 80;
		}
		Log.d("KokomeBusinessImpl","saveOrUpdateKokomeServerData servername=" + servername+", host="+host+", webport="+webport);
		// The server must answer on that port before anything is written; otherwise
		// UnknownHostException is thrown.
		boolean isConnect = ServerStatusTools.isServerAlive(host, webport);
		Log.d("KokomeBusinessImpl","isConnect=" + isConnect);
		if (!isConnect){
			throw new UnknownHostException(host);
		}
		Servervo servervo = getServervoByServername(servername);
		// A new server is inserted at once and read back, which also sets its online flag.
		if (servervo==null){
			servervo = new Servervo();
			servervo.setServername(servername);
			servervo.setHost(host);		
			servervo.setWebport(webport);	
			servervo = saveOrUpdateServervo(servervo);
		} else {
			// When an existing server moves to another host, its update date is cleared so the
			// fetch below asks for all data instead of changes since that date.
			if (servervo.getHost()!=null && !servervo.getHost().equals(host)){
				servervo.setUpdatedate(null);
			}
			servervo.setHost(host);		
			servervo.setWebport(webport);		
		}
		Log.d("KokomeBusinessImpl","saveOrUpdateServervo=" + servername+", host="+host);
		
		Date updatedate = servervo.getUpdatedate();
		if (updatedate!=null){
			Log.d("KokomeBusinessImpl","updatedate=" + updatedate.toString());
		}
		// The fetched data replaces the server row and upserts or deletes contacts; a null result,
		// returned when the HTTP read gives nothing, skips the save.
		Kokomevo kokomevo = getKokomevo(servername, host,webport,updatedate);
		if (kokomevo!=null){
			Log.d("KokomeBusinessImpl","saveKokomeServervo=" + kokomevo.toString());
			saveKokomeServervo(kokomevo);
		}
		
	}
	
	@Override
	public boolean updateKokomeServerData(Servervo servervo) throws Exception{
		Log.d("KokomeBusinessImpl","updateKokomeServerData servername=" + servervo.getServername());
		
		boolean updated = false;
		// Refetches only when an earlier update date exists and at least one whole day, 86,400,000
		// ms, has passed. For example, a 23-hour gap gives diff/epochDay = 0 and nothing is
		// fetched, while 25 hours gives 1. Returns true only when new data was stored.
		Date today = new Date();
		Date updatedate = servervo.getUpdatedate();
		if (updatedate!=null){
			Log.d("KokomeBusinessImpl","updatedate=" + updatedate.toString());
			long diff = today.getTime() - updatedate.getTime();
			long epochDay = 1000*60*60*24;   
			if (diff/epochDay>=1){
				// Asks only for changes since the stored update date.
				Kokomevo kokomevo = getKokomevo(servervo.getServername(), servervo.getHost(),servervo.getWebport(),updatedate);
				// A reply that did not parse comes back without contacts and is not stored.
				if (kokomevo!=null && kokomevo.getContacts()!=null){
					Log.d("KokomeBusinessImpl","saveKokomeServervo=" + kokomevo.toString());
					saveKokomeServervo(kokomevo);
					updated = true;
				}
			}				
		}
		return updated;
	}
	
	/**
	 * Tries an update first and inserts when it did not change exactly one row, then reads the row
	 * back by name, so the caller gets the stored state with its online flag.
	 */
	private Servervo saveOrUpdateServervo(Servervo servervo) throws Exception {
		ConnectionSource connectionSource = cf.getConnectionSource();
		ServervoDao servervoDao = new ServervoDao(connectionSource);
		try {
			int serverCount = servervoDao.updateServervo(servervo);
			if (serverCount != 1) {
				servervoDao.save(servervo, Servervo.class);
			}
		} catch (Exception e){
			e.printStackTrace();
			throw e;
		} finally {
			try {
				connectionSource.close();
			} catch (SQLException e) {
			}
		}
		return getServervoByServername(servervo.getServername());
	}

	private Kokomevo getKokomevo(String servername,String host,int port,Date from){
		String portstring = "";
		// Port 80 and non-positive ports are left out of the URL.
		if (port>0 && port!=80){
			portstring = ":" + port;
		}
		String fromdateString="";
		if (from!=null){
			// The space between the date and the time is sent as %20 so the query string holds no
			// raw space.
			fromdateString = "&from="+ DateUtil.convertDate2String(from,"yyyy-MM-dd HH:mm:ss").replaceAll(" ", "%20");
		}
		String url = "http://" + host + portstring + "/kokome/ctrljson?cmd=app&task=data"+fromdateString;
		Log.i("getKokomevo",url);
	
		// Taken before the request, so the stored update date is the time the data was asked for,
		// and the next incremental fetch starts from there.
		Date updateDate = new Date();
		Kokomevo kokomevo;
		String httpcontent = ServerStatusTools.getHttpContent(url);
		if (httpcontent==null){
			kokomevo = null;
		} else {
			
			try {
				// Any failure while parsing or reading the result, including a missing server
				// object or contact list, falls through to the catch.
				final Type jsontype = new TypeToken<Kokomevo>() {}.getType();
				Gson gson = new Gson();
				kokomevo = gson.fromJson(httpcontent, jsontype);			
				Log.i("rtmpport1",kokomevo.getKokomeServer().getRtmpport1().toString());
				Log.i("rtmpport2",kokomevo.getKokomeServer().getRtmpport2().toString());
				// Host, port, name and update date come from the request rather than from the
				// JSON, so the stored row matches what was asked for.
				kokomevo.getKokomeServer().setHost(host);
				kokomevo.getKokomeServer().setWebport(port);
				kokomevo.getKokomeServer().setServername(servername);
				kokomevo.getKokomeServer().setUpdatedate(updateDate);
				Log.d("Server host",kokomevo.getKokomeServer().getHost());
				Log.d("Server Name",kokomevo.getKokomeServer().getServername());

				for (int i=0; i < kokomevo.getContacts().size();i++){
					// Each contact is tied to this server by name, which is how saves and deletes
					// find it later.
					kokomevo.getContacts().get(i).setServername(servername);
					Log.d("Sipuser servername",kokomevo.getContacts().get(i).getServername());
					Log.d("Sipuser uuid",kokomevo.getContacts().get(i).getSipuuid());
				}
			}catch (Exception e) {
				Log.e("Error: ", String.valueOf(e.getMessage()));
				e.printStackTrace();
				// The fallback holds only host, port and name, with nothing taken from the reply.
				Servervo svo = new Servervo();
				svo.setHost(host);
				svo.setWebport(port);
				svo.setServername(servername);
				kokomevo = new Kokomevo();
				kokomevo.setKokomeServer(svo);
			}
		}
		
		return kokomevo;
	}
	
	@Override
	public Servervo getServervoByServername(String serverName) throws Exception {
		ConnectionSource connectionSource = cf.getConnectionSource();
		ServervoDao servervoDao = new ServervoDao(connectionSource);
		Servervo servervo;
		try {
			servervo = servervoDao.getServervoByServerName(serverName);
			// Each server found is probed over the network, so this lookup also costs a connection
			// attempt. Returns null when the DAO finds none or the lookup throws.
			if (servervo!=null){
				boolean isConnect = ServerStatusTools.isServerAlive(servervo.getHost(), servervo.getWebport());
				servervo.setOnline(isConnect);
			}
		} catch (Exception e){
			servervo = null;
		} finally {
			try {
				connectionSource.close();
			} catch (SQLException e) {
			}
		}
		return servervo;
	}

	private Servervo getServervoByHost(String host) throws Exception {
		ConnectionSource connectionSource = cf.getConnectionSource();
		ServervoDao servervoDao = new ServervoDao(connectionSource);
		Servervo servervo;
		try {
			// Null when the DAO finds none or the lookup throws.
			servervo = servervoDao.getServervoByHost(host);
		} catch (Exception e){
			servervo = null;
		} finally {
			try {
				connectionSource.close();
			} catch (SQLException e) {
			}
		}
		return servervo;
	}

	private int getServervoCount(String servername,String host) throws Exception {
		ConnectionSource connectionSource = cf.getConnectionSource();
		ServervoDao servervoDao = new ServervoDao(connectionSource);
		// Stays -1 when the count fails.
		int count = -1;
		try {
			count = servervoDao.getServercount(servername,host);
		} catch (Exception e){
		} finally {
			try {
				connectionSource.close();
			} catch (SQLException e) {
			}
		}
		return count;
	}
	
	private void saveKokomeServervo(Kokomevo kokomeServervo)  throws Exception {
		ConnectionSource connectionSource = cf.getConnectionSource();
		ServervoDao servervoDao = new ServervoDao(connectionSource);
		SipuservoDao sipuservoDao = new SipuservoDao(connectionSource);
		try {
			// Upsert: update first, and insert when not exactly one row changed.
			int serverCount = servervoDao.updateServervo(kokomeServervo.getKokomeServer());
			if (serverCount!=1){
				servervoDao.save(kokomeServervo.getKokomeServer(), Servervo.class);
			}
			if (kokomeServervo.getContacts()!=null){
				for (int i=0;i<kokomeServervo.getContacts().size();i++){
					// Contacts with isdelete 0 are upserted; any other value deletes the stored
					// contact by uuid and server name.
					if (kokomeServervo.getContacts().get(i).getIsdelete()==0){
						int sipuserCount = sipuservoDao.updateSipuservo(kokomeServervo.getContacts().get(i));
						if (sipuserCount!=1){
							sipuservoDao.save(kokomeServervo.getContacts().get(i), Sipuservo.class);
						}
					} else {
						sipuservoDao.deleteSipuservo(kokomeServervo.getContacts().get(i).getSipuuid(), kokomeServervo.getKokomeServer().getServername());
					}
				}
			}
			
		} catch (Exception e){
			e.printStackTrace();
			throw e;
		} finally {
			try {
				connectionSource.close();
			} catch (SQLException e) {
			}
		}
	}

	@Override
	public KokomeData getAllKokomeData()  throws Exception {
		KokomeData kokomeData = new KokomeData();
		ArrayList<Sipuservo> sipusers = new ArrayList<Sipuservo>();
		ArrayList<Servervo> servers = new ArrayList<Servervo>();
		ConnectionSource cs = cf.getConnectionSource();
		List<Servervo> sresult;
		try {
			ServervoDao sdao = new ServervoDao(cs);
			sresult = sdao.getServerData();
			for (Servervo svo:sresult){
				servers.add(svo);
			}
			// Every server is probed for liveness, one network check each, before any contact is
			// built.
			for (Servervo svo:servers){
				boolean isConnect = ServerStatusTools.isServerAlive(svo.getHost(), svo.getWebport());
				svo.setOnline(isConnect);
			}

			// Set before the contact loop, which looks each contact's server up by name through
			// kokomeData to copy its online flag.
			kokomeData.setServervos(servers);
		
			SipuservoDao dao = new SipuservoDao(cs);
			List<String[]> result = dao.getSipuserData();	
			// Each row is read by column position: uuid, server name, name, phone, hasext, theme
			// name, href, caption and image; the optional columns are set only when not null.
			for (String[] vo:result){
				Sipuservo sipuservo = new Sipuservo();
				sipuservo.setSipuuid(vo[0]);
				sipuservo.setServername(vo[1]);
				if (vo[2]!=null)
					sipuservo.setSipname(vo[2]);
				if (vo[3]!=null)
					sipuservo.setSipphone(vo[3]);
				sipuservo.setHasext(StringUtil.StringToInt(vo[4]));
				sipuservo.setThemename(vo[5]);
				if (vo[6]!=null)
					sipuservo.setThemehref(vo[6]);
				if (vo[7]!=null)
					sipuservo.setThemecaption(vo[7]);
				sipuservo.setThemeimage(vo[8]);
				Servervo server = kokomeData.getServervo(sipuservo.getServername());
				// A contact whose server is not found counts as offline.
				sipuservo.setOnline(server!=null && server.isOnline());
				
				sipusers.add(sipuservo);
			}
			kokomeData.setSipuservos(sipusers);
		
		} catch (Exception e){
			throw e;
		} finally {
			try {
				cs.close();
			} catch (Exception e){
			}
		}
		return kokomeData;
	}
	
	/**
	 * Unlike getAllKokomeData, this returns servers without a liveness probe, so their online flag
	 * is left as the DAO loaded it.
	 */
	@Override
	public KokomeServerData getAllKokomeServerData()  throws Exception {
		ArrayList<Servervo> servers = new ArrayList<Servervo>();
		ConnectionSource cs = cf.getConnectionSource();
		List<Servervo> sresult;
		try {
			ServervoDao sdao = new ServervoDao(cs);
			sresult = sdao.getServerData();
			for (Servervo svo:sresult){
				servers.add(svo);
			}
		} catch (Exception e){
			throw e;
		} finally {
			try {
				cs.close();
			} catch (Exception e){
			}
		}
		KokomeServerData kokomeServerData = new KokomeServerData();
		kokomeServerData.setServervos(servers);
		return kokomeServerData;
	}
	
	@Override
	public Sipuservo getSipuservo(String sipuuid, String servername) throws Exception {
		ConnectionSource connectionSource = cf.getConnectionSource();
		SipuservoDao dao = new SipuservoDao(connectionSource);
		Sipuservo vo;
		try {
			// Null when the DAO finds none or the lookup throws.
			vo = dao.getSipuservo(sipuuid,servername);
		} catch (Exception e){
			vo = null;
		} finally {
			try {
				connectionSource.close();
			} catch (SQLException e) {
			}
		}
		return vo;
	}

}
