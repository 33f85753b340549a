package quarara.app.combipad;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import quarara.app.combipad.database.VideoDatabase;

/**
 * Camera database helper behind CamereService.cm, over the tables of VideoDatabase. Every method
 * opens and closes the shared VideoDatabase itself: callers that already bracket their work with
 * dbv.open()/close() keep the connection open (open() only counts), and callers that do not, such
 * as the plant delete in ConfiguraActivity, still work. A returned Cursor needs the caller's own
 * open() to stay readable, as every Get* caller already does.
 *
 * Per-plant row ids: CAMERA_CONFIGURATION.CAMERA_ID = idImp*16 + slot (1..16), EmailBit.ID_EMAIL =
 * idImp*10 + slot (1..10).
 */
public class CamManager {

	private final VideoDatabase dbv;

	public CamManager(VideoDatabase dbv) {
		this.dbv = dbv;
	}

	private static String[] arg(int idImp) {
		return new String[] { String.valueOf(idImp) };
	}

	private SQLiteDatabase openDb() {
		dbv.open();
		return dbv.mDb;
	}

	// ------------------------------------------------ Init* (default rows) -------------------------

	/** The 16 CAMERA_CONFIGURATION rows of the plant, left as they are when they already exist. */
	public synchronized void InitCams(int idImp) {
		SQLiteDatabase db = openDb();
		try {
			for (int n = 1; n <= 16; n++)
				db.execSQL("INSERT OR IGNORE INTO CAMERA_CONFIGURATION (CAMERA_ID, ID_IMP) VALUES (?, ?)",
						new Object[] { idImp * 16 + n, idImp });
		} finally {
			dbv.close();
		}
	}

	/** SMTP_Mit stays NULL, which setEmailSmartActivity takes as "nothing read from the device yet". */
	public synchronized void InitEmailSmart(int idImp) {
		SQLiteDatabase db = openDb();
		try {
			db.execSQL("INSERT OR IGNORE INTO EmailSettings (ID_IMP, SMTP_Addr, Destinatari) VALUES (?, '', '')",
					new Object[] { idImp });
		} finally {
			dbv.close();
		}
	}

	/** Ten empty recipients. */
	public synchronized void InitEmailBit(int idImp) {
		SQLiteDatabase db = openDb();
		try {
			for (int n = 1; n <= 10; n++)
				db.execSQL("INSERT OR IGNORE INTO EmailBit (ID_IMP, Dest, ID_EMAIL, ALLBIT, RIPBIT) VALUES (?, '', ?, 0, 0)",
						new Object[] { idImp, idImp * 10 + n });
		} finally {
			dbv.close();
		}
	}

	/** HOST stays NULL, which setDDNSSmartActivity takes as "nothing read from the device yet". */
	public synchronized void InitDDNSSmart(int idImp) {
		SQLiteDatabase db = openDb();
		try {
			db.execSQL("INSERT OR IGNORE INTO DDNSSmart (ID_IMP) VALUES (?)", new Object[] { idImp });
		} finally {
			dbv.close();
		}
	}

	/** fuseid -1 is what setTimeInternetlSmartActivity takes as "nothing read from the device yet". */
	public synchronized void InitTimeSmart(int idImp) {
		SQLiteDatabase db = openDb();
		try {
			db.execSQL("INSERT OR IGNORE INTO TimeInternetSmart (ID_IMP, enable, fuseid, solaren) VALUES (?, 0, -1, 0)",
					new Object[] { idImp });
		} finally {
			dbv.close();
		}
	}

	// ------------------------------------------------ Get* (SELECT *, table column order) ----------

	/** CAMERA_CONFIGURATION rows of the plant by CAMERA_ID, so row n is slot n. */
	public synchronized Cursor GetIPCamere(int idImp) {
		SQLiteDatabase db = openDb();
		try {
			return db.rawQuery("SELECT * FROM CAMERA_CONFIGURATION WHERE ID_IMP = ? ORDER BY CAMERA_ID", arg(idImp));
		} finally {
			dbv.close();
		}
	}

	/** One CAMERA_CONFIGURATION row by CAMERA_ID. */
	synchronized Cursor GetCamera(int cameraId) {
		SQLiteDatabase db = openDb();
		try {
			return db.rawQuery("SELECT * FROM CAMERA_CONFIGURATION WHERE CAMERA_ID = ?", arg(cameraId));
		} finally {
			dbv.close();
		}
	}

	/**
	 * SMARTWEB_VIDEO_CONFIGURATION: 0 ID_IMP, 1 name, 2 MAC, 3 modalita_type, 4 IP, 5 HTTP, 6 HTTPS,
	 * 7 RTSP, 8 USERNAME, 9 PASSWORD, 10 GATEWAY, 11 MASK, 12 DNS1, 13 DNS2, 14 IPC, 15 PORTC,
	 * 16 lingua, 17 PORTAPP, 18 PORTTCP.
	 */
	public synchronized Cursor GetNetSmartwebVideo(int idImp) {
		SQLiteDatabase db = openDb();
		try {
			return db.rawQuery("SELECT * FROM SMARTWEB_VIDEO_CONFIGURATION WHERE ID_IMP = ?", arg(idImp));
		} finally {
			dbv.close();
		}
	}

	/** EmailSettings: 0 ID_IMP, 1 SMTP_Addr, 2 SMTP_Port, 3 SMTP_User, 4 SMTP_PSW, 5 SMTP_SSL, 6 SMTP_Mit, 7 Destinatari, 8 SMTP_SSL_2. */
	public synchronized Cursor GetEmailSmartwebVideo(int idImp) {
		SQLiteDatabase db = openDb();
		try {
			return db.rawQuery("SELECT * FROM EmailSettings WHERE ID_IMP = ?", arg(idImp));
		} finally {
			dbv.close();
		}
	}

	/** EmailBit rows by ID_EMAIL. */
	public synchronized Cursor GetEmailBit(int idImp) {
		SQLiteDatabase db = openDb();
		try {
			return db.rawQuery("SELECT * FROM EmailBit WHERE ID_IMP = ? ORDER BY ID_EMAIL", arg(idImp));
		} finally {
			dbv.close();
		}
	}

	/** TimeInternetSmart: 0 ID_IMP, 1 enable, 2 fuseid, 3 solaren. */
	public synchronized Cursor GetTimeSmartwebVideo(int idImp) {
		SQLiteDatabase db = openDb();
		try {
			return db.rawQuery("SELECT * FROM TimeInternetSmart WHERE ID_IMP = ?", arg(idImp));
		} finally {
			dbv.close();
		}
	}

	/** DDNSSmart: 0 ID_IMP, 1 User, 2 PSW, 3 HOST, 4 type. */
	public synchronized Cursor GetDDNSSmartwebVideo(int idImp) {
		SQLiteDatabase db = openDb();
		try {
			return db.rawQuery("SELECT * FROM DDNSSmart WHERE ID_IMP = ?", arg(idImp));
		} finally {
			dbv.close();
		}
	}

	// ------------------------------------------------ Del* ----------------------------------------

	private synchronized void delImp(String table, int idImp) {
		SQLiteDatabase db = openDb();
		try {
			db.delete(table, "ID_IMP = ?", arg(idImp));
		} finally {
			dbv.close();
		}
	}

	public void DelCamereImp(int idImp) {
		delImp("CAMERA_CONFIGURATION", idImp);
	}

	public void DelSMARTWEB_VIDEO_CONFIGURATIONImp(int idImp) {
		delImp("SMARTWEB_VIDEO_CONFIGURATION", idImp);
	}

	public void DelEmailSettingsImp(int idImp) {
		delImp("EmailSettings", idImp);
	}

	public void DelEmailBit(int idImp) {
		delImp("EmailBit", idImp);
	}

	public void DelTimeInternetSmart(int idImp) {
		delImp("TimeInternetSmart", idImp);
	}

	public void DelDDNSSmartt(int idImp) {
		delImp("DDNSSmart", idImp);
	}

	/** One VALL row by its ID. */
	public synchronized void DelIVall(Integer id) {
		SQLiteDatabase db = openDb();
		try {
			db.delete("VALL", "ID = ?", new String[] { String.valueOf(id) });
		} finally {
			dbv.close();
		}
	}

	// ------------------------------------------------ update* / insert* ---------------------------

	private synchronized void updateImp(String table, int idImp, ContentValues cv) {
		SQLiteDatabase db = openDb();
		try {
			db.update(table, cv, "ID_IMP = ?", arg(idImp));
		} finally {
			dbv.close();
		}
	}

	/** secure is stored as given (SMTP_SSL_2, read back as the spinner position); SMTP_SSL is secure > 0. */
	public void updateEmailSmart(int idImp, String ip, String port, String us, String pw, String mit, int secure) {
		ContentValues cv = new ContentValues();
		cv.put("SMTP_Addr", ip);
		cv.put("SMTP_Port", port);
		cv.put("SMTP_User", us);
		cv.put("SMTP_PSW", pw);
		cv.put("SMTP_Mit", mit);
		cv.put("SMTP_SSL", secure > 0);
		cv.put("SMTP_SSL_2", secure);
		updateImp("EmailSettings", idImp, cv);
	}

	public void updateIpSmartwebVideo(int idImp, String ip, String netmask, String gateway, String dns1, String dns2,
			String http, String https, String rtsp, String nome, String ipc, String portc, int lingua, String portapp,
			String porttcp) {
		ContentValues cv = new ContentValues();
		cv.put("IP", ip);
		cv.put("MASK", netmask);
		cv.put("GATEWAY", gateway);
		cv.put("DNS1", dns1);
		cv.put("DNS2", dns2);
		cv.put("HTTP", http);
		cv.put("HTTPS", https);
		cv.put("RTSP", rtsp);
		cv.put("name", nome);
		cv.put("IPC", ipc);
		cv.put("PORTC", portc);
		cv.put("lingua", lingua);
		cv.put("PORTAPP", portapp);
		cv.put("PORTTCP", porttcp);
		updateImp("SMARTWEB_VIDEO_CONFIGURATION", idImp, cv);
	}

	public void updateTimeSmart(int idImp, boolean enTime, int fuse, boolean enSolar) {
		ContentValues cv = new ContentValues();
		cv.put("enable", enTime);
		cv.put("fuseid", fuse);
		cv.put("solaren", enSolar);
		updateImp("TimeInternetSmart", idImp, cv);
	}

	public void updateDDNSSmart(int idImp, int type, String us, String pw, String host) {
		ContentValues cv = new ContentValues();
		cv.put("type", type);
		cv.put("User", us);
		cv.put("PSW", pw);
		cv.put("HOST", host);
		updateImp("DDNSSmart", idImp, cv);
	}

	/** Creates the plant's SMARTWEB_VIDEO_CONFIGURATION row if missing, then sets mode, user and password. */
	public synchronized void insertNetSmartwebVideoUsPWD(int idImp, int modalita, String us, String pw) {
		SQLiteDatabase db = openDb();
		try {
			db.execSQL("INSERT OR IGNORE INTO SMARTWEB_VIDEO_CONFIGURATION (ID_IMP) VALUES (?)", new Object[] { idImp });
			ContentValues cv = new ContentValues();
			cv.put("modalita_type", modalita);
			cv.put("USERNAME", us);
			cv.put("PASSWORD", pw);
			db.update("SMARTWEB_VIDEO_CONFIGURATION", cv, "ID_IMP = ?", arg(idImp));
		} finally {
			dbv.close();
		}
	}

	public void updateMacNameSmartwebVideo(int idImp, String mac, String name) {
		ContentValues cv = new ContentValues();
		cv.put("MAC", mac);
		cv.put("name", name);
		updateImp("SMARTWEB_VIDEO_CONFIGURATION", idImp, cv);
	}

	/**
	 * Address from the discovery answer: ip (the address the device's HTTPS interface answers on) is
	 * stored as IP, the column the settings screens use; localIp only when ip is empty.
	 */
	public void updateIpHelloSmartwebVideo(int idImp, String ip, String localIp) {
		ContentValues cv = new ContentValues();
		cv.put("IP", ip != null && !ip.isEmpty() ? ip : localIp);
		updateImp("SMARTWEB_VIDEO_CONFIGURATION", idImp, cv);
	}
}
