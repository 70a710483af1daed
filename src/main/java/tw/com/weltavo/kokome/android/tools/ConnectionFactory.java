/*
 * Lazily builds one ORMLite connection source over the SQLite file that DBHelper opens read-write,
 * then hands that same source back on every later call.
 */
package tw.com.weltavo.kokome.android.tools;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.support.ConnectionSource;

public class ConnectionFactory {

	private Context context;
	/**
	 * Static, so every factory shares the first source built, and once it exists the Context of
	 * later factories goes unused.
	 */
	private static ConnectionSource connectionSource;

	public ConnectionFactory(Context context) {
		this.context = context;
	}

	public ConnectionSource getConnectionSource() {
		if (connectionSource == null) {
			DBHelper dbHelper = new DBHelper(this.context);
			SQLiteDatabase sqliteDatabase = dbHelper.openDatabase();
			connectionSource = new AndroidConnectionSource(sqliteDatabase);
		}
		return connectionSource;
	}

}
