/*
 * Reads, updates and deletes rows of the sipuser table through ORMLite for the Sipuservo type. A
 * contact is picked by its sipuuid together with its servername, so the same sipuuid may sit under
 * more than one server. Each method makes its own Dao from the shared connection source and passes
 * SQL failures on to the caller.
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

import java.util.List;

import tw.com.weltavo.kokome.android.data.orm.Sipuservo;

public class SipuservoDao extends BasicDao{
	public SipuservoDao(ConnectionSource cs) {
		super(cs);
	}

	/**
	 * 刪除sipuser中指定servername的資料
	 * @param servername
	 * @throws Exception
	 */
	public void deleteSipuservoFromServername(String servername) throws Exception {
		try {
			Dao<Sipuservo, String> dao = DaoManager.createDao(connectionSource, Sipuservo.class);
			// Removes every contact stored for one server, whatever their sipuuid.
			dao.updateRaw("DELETE FROM sipuser WHERE servername = ?", servername);
		} catch(Exception e) {
			throw e;
		}
	}
	
	/**
	 * 刪除特定server下特定的sipuservo
	 * @param sipuuid
	 * @param servername
	 * @throws Exception
	 */
	public void deleteSipuservo(String sipuuid, String servername) throws Exception {
		try {
			Dao<Sipuservo, String> dao = DaoManager.createDao(connectionSource, Sipuservo.class);
			// Only rows matching both sipuuid and servername are removed.
			dao.updateRaw("DELETE FROM sipuser WHERE sipuuid = ? and servername = ?", sipuuid, servername);
		} catch(Exception e) {
			throw e;
		}
	}
	
	/**
	 * 更新sipuservo資料
	 * @param sipuservo
	 * @return
	 * @throws Exception
	 */
	public int updateSipuservo(Sipuservo sipuservo) throws Exception {
		int ret = 0;
		
		try {
			Dao<Sipuservo, String> dao = DaoManager.createDao(connectionSource, Sipuservo.class);
			UpdateBuilder<Sipuservo, String> ub = dao.updateBuilder();
			// sipuuid is set to the same value used in the where clause, so in effect it stays
			// unchanged. servername is not among the updated columns.
			ub.updateColumnValue("sipuuid", sipuservo.getSipuuid());
			ub.updateColumnValue("sipname", sipuservo.getSipname());
			ub.updateColumnValue("sipphone", sipuservo.getSipphone());
			ub.updateColumnValue("hasext", sipuservo.getHasext());
			ub.updateColumnValue("themename", sipuservo.getThemename());
			ub.updateColumnValue("themehref", sipuservo.getThemehref());
			ub.updateColumnValue("themecaption", sipuservo.getThemecaption());
			ub.updateColumnValue("themeimage", sipuservo.getThemeimage());
			// Both keys must match, so a contact under another server is left as it is. The return
			// value is the number of rows changed, and 0 means there was no match.
			ub.where().eq("sipuuid", sipuservo.getSipuuid()).and().eq("servername", sipuservo.getServername());
			
			Log.i("Sipuser update", ub.prepareStatementString());
			ret = dao.update(ub.prepare());
		} catch(Exception e) {
			throw e;
		}
		
		return ret;
	}
	
	/**
	 * 取得所有sipuser資料, 依sipname排序
	 * @return
	 * @throws Exception
	 */
	public List<String[]> getSipuserData() throws Exception {
		List<String[]> result = null;
		
		try {
			Dao<Sipuservo, String> dao = DaoManager.createDao(connectionSource, Sipuservo.class);

			StringBuilder sqlstr = new StringBuilder();
			// The rows come from every server together, ordered by sipname only.
			sqlstr.append("SELECT ").append("su.*").append("FROM sipuser su ").append("ORDER BY su.sipname");
			GenericRawResults<String[]> gr = dao.queryRaw(sqlstr.toString());
			// Each row comes back as raw strings in the table's column order, not as Sipuservo
			// objects.
			result = gr.getResults();
		}
		catch(Exception e) {
			e.printStackTrace();
			throw e;
		}
		
		return result;
	}
	
	/**
	 * 取得在DB中的特定使用者資料
	 * @param sipuuid
	 * @param servername
	 * @return
	 * @throws Exception
	 */
	public Sipuservo getSipuservo(String sipuuid, String servername) throws Exception {
		try {
			Dao<Sipuservo, String> dao = DaoManager.createDao(connectionSource, Sipuservo.class);
			QueryBuilder<Sipuservo, String> qb = dao.queryBuilder();
			// Both keys are needed to find one contact, because sipuuid alone may match rows under
			// several servers.
			qb.where().eq("sipuuid", sipuuid).and().eq("servername", servername);
			PreparedQuery<Sipuservo> pb = qb.prepare();
			List<Sipuservo> result = dao.query(pb);
			// When there is no match, the method returns null, and when there are several it takes
			// the first.
			return result.isEmpty() ? null : result.get(0);
		} catch(Exception e) {
			throw e;
		}
	}
}
