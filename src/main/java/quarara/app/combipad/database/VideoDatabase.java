/*
 * Keeps one SQLite database of camera, email, network and recorded-video tables, with a counted
 * open/close pair and four generic write helpers. The inner helper builds all eight tables on
 * first use and brings an older schema up to version 7 by re-running CREATE and column-adding
 * steps that do nothing when already applied. Callers must call open() before insert, update,
 * delete or deleteAll, since those use the mDb field that open() sets, and should balance each
 * open() with one close().
 */
package quarara.app.combipad.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Enumeration;
import java.util.Hashtable;

public class VideoDatabase {
	private static final String DB_NAME = "video_db";
	/**
	 * Set by each open() call; nested opens share the connection the helper keeps, until close()
	 * brings the count back to zero.
	 */
	public SQLiteDatabase mDb;
	Context mContext=null;
	/**
	 * Number of open() calls not yet matched by close(); changed only inside the synchronized open
	 * and close.
	 */
	public int countopen=0;
	public DbHelper mDbHelper=null;
	/**
	 * Passed to the helper; when the stored database has a lower version, onUpgrade runs with
	 * newVersion equal to this value.
	 */
	private static final int DB_VERSION = 7;

	/**
	 * CAMERA_ID is the only autoincrement key among these tables; rows that omit the defaulted
	 * columns get those defaults, e.g. HTTP_PORT '80' and delAfter -2.
	 */
	private static final String CAMERA_CONFIG_TABLE_CREATE =  
		"CREATE TABLE IF NOT EXISTS [CAMERA_CONFIGURATION] ([CAMERA_ID]\tinteger PRIMARY KEY AUTOINCREMENT NOT NULL,"+
		"[ID_IMP]\tinteger NOT NULL,"+
		"[CAMERA_NAME]\tnvarchar(30) COLLATE NOCASE,"+
		"[CAMERA_MODEL]\tnvarchar(80) COLLATE NOCASE," +
		"[TipoConnessione]\tinteger NOT NULL DEFAULT 1,"+
		"[inCiclico]\tbit NOT NULL DEFAULT 0,"+
		"[Zona_ID]\tinteger NOT NULL DEFAULT 0,"+
		"[ZoneAssocEx]\tnvarchar(300) COLLATE NOCASE DEFAULT '0',"+
		"[bREC]\tbit,"+
		"[DurataRec]\tinteger DEFAULT 10,"+
		"[IP]\tnvarchar(100) COLLATE NOCASE," +
		"[CHANNEL_NO]\tinteger,"+
		"[URL_ID]\tinteger DEFAULT 1," +
		"[CONTROL_PORT]\tnvarchar(10) COLLATE NOCASE,"+
		"[STREAMING_PORT]\tnvarchar(10) COLLATE NOCASE,"+
		"[MULTICAST_PORT]\tnvarchar(10) COLLATE NOCASE,"+
		"[RTSP_PORT]\tnvarchar(10) COLLATE NOCASE,"+
		"[HTTP_PORT]\tnvarchar(10) COLLATE NOCASE DEFAULT '80',"+
		"[USERNAME]\tnvarchar(30) COLLATE NOCASE,"+
		"[PASSWORD]\tnvarchar(30) COLLATE NOCASE," +
		"[CONNECT_TIMEOUT]\tinteger," +
		"[R_INT1]\tinteger," +
		"[R_INT2]\tinteger," +
		"[R_INT3]\tinteger," +
		"[R_CHAR1]\tnvarchar(255) COLLATE NOCASE," +
		"[R_CHAR2]\tnvarchar(255) COLLATE NOCASE," +
		"[R_CHAR3]\tnvarchar(255) COLLATE NOCASE," +
		"[MAC]\tnvarchar(300) COLLATE NOCASE DEFAULT ':',"+
		"[delAfter]\tinteger NOT NULL DEFAULT -2,"+
		"[Sensibilita]\tinteger NOT NULL DEFAULT 0)";
	
	/**
	 * Keyed by ID_IMP alone, so a second insert with the same ID_IMP breaks the primary key
	 * instead of adding a row.
	 */
	private static final String EMAILSETTINGS_TABLE_CREATE=
			
			"CREATE TABLE IF NOT EXISTS [EmailSettings] ([ID_IMP]\tinteger NOT NULL,"+
			"[SMTP_Addr]\tnvarchar(50) NOT NULL COLLATE NOCASE," +
			"[SMTP_Port]\tinteger," +
			"[SMTP_User]\tnvarchar(50) COLLATE NOCASE," +
			"[SMTP_PSW]\tnvarchar(500) COLLATE NOCASE," +
			"[SMTP_SSL]\tbit," +
			"[SMTP_Mit]\tnvarchar(50) COLLATE NOCASE," +
			"[Destinatari]\tnvarchar(1000) NOT NULL COLLATE NOCASE,"+
			"[SMTP_SSL_2]\tinteger NOT NULL DEFAULT 0,"+
			"PRIMARY KEY ([ID_IMP]))";
	
	private static final String SMARTWEB_VIDEO_CONFIG_TABLE_CREATE = 
		"CREATE TABLE IF NOT EXISTS [SMARTWEB_VIDEO_CONFIGURATION] ([ID_IMP]\tinteger NOT NULL,"+
			"[name]\tnvarchar(30) COLLATE NOCASE," +
			"[MAC]\tnvarchar(30) COLLATE NOCASE," +
			"[modalita_type]\tinteger NOT NULL DEFAULT 1," +
			"[IP]\tnvarchar(30) COLLATE NOCASE," +
			"[HTTP]\tnvarchar(10) COLLATE NOCASE," +
			"[HTTPS]\tnvarchar(10) COLLATE NOCASE," +
			"[RTSP]\tnvarchar(10) COLLATE NOCASE," +
			"[USERNAME]\tnvarchar(30) COLLATE NOCASE," +
			"[PASSWORD]\tnvarchar(30) COLLATE NOCASE," +
			"[GATEWAY]\tnvarchar(30) COLLATE NOCASE," +
			"[MASK]\tnvarchar(30) COLLATE NOCASE," +
			"[DNS1]\tnvarchar(30) COLLATE NOCASE," +
			"[DNS2]\tnvarchar(30) COLLATE NOCASE," +
			
			"[IPC]\tnvarchar(30) COLLATE NOCASE," +
			"[PORTC]\tnvarchar(10) COLLATE NOCASE," +
			
			"[lingua]\tinteger NOT NULL DEFAULT 0," +
			
			"[PORTAPP] nvarchar(10) COLLATE NOCASE,"+
			"[PORTTCP] nvarchar(10) COLLATE NOCASE,"+

			"PRIMARY KEY ([ID_IMP]))";
	

	//CAMSTRINGHE
	
	private static final String CAMSTRINGHE_TABLE_CREATE ="CREATE TABLE IF NOT EXISTS [CamStringhe] ([URL_ID]\tinteger NOT NULL,"+
			"[Abilitato]\tbit NOT NULL DEFAULT 1," +
			"[Nome]\tnvarchar(30) COLLATE NOCASE UNIQUE," +
			"[URL_VIDEO]\tnvarchar(255) COLLATE NOCASE," +
			"[Canali]\tinteger NOT NULL DEFAULT 1," +
			"[R_INT1]\tinteger," +
			"[R_CHAR1]\tnvarchar(255) COLLATE NOCASE,"+
			"PRIMARY KEY ([URL_ID]))";

	
	
	
	private static final String TIMEINTERNETSMART_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS [TimeInternetSmart] ([ID_IMP]\tinteger NOT NULL," +
			"[enable]\tbit," +
			"[fuseid]\tinteger," +
			"[solaren]\tbit," +
			"PRIMARY KEY ([ID_IMP]))";
			
	
	
	private static final String DDNSSMART_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS [DDNSSmart] ([ID_IMP]\tinteger NOT NULL," +
			"[User]\tnvarchar(50) COLLATE NOCASE," +
			"[PSW]\tnvarchar(50) COLLATE NOCASE," +
			"[HOST]\tnvarchar(500) COLLATE NOCASE,"+
			"[type]\tinteger,"+
			"PRIMARY KEY ([ID_IMP]))";
	
	
	/**
	 * Keyed by ID_EMAIL rather than ID_IMP, so one ID_IMP can own several rows here.
	 */
	private static final String EMAILBIT_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS [EmailBit] ([ID_IMP]\tinteger NOT NULL," +
			"[Dest]\tnvarchar(255) NOT NULL COLLATE NOCASE,"+
			"[ID_EMAIL]\tinteger NOT NULL,"+
			"[ALLBIT]\tinteger NOT NULL,"+
			"[RIPBIT] integer NOT NULL,"+
			"PRIMARY KEY ([ID_EMAIL]))";
	
	
	
	// Tabella dei video VALL
	private static final String VALL_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS [VALL] ([ID]\tinteger PRIMARY KEY AUTOINCREMENT NOT NULL," +
			"[ID_IMP]\tinteger NOT NULL," +
			"[CAM_NAME]\tnvarchar(30) COLLATE NOCASE," +
			"[FILELOC]\tnvarchar(100) COLLATE NOCASE," +
			"[EVENT_ID]\tnvarchar(100) COLLATE NOCASE," +
			"[START_TIME]\tnvarchar(30) COLLATE NOCASE," +
			"[END_TIME]\tnvarchar(30) COLLATE NOCASE," +
			"[CREATE_TIME]\tnvarchar(30) COLLATE NOCASE" +
	")";
	
	
	private class DbHelper extends SQLiteOpenHelper {
		public DbHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
			
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only when no database exists yet and builds all eight tables at the current
			// schema; onUpgrade is not called in that case, so each CREATE here must already hold
			// every column the upgrade steps add.
			db.execSQL(CAMERA_CONFIG_TABLE_CREATE);
			
			db.execSQL(SMARTWEB_VIDEO_CONFIG_TABLE_CREATE);
			db.execSQL(EMAILSETTINGS_TABLE_CREATE);
			db.execSQL(EMAILBIT_TABLE_CREATE);
			db.execSQL(CAMSTRINGHE_TABLE_CREATE);
			db.execSQL(TIMEINTERNETSMART_TABLE_CREATE);	
			db.execSQL(DDNSSMART_TABLE_CREATE);			
			db.execSQL(VALL_TABLE_CREATE);
		}
		
		// Controllo se il campo è presente
		private boolean doesColumnExistInTable(SQLiteDatabase db, String tableName, String columnToCheck) {
			// LIMIT 0 returns no rows but the cursor still reports the table's column names, so
			// getColumnIndex gives -1 only when the column is absent; the finally block closes the
			// cursor even if the lookup throws.
			Cursor cursor = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null);
			try {
				return cursor.getColumnIndex(columnToCheck) != -1;
			} finally {
				cursor.close();
			}
			
		}
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Each block tests only newVersion, which is DB_VERSION, so every block runs on any
			// upgrade whatever oldVersion is; e.g. going from 5 to 7 re-runs the version 2 and 3
			// statements, which IF NOT EXISTS and the column checks turn into no-ops.
			if (newVersion >= 2)
			{
				db.execSQL(SMARTWEB_VIDEO_CONFIG_TABLE_CREATE);
				db.execSQL(EMAILSETTINGS_TABLE_CREATE);
			}
			// Adds PORTAPP and PORTTCP to an older SMARTWEB table that lacks them; a table made by
			// the CREATE statement already has them.
			if (newVersion >= 3)
			{
				db.execSQL(EMAILBIT_TABLE_CREATE);
				if (!doesColumnExistInTable(db, "SMARTWEB_VIDEO_CONFIGURATION", "PORTAPP"))
					db.execSQL("ALTER TABLE SMARTWEB_VIDEO_CONFIGURATION ADD COLUMN PORTAPP nvarchar(10) COLLATE NOCASE");
				if (!doesColumnExistInTable(db, "SMARTWEB_VIDEO_CONFIGURATION", "PORTTCP"))
					db.execSQL("ALTER TABLE SMARTWEB_VIDEO_CONFIGURATION ADD COLUMN PORTTCP nvarchar(10) COLLATE NOCASE");
			}
			
			if (newVersion >= 4)
			{
				// Runs on any upgrade to 4 or later, so EmailBit exists after it.
				db.execSQL(EMAILBIT_TABLE_CREATE);
			}
			
			if (newVersion >= 6)
			{
				// Creates the two tables that the version 6 schema needs, leaving any existing
				// copies untouched.
				db.execSQL(TIMEINTERNETSMART_TABLE_CREATE);	
				db.execSQL(DDNSSMART_TABLE_CREATE);
			}
			
			if (newVersion >= 7)
			{
				// creo il campo SMTP aggiuntivo se mancante
				if (!doesColumnExistInTable(db, "EmailSettings", "SMTP_SSL_2"))
				{
					// SQLite accepts adding a NOT NULL column only with a non-null default;
					// DEFAULT 0 also fills the new column in rows already present.
					db.execSQL("ALTER TABLE EmailSettings ADD COLUMN SMTP_SSL_2 integer NOT NULL DEFAULT 0");
				}
			}
			
		}

	}
	
	/**
	 * Only builds the helper; the database is not opened, created or upgraded until the first
	 * open().
	 */
	public VideoDatabase(Context context) {
		mContext = context;
		mDbHelper = new DbHelper(context, DB_NAME, null, DB_VERSION);
	}
	
	//------------------------------------------open/close---------------------------------------------
	   public synchronized void open(){
		   // getWritableDatabase creates or upgrades the schema on its first call and afterwards
		   // returns the same open connection, so nested opens share one mDb.
		   mDb = mDbHelper.getWritableDatabase();
		   countopen++;
	   }
	   
	   /**
	    * Closes the connection only when the last outstanding open() is matched; e.g. open, open,
	    * close leaves the count at 1 and mDb still usable.
	    */
	   public synchronized void close(){
		   countopen--;
		   if (countopen==0)
			   mDb.close();
	   }
	
	
	   //--------------------------manipulation--------------------------------------------------------------------
	  public void insert(String tablename, Hashtable<String,String> values){
		  // Every value is stored as text, since the map holds only strings, and Hashtable allows
		  // no null keys or values, so no column can be set to NULL through this method; the new
		  // row id is not passed back.
		  ContentValues cv=new ContentValues();
		  Enumeration<String> keys = values.keys();
		  String key=null;
		  while (keys.hasMoreElements()){
			  key= keys.nextElement();
			  cv.put(key, values.get(key));
		  }
		  mDb.insert(tablename, null,cv);  
	   }
	   
	   public void update(String tablename, String fieldkey, String identkey,Hashtable<String,Object> values){
			  ContentValues cv=new ContentValues();
			  Enumeration<String> keys = values.keys();
			  String key=null;
			  while (keys.hasMoreElements()){
				  key= keys.nextElement();
				  // Each value is cast to its boxed type so ContentValues stores it with that
				  // type; anything else reaches the String cast, so values must be one of these
				  // types or a String.
				  if (values.get(key) instanceof Integer)
					  cv.put(key, (Integer) values.get(key));
				  else if (values.get(key) instanceof Boolean)
					  cv.put(key, (Boolean) values.get(key));
				  else if (values.get(key) instanceof Byte)
					  cv.put(key, (Byte) values.get(key));
				  else if (values.get(key) instanceof Long)
					  cv.put(key, (Long) values.get(key));
				  else if (values.get(key) instanceof Short)
					  cv.put(key, (Short) values.get(key));
				  else if (values.get(key) instanceof Float)
					  cv.put(key, (Float) values.get(key));
				  else
					  cv.put(key, (String) values.get(key));
			  }
			  // identkey goes into the clause as literal SQL with no bound arguments, so a text
			  // key must arrive already quoted; e.g. fieldkey CAMERA_ID and identkey 5 give
			  // CAMERA_ID = 5.
			  String whereclause=fieldkey + " = " + identkey;
			  mDb.update(tablename, cv, whereclause, null);  
		   }
	   
	   /**
	    * fieldkeys and identkey pair up by position, each value bound to the matching ?
	    * placeholder, so both arrays must have the same length.
	    */
	   public void delete(String tablename, String[] fieldkeys, String[] identkey)
		{
			// With an empty fieldkeys array the clause stays empty, so SQLiteDatabase.delete adds
			// no WHERE and removes every row.
			String whereclause="";
			for (int i=0;i<fieldkeys.length;i++)
			{
				String s=fieldkeys[i];
				whereclause = whereclause + (i==0 ? "" : " AND ") + s +"=?";
				//esempio di whereclause=ID_IMP=? AND Zona=?
			}
			mDb.delete(tablename, whereclause, identkey);
		}
		/**
		 * Cancella tutte le righe di una tabella
		 * @param tablename Nome della tabella
		 * @return numero di righe cancellate
		 */
		public int deleteAll(String tablename){
			// A null where clause deletes every row of the table.
			return mDb.delete(tablename, null, null);
		}
	   
}
