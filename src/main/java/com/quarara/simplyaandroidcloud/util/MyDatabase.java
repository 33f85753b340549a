/*
 * Wraps one SQLite database for the app. DbHelper creates five tables on first open and, at
 * version 2, adds the door_check column to Impostazioni when it is missing. Callers build the
 * wrapper, call open() to put a writable handle in mDb, then use the insert, update, delete and
 * fetch methods, and finally call close(). Rows of notifiche, comandi_rapidi, scenari_rapidi and
 * imp_tecn are grouped by id_imp, while Impostazioni rows are keyed by ID. The filtering methods
 * build their where clause by joining a key onto a column name.
 */
package com.quarara.simplyaandroidcloud.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Holds one helper and, after open(), one database handle. Every method except the constructor and
 * close() uses mDb directly, so calling them before open() throws a NullPointerException.
 */
public class MyDatabase  {



    // database
	SQLiteDatabase mDb;
    Context mContext;
    /**
     * Building the helper does no disk work; the file is opened or created only when open() asks
     * for it.
     */
    DbHelper mDbHelper;

    private static final String DB_NAME = "simplya_db";
    /**
     * When this number is above the version stored in an existing file, the helper calls onUpgrade
     * on open; version 2 is the step that adds door_check.
     */
    private static final int DB_VERSION = 2;

    public MyDatabase(Context context) {
        mContext = context;
        // A null factory makes the helper use the default cursor class.
        mDbHelper = new DbHelper(context, DB_NAME, null, DB_VERSION);
    }

	// database columns names

    static class notificheMetaData {
        /**
         * These names must match the columns in NOTIFICHE_TABLE_CREATE; fetchNotifiche sorts on
         * DATA.
         */
        static final String NOTIFICHE_TABLE = "notifiche";
        static final String ID = "_id";
        static final String ID_IMP = "id_imp";
        static final String DATA = "data";
        static final String EVENTO = "evento";
    }

    /**
     * Scenari and comandi tables share one shape, and their _id is not a primary key in the create
     * statements, so _id alone does not identify a row.
     */
    static class ScenariRapidiMetaData {
        static final String SCENARI_RAPIDI_TABLE = "scenari_rapidi";
        static final String ID = "_id";
        static final String ID_IMP = "id_imp";
        static final String TITLE = "title";
    }

    static class ComandiRapidiMetaData {
        static final String COMANDI_RAPIDI_TABLE = "comandi_rapidi";
        static final String ID = "_id";
        static final String ID_IMP = "id_imp";
        static final String TITLE = "title";

    }

    /**
     * These names must match IMP_TECN_TABLE_CREATE. Modalita and Background keep their capitals,
     * which still works because SQLite matches column names without regard to case.
     */
    static class ImpTecnMetaData {
        static final String IMP_TECN_TABLE = "imp_tecn";
        static final String ID = "_id";
        static final String ID_IMP = "id_imp";
        static final String TIT_STAY = "tit_stay";
        static final String ICO_STAY = "ico_stay";
        static final String IND_STAY = "ind_stay";
        static final String TIT_AWAY = "tit_away";
        static final String ICO_AWAY = "ico_away";
        static final String IND_AWAY = "ind_away";
        static final String DDNS = "ddns";
        static final String SNCentrale = "sn_centrale";
        static final String PORTCentrale = "port_centrale";
        static final String LABEL_IMP = "label_imp";
        static final String PSW_CLOUD = "psw_cloud";
        static final String US_CLOUD = "us_cloud";
        static final String IS_PREMIUM_CLOUD = "is_premium_cloud";
        static final String IPRecordia = "ip_recordia";
        static final String PortRecordia = "porta_recordia";
        static final String ID_TOKEN = "id_token";
        static final String Modalita = "Modalita";
        static final String Background = "Background";

    }


	public void open() {
		// The first call creates the file and runs onCreate, or runs onUpgrade on an older file.
		// Cursors from every later query come from this handle.
		mDb = mDbHelper.getWritableDatabase();
	}

	// insert a notification into the database
	public void insertNotifica(int idImp, String data, String evento) {

		ContentValues initialValues = new ContentValues();
		initialValues.put(notificheMetaData.ID_IMP, idImp);
		initialValues.put(notificheMetaData.DATA, data);
		initialValues.put(notificheMetaData.EVENTO, evento);
		// _id is left out because the table assigns it by autoincrement. insert returns the new
		// row id, or -1 on failure, and that value is discarded here.
		mDb.insert(notificheMetaData.NOTIFICHE_TABLE, null, initialValues);
	}

    // insert a tech into the database
    public void insertImpTecn(int idImp, int id, String label_imp, String ddns,int modalita, String sn_centrale, String port_centrale,
                              String ip_recordia, String tit_stay, int ico_stay, int ind_stay, String tit_away,
                              int ico_away,int ind_away,String port_recordia,int back,String us_cloud,String psw_cloud) {

        ContentValues initialValues = new ContentValues();
        // The caller supplies _id, which is the primary key. A second insert with the same id
        // fails, returns -1, and leaves the existing row unchanged. Note that idImp comes before
        // id in the parameter list.
        initialValues.put(ImpTecnMetaData.ID, id);
        initialValues.put(ImpTecnMetaData.ID_IMP, idImp);
        initialValues.put(ImpTecnMetaData.LABEL_IMP, label_imp);
        initialValues.put(ImpTecnMetaData.DDNS, ddns);
        initialValues.put(ImpTecnMetaData.Modalita, modalita);
        initialValues.put(ImpTecnMetaData.SNCentrale, sn_centrale);
        initialValues.put(ImpTecnMetaData.PORTCentrale, port_centrale);
        initialValues.put(ImpTecnMetaData.IPRecordia, ip_recordia);
        initialValues.put(ImpTecnMetaData.TIT_STAY, tit_stay);
        initialValues.put(ImpTecnMetaData.ICO_STAY, ico_stay);
        initialValues.put(ImpTecnMetaData.IND_STAY, ind_stay);
        initialValues.put(ImpTecnMetaData.TIT_AWAY, tit_away);
        initialValues.put(ImpTecnMetaData.ICO_AWAY, ico_away);
        initialValues.put(ImpTecnMetaData.IND_AWAY, ind_away);
        initialValues.put(ImpTecnMetaData.PortRecordia, port_recordia);
        initialValues.put(ImpTecnMetaData.Background, back);
        // id_token starts empty and is later set by updateImpCentraleSubPort. is_premium_cloud is
        // declared NOT NULL, so it must receive a value here and starts at 0.
        initialValues.put(ImpTecnMetaData.ID_TOKEN, "");
        initialValues.put(ImpTecnMetaData.US_CLOUD, us_cloud);
        initialValues.put(ImpTecnMetaData.PSW_CLOUD, psw_cloud);
        initialValues.put(ImpTecnMetaData.IS_PREMIUM_CLOUD, 0);
        mDb.insert(ImpTecnMetaData.IMP_TECN_TABLE, null, initialValues);
    }

	// insert a comando rapido into the database
	public void insertComandiRapidi(int idImp, int id, String title) {

		ContentValues initialValues = new ContentValues();
		initialValues.put(ComandiRapidiMetaData.ID, id);
		initialValues.put(ComandiRapidiMetaData.ID_IMP, idImp);
		initialValues.put(ComandiRapidiMetaData.TITLE, title);
		mDb.insert(ComandiRapidiMetaData.COMANDI_RAPIDI_TABLE, null, initialValues);
	}

	// delete all comandi rapidi of an impianto from the database
	public void cancellaComandiRapidi(int idImp) {

		// For idImp 7 the clause reads "id_imp = 7". It removes every matching row and does
		// nothing if none match.
		String whereClause = ComandiRapidiMetaData.ID_IMP + " = " + idImp;
		mDb.delete(ComandiRapidiMetaData.COMANDI_RAPIDI_TABLE, whereClause, null);
	}

	// insert a scenario rapido into the database
	public void insertScenariRapidi(int idImp, int id, String title) {

		ContentValues initialValues = new ContentValues();
		initialValues.put(ScenariRapidiMetaData.ID, id);
		initialValues.put(ScenariRapidiMetaData.ID_IMP, idImp);
		initialValues.put(ScenariRapidiMetaData.TITLE, title);
		// With no unique constraint, inserting the same id and idImp twice stores two rows.
		// Clearing with cancellaScenariRapidi first avoids piling up copies.
		mDb.insert(ScenariRapidiMetaData.SCENARI_RAPIDI_TABLE, null, initialValues);
	}

	// delete all scenari rapidi of an impianto from the database
	public void cancellaScenariRapidi(int idImp) {

		String whereClause = ScenariRapidiMetaData.ID_IMP + " = " + idImp;
		mDb.delete(ScenariRapidiMetaData.SCENARI_RAPIDI_TABLE, whereClause, null);
	}

	// return a cursor to the notifications of an impianto, newest first
	public Cursor fetchNotifiche(int idImp) {
		String whereClause = notificheMetaData.ID_IMP + " = " + idImp;
		// DATA is text with NOCASE collation, so DESC compares strings. For example "9" comes
		// before "10", and the order follows time only if the stored format sorts that way.
		return mDb.query(notificheMetaData.NOTIFICHE_TABLE, null, whereClause,
				null, null, null,
                notificheMetaData.DATA + " DESC");
	}

	// delete all notifications of an impianto from the database
	public void deleteNotifiche(int idImp) {

		String whereClause = notificheMetaData.ID_IMP + " = " + idImp;
		mDb.delete(notificheMetaData.NOTIFICHE_TABLE, whereClause, null);
	}

    // delete a tech from the database
    public void deleteImp_Tech(int idImp) {

        // Only _id is unique in imp_tecn, so this removes every row that shares the given id_imp.
        String whereClause = ImpTecnMetaData.ID_IMP + " = " + idImp;
        mDb.delete(ImpTecnMetaData.IMP_TECN_TABLE, whereClause, null);
    }

    // return a cursor to all rows in the table
    public Cursor fetchImpTecn() {

        // With no ORDER BY, SQLite returns all columns of every row in no guaranteed order.
        return mDb.query(ImpTecnMetaData.IMP_TECN_TABLE, null, null,
                null, null, null, null);
    }

    // return a cursor to a tech
    public Cursor getImpTecn(int id) {

        // The filter is on id_imp, not _id, despite the parameter name. For id 4 the clause is
        // "id_imp =4".
        return mDb.query(ImpTecnMetaData.IMP_TECN_TABLE,
                 null, ImpTecnMetaData.ID_IMP +" =" + id,
                null, null, null, null);
    }

    // update a impianto tecn into db
    public void updateImpCentrale(int idImp, String SNName2, String SNCentr, String ddns, String userName, String Psw) {

        String whereClause = ImpTecnMetaData.ID_IMP + " = " + idImp;

        ContentValues values = new ContentValues();
        // SNName2 goes into sn_centrale and SNCentr into port_centrale. Columns not put here keep
        // their stored values.
        values.put(ImpTecnMetaData.SNCentrale, SNName2);
        values.put(ImpTecnMetaData.PORTCentrale, SNCentr);
        values.put(ImpTecnMetaData.US_CLOUD, userName);
        values.put(ImpTecnMetaData.PSW_CLOUD, Psw);
        values.put(ImpTecnMetaData.DDNS, ddns);

        mDb.update(ImpTecnMetaData.IMP_TECN_TABLE, values, whereClause, null);
    }

    // update a impianto tecn into db
    public void updateImpCentraleSubPort(int idImp, String cod1) {

        String whereClause = ImpTecnMetaData.ID_IMP + " = " + idImp;

        ContentValues values = new ContentValues();
        // cod1 is written into the id_token column; nothing else in the row changes.
        values.put(ImpTecnMetaData.ID_TOKEN, cod1);

        mDb.update(ImpTecnMetaData.IMP_TECN_TABLE, values, whereClause, null);
    }

    // update a impianto tecn into db
    public void updateImpCentraleBack(int idImp, int in) {

        String whereClause = ImpTecnMetaData.ID_IMP + " = " + idImp;

        ContentValues values = new ContentValues();
        // Background is NOT NULL in the schema, and an int argument can never be null.
        values.put(ImpTecnMetaData.Background, in);

        mDb.update(ImpTecnMetaData.IMP_TECN_TABLE, values, whereClause, null);
    }

    // update a impianto tecn into db
    public void updateImpCentraleLbl(int idImp, String us, String pass, String label,int premium) {

        String whereClause = ImpTecnMetaData.ID_IMP + " = " + idImp;

        ContentValues values = new ContentValues();
        values.put(ImpTecnMetaData.US_CLOUD, us);
        values.put(ImpTecnMetaData.PSW_CLOUD, pass);
        values.put(ImpTecnMetaData.LABEL_IMP, label);
        // premium is stored as an integer flag. insertImpTecn sets it to 0 at first, and
        // updateImpCentralePrm can also change it.
        values.put(ImpTecnMetaData.IS_PREMIUM_CLOUD, premium);

        mDb.update(ImpTecnMetaData.IMP_TECN_TABLE, values, whereClause, null);
    }

    // update a impianto tecn into db
    public void updateImpCentralePrm(int idImp, int premium) {

        String whereClause = ImpTecnMetaData.ID_IMP + " = " + idImp;

        ContentValues values = new ContentValues();
        values.put(ImpTecnMetaData.IS_PREMIUM_CLOUD, premium);

        mDb.update(ImpTecnMetaData.IMP_TECN_TABLE, values, whereClause, null);
    }

    // update a impianto tecn into db
    public void updateImpRecordia(int idImp, String ip_recordia,String porta_recordia,int Modalita) {

        String whereClause = ImpTecnMetaData.ID_IMP + " = " + idImp;

        ContentValues values = new ContentValues();
        values.put(ImpTecnMetaData.IPRecordia, ip_recordia);
        values.put(ImpTecnMetaData.PortRecordia, porta_recordia);
        // Modalita and both recordia columns change together. Every row with this id_imp is
        // updated.
        values.put(ImpTecnMetaData.Modalita, Modalita);

        mDb.update(ImpTecnMetaData.IMP_TECN_TABLE, values, whereClause, null);
    }

    // update a impianto tecn into db
    public void updateImpProgStay(int idImp,String tit_stay,int ico_stay,int ind_stay) {

        String whereClause = ImpTecnMetaData.ID_IMP + " = " + idImp;

        ContentValues values = new ContentValues();
        values.put(ImpTecnMetaData.TIT_STAY, tit_stay);
        values.put(ImpTecnMetaData.ICO_STAY, ico_stay);
        // Only the three stay columns change; the away set is handled by updateImpProgAway.
        values.put(ImpTecnMetaData.IND_STAY, ind_stay);

        mDb.update(ImpTecnMetaData.IMP_TECN_TABLE, values, whereClause, null);
    }

    // update a impianto tecn into db
    public void updateImpProgAway(int idImp,String tit_away,int ico_away,int ind_away) {

        String whereClause = ImpTecnMetaData.ID_IMP + " = " + idImp;

        ContentValues values = new ContentValues();
        values.put(ImpTecnMetaData.TIT_AWAY, tit_away);
        values.put(ImpTecnMetaData.ICO_AWAY, ico_away);
        values.put(ImpTecnMetaData.IND_AWAY, ind_away);

        mDb.update(ImpTecnMetaData.IMP_TECN_TABLE, values, whereClause, null);
    }

    // return a cursor to the comandi rapidi of an impianto
    public Cursor fetchComandiRapidi(int idImp) {
        // Rows come back in no guaranteed order, because no ORDER BY is given.
        String whereClause = ComandiRapidiMetaData.ID_IMP + " = " + idImp;

        return mDb.query(ComandiRapidiMetaData.COMANDI_RAPIDI_TABLE, null,
                whereClause, null, null, null, null);
    }

    // return a cursor to a record
    public Cursor getComandiRapidi(int comandi_rapidi_id) {

        // This filters by _id alone. Since _id is not unique in comandi_rapidi, the cursor can
        // hold rows from several id_imp values.
        return mDb.query(ComandiRapidiMetaData.COMANDI_RAPIDI_TABLE, null,
                ComandiRapidiMetaData.ID + " = " + Integer.toString(comandi_rapidi_id),
                null, null, null, null);
    }

    // return a cursor to the scenari rapidi of an impianto
    public Cursor fetchScenariRapidi(int idImp) {
        String whereClause = ScenariRapidiMetaData.ID_IMP + " = " + idImp;

        return mDb.query(ScenariRapidiMetaData.SCENARI_RAPIDI_TABLE, null,
                whereClause, null, null, null, null);
    }



    public Cursor GetImpostazioni(int cod) {
        // Impostazioni has no metadata class, so its table and column names are written as
        // literals here and in deleteImpostazioni. For cod 3 the clause is "ID_IMP = 3".
        String whereClause = "ID_IMP = " + cod;
        return mDb.query("Impostazioni", null, whereClause, null, null, null,null);
    }

    // delete a impostazioni from the database

    public void deleteImpostazioni(int cod) {

        // The clause filters on ID_IMP. InitImpostazioni stores the same value in both ID and
        // ID_IMP.
        String whereClause = "ID_IMP = " + cod;
        mDb.delete("Impostazioni", whereClause, null);
    }

    public void close()
    {
        try {
            // If open() was never called, mDb is null, and the resulting exception is caught and
            // printed. After closing, calling open() again gets a new handle from the helper.
            mDb.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

    }


    public void InitImpostazioni(int cod)
    {
        ContentValues initialValues = new ContentValues();
        // ID is the primary key and takes the same value as ID_IMP, so each cod can have at most
        // one settings row.
        initialValues.put("ID", cod);
        initialValues.put("ID_IMP", cod);

        //INS
        initialValues.put("ins_check", 1);
        //DIS
        initialValues.put("dis_check", 1);
        //ANOM
        initialValues.put("anom_check", 1);
        //CONN
        initialValues.put("conn_check", 1);
        //ALL
        initialValues.put("all_check", 1);
        //doors
        initialValues.put("door_check", 1);
        //Jamming
        initialValues.put("jamming_check", 1);
//EVENTI
        initialValues.put("valore", "");
        // Every check flag starts at 1, jamming starts at 0, and the four text fields start empty.
        initialValues.put("jamming", 0);
        initialValues.put("last_status", "");
        initialValues.put("last_troubles", "");
        initialValues.put("chk", "");
        // With CONFLICT_IGNORE, a second call for the same cod leaves the stored row and its
        // settings untouched and returns -1.
        mDb.insertWithOnConflict("Impostazioni", null, initialValues, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Updates any table. It copies each entry of list into ContentValues and then updates the rows
     * where datacolumn_id_name equals Cod.
     */
    public void update(String table, String datacolumn_id_name, String Cod, Hashtable<String, Object> list)
    {
        ContentValues contentValues = new ContentValues();
        Enumeration<String> keys = list.keys(); // get all keys
        while (keys.hasMoreElements())
        {
            String key = keys.nextElement();
            // Each value is sent to the put overload that matches its runtime type. Any other type
            // is cast to String, so a Double throws ClassCastException. A Hashtable cannot hold
            // null values.
            if (list.get(key) instanceof Integer)
                contentValues.put(key,(Integer)list.get(key));
            else if(list.get(key) instanceof Float)
                contentValues.put(key,(Float)list.get(key));
            else if(list.get(key) instanceof Boolean)
                contentValues.put(key,(Boolean)list.get(key));
            else if(list.get(key) instanceof Byte)
                contentValues.put(key,(Byte)list.get(key));
            else if(list.get(key) instanceof Long)
                contentValues.put(key,(Long)list.get(key));
            else if(list.get(key) instanceof Short)
                contentValues.put(key,(Short)list.get(key));
            else contentValues.put(key,(String)list.get(key));

        }

        // Cod is pasted in unquoted: Cod "5" gives "ID_IMP = 5". A text key must carry its own
        // quotes inside Cod.
        String where = datacolumn_id_name + " = " + Cod;
        mDb.update(table, contentValues , where,null);
    }

    /**
     * Non-static inner helper that creates the schema and migrates it between versions.
     */
    private class DbHelper extends SQLiteOpenHelper
    {



        public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

             // There are no foreign keys, so the order does not matter. IF NOT EXISTS makes each
             // statement do nothing when its table already exists.
             db.execSQL(NOTIFICHE_TABLE_CREATE);
             db.execSQL(IMP_TECN_TABLE_CREATE);
             db.execSQL(COMANDI_RAPIDI_TABLE_CREATE);
             db.execSQL(SCENARI_RAPIDI_TABLE_CREATE);
             db.execSQL(IMPOSTAZIONI_TABLE_CREATE);

        }

        private boolean doesColumnExistInTable(SQLiteDatabase database, String table, String newColumn){
            // LIMIT 0 returns no rows, but the cursor still lists every column name, which is all
            // getColumnIndex needs. It returns -1 for a name that is absent.
            Cursor cursor = database.rawQuery("SELECT * FROM " + table + " LIMIT 0", null);
            try {
                int columnIndex = cursor.getColumnIndex(newColumn);
                return columnIndex != -1;
            } finally {
                cursor.close();
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

            String newColumn = "door_check";
            // This runs when a version 1 file is opened under version 2. The existence check
            // matters because ALTER TABLE ADD COLUMN fails if the column is already there.
            if(newVersion >= 2) if(!doesColumnExistInTable(database, "Impostazioni", newColumn)) {
                // Rows that already exist get NULL in door_check; rows created later by
                // InitImpostazioni get 1.
                String attachSqlStatement = "ALTER TABLE " + "Impostazioni" + " ADD COLUMN " + newColumn + " integer";
                database.execSQL(attachSqlStatement);
            }
        }

    }



    // database create tables statements


    private static final String NOTIFICHE_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS notifiche (_id integer primary key autoincrement, id_imp integer NOT NULL, data nvarchar(30) COLLATE NOCASE, evento nvarchar(200) COLLATE NOCASE);";

    /**
     * No primary key is declared, so duplicate _id and id_imp pairs are accepted.
     */
    private static final String COMANDI_RAPIDI_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS comandi_rapidi (_id integer NOT NULL, id_imp integer NOT NULL, title text);";

    private static final String SCENARI_RAPIDI_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS scenari_rapidi (_id integer NOT NULL, id_imp integer NOT NULL, title text);";

    /**
     * Background and is_premium_cloud are NOT NULL, so every insert must supply both, as
     * insertImpTecn does.
     */
    private static final String IMP_TECN_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS imp_tecn (_id integer primary key, id_imp integer NOT NULL, label_imp text, ddns text, sn_centrale text, port_centrale text, ip_recordia text, tit_stay text, ico_stay integer, ind_stay integer, tit_away text, ico_away integer, ind_away integer, porta_recordia text, Modalita integer, Background integer not null, id_token text, us_cloud text, psw_cloud text, is_premium_cloud integer not null );";

    /**
     * The brackets quote identifiers, and \t only separates tokens. SQLite ignores the nvarchar
     * length, and the column gets TEXT affinity.
     */
    public static final String IMPOSTAZIONI_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS [Impostazioni] (" +
            "[ID]\tinteger NOT NULL," +
            "[ID_IMP]\tinteger NOT NULL," +
            "[valore]\tnvarchar(300000) COLLATE NOCASE," +
            "[chk]\tnvarchar(300000) COLLATE NOCASE," +
            "[last_status]\tnvarchar(300000) COLLATE NOCASE," +
            "[last_troubles]\tnvarchar(300000) COLLATE NOCASE," +
            "[jamming]\tinteger," +
            "[ins_check]\tinteger," +
            "[dis_check]\tinteger," +
            "[anom_check]\tinteger," +
            "[conn_check]\tinteger," +
            "[jamming_check]\tinteger," +
            "[all_check]\tinteger," +
            "[door_check]\tinteger," +
            "PRIMARY KEY ([ID]))";

}
