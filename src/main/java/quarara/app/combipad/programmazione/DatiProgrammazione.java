/*
 * Holds a control panel's programming data (capacity limits, label tables, per-zone area bits,
 * macro codes, per-environment records) and fills it from incoming byte packets. setMax reads a
 * capacity packet and overwrites the limits; deserialize dispatches on the packet type in dati[1]
 * and writes into the arrays the constructor allocated. In data packets dati[2] is a 1-based page
 * number, dati[4] the payload length, and the payload starts at initP; ENVIRON_DATA also uses
 * dati[3] as the last page number. setMax should run before zone-label packets are decoded,
 * because Max_Zone and Max_Aree decide whether a label index lands in the zone, area or system
 * table.
 */
package quarara.app.combipad.programmazione;

import android.util.Log;

import com.quarara.simplyaandroidcloud.CombiTablet;
import com.quarara.simplyaandroidcloud.R;

import quarara.app.combipad.utility;

/**
 * Mutable container shared by reference: its public fields are written by setMax and deserialize
 * and read elsewhere, with no synchronisation of its own.
 */
public class DatiProgrammazione {
    public String VerFirmware;
    public String VerHW;
    /**
     * The Max_ limits start at the compile-time maxima and are replaced by the values the panel
     * reports in setMax.
     */
    public int Max_Aree;
    public int Max_Zone;
    public int Max_Uscite;
    public int Max_Codici;
    public int Max_Programmi;
    public int Max_Scenari;
    public int Max_Ambienti;
    public int Max_Attivatori;
    /**
     * Set in setMax from the panel type byte, not from the capacity fields of the packet.
     */
    public int Max_Zone_SW;
    public int Max_sirene;
    /**
     * Bytes per page of a multi-packet transfer; with lenLbl 16 a full page holds 192 / 16 = 12
     * labels, 32 six-byte zone records or two 96-byte environment records.
     */
    public int LenPacchetto;
    public String[] LabelZone;
    public String[] LabelAree;
    public String[] LabelImpianti;
    public String[] LabelComandi;
    public String[] LabelComandiAttuatori;
    public String[] LabelCodiciUtente;
    public String[] LabelChiavi;
    public String[] LabelProgrammiOrario;
    public String[] LabelRadiocomandi;
    public String[] LabelScenari;
    /**
     * One two-byte entry per user code, filled by CODE_MACRO packets.
     */
    public byte[][] MacroCodici;
    public DatiZone[] datiZone;
    public DatiAmbiente[] datiAmbiente;
    /**
     * Raw type byte from setMax; deserialize doubles the area-label range when it equals 0x30.
     */
    public byte TipoCentrale;
    public String LabelManutenzione;

    /**
     * Packet type codes matched against dati[1] in deserialize.
     */
    public static final int LABEL_ZONE = 1;
    public static final int LABEL_COMMAND = 2;
    public static final int LABEL_COMMAND_ATT = 3;
    public static final int LABEL_CODE = 4;
    public static final int LABEL_KEY = 5;
    public static final int LABEL_TIMER = 6;
    public static final int PARAM_ZONE = 7;
    public static final int LABEL_RC = 8;
    public static final int LABEL_MACRO = 9;
    public static final int CODE_MACRO = 10;
    public static final int MANUT_MESS = 11;
    public static final int ENVIRON_DATA = 12;

    public static final int MAX_AMBIENTI = 16;
    public static final int MAX_AREE = 32;
    public static final int MAX_ZONE = 334;
    public static final int MAX_COMANDI = 144;
    public static final int MAX_CODICI = 128;
    public static final int MAX_PROGRAMMI = 16;
    public static final int MAX_ATTUATORI = 32;
    public static final int MAX_COMANDI_ATTUATORI = 64;
    public static final int MAX_RADIOCOMANDI = 32;
    public static final int MAX_SCENARI = 16;
    public static final int MAX_CHIAVI = 64;
    public static final int MAX_IMPIANTI = 8;
    public static final int MAX_CARICHI = 8;
    /**
     * Bitmap sizes in bytes, rounded up to whole bytes: 32 areas / 8 = 4, 334 zones / 8 = 41.75 →
     * 42, 144 commands / 8 = 18; the ENVIRON_DATA record layout uses the same block sizes.
     */
    public static final int MAX_AREE_BYTE = 4;
    public static final int MAX_ATTUATORI_BYTE = 4;
    public static final int MAX_ZONE_BYTE = 42;
    public static final int MAX_COMANDI_BYTE = 18;
    public static final int MAX_IMPIANTI_BYTE = 1;

    public static final int INSERITORI_MAX = 16;
    public static final int SENSORI_RF_MAX = 64;
    public static final int MODULI_RF_MAX = 4;
    public static final int TASTIERE_MAX = 14;

    public static final int SIRENE_MAX = 8;
    public static final int ALIMENTATORI_MAX = 8;
    public static final int ESP_INGRESSI_MAX = 30;
    public static final int ESP_USCITE_MAX = 8;
    public static final int ZONE_MAX = 334;
    public static final int COMANDI_ATTUATORI_BYTE = 8;
    public static final int LEN_MANUTENZIONE = 50;
    /**
     * Payload offset: bytes 0 to 4 are the header, so deserialize ignores any packet shorter than
     * 5 bytes.
     */
    public int initP = 5;
    /**
     * Every label is a fixed 16-byte ASCII field, padded with spaces or 0xFF.
     */
    public int lenLbl = 16;

    /**
     * Arrays are sized by the compile-time maxima rather than by the limits later reported in
     * setMax, so indices checked against those maxima stay inside the arrays.
     */
    public DatiProgrammazione()
    {
        this.VerFirmware = "";
        this.VerHW = "0";
        this.Max_Aree = MAX_AREE;
        this.Max_Zone = MAX_ZONE;
        this.Max_Uscite = MAX_COMANDI;
        this.Max_Codici = MAX_CODICI;
        this.Max_Programmi = MAX_PROGRAMMI;
        this.Max_Scenari = MAX_SCENARI;
        this.Max_Ambienti = MAX_AMBIENTI;
        this.Max_Attivatori = MAX_ATTUATORI;
        this.Max_Zone_SW = ZONE_MAX;
        this.Max_sirene = SIRENE_MAX;

        this.LabelManutenzione = "";
        this.LenPacchetto = 192;

        this.LabelZone = new String[ZONE_MAX];
        utility.ResetStringArr(this.LabelZone);
        this.LabelAree = new String[MAX_AREE];
        utility.ResetStringArr(this.LabelAree);
        this.LabelImpianti = new String[MAX_IMPIANTI];
        utility.ResetStringArr(this.LabelImpianti);
        this.LabelComandi = new String[MAX_COMANDI];
        utility.ResetStringArr(this.LabelComandi);
        this.LabelComandiAttuatori = new String[MAX_COMANDI_ATTUATORI];
        utility.ResetStringArr(this.LabelComandiAttuatori);
        this.LabelCodiciUtente = new String[MAX_CODICI];
        utility.ResetStringArr(this.LabelCodiciUtente);
        this.LabelChiavi = new String[MAX_CHIAVI];
        utility.ResetStringArr(this.LabelChiavi);
        this.LabelProgrammiOrario = new String[MAX_PROGRAMMI];
        utility.ResetStringArr(this.LabelProgrammiOrario);
        this.LabelRadiocomandi = new String[MAX_RADIOCOMANDI];
        utility.ResetStringArr(this.LabelRadiocomandi);
        this.LabelScenari = new String[MAX_SCENARI];
        utility.ResetStringArr(this.LabelScenari);

        //Array di 128 macrocodici di 2 bytes ciascuno
        this.MacroCodici = new byte[MAX_CODICI][2];
        // Zone and environment entries start null; deserialize creates each one the first time a
        // byte for it arrives.
        this.datiZone = new DatiZone[ZONE_MAX];
        this.datiAmbiente = new DatiAmbiente[MAX_AMBIENTI];
    }


    public byte[] serialize()
    {
        return new byte[]{};
    }



    /**
     * Any exception, such as an array shorter than 12 bytes, is caught and logged, leaving the
     * fields assigned before it updated and the rest unchanged.
     */
    public void setMax(byte[] dati){
        try {
            // The version byte holds tenths: 23 gives "2.3" and 7 gives "0.7".
            this.VerFirmware = ((dati[1] & 0xFF) / 10) + "." + ((dati[1] & 0xFF) % 10);
            this.TipoCentrale=dati[2];
            // Panel type selects zone and siren counts; any type not listed falls back to the full
            // 334 zones and 8 sirens.
            switch (this.TipoCentrale)
            {
                case (byte)0x03:
                    this.Max_Zone_SW = 64;
                    this.Max_sirene = 4;
                    break;
                case 0x02:
                    this.Max_Zone_SW = 128;
                    this.Max_sirene = 8;
                    break;
                case 0x04:
                    this.Max_Zone_SW = 24;
                    this.Max_sirene = 2;
                    break;
                case 0x05:
                    this.Max_Zone_SW = 24;
                    this.Max_sirene = 2;
                    break;
                case 0x06:
                    this.Max_Zone_SW = 8;
                    this.Max_sirene = 2;
                    break;
                case 0x07:
                    this.Max_Zone_SW = 36;
                    this.Max_sirene = 2;
                    break;
                case 0x08:
                    this.Max_Zone_SW = 6;
                    this.Max_sirene = 2;
                    break;
                case 0x20:
                    this.Max_Zone_SW = 18;
                    this.Max_sirene = 0;
                    break;
                default:
                    this.Max_Zone_SW = 334;
                    this.Max_sirene = 8;
            }
            // Zone count is big-endian over two bytes: 0x01, 0x4E gives 1 * 256 + 78 = 334.
            this.Max_Zone = (dati[3] & 0xFF) * 256 + (dati[4] & 0xFF);
            this.Max_Aree = (dati[5] & 0xFF);
            this.Max_Uscite = (dati[6] & 0xFF);
            this.Max_Codici = (dati[7] & 0xFF);
            this.Max_Programmi = (dati[8] & 0xFF);
            this.Max_Scenari = (dati[9]& 0xFF);
            this.Max_Ambienti = (dati[10]& 0xFF);
            this.Max_Attivatori = (dati[11]& 0xFF);
            // The hardware version byte is optional; without it VerHW keeps its previous value,
            // "0" from the constructor.
            if(dati.length > 12)
                this.VerHW = ((dati[12] & 0xFF) / 10) + "." + ((dati[12] & 0xFF) % 10);
            Log.e("CombiPad", "Max_Zone=" + this.Max_Zone + ",Max_Aree=" + this.Max_Aree + ",Max_Uscite=" + this.Max_Uscite
                    + ",Max_Codici=" + this.Max_Codici + ",Max_Programmi=" + this.Max_Programmi + ",Max_Ambienti=" + this.Max_Ambienti);

        } catch (Exception e) {
            Log.e("CombiPad", "COMMAND_UPDATE_PARAM_PANEL - setMax - ERRORE!!!!!!!!!!!! " + e.getMessage());
        }
    }

    /**
     * Labels land at index j = (page - 1) * v + i, where v is labels per full page and v1 the
     * labels in this packet; page 3, label 4 gives 2 * 12 + 4 = 28.
     */
    public void deserialize(byte[] dati) {
        int i,j,m,k,z,w,nAree;
        try {
            // Header bytes 1, 2 and 4 are read unconditionally below, so shorter packets must be
            // dropped here.
            if (dati.length < initP)
                return;
            int v,v1;
            v = LenPacchetto / lenLbl;
            // A trailing partial label is dropped by the integer division: a payload length of 40
            // gives v1 = 2.
            v1 = (dati[4] & 0xFF) / lenLbl;
            switch (dati[1] & 0xFF) {
                case LABEL_ZONE:
                    // Turns 0xFF padding into spaces so that trim removes it; this rewrites the
                    // caller's array in place.
                    for(m = initP; m < dati.length; m++)
                        if(dati[m] == (byte)0xFF) dati[m] = 0x20;
                    // Panel type 0x30 sends two label sets per area, so the area range in the
                    // combined index space is twice as wide.
                    nAree = Max_Aree;
                    if(TipoCentrale== (byte) 0x30)
                        nAree *= 2;
                    // labels of zones, then areas, then systems
                    for (i = 0; i < v1; i++) {
                        // Zones, areas and systems share one index space: with Max_Zone 64 and 32
                        // areas, j = 70 is area 6 and j = 96 is system 0.
                        j = (dati[2] & 0xFF) - 1;
                        j = j * v + i;
                        if (j < Max_Zone) {
                            try {
                                // The inner try keeps one bad label from stopping the rest of the
                                // packet, for instance when the reported Max_Zone exceeds the
                                // LabelZone array.
                                LabelZone[j] = (new String(dati, i * lenLbl + initP, lenLbl, "ASCII")).trim();
                                Log.e("LabelZone", LabelZone[j]);
                            } catch (Exception e) {
                                Log.e("LabelZone ERRORE", "ERRORE: v1=" + v1 + " j=" + j + " LZ.l=" + LabelZone.length + " i=" + i + " dati.l=" + dati.length + " start=" + (i * lenLbl + initP) + " l=" + lenLbl);
                            }
                        } else if (j < Max_Zone + nAree) {
                            k = j - Max_Zone;
                            try {
                                LabelAree[k] = (new String(dati, i * lenLbl + initP, lenLbl, "ASCII")).trim();
                                if (LabelAree[k].length() == 0)
                                    LabelAree[k] = CombiTablet.getAppContext().getString(R.string.lblArea) + " " + (k % Max_Aree + 1);
                                Log.e("LabelAree", k + " j=" + j + " - " + LabelAree[k]);
                            } catch (Exception e) {
                                Log.e("LabelAree", "ERRORE: v1=" + v1 + " k=" + k + " j=" + j + " i=" + i + " dati.l=" + dati.length + "start=" + (i * lenLbl + initP) + " l=" + lenLbl);
                            }
                        } else if (j < Max_Zone + nAree + LabelImpianti.length) {
                            k = j - Max_Zone - nAree;
                            try {
                                LabelImpianti[k] = (new String(dati, i * lenLbl + initP, lenLbl, "ASCII")).trim();
                                if (LabelImpianti[k].length() == 0)
                                    LabelImpianti[k] = CombiTablet.getAppContext().getString(R.string.lblImpianto) + " " + (k + 1);
                                Log.e("LabelImpianti", k + " j=" + j + " - " + LabelImpianti[k]);
                            } catch (Exception e) {
                                Log.e("LabelImpianti", "ERRORE: " + k + " j=" + j);
                            }
                        }
                    }
                    break;
                case LABEL_COMMAND:
                    for(m = initP; m < dati.length; m++)
                        if(dati[m] == (byte)0xFF) dati[m] = 0x20;
                    for (i = 0; i < v1; i++) {
                        j = (dati[2] & 0xFF) - 1;
                        j = j * v + i;
                        // Bounded by the array size; the reported Max_Uscite only affects the
                        // default name.
                        if (j < MAX_COMANDI) {
                            LabelComandi[j] = (new String(dati, i * lenLbl + initP, lenLbl, "ASCII")).trim();
                            if (LabelComandi[j].length() == 0)
                                LabelComandi[j] = CombiTablet.getAppContext().getString(R.string.lblComando) + " " + ((Max_Uscite > 0 ? j % Max_Uscite : j) + 1);
                        }
                    }
                    break;
                case LABEL_COMMAND_ATT:
                    for(m = initP; m < dati.length; m++)
                        if(dati[m] == (byte)0xFF) dati[m] = 0x20;
                    for (i = 0; i < v1; i++) {
                        j = (dati[2] & 0xFF) - 1;
                        j = j * v + i;
                        if (j < MAX_COMANDI_ATTUATORI) {
                            LabelComandiAttuatori[j] = (new String(dati, i * lenLbl + initP, lenLbl, "ASCII")).trim();
                            if (LabelComandiAttuatori[j].length() == 0)
                                LabelComandiAttuatori[j] = CombiTablet.getAppContext().getString(R.string.lblAttuatore) + " " + (Math.round((j) / 2) + 1) + "U" + ((j) % 2 == 0 ? "1" : "2");
                        }
                    }
                    break;
                case LABEL_CODE:
                    for(m = initP; m < dati.length; m++)
                        if(dati[m] == (byte)0xFF) dati[m] = 0x20;
                    for (i = 0; i < v1; i++) {
                        j = (dati[2] & 0xFF) - 1;
                        j = j * v + i;
                        if (j < MAX_CODICI) {
                            // User code labels get no default name, so a blank label stays empty.
                            LabelCodiciUtente[j] = (new String(dati, i * lenLbl + initP, lenLbl, "ASCII")).trim();
                        }
                    }
                    break;
                case LABEL_KEY:
                    for(m = initP; m < dati.length; m++)
                        if(dati[m] == (byte)0xFF) dati[m] = 0x20;
                    for (i = 0; i < v1; i++) {
                        j = (dati[2] & 0xFF) - 1;
                        j = j * v + i;
                        if (j < MAX_CHIAVI) {
                            LabelChiavi[j] = (new String(dati, i * lenLbl + initP, lenLbl, "ASCII")).trim();
                            if (LabelChiavi[j].length() == 0)
                                LabelChiavi[j] = CombiTablet.getAppContext().getString(R.string.lblChiave) + " " + (j + 1);
                        }
                    }
                    break;
                case LABEL_TIMER:
                    for(m = initP; m < dati.length; m++)
                        if(dati[m] == (byte)0xFF) dati[m] = 0x20;
                    for (i = 0; i < v1; i++) {
                        j = (dati[2] & 0xFF) - 1;
                        j = j * v + i;
                        if (j < MAX_PROGRAMMI) {
                            LabelProgrammiOrario[j] = (new String(dati, i * lenLbl + initP, lenLbl, "ASCII")).trim();
                            if (LabelProgrammiOrario[j].length() == 0)
                                LabelProgrammiOrario[j] = CombiTablet.getAppContext().getString(R.string.lblProgramma) + " " + (j + 1);
                        }
                    }
                    break;
                // Each page carries 192 bytes; j is the byte offset across all pages, z = j / 6
                // the zone and k = j % 6 the field, so page 2, byte 10 gives j = 202, zone 33,
                // field 4.
                case PARAM_ZONE:
                    // 6 bytes per zone: software zone number (2 bytes, little endian) and 4 bytes of area bits
                    for (i = 0; i < (dati[4] & 0xFF); i++) {
                        j = ((dati[2] & 0xFF) - 1) * LenPacchetto + i;
                        z = (int) Math.floor(j / 6);
                        k = j % 6;
                        try {
                            if (datiZone[z] == null) {
                                datiZone[z] = new DatiZone();
                                datiZone[z].ZoneSW=0;
                            }

                            if (k < 2) {
                                // The count is reset at its low byte so a resent record replaces
                                // the old value instead of adding to it.
                                if(k==0)
                                    datiZone[z].ZoneSW = 0;
                                // Little-endian: the byte at k = 0 is taken as is and the byte at
                                // k = 1 is multiplied by 256, so 0x10, 0x01 gives 272.
                                datiZone[z].ZoneSW += (dati[initP+i] & 0xFF) * (k == 0 ? 1 : 256);
                                if(k==1)
                                Log.e("ZoneSw", "ZonaHw = " + Integer.toString(z) + " ZonaSW=" + datiZone[z].ZoneSW);
                            }
                            else {
                                for (m = 0; m <= 7; m++) {
                                    // Bit m of area byte k - 2 maps to area (k - 2) * 8 + m: k =
                                    // 3, bit 2 is area 10.
                                    datiZone[z].Aree[(k-2)*8 + m] = (dati[initP+i] & (1 << m)) == (1 << m);
                                }
                                // The raw byte is kept as well, in step with the Aree flags.
                                datiZone[z].AreeByte[k-2]=dati[initP+i];
                            }
                        } catch (Exception e) {
                            Log.e("CombiPad", "ERRORE deserialize: j=" + j + " z=" + z + " k=" + k + "; ");
                        }
                    }
                    break;
                case LABEL_RC:
                    for(m = initP; m < dati.length; m++)
                        if(dati[m] == (byte)0xFF) dati[m] = 0x20;
                    for (i = 0; i < v1; i++) {
                        j = (dati[2] & 0xFF) - 1;
                        j = j * v + i;
                        if (j < MAX_RADIOCOMANDI) {
                            LabelRadiocomandi[j] = (new String(dati, i * lenLbl + initP, lenLbl, "ASCII")).trim();
                            if (LabelRadiocomandi[j].length() == 0)
                                LabelRadiocomandi[j] = CombiTablet.getAppContext().getString(R.string.lblRadiocomando) + " " + (j + 1);
                        }
                    }
                    break;
                // Page 1 starts the message again; later pages append at most the room left in the
                // 50-character limit.
                case MANUT_MESS:
                    for(m = initP; m < dati.length; m++)
                        if(dati[m] == (byte)0xFF) dati[m] = 0x20;
                    if ((dati[2] & 0xFF) == 1)
                        LabelManutenzione = "";
                    // Math.max keeps the length at zero once the message is full; after 40
                    // characters, a 20-byte payload adds min(20, 10) = 10. Each chunk is trimmed,
                    // so spaces at chunk edges are lost.
                    LabelManutenzione += (new String(dati, initP, Math.max(0,Math.min((dati.length - initP), LEN_MANUTENZIONE - LabelManutenzione.length())), "ASCII")).trim();
                    Log.e("CombiPad", LabelManutenzione);
                    break;
                case LABEL_MACRO:
                    for(m = initP; m < dati.length; m++)
                        if(dati[m] == (byte)0xFF) dati[m] = 0x20;
                    for (i = 0; i < v1; i++) {
                        j = (dati[2] & 0xFF) - 1;
                        j = j * v + i;
                        if (j < MAX_SCENARI) {
                            LabelScenari[j] = (new String(dati,  i * lenLbl  + initP, lenLbl, "ASCII")).trim();
                            if (LabelScenari[j].length() == 0)
                                LabelScenari[j] = CombiTablet.getAppContext().getString(R.string.lblScenario) + " " + (j + 1);
                        }
                    }
                    break;

                case CODE_MACRO:
                    // Payload bytes are read in pairs, one pair per macro code.
                    for (i = initP; i < dati.length; i+=2) {
                        // only the first 128 macro codes of 2 bytes are stored
                        j = i  - initP + ((dati[2] & 0xFF) - 1) * LenPacchetto ;
                        if (j < 128*2) {
                            MacroCodici[j/2][0] = dati[i];
                            MacroCodici[j/2][1] = dati[i+1];
                        }
                    }
                    break;
                case ENVIRON_DATA:
                    // Records are lenLbl + 80 = 96 bytes, so a 192-byte page holds exactly two
                    // environments; z is the environment and k the byte within it.
                    for (i = 0; i < (dati[4] & 0xFF); i++) {
                        j = ((dati[2] & 0xFF) - 1) * LenPacchetto + i;
                        z = (int) Math.floor(j / (lenLbl + 80));
                        k = j % (lenLbl + 80);
                        try {
                            if (datiAmbiente[z] == null)
                                datiAmbiente[z] = new DatiAmbiente();

                            // Bytes 0 to 7 of a record are single settings stored as unsigned
                            // values.
                            if(k==0)
                                datiAmbiente[z].Icona=dati[initP+i]&0xFF;
                            else if(k==1)
                                datiAmbiente[z].Mappa=dati[initP+i]&0xFF;
                            else if(k==2)
                                datiAmbiente[z].Clima=dati[initP+i]&0xFF;
                            else if(k==3)
                                datiAmbiente[z].GestoreClima=dati[initP+i]&0xFF;
                            else if(k==4)
                                datiAmbiente[z].UscitaClimaInverno=dati[initP+i]&0xFF;
                            else if(k==5)
                                datiAmbiente[z].UscitaClimaEstate=dati[initP+i]&0xFF;
                            else if(k==6)
                                datiAmbiente[z].UscitaRemotoClima=dati[initP+i]&0xFF;
                            else if(k==7)
                                datiAmbiente[z].Param=dati[initP+i]&0xFF;
                            else
                            {
                                // Past the settings come 42 zone bytes, 4 area bytes, 18 command
                                // bytes, 8 actuator-command bytes and 16 description characters,
                                // which add up to 8 + 88 = 96.
                                w=k-8;
                                if(utility.isBetween(w,0,41)) {
                                    try {
                                        datiAmbiente[z].Zone[w] = dati[initP+i];
                                    } catch (Exception e) {
                                        Log.e("j=" + j + " z=" + z + " w=" + w + " k=" + k + "  CombiPad", "Ti ho trovato!!! ");
                                    }
                                }
                                else if(utility.isBetween(w-=42,0,3))
                                    datiAmbiente[z].Aree[w] = dati[initP+i];
                                else if(utility.isBetween(w-=4,0,17))
                                    datiAmbiente[z].Comandi[w] = dati[initP+i];
                                else if(utility.isBetween(w-=18,0,7))
                                    datiAmbiente[z].ComandiAttuatori[w] = dati[initP+i];
                                else if(utility.isBetween(w-=8,0,15))
                                {
                                    // The description is rebuilt one character at a time: cleared
                                    // at its first byte, 0xFF bytes skipped, and trimmed after the
                                    // sixteenth.
                                    if(w==0)
                                        datiAmbiente[z].Descrizione = "";
                                    if(dati[initP+i]!=(byte)0xff)
                                        datiAmbiente[z].Descrizione = datiAmbiente[z].Descrizione + new String(dati, initP+i, 1, "ASCII");
                                    if(w==15)
                                        datiAmbiente[z].Descrizione = datiAmbiente[z].Descrizione.trim();
                                }
                            }
                        }catch (Exception e) {
                            Log.e("CombiPad", "ERRORE deserialize: i=" + i + " j=" + j + " z=" + z + " k=" + k + "; ");
                        }
                    }

                    // new environment data is flagged once dati[2] matches dati[3]
                    Log.v("CombiPad", "dati[2]=" + dati[2] + "   dati[3]=" + dati[3]);
                    // When the page number equals the last page number, every page of the transfer
                    // has been processed, so a static flag marks the environment data as new.
                    if (dati[2] ==dati[3])
                        DatiAmbiente.NuoviDatiAmbiente=true;

                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Log.e("CombiPad", "ERRORE deserialize: " + e.getMessage());
            e.printStackTrace();
        }
    }


}
