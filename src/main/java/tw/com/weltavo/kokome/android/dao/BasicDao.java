package tw.com.weltavo.kokome.android.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public abstract class BasicDao {
	protected ConnectionSource connectionSource;
	
	/**
	 * 設定Sqlite connection source
	 * @param cs
	 */
	public BasicDao(ConnectionSource cs) {
		this.connectionSource = cs;
	}
	
	/**
	 * 把傳入的List內容存回DB
	 * @param <E>
	 * @param list
	 * @param vo
	 * @throws Exception
	 */
	public <E> void saveList(List<E> list, Class<E> vo) throws Exception {
		try {
			Dao<E, String> dao = DaoManager.createDao(connectionSource, vo);
			for(E e : list) {
				dao.create(e);
			}
		} catch(SQLException ex) {
			throw ex;
		}
	}
	
	/**
	 * 把傳入的class內容存回DB
	 * @param <E>
	 * @param entry
	 * @param vo
	 * @throws Exception
	 */
	public <E> void save(E entry, Class<E> vo) throws Exception {
		try {
			Dao<E, String> dao = DaoManager.createDao(connectionSource, vo);
			dao.create(entry);
		} catch(SQLException ex) {
			throw ex;
		}
	}
}
