/*
 * Reads, updates, counts and deletes rows of the server table through ORMLite for the Servervo
 * type. Every method makes its own Dao from the shared connection source of BasicDao. It does not
 * cache anything between calls. Rows are picked by servername or host. Each SQL failure is passed
 * on to the caller.
 */
package tw.com.weltavo.kokome.android.dao;

import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.util.ArrayList;
import java.util.List;

import tw.com.weltavo.kokome.android.data.orm.Servervo;
import tw.com.weltavo.kokome.android.tools.StringUtil;

public class ServervoDao extends BasicDao{
	
	public ServervoDao(ConnectionSource cs) {
		super(cs);
	}
	
	/**
	 * 刪除指定的Servername所有data
	 * @param servername
	 * @throws Exception
	 */
	public void deleteServervoFromServername(String servername) throws Exception {
		try {
			// Log.d is given servername as its message, so the logging call itself depends on
			// servername not being null.
			Log.d("deleteServervoFromServername", servername);
			Dao<Servervo, String> dao = DaoManager.createDao(connectionSource, Servervo.class);
			// updateRaw runs the DELETE with servername bound as a parameter, and it removes every
			// row with that name.
			dao.updateRaw("DELETE FROM server WHERE servername = ?", servername);
		} catch(Exception e) {
			throw e;
		}
	}
	
	/**
	 * 取得DB中servervo的所有資料
	 * @return servervo list.
	 * @throws Exception
	 */
	public List<Servervo> getServerData() throws Exception {
		List<Servervo> result = null;
		
		try {
			Dao<Servervo, String> dao = DaoManager.createDao(connectionSource, Servervo.class);
			// An empty table gives an empty list, not null.
			result = dao.queryForAll();
		} catch(Exception e) {
			e.printStackTrace();
			throw e;
		}
		
		return result;
	}
	
	/**
	 * 取得在DB中的特定server資料
	 * @param serverName
	 * @return
	 * @throws Exception
	 */
	public Servervo getServervoByServerName(String serverName) throws Exception {
		try {
			
			Dao<Servervo, String> dao = DaoManager.createDao(connectionSource, Servervo.class);
			QueryBuilder<Servervo, String> qb = dao.queryBuilder();
			// servername is not forced to be unique here, so when several rows share a name, the
			// first row returned wins.
			qb.where().eq("servername", serverName);
			PreparedQuery<Servervo> pb = qb.prepare();
			List<Servervo> result = dao.query(pb);
			// When there is no match, the method returns null instead of throwing.
			return result.isEmpty() ? null : result.get(0);
		} catch(Exception e) {
			throw e;
		}
	}
	
	/**
	 * 透過host去查資料庫
	 * @param host
	 * @return
	 * @throws Exception
	 */
	public Servervo getServervoByHost(String host) throws Exception {
		try {
			Log.d("getServervoByHost", "host=" + host);
			Dao<Servervo, String> dao = DaoManager.createDao(connectionSource, Servervo.class);
			QueryBuilder<Servervo, String> qb = dao.queryBuilder();
			// Lookup by host has the same first-match rule as lookup by servername.
			qb.where().eq("host", host);
			PreparedQuery<Servervo> pb = qb.prepare();
			List<Servervo> result = dao.query(pb);
			Servervo servervo = result.isEmpty() ? null : result.get(0);
			
			if (servervo == null) {
				Log.d("getServervoByHost", "servervo is null");
			}
			
			return servervo;
		} catch(Exception e) {
			throw e;
		}
	}
	
	/**
	 * 更新Servervo到資料庫
	 * @param servervo
	 * @return
	 * @throws Exception
	 */
	public int updateServervo(Servervo servervo) throws Exception {
		int ret = 0;
		
		try {
			Dao<Servervo, String> dao = DaoManager.createDao(connectionSource, Servervo.class);
			UpdateBuilder<Servervo, String> ub = dao.updateBuilder();
			// The servername column is not updated, because it is the key in the where clause
			// below.
			ub.updateColumnValue("host", servervo.getHost());
			ub.updateColumnValue("webport", servervo.getWebport());
			ub.updateColumnValue("rtmpport1", servervo.getRtmpport1());
			ub.updateColumnValue("rtmpport2", servervo.getRtmpport2());
			ub.updateColumnValue("updatedate", servervo.getUpdatedate());
			// All rows with this servername are updated, and the return value is how many rows
			// changed. A return of 0 means no row has that name.
			ub.where().eq("servername", servervo.getServername());
			
			// The SQL text is logged before it runs.
			Log.i("Servervo update", ub.prepareStatementString());
			
			ret = dao.update(ub.prepare());
		} catch(Exception e) {
			throw e;
		}
		
		return ret;
	}
	
	/**
	 * 取回該server count值
	 * @param servername
	 * @param host
	 * @return
	 * @throws Exception
	 */
	public int getServercount(String servername, String host) throws Exception {
		try {
			Dao<Servervo, String> dao = DaoManager.createDao(connectionSource, Servervo.class);
			
			StringBuilder strBuld = new StringBuilder();
			List<String> args = new ArrayList<String>();
			strBuld.append("SELECT count(*) FROM server ");
			
			// With servername "a" and host null, the SQL is "SELECT count(*) FROM server  where
			// servername=?" with args ["a"]. With both null there is no where clause, so every row
			// is counted.
			if (servername != null || host != null) {
				strBuld.append(" where ");
			
				if (servername != null) {
					strBuld.append("servername=?");
					args.add(servername);
					
					if (host != null) {
						strBuld.append(" and host=?");
						args.add(host);
					}
				} else if (host != null) {
					strBuld.append(" host=?");
					args.add(host);
				}
			}
			// The args array always lines up in order with the ? marks added above.
			GenericRawResults<String[]> gr = dao.queryRaw(strBuld.toString(), args.toArray(new String[args.size()]));
			// count(*) returns one row with one column, which comes back as text and is turned
			// into an int.
			return StringUtil.StringToInt(gr.getFirstResult()[0]);
		}
		catch(Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
}
