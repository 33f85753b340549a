package quarara.app.combipad;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.Log;

import com.quarara.simplyaandroidcloud.CombiTablet;
import com.quarara.simplyaandroidcloud.util.MyDatabase;

import quarara.app.combipad.network.NetworkManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

/**
 * Holds the per-installation settings, plus the alarm status and trouble bytes restored by
 * setRestarted. Impostazioni is an inner class, so its methods reach the outer ctx and netManager.
 */
public class USBCombiManager {

    public Impostazioni mImpostazioni = null;

    private byte[] zoneAllarmBack;
    private byte[] Troubles;

    /**
     * mImpostazioni must be set before this call. Either array is null when nothing was saved for
     * this installation.
     */
    public void setRestarted() {
        zoneAllarmBack = mImpostazioni.GetLastStatus();
        Troubles = mImpostazioni.GetLastTroubles();
    }

    private static Context ctx;

    private NetworkManager netManager = null;

    @Override
    protected void finalize() {
        Log.e("CombiPad", "USBCombiManager finalize COMBIPAD!");
    }


    public class Impostazioni {

        public int modalitaCam = 0;
        public boolean jamming = false;
        public long chk = -1;
        public long tempchk = -1;

        public byte[] datiProgrs = new byte[0];
        public int id_impianto = 0;
        public String labelc = "";
        public String ddnsc = "";
        public String snc = "";
        public String portc = "";
        public boolean backC = true;
        public String uscloud = "";
        public String pswcloud = "";

        public int isPremium = -1;
        public long cloudDataAtt = 0;
        public long cloudDataRinn = 0;
        public long cloudDataScad = 0;

        public boolean cloudWarnScad = false;
        public int cloudWarnScadVoce = 0;

        public boolean insCheck = true;
        public boolean disCheck = true;
        public boolean anomCheck = true;
        public boolean connCheck = true;
        public boolean allCheck = true;
        public boolean jammCheck = true;
        public boolean doorCheck = true;
        public boolean isNew = false;

        public int prgTeckTime = -1;

        public int checkCodeBack = 0;
        public int checkCodeBackLastVerify = 0;

        public boolean isCloudPrg = false;
        public long lastLogin = 0;

        public boolean showFreeMess = false;

        public boolean audiocx = true;

        /**
         * Reads only the first row of the cursor. Everything is inside one try, so the first
         * exception leaves the remaining fields at their defaults. That includes a missing column,
         * a null "chk" string, or a malformed CloudDateScad preference. With a null cursor,
         * id_impianto also stays 0.
         */
        public Impostazioni(int id_impianto, Cursor c) {
            if (c != null) {
                this.id_impianto = (int) id_impianto;
                try {
                    c.moveToNext();
                    String str = c.getString(c.getColumnIndex("valore"));
                    if (str != null && str.length() > 0) {
                        datiProgrs = Hex.decodeHex(str);
                    }
                    // An empty or missing "valore" leaves datiProgrs as an empty array, and the
                    // programming parse is skipped.
                    if (datiProgrs.length > 0) {
                        CaricaDatiProgrammazioneDaString(datiProgrs);
                    }
                    str = c.getString(c.getColumnIndex("chk"));
                    // chk stays -1 unless the row holds a number. SalvaCHK writes it back as a
                    // decimal string.
                    if (!str.isEmpty()) {
                        chk = Long.parseLong(str);
                    }
                    jamming = c.getInt(c.getColumnIndex("jamming")) == 1;
                    insCheck = c.getInt(c.getColumnIndex("ins_check")) == 1;
                    disCheck = c.getInt(c.getColumnIndex("dis_check")) == 1;
                    anomCheck = c.getInt(c.getColumnIndex("anom_check")) == 1;
                    connCheck = c.getInt(c.getColumnIndex("conn_check")) == 1;
                    jammCheck = c.getInt(c.getColumnIndex("jamming_check")) == 1;
                    allCheck = c.getInt(c.getColumnIndex("all_check")) == 1;
                    doorCheck = c.getInt(c.getColumnIndex("door_check")) == 1;

                    // These preference reads must come after id_impianto is set, because every key
                    // ends with that id.
                    getAudioCx();

                    getCloudDateScad();
                    getCloudWarnScad();
                    getCloudWarnScadVoce();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Keys are the name followed directly by the id, for example "audiocx3" for installation
         * 3. commit() writes synchronously, and the field changes only after it returns without
         * throwing.
         */
        public void setAudioCx(Boolean val) {
            SharedPreferences A = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor editor = A.edit();
            try {
                editor.putBoolean("audiocx" + id_impianto, val);
                editor.commit();
                audiocx = val;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * The default is true when nothing has been saved for this installation.
         */
        public void getAudioCx() {
            SharedPreferences A = PreferenceManager.getDefaultSharedPreferences(ctx);
            audiocx = A.getBoolean("audiocx" + id_impianto, true);
        }


        public void setCloudWarnScad(Boolean val) {
            SharedPreferences A = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor editor = A.edit();
            try {
                editor.putBoolean("CloudWarnScad" + id_impianto, val);
                editor.commit();
                cloudWarnScad = val;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * The default is true when nothing has been saved.
         */
        public void getCloudWarnScad() {
            SharedPreferences A = PreferenceManager.getDefaultSharedPreferences(ctx);
            cloudWarnScad = A.getBoolean("CloudWarnScad" + id_impianto, true);
        }


        public void setCloudWarnScadVoce(int val) {
            SharedPreferences A = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor editor = A.edit();
            try {
                editor.putInt("cloudWarnScadVoce" + id_impianto, val);
                editor.commit();
                cloudWarnScadVoce = val;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * The default is 0 when nothing has been saved.
         */
        public void getCloudWarnScadVoce() {
            SharedPreferences A = PreferenceManager.getDefaultSharedPreferences(ctx);
            cloudWarnScadVoce = A.getInt("cloudWarnScadVoce" + id_impianto, 0);
        }


        public void setCloudDateScad(long att, long rinn, long scad) {
            SharedPreferences A = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor editor = A.edit();
            try {
                // Matches the three-field "@" format parsed by getCloudDateScad.
                editor.putString("CloudDateScad" + id_impianto, att + "@" + rinn + "@" + scad);
                editor.commit();

                cloudDataAtt = att;
                cloudDataRinn = rinn;
                cloudDataScad = scad;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * The stored format is "att@rinn@scad", for example "100@200@300". With fewer than three
         * fields, or no value, the previous values are kept. A non-numeric field throws
         * NumberFormatException to the caller.
         */
        public void getCloudDateScad() {
            SharedPreferences A = PreferenceManager.getDefaultSharedPreferences(ctx);
            String str = A.getString("CloudDateScad" + id_impianto, "");

            if (!str.isEmpty()) {
                if (str.split("@").length > 2) {
                    cloudDataAtt = Long.parseLong(str.split("@")[0]);
                    cloudDataRinn = Long.parseLong(str.split("@")[1]);
                    cloudDataScad = Long.parseLong(str.split("@")[2]);
                }
            }
        }

        /**
         * Overwrites the "valore" column that the constructor decodes into datiProgrs. The
         * in-memory datiProgrs is not changed here.
         */
        public void SalvaProgrammazione(byte[] vals) {
            MyDatabase db = new MyDatabase(CombiTablet.getAppContext());
            Hashtable<String, Object> data = new Hashtable<String, Object>();

            data.put("valore", Hex.encodeHex(vals));

            db.open();
            db.update("Impostazioni", "ID_IMP", String.valueOf(id_impianto), data);
            db.close();
        }

        /**
         * The flags go to the Impostazioni row. backCheck is written separately through
         * updateImpCentraleBack.
         */
        public void SalvaCheckNotify(boolean backCheck, boolean checkAll, boolean checkJamm, boolean checkIns, boolean checkDis, boolean checkAnom, boolean checkConn, boolean checkDoor) {
            backC = backCheck;
            insCheck = checkIns;
            disCheck = checkDis;
            anomCheck = checkAnom;
            connCheck = checkConn;
            allCheck = checkAll;
            jammCheck = checkJamm;

            MyDatabase db = new MyDatabase(CombiTablet.getAppContext());

            Hashtable<String, Object> data = new Hashtable<String, Object>();

            data.put("all_check", allCheck ? 1 : 0);
            data.put("door_check", checkDoor ? 1 : 0);
            data.put("jamming_check", jammCheck ? 1 : 0);
            data.put("ins_check", insCheck ? 1 : 0);
            data.put("dis_check", disCheck ? 1 : 0);
            data.put("anom_check", anomCheck ? 1 : 0);
            data.put("conn_check", connCheck ? 1 : 0);

            db.open();
            db.update("Impostazioni", "ID_IMP", String.valueOf(id_impianto), data);
            db.updateImpCentraleBack(id_impianto, backC ? 1 : 0);
            db.close();
        }

        public void SalvaJamming(boolean jamm) {
            jamming = jamm;

            MyDatabase db = new MyDatabase(CombiTablet.getAppContext());

            Hashtable<String, Object> data = new Hashtable<String, Object>();

            data.put("jamming", jamming ? 1 : 0);

            db.open();
            db.update("Impostazioni", "ID_IMP", String.valueOf(id_impianto), data);
            db.close();
        }

        /**
         * Returns null when nothing usable is stored. That covers no saved status, a value of one
         * character or less, or any exception while reading or decoding, since the catch discards
         * it.
         */
        public byte[] GetLastStatus() {
            byte[] last_status_ret = null;
            try {

                MyDatabase db = new MyDatabase(CombiTablet.getAppContext());
                db.open();
                Cursor c = db.GetImpostazioni((int) id_impianto);
                c.moveToNext();
                String str = c.getString(c.getColumnIndex("last_status"));
                c.close();
                db.close();

                NetworkManager.appendLog(mImpostazioni.id_impianto,
                        "Imp:" + mImpostazioni.id_impianto + "-" + new SimpleDateFormat("dd/MM/yy HH:mm:ss.SSS").format(new Date()) + "\r\n: GETNULL:" + str + "\r\n");
                // SalvaLastStatus stores "" for a null array, so a cleared status reads back as
                // null here.
                if (str.length() > 1) {
                    last_status_ret = Hex.decodeHex(str);
                }
            } catch (Exception e) {

            }
            return last_status_ret;
        }

        /**
         * A null array is saved as "", which the getter reads back as null.
         */
        public void SalvaLastStatus(byte[] vals) {
            MyDatabase db = new MyDatabase(CombiTablet.getAppContext());
            Hashtable<String, Object> data = new Hashtable<String, Object>();

            if (vals != null) {
                data.put("last_status", Hex.encodeHex(vals));
            } else {
                data.put("last_status", "");
            }
            db.open();
            db.update("Impostazioni", "ID_IMP", String.valueOf(id_impianto), data);
            db.close();
        }

        /**
         * Same rules as GetLastStatus: null when the stored value is empty, one character or less,
         * or fails to read.
         */
        public byte[] GetLastTroubles() {
            byte[] last_troubles_ret = null;
            try {

                MyDatabase db = new MyDatabase(CombiTablet.getAppContext());
                db.open();
                Cursor c = db.GetImpostazioni((int) id_impianto);
                c.moveToNext();
                String str = c.getString(c.getColumnIndex("last_troubles"));
                c.close();
                db.close();
                if (str.length() > 1) {
                    last_troubles_ret = Hex.decodeHex(str);
                }
            } catch (Exception ee) {

            }
            return last_troubles_ret;
        }

        public void SalvaLastTroubles(byte[] vals) {
            MyDatabase db = new MyDatabase(CombiTablet.getAppContext());
            Hashtable<String, Object> data = new Hashtable<String, Object>();
            if (vals != null) {
                data.put("last_troubles", Hex.encodeHex(vals));
            } else {
                data.put("last_troubles", "");
            }
            db.open();
            db.update("Impostazioni", "ID_IMP", String.valueOf(id_impianto), data);
            db.close();
        }


        /**
         * null is saved as "". GetLastUpdateCode then returns null, as it does when the key has
         * never been set.
         */
        public void SalvaUpdateCode(byte[] vals) {
            SharedPreferences A = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor editor = A.edit();
            try {
                String str = "";
                if (vals != null) {
                    str = Hex.encodeHex(vals);
                }
                editor.putString("last_updatecode" + id_impianto, str);
                editor.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Any value of one character or less counts as absent.
         */
        public byte[] GetLastUpdateCode() {
            byte[] last_updatecode_ret = null;
            SharedPreferences A = PreferenceManager.getDefaultSharedPreferences(ctx);
            String str = A.getString("last_updatecode" + id_impianto, "");
            if (str.length() > 1) {
                last_updatecode_ret = Hex.decodeHex(str);
            }
            return last_updatecode_ret;
        }

        /**
         * Stored in preferences rather than the database, keyed by the installation id. null is
         * saved as "".
         */
        public void SalvaParamOut(byte[] vals) {
            SharedPreferences A = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor editor = A.edit();
            try {
                String str = "";
                if (vals != null) {
                    str = Hex.encodeHex(vals);
                }
                editor.putString("last_paramout" + id_impianto, str);
                editor.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        public byte[] GetLastParamOut() {
            byte[] last_updatecode_ret = null;
            SharedPreferences A = PreferenceManager.getDefaultSharedPreferences(ctx);
            String str = A.getString("last_paramout" + id_impianto, "");
            if (str.length() > 1) {
                last_updatecode_ret = Hex.decodeHex(str);
            }
            return last_updatecode_ret;
        }

        /**
         * Stored in preferences keyed by the installation id. null is saved as "" and reads back
         * as null.
         */
        public void SalvaParamGuasto(byte[] vals) {
            SharedPreferences A = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor editor = A.edit();
            try {
                String str = "";
                if (vals != null) {
                    str = Hex.encodeHex(vals);
                }
                editor.putString("last_paramguasto" + id_impianto, str);
                editor.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        public byte[] GetLastParamGuasto() {
            byte[] last_updatecode_ret = null;
            SharedPreferences A = PreferenceManager.getDefaultSharedPreferences(ctx);
            String str = A.getString("last_paramguasto" + id_impianto, "");
            if (str.length() > 1) {
                last_updatecode_ret = Hex.decodeHex(str);
            }
            return last_updatecode_ret;
        }


        /**
         * Stored in preferences keyed by the installation id. null is saved as "" and reads back
         * as null.
         */
        public void SalvaParamComm(byte[] vals) {
            SharedPreferences A = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor editor = A.edit();
            try {
                String str = "";
                if (vals != null) {
                    str = Hex.encodeHex(vals);
                }
                editor.putString("last_paramcomm" + id_impianto, str);
                editor.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        public byte[] GetLastParamComm() {
            byte[] last_updatecode_ret = null;
            SharedPreferences A = PreferenceManager.getDefaultSharedPreferences(ctx);
            String str = A.getString("last_paramcomm" + id_impianto, "");
            if (str.length() > 1) {
                last_updatecode_ret = Hex.decodeHex(str);
            }
            return last_updatecode_ret;
        }


        /**
         * Stored in preferences keyed by the installation id. null is saved as "" and reads back
         * as null.
         */
        public void SalvaUpdateMacro(byte[] vals) {
            SharedPreferences A = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor editor = A.edit();
            try {
                String str = "";
                if (vals != null) {
                    str = Hex.encodeHex(vals);
                }
                editor.putString("last_updatemacro" + id_impianto, str);
                editor.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        public byte[] GetLastUpdateMacro() {
            byte[] last_updatemacro_ret = null;
            SharedPreferences A = PreferenceManager.getDefaultSharedPreferences(ctx);
            String str = A.getString("last_updatemacro" + id_impianto, "");
            if (str.length() > 1) {
                last_updatemacro_ret = Hex.decodeHex(str);
            }
            return last_updatemacro_ret;
        }

        /**
         * Updates the field before the database, so the field holds the new value even if the
         * write fails.
         */
        public void SalvaCHK(long chk) {
            this.chk = chk;
            MyDatabase db = new MyDatabase(CombiTablet.getAppContext());
            Hashtable<String, Object> data = new Hashtable<String, Object>();
            data.put("chk", String.valueOf(chk));
            db.open();
            db.update("Impostazioni", "ID_IMP", String.valueOf(id_impianto), data);
            db.close();
        }

    }

    /**
     * count counts addAll calls, not bytes. add(byte) leaves it unchanged.
     */
    class DatiProgs {
        public List<Byte> progbytes = new ArrayList<Byte>();
        public int count = 0;

        public DatiProgs() {
        }

        public void add(byte val) {
            progbytes.add(val);
        }

        /**
         * A null array throws inside the try and adds nothing, but count is still incremented.
         */
        public void addAll(byte[] addbytes) {
            try {
                for (int i = 0; i < addbytes.length; i++) {
                    progbytes.add(addbytes[i]);
                }

            } catch (Exception e) {
            }
            count++;
        }

        /**
         * Resets both the byte list and the call count.
         */
        public void clear() {
            count = 0;
            progbytes.clear();
        }
    }

    public class timerState extends CountDownTimer {
        public Thread sendth = null;

        public timerState(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // CountDownTimer calls onFinish on the thread that created the timer, so the write
            // runs on a new thread to keep it off that thread. sendth is reset to null when the
            // send ends, so a non-null value means a send is still running.
            sendth = new Thread(new Runnable() {
                @Override
                public void run() {

                    // Four-byte frame sent when the countdown ends. Byte 3 is the XOR of bytes 1
                    // and 2 only, leaving byte 0 out: 31 ^ 230 = 0x1F ^ 0xE6 = 0xF9 = 249, stored
                    // as (byte) -7.
                    byte[] censendarray = new byte[4];
                    try {
                        censendarray[0] = (byte) 4;
                        censendarray[1] = (byte) 31;
                        censendarray[2] = (byte) 230;
                        censendarray[3] = (byte) ((censendarray[1] & 0xFF) ^ (censendarray[2] & 0xFF));    //checksum


                        // If there is no network manager the frame is dropped. Any write exception
                        // is also dropped.
                        if (netManager != null) {
                            netManager.write(censendarray);
                        }
                    } catch (Exception ee) {
                    }

                    sendth = null;
                }
            });
            sendth.start();

        }

        @Override
        public void onTick(long millisUntilFinished) {
        }


    }

    /**
     * Wait states for the RS-485 bus, numbered 0 to 24, then 29 and 30. No constant uses 25
     * through 28.
     */
    public static class BUS485_STATUS {
        public final static int BUS485_NONE = 0;
        public final static int BUS485_WAIT_READ_PROGRAMMING = 1;
        public final static int BUS485_WAIT_PROGRAMMING = 2;
        public final static int BUS485_WAIT_READ_LOG = 3;
        public final static int BUS485_WAIT_ARMING = 4;
        public final static int BUS485_WAIT_COMMAND = 5;
        public final static int BUS485_WAIT_BYPASS = 6;
        public final static int BUS485_WAIT_CHIME = 7;
        public final static int BUS485_WAIT_TIMER = 8;
        public final static int BUS485_WAIT_ERASE_LOG = 9;
        public final static int BUS485_WAIT_ERASE_MEMORY = 10;
        public final static int BUS485_WAIT_SIREN = 11;
        public final static int BUS485_WAIT_CLOCK = 12;
        public final static int BUS485_WAIT_AAAAAAAAAAA = 13;
        public final static int BUS485_WAIT_DATA_SIM_EXPIRE = 14;
        public final static int BUS485_WAIT_MACRO = 15;
        public final static int BUS485_WAIT_REMOTE_READ_DATA = 16;
        public final static int BUS485_WAIT_REMOTE_PROG_DATA = 17;
        public final static int BUS485_WAIT_REMOTE_PROG_MESS = 18;
        public final static int BUS485_WAIT_REMOTE_ERASE_LOG = 19;
        public final static int BUS485_WAIT_REMOTE_GSM_BYPASS = 20;
        public final static int BUS485_WAIT_REQ_ACCESS = 21;
        public final static int BUS485_WAIT_THERM_COMMAND = 22;
        public final static int BUS485_WAIT_READ_TIMER_PROG = 23;
        public final static int BUS485_WAIT_SAVE_TIMER_PROG = 24;
        public final static int BUS485_WAIT_EX_ACC_REM = 29;
        public final static int BUS485_WAIT_RESET_TIME_LOAD_MEASURE = 30;


        public BUS485_STATUS() {

        }
    }

}
