package tw.com.weltavo.kokome.android.tools;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The database is a prebuilt file copied from assets to the helper's database path and opened directly, so
 * onCreate and onUpgrade do nothing.
 */
public class DBHelper extends OrmLiteSqliteOpenHelper {

	private static final int DATABASE_VERSION = 1;
	private static final String DB_NAME = "kokome.sqlite";

	private static String DB_PATH; // 手機資料庫路徑, where the helper itself keeps kokome.sqlite

	private SQLiteDatabase mDatabase;
	private Context mContext;

	public DBHelper(Context context) {
		super(context, DB_NAME, null, DATABASE_VERSION);
		this.mContext = context;
		DB_PATH = context.getDatabasePath(DB_NAME).getParent() + "/";
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource,
			int oldVersion, int newVersion) {

	}

	/**
	 * Creates a empty database on the system and rewrites it with your own
	 * database.
	 * */
	public void createDatabase() throws IOException {

		// createDatabase must run before openDatabase on a fresh install, or the file at DB_PATH
		// does not exist.
		boolean dbExist = checkDataBase();

		if (!dbExist) {
			// Opening through the helper creates the database file and its directory before the
			// copy overwrites it.
			SQLiteDatabase sqlitedb = getReadableDatabase();
			try {
				copyDatabase();

			} catch (IOException e) {
				// A failed copy leaves no file behind, so the next launch copies again. The failure
				// becomes an Error, so it bypasses callers that catch IOException.
				new File(DB_PATH + DB_NAME).delete();
				throw new Error("Error copying database");
			} finally {
				try {
					if (sqlitedb != null) {
						sqlitedb.close();
					}

				} catch (Exception sqle) {
				}
			}
		}
	}

	/**
	 * Check if the database already exist to avoid re-copying the file each time
	 * you open the application.
	 * 
	 * @return true if it exists, false if it doesn't
	 */
	private boolean checkDataBase() {
		// The file's existence alone decides. A failed copy deletes its file, but one cut off by
		// the app being killed still counts as present.
		String mPath = DB_PATH + DB_NAME;
		File dbfile = new File(mPath);

		return dbfile.exists();
	}

	/**
	 * Copies your sqlitedb from your local assets-folder to the just created
	 * empty sqlitedb in the system folder, from where it can be accessed and
	 * handled. This is done by transfering bytestream.
	 */
	private void copyDatabase() throws IOException {

		// Open your local sqlitedb as the input stream
		InputStream mInput = mContext.getAssets().open(DB_NAME);

		// Path to the just created empty sqlitedb
		String outFileName = DB_PATH + DB_NAME;

		// Open the empty sqlitedb as the output stream
		OutputStream mOutput = new FileOutputStream(outFileName);

		// transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[1024];
		int length;

		try {
			// read returns -1 at end of stream, and the loop also stops on 0.
			while ((length = mInput.read(buffer)) > 0) {
				mOutput.write(buffer, 0, length);
			}
			mOutput.flush();
		} finally {
			// Close the streams, also when the copy fails
			mOutput.close();
			mInput.close();
		}
	}

	public SQLiteDatabase openDatabase() throws SQLException {
		String mPath = DB_PATH + DB_NAME;
		// Throws if the file was never copied.
		mDatabase = SQLiteDatabase.openDatabase(mPath, null, SQLiteDatabase.OPEN_READWRITE);
		return mDatabase;
	}

	@Override
	public synchronized void close() {

		// Closes the directly opened database, then the helper's own.
		if (mDatabase != null)
			mDatabase.close();

		super.close();

	}

}
