/*
 * Keeps the live state of one panel, identified by id_impianto, as it arrives in byte packets:
 * deserialize switches on the command byte in param[0] and copies the payload, which starts at
 * initP, into bitmaps, byte arrays and thermostat, scenario and code objects. Bitmaps hold one
 * flag per bit, least significant bit first, and the small getters read single bits through
 * GetStatoBit or through masks on Stato. Several packets are also saved through the manager's
 * mImpostazioni, and setUpdateCode, setParamOut, setParamComm, setParamGuasto and setUpdateMacro
 * read those same layouts back. Unless the panel is in test mode, VerEventoCentrale then compares
 * ZoneAllarme with the previous snapshot and sends alarm notifications, optionally per camera. The
 * event archive gathered from paged packets is kept in a serialized file, and datiprog and the
 * keypad areas from packet 18 must be in place before the packets that use them.
 */
package quarara.app.combipad.programmazione;

import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.quarara.simplyaandroidcloud.CombiTablet;
import com.quarara.simplyaandroidcloud.R;
import com.quarara.simplyaandroidcloud.SetCameraSmartActivity;
import com.quarara.simplyaandroidcloud.item.ItemArchivioEventi;

import quarara.app.combipad.CamereService;
import quarara.app.combipad.USBCombiManager;
import quarara.app.combipad.utility;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * All fields are public and mutable, and no access here is synchronized apart from the block that
 * swaps dataCentrale.
 */
public class DatiImpianto {
   /**
    * The AN_ values are bit positions of the kind GetStatoBit takes. The helpers below use the
    * literal values of AN_Tamper_Centrale, AN_AssRete_Centrale, AN_Fuse1Aux_Centrale,
    * AN_TamperZona and AN_AllarmeZona as offsets into Anomalie and MemAllarmi.
    */
   public static final int AN_Tamper_Centrale = 0;
   public static final int AN_AssRete_Centrale = 1;
   public static final int AN_Fuse1Aux_Centrale = 2;
   public static final int AN_Fuse2Siren_Centrale = 3;
   public static final int AN_Fuse3Aux_Centrale = 4;
   public static final int AN_Ass_LineaTelefon = 5;
   public static final int AN_AnomGSM = 6;
   public static final int AN_AnomBatt_Centrale = 7;
   public static final int AN_AnomBatt_Backup = 8;
   public static final int AN_NoBatt_Centrale = 9;
   public static final int AN_NoBatt_Backup = 10;
   public static final int AN_OffBatt_Centrale = 11;
   public static final int AN_OffBatt_Backup = 12;
   public static final int AN_Anom_EspVideo = 13;
   public static final int AN_SchedaSIM_Scadut = 14;
   public static final int AN_CredResiduo = 15;
   public static final int AN_OffBattAlim = 16;
   public static final int AN_FuseAuxAlim = 32;
   public static final int AN_FuseSirenAlim = 40;
   public static final int AN_NoBattAlim = 48;
   public static final int AN_AssReteAlim = 56;
   public static final int AN_AnomBattSirBus = 64;
   public static final int AN_AnomApSirBus = 72;
   public static final int AN_NoBattSirBus = 80;
   public static final int AN_NoRicSirBus = 88;
   public static final int AN_AnomBattZona = 96;
   public static final int AN_NoTestRfZona = 160;
   public static final int AN_AnomBattAlim = 24;
   public static final int AN_AccecamentoRf = 384;
   public static final int AN_TamperEspIngr = 238;
   public static final int AN_TimeoutEspIngr = 310;
   public static final int AN_TamperTast = 224;
   public static final int AN_TimeoutTast = 296;
   public static final int AN_TamperEspUsc = 268;
   public static final int AN_TimeoutEspUsc = 340;
   public static final int AN_TimeoutInsBus = 368;
   public static final int AN_TimeoutSirBus = 360;
   public static final int AN_TamperAlim = 276;
   public static final int AN_AccTimoZona = 388;
   public static final int AN_TamperRfModule = 284;
   public static final int AN_TimeoutRfModule = 356;
   public static final int AN_TamperSirBus = 288;
   public static final int AN_AllarmeZona = 1056;
   public static final int AN_TamperZona = 722;
   /**
    * MAX_ANOMALIE bits fill Anomalie exactly: 1056 / 8 = 132 bytes, which is MAX_ANOMALIE_BYTE and
    * also the length of Anomalie.
    */
   public static final int MAX_ANOMALIE = 1056;
   public static final int MAX_ANOMALIE_BYTE = 132;
   /**
    * 1390 bits need 1390 / 8 = 173.75 bytes, rounded up to 174, which is MAX_MEM_ALLARMI_BYTE and
    * the length of MemAllarmi.
    */
   public static final int MAX_MEM_ALLARMI = 1390;
   public static final int MAX_MEM_ALLARMI_BYTE = 174;
   /**
    * Filled by packet 16 from a 16-byte ASCII field. It stays empty if no packet long enough to
    * carry that field has arrived.
    */
   public String labelGSM = "";
   public int id_impianto = 0;
   /**
    * Panel clock text built by packet 14: hours:minutes:seconds, a newline, then
    * day/month/four-digit year.
    */
   public String strOrario;
   /**
    * Set by packet 16 to one of three things: whole,fraction plus a currency word; "N/D"; or, when
    * TipoRete is 4, the remaining time and SMS count.
    */
   public String CreditoResiduo;
   public int GiornoMese;
   public int Mese;
   public int Anno;
   public int GiornoSett;
   public int Ora;
   public int Minuti;
   public int Secondi;
   public byte TipoRete;
   public byte StatoRete;
   public byte Segnale;
   /**
    * Packet 16 refills this object in place; no code here ever replaces the object itself.
    */
   public ScadenzaSim scadenzaSim = new ScadenzaSim();
   /**
    * Null until it is assigned from outside. Packets 8, 23 and 25 read its limits or its panel
    * type, so it must be set before they arrive. Otherwise the exception is caught and logged, and
    * the packet is only partly applied.
    */
   public DatiProgrammazione datiprog = null;
   /**
    * When true, packet 25 updates CodiceInserito and saves it. When false, and neither of the
    * mImpostazioni check fields allows the update, the code goes to CodiceInseritoTemp instead.
    */
   public boolean isLogin = false;
   public int Rs485_Address = 5;
   public int Rs485_AddressEff = 5;
   /**
    * Page size shared by the paged packets 23 and 26. It is taken from the length byte of their
    * first page, and packet 26 uses it to place the pages that follow. It starts at 192.
    */
   public int LenPacchettoMax = 192;
   /**
    * Offset of the payload in every packet; byte 0 is the command code that deserialize switches
    * on. Every payload offset in the comments below counts from here.
    */
   public int initP = 1;
   /**
    * Copy of ZoneAllarme taken at the end of each VerEventoCentrale call. It is null until the
    * first call, so the first status packet only sets the baseline and raises no notification.
    */
   public byte[] ZoneAllarmeBck = null;
   public byte[] StatoAree = new byte[4];
   /**
    * Zone bitmaps use 42 bytes, with bit n-1 for zone n, which covers zones 1 to 336. Helpers such
    * as StatoZona apply the n-1 shift.
    */
   public byte[] StatoZone = new byte[42];
   public byte[] StatoUscite = new byte[18];
   /**
    * Outputs as they were before the latest status packet. Packet 8 compares StatoUscite with this
    * array to find outputs that switched, then refreshes it.
    */
   public byte[] StatoUsciteBuffer = new byte[18];
   public byte[] StatoProgrammiOrario = new byte[2];
   public byte[] StatoComandiAttuatori = new byte[64];
   public byte[] StatoComandiTapparelle = new byte[32];
   /**
    * The constructor sets every byte to -1 (0xFF); packet 9 later supplies the real values.
    */
   public byte[] PotenzaComandiAttuatori = new byte[64];
   /**
    * Eight 16-bit values built from 16 payload bytes of packet 9.
    */
   public int[] PotenzaCarichi = new int[8];
   public byte[] carichiLoadOra = new byte[16];
   public byte[] carichiLoadGiorno = new byte[16];
   public byte[] carichiLoadSettimana = new byte[112];
   public byte[] carichiLoadPart = new byte[32];
   public byte[] carichiLoadTot = new byte[32];
   public byte[] carichiLoadTimePart = new byte[40];
   public byte[] carichiLoadTimeTot = new byte[3];
   public byte[] ZoneAllarme = new byte[42];
   public byte[] EventoAuxNotifica = new byte[3];
   public byte[] Comandi = new byte[18];
   public byte[] UsciteSimplya = new byte[18];
   public byte[] TipoComando = new byte[144];
   public byte[] UsciteSimplyaAtt = new byte[8];
   public byte[] ComandiAtt = new byte[4];
   public byte[] ComandiDimmerabili = new byte[4];
   public byte[] ComandiDimmerabiliusc2 = new byte[4];
   public byte[] CarichiPriority = new byte[8];
   public byte[] TipoAttuatore = new byte[4];
   public byte[] TipoComandoAtt = new byte[64];
   public byte[] ZoneUtilizzate = new byte[42];
   public byte[] ZoneInserite = new byte[42];
   public byte[] AreeCoerciz = new byte[4];
   /**
    * Seven status bytes from packet 14. Each boolean getter below tests one bit of bytes 0 to 3.
    */
   public byte[] Stato = new byte[7];
   public byte[] ZoneIncluse = new byte[42];
   /**
    * These three arrays have 334 bytes each, but packets 15, 28 and 29 write only their first 42
    * bytes.
    */
   public byte[] ZoneChime = new byte[334];
   public byte[] ZoneMancatoIns = new byte[334];
   public byte[] ZoneAperteIns = new byte[334];
   public byte[] ZoneGuasto = new byte[42];
   public byte[] ZoneAcc = new byte[42];
   public byte[] tipoTastiera = new byte[14];
   public byte[] AreeEff = new byte[4];
   public byte[] AreeInsRapido = new byte[4];
   /**
    * Its Aree bytes mask a code's areas in packet 25 and decide which zones VerEventoCentrale
    * reports. They stay zero until packet 18 arrives, so before then every masked area byte comes
    * out zero.
    */
   public DatiImpianto.PARAM_TAST ParamTast = new PARAM_TAST();
   /**
    * Two bytes from packet 18. Both start at -1, set in the constructor.
    */
   public byte[] ScenariTast = new byte[2];
   /**
    * Eight rows of 4 bytes, filled row by row from packet 18 starting at payload byte 15.
    */
   public byte[][] Impianti = new byte[8][4];
   /**
    * Current trouble bits; packet 19 fills up to 132 bytes.
    */
   public byte[] Anomalie = new byte[132];
   /**
    * Alarm memory bits; packet 20 fills up to 174 bytes.
    */
   public byte[] MemAllarmi = new byte[174];
   public byte[] ZoneEscludibili = new byte[42];
   public DatiImpianto.CODICE_INSERITO CodiceInserito = new CODICE_INSERITO();
   /**
    * Receives codes that packet 25 does not accept into CodiceInserito, and the code number sent
    * by packet 22. It is never saved.
    */
   public DatiImpianto.CODICE_INSERITO CodiceInseritoTemp = new CODICE_INSERITO();
   public int CifreCodice;
   public int RitardoUscita;
   public int RitardoIngresso;
   public int AvvisoChime;
   public int ZonaChime;
   public int sumPotenzaCarichireal;
   public byte TimerRapina;
   public byte TimerCoercizione;
   public byte CodiceDoppioDis;
   public byte ChiaveDoppioDis;
   public byte carichiRipristino;
   public byte sogliacarico;
   /**
    * Event archive entries (ItemArchivioEventi) collected from packet 23 pages. Page 1 clears the
    * list, page 0 writes it to disk, and deserializeArch replaces it.
    */
   public List iArchEv = new LinkedList();
   /**
    * Time of the last archive save, formatted dd/MM/yy_HH:mm and stored in the file together with
    * the list.
    */
   public String lastArch = "";
   public DatiImpianto.SCENARIO[] Scenari = new SCENARIO[16];
   public DatiProgOrario datiProgOrario;
   /**
    * Five configured thermostats, updated by packets 8, 27 and 30.
    */
   public DatiTermostato[] datiTermostato;
   /**
    * Sixteen raw thermostat readings from packet 27. datiTermostato entries select one of them
    * through their 1-based Ambiente.
    */
   public Termostato[] termostati;
   /**
    * MancatoInserimento is only ever set true in this class, by packet 28. Both flags keep their
    * values until something outside changes them.
    */
   public boolean MancatoInserimento;
   public boolean InserimentoForzato;
   /**
    * Replaced by packet 14 with a new Calendar holding the panel's date and time. It is null
    * before the first packet 14.
    */
   public Calendar dataCentrale;

   /**
    * Fills every reference array so that none of them holds null: 16 scenarios, the time-program
    * data, 5 thermostat settings and 16 thermostat readings. It also marks actuator power and the
    * two keypad scenarios as unset with -1.
    */
   public DatiImpianto() {
      int i;
      for(i = 0; i < this.PotenzaComandiAttuatori.length; ++i) {
         this.PotenzaComandiAttuatori[i] = -1;
      }

      this.ScenariTast[0] = -1;
      this.ScenariTast[1] = -1;

      for(i = 0; i < 16; ++i) {
         this.Scenari[i] = new SCENARIO();
      }

      this.datiProgOrario = new DatiProgOrario();
      this.datiTermostato = new DatiTermostato[5];

      for(i = 0; i < 5; ++i) {
         this.datiTermostato[i] = new DatiTermostato();
      }

      this.termostati = new Termostato[16];

      for(i = 0; i < 16; ++i) {
         this.termostati[i] = new Termostato();
      }

   }

   /**
    * Reports whether one bit differs between two bitmaps: it XORs the two bytes that hold the bit
    * and masks the result. Example: bit 10 is byte 1 with mask 1 << 2 = 4, so old 0x04 and new
    * 0x00 give 0x04 & 4 > 0, which is true. Both arrays need at least bit / 8 + 1 bytes.
    */
   public boolean CheckVariazioneBit(int bit, byte[] OldArray, byte[] ActArray) {
      int id_byte = bit / 8;
      boolean v = (1 << bit % 8 & (OldArray[id_byte] & 255 ^ ActArray[id_byte] & 255)) > 0;
      return v;
   }

   /**
    * Bit n lives in byte n / 8 at position n % 8, counting from the least significant bit.
    * Example: bit 13 reads byte 1 with mask 1 << 5 = 32. A bit past the end of the array throws
    * ArrayIndexOutOfBoundsException.
    */
   public boolean GetStatoBit(int bit, byte[] DestArray) {
      int id_byte = bit / 8;
      boolean v = (1 << bit % 8 & DestArray[id_byte] & 255) > 0;
      return v;
   }

   /**
    * ORs the mask into the byte, so setting a bit that is already set changes nothing.
    */
   public void SetStatoBit(int bit, byte[] DestArray) {
      int id_byte = bit / 8;
      DestArray[id_byte] = (byte)(1 << bit % 8 | DestArray[id_byte]);
   }

   /**
    * 255 minus the mask gives a byte with only that bit clear. Example: bit 3 gives 255 - 8 = 247,
    * binary 11110111, and the AND keeps every other bit as it was.
    */
   public void ClrStatoBit(int bit, byte[] DestArray) {
      int id_byte = bit / 8;
      DestArray[id_byte] = (byte)(255 - (1 << bit % 8) & DestArray[id_byte]);
   }

   /**
    * Uses Java serialization to write a two-element list, the fresh lastArch timestamp followed by
    * iArchEv. The file is ArchLog/<id_impianto>_arch.dat in the app files directory, one file per
    * panel. The list entries must be Serializable for writeObject to succeed; any failure is
    * printed and then ignored.
    */
   public void serializeArch() {
      SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy_HH:mm");
      String nameArch = CombiTablet.getAppContext().getFilesDir() + "/ArchLog";
      File folder = new File(nameArch);

      try {
         // Creates the ArchLog folder on first use. If this fails, the error is ignored here and
         // shows up as an exception when the file is opened below.
         if (!folder.exists()) {
            folder.mkdir();
         }
      } catch (Exception ignored) {
      }

      try {
         // lastArch is updated before the write, so it changes even if the write then fails.
         this.lastArch = sdf.format(new Date());
         List itemBackup = new LinkedList();
         itemBackup.add(this.lastArch);
         itemBackup.add(this.iArchEv);
         ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(nameArch + "/" + this.id_impianto + "_arch.dat"));
         oos.writeObject(itemBackup);
         oos.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Reads back the list that serializeArch wrote: element 0 becomes lastArch and element 1
    * becomes iArchEv. On any failure, including a missing file on first use, it returns false and
    * sets iArchEv to a new empty list.
    */
   public boolean deserializeArch() {
      try {
         String nameArch = CombiTablet.getAppContext().getFilesDir() + "/ArchLog";
         FileInputStream fileIn = new FileInputStream(nameArch + "/" + this.id_impianto + "_arch.dat");
         BufferedInputStream buffer = new BufferedInputStream(fileIn);
         ObjectInputStream ois = new ObjectInputStream(buffer);
         new LinkedList();
         List itemBackup = (List)ois.readObject();
         ois.close();
         this.lastArch = (String)itemBackup.get(0);
         this.iArchEv = (List)itemBackup.get(1);
         return true;
      } catch (Exception e) {
         this.iArchEv = new LinkedList();
         return false;
      }
   }

   /**
    * Loads CodiceInserito from the 27-byte layout that packet 25 builds for SalvaUpdateCode: code
    * number, 4 area bytes, 18 command bytes, 4 actuator bytes. This buffer has no command byte in
    * front. LivelloAutorita, Param and Autocoercizione are not part of the layout and keep their
    * values. Null input changes nothing, and a shorter buffer makes arraycopy throw.
    */
   public void setUpdateCode(byte[] param) {
      if (param != null) {
         int pos = 0;
         this.CodiceInserito.NumeroCodice = param[pos++] & 255;
         System.arraycopy(param, pos, this.CodiceInserito.Aree, 0, this.CodiceInserito.Aree.length);
         pos += this.CodiceInserito.Aree.length;
         System.arraycopy(param, pos, this.CodiceInserito.Comandi, 0, this.CodiceInserito.Comandi.length);
         pos += this.CodiceInserito.Comandi.length;
         System.arraycopy(param, pos, this.CodiceInserito.Attuatori, 0, this.CodiceInserito.Attuatori.length);
      }

   }

   /**
    * Reverse of the 180-byte buffer that packet 10 saves with SalvaParamOut: 18 bytes of Comandi,
    * 18 of UsciteSimplya, then 144 of TipoComando.
    */
   public void setParamOut(byte[] param) {
      if (param != null) {
         int pos = 0;
         System.arraycopy(param, pos, this.Comandi, 0, this.Comandi.length);
         pos += this.Comandi.length;
         System.arraycopy(param, pos, this.UsciteSimplya, 0, this.UsciteSimplya.length);
         pos += this.UsciteSimplya.length;
         System.arraycopy(param, pos, this.TipoComando, 0, this.TipoComando.length);
      }

   }

   /**
    * Restores the 42 ZoneGuasto bytes that packet 17 saves with SalvaParamGuasto.
    */
   public void setParamGuasto(byte[] param) {
      if (param != null) {
         int pos = 0;
         System.arraycopy(param, pos, this.ZoneGuasto, 0, this.ZoneGuasto.length);
      }

   }

   /**
    * Reverse of the 88-byte buffer (4+4+4+8+64+4) that packet 11 saves with SalvaParamComm.
    * CarichiPriority and sogliacarico arrive in packet 11 but are not in that buffer, so they are
    * not restored here.
    */
   public void setParamComm(byte[] param) {
      if (param != null) {
         int pos = 0;
         System.arraycopy(param, pos, this.ComandiAtt, 0, this.ComandiAtt.length);
         pos += this.ComandiAtt.length;
         System.arraycopy(param, pos, this.TipoAttuatore, 0, this.TipoAttuatore.length);
         pos += this.TipoAttuatore.length;
         System.arraycopy(param, pos, this.ComandiDimmerabili, 0, this.ComandiDimmerabili.length);
         pos += this.ComandiDimmerabili.length;
         System.arraycopy(param, pos, this.UsciteSimplyaAtt, 0, this.UsciteSimplyaAtt.length);
         pos += this.UsciteSimplyaAtt.length;
         System.arraycopy(param, pos, this.TipoComandoAtt, 0, this.TipoComandoAtt.length);
         pos += this.TipoComandoAtt.length;
         System.arraycopy(param, pos, this.ComandiDimmerabiliusc2, 0, this.ComandiDimmerabiliusc2.length);
      }

   }

   /**
    * Reads 16 pairs of parameter and icon bytes, the 32-byte layout that packet 24 saves with
    * SalvaUpdateMacro. It needs at least 32 bytes, and the & 255 keeps each value in 0 to 255.
    */
   public void setUpdateMacro(byte[] param) {
      if (param != null) {
         for(int i = 0; i < 16; ++i) {
            this.Scenari[i].Param = param[i * 2] & 255;
            this.Scenari[i].Icona = param[i * 2 + 1] & 255;
         }
      }

   }

   /**
    * Each getter from here on tests a single bit of one Stato byte. Example: Stato[2] = 0xA0 makes
    * both this getter and getProgrammazioneLocale true, because masks 0x20 and 0x80 are set.
    */
   public boolean getArchivioAttendere() {
      return (this.Stato[2] & 32) > 0;
   }

   public boolean getProgrammazioneLocale() {
      return (this.Stato[2] & 128) > 0;
   }

   public boolean isBipProlungatoAllarmEnabled() {
      return (this.Stato[3] & 16) > 0;
   }

   /**
    * The getters down to getAssenzaRete read Stato[1] at masks 128, 64, 4, 2, 32 and 16.
    */
   public boolean getAllarmeBatteria() {
      return (this.Stato[1] & 128) > 0;
   }

   public boolean getAllarmeGSM() {
      return (this.Stato[1] & 64) > 0;
   }

   public boolean getAllarmeJamming() {
      return (this.Stato[1] & 4) > 0;
   }

   public boolean getPinSim() {
      return (this.Stato[1] & 2) > 0;
   }

   public boolean getAssenzaLinea() {
      return (this.Stato[1] & 32) > 0;
   }

   public boolean getAssenzaRete() {
      return (this.Stato[1] & 16) > 0;
   }

   /**
    * Reads fixed bit 0 of Anomalie for the current state; the Memoria variant reads the same bit
    * of MemAllarmi. Bits 1 and 2 below follow the same pattern.
    */
   public boolean StatoTamperCentrale() {
      return this.GetStatoBit(0, this.Anomalie);
   }

   public boolean MemoriaTamperCentrale() {
      return this.GetStatoBit(0, this.MemAllarmi);
   }

   public boolean StatoReteCentrale() {
      return this.GetStatoBit(1, this.Anomalie);
   }

   public boolean MemoriaReteCentrale() {
      return this.GetStatoBit(1, this.MemAllarmi);
   }

   public boolean StatoFuse1() {
      return this.GetStatoBit(2, this.Anomalie);
   }

   public boolean MemoriaStatoFuse1() {
      return this.GetStatoBit(2, this.MemAllarmi);
   }

   /**
    * Inverted flag: returns true when mask 8 of Stato[0] is clear. An all-zero Stato, as before
    * packet 14 arrives, therefore reads as present.
    */
   public boolean PstnPresente() {
      return (this.Stato[0] & 8) <= 0;
   }

   public boolean GsmEscluso() {
      return (this.Stato[0] & 4) > 0;
   }

   /**
    * Inverted like PstnPresente, but on mask 16.
    */
   public boolean GsmPresente() {
      return (this.Stato[0] & 16) <= 0;
   }

   public boolean getAutocoercizione() {
      return (this.Stato[0] & 64) > 0;
   }

   public boolean getRitardoIngresso() {
      return (this.Stato[0] & 1) > 0;
   }

   public boolean getRitardoUscita() {
      return (this.Stato[0] & 2) > 0;
   }

   public boolean getStatoAllarme() {
      return (this.Stato[0] & 128) > 0;
   }

   public boolean getAllarmeCoercizione() {
      return (this.Stato[2] & 1) > 0;
   }

   public boolean getAllarmeRapina() {
      return (this.Stato[0] & 32) > 0;
   }

   public boolean getAvvisoStraord() {
      return (this.Stato[3] & 4) > 0;
   }

   public boolean getTestImpianto() {
      return (this.Stato[3] & 1) > 0;
   }

   public boolean getcaricoOverload() {
      return (this.Stato[3] & 128) > 0;
   }

   public boolean getcaricoOverloadBip() {
      return (this.Stato[3] & 64) > 0;
   }

   public boolean getAvvenutoAllarme() {
      return (this.Stato[3] & 32) > 0;
   }

   /**
    * Zone n maps to MemAllarmi bit 1056 + n - 1. Example: zone 9 reads bit 1064, which is byte 133
    * with mask 1. Zones 1 to 336 stay inside the 174 bytes.
    */
   public boolean MemoriaZonaAllarme(int NumZona) {
      return this.GetStatoBit(1056 + NumZona - 1, this.MemAllarmi);
   }

   /**
    * Tamper memory starts at bit 722. Zone 1 is bit 722, which is byte 90 with mask 1 << 2 = 4.
    */
   public boolean MemoriaZonaTamper(int NumZona) {
      return this.GetStatoBit(722 + NumZona - 1, this.MemAllarmi);
   }

   /**
    * Same bit as MemoriaZonaTamper, but read from the current Anomalie bitmap. Its 132 bytes fit
    * zones 1 to 334; zone 334 is bit 1055.
    */
   public boolean ZonaManomissione(int NumZona) {
      return this.GetStatoBit(722 + NumZona - 1, this.Anomalie);
   }

   /**
    * These zone helpers take 1-based zone numbers and read bit n - 1 of their bitmap.
    */
   public boolean ZonaUtilizzata(int NumZona) {
      return this.GetStatoBit(NumZona - 1, this.ZoneUtilizzate);
   }

   public boolean ZonaEscludibile(int NumZona) {
      return this.GetStatoBit(NumZona - 1, this.ZoneEscludibili);
   }

   public boolean ZoneInserita(int NumZona) {
      return this.GetStatoBit(NumZona - 1, this.ZoneInserite);
   }

   public boolean StatoZona(int NumZona) {
      return this.GetStatoBit(NumZona - 1, this.StatoZone);
   }

   public boolean ZonaAllarme(int NumZona) {
      return this.GetStatoBit(NumZona - 1, this.ZoneAllarme);
   }

   public boolean ZonaInclusa(int NumZona) {
      return this.GetStatoBit(NumZona - 1, this.ZoneIncluse);
   }

   public boolean ZonaChime(int NumZona) {
      return this.GetStatoBit(NumZona - 1, this.ZoneChime);
   }

   /**
    * Takes a 1-based area number and reads AreeEff.
    */
   private boolean AreaDisponibile(int Area) {
      return this.GetStatoBit(Area - 1, this.AreeEff);
   }

   /**
    * Unlike AreaDisponibile, this takes a 0-based area index, the same indexing the packet 8
    * logging loop uses.
    */
   private boolean StatoArea(int Area) {
      return this.GetStatoBit(Area, this.StatoAree);
   }

   /**
    * Entry point for every incoming packet: byte 0 picks the case, and each case copies payload
    * bytes from initP into the matching fields. Most cases loop over whatever payload length
    * arrives and place each index through utility.isBetween ranges. Short packets therefore leave
    * later fields unchanged, extra bytes are ignored, and per-byte errors are logged and skipped.
    * Any other exception is logged and leaves the packet partly applied.
    */
   public void deserialize(byte[] param) {
      try {
         // An empty packet, or one holding only the command byte, carries nothing. It returns
         // here, before the notification check as well.
         if (param.length <= this.initP) {
            return;
         }

         int cambiato = 0;
         int i;
         switch(param[0]) {
         // Status packet. Payload 0-3 go to StatoAree, 4-45 to StatoZone, 46-63 to StatoUscite,
         // 64-65 to StatoProgrammiOrario, 66-107 to ZoneAllarme and 108-110 to EventoAuxNotifica.
         // Example: payload index 50 lands in StatoUscite[4].
         case 8:
            cambiato = 0;

            for(i = 0; i < param.length - this.initP; ++i) {
               try {
                  if (i < 4) {
                     this.StatoAree[i] = param[this.initP + i];
                  } else {
                     if (utility.isBetween(i - 4, 0, 41)) {
                        this.StatoZone[i - 4] = param[this.initP + i];
                     } else if (utility.isBetween(i - 4 - 42, 0, 17)) {
                        // cambiato records that at least one output byte differs from the stored
                        // one, and it gates the thermostat handling below.
                        if (this.StatoUscite[i - 4 - 42] != param[this.initP + i]) {
                           cambiato = 1;
                        }

                        this.StatoUscite[i - 4 - 42] = param[this.initP + i];
                     } else if (utility.isBetween(i - 4 - 42 - 18, 0, 1)) {
                        this.StatoProgrammiOrario[i - 4 - 42 - 18] = param[this.initP + i];
                     } else if (utility.isBetween(i - 4 - 42 - 18 - 2, 0, 41)) {
                        this.ZoneAllarme[i - 4 - 42 - 18 - 2] = param[this.initP + i];
                     } else if (utility.isBetween(i - 4 - 42 - 18 - 2 - 42, 0, 2)) {
                        this.EventoAuxNotifica[i - 4 - 42 - 18 - 2 - 42] = param[this.initP + i];
                     }
                  }
               } catch (Exception ex) {
                  Log.e("CombiPad", "ERRORE deserialize COMMAND_UPDATE_STATUS: i=" + i + "; " );
               }
            }

            // Each time program's on/off state is bit i of StatoProgrammiOrario, and those 2 bytes
            // hold programs 0 to 15.
            for(i = 0; i < this.datiprog.Max_Programmi; ++i) {
               this.datiProgOrario.progOrario[i].setState(this.GetStatoBit(i, this.StatoProgrammiOrario));
            }

            // When outputs changed, thermostats whose RemotoClima (a 1-based output number)
            // switched since StatoUsciteBuffer are brought in line with it. If the output is now
            // on, entries below state 2 with manual temperature 10 go to state 1 with 40. If it is
            // now off, entries above state 1, or below 2 with manual above 10, go to state 1 with
            // 10. The inner loop covers every thermostat sharing the output, so a later pass over
            // the same output finds nothing left to change.
            if (cambiato == 1) {
               for(i = 0; i < 5; ++i) {
                  if (this.datiTermostato[i].Presente) {
                     int remoto = this.datiTermostato[i].RemotoClima;
                     if (remoto > 0 && remoto <= this.datiprog.Max_Uscite) {
                        if (this.CheckVariazioneBit(remoto - 1, this.StatoUscite, this.StatoUsciteBuffer)) {
                           int c;
                           if (this.GetStatoBit(remoto - 1, this.StatoUscite)) {
                              for(c = 0; c < 5; ++c) {
                                 if (this.datiTermostato[c].Presente && this.datiTermostato[c].RemotoClima == remoto && this.datiTermostato[c].StatoAccensioneClima < 2 && this.datiTermostato[c].TemperaturaManuale == 10) {
                                    this.datiTermostato[c].StatoAccensioneClima = 1;
                                    this.datiTermostato[c].TemperaturaManuale = 40;
                                    this.datiTermostato[c].TemperaturaDaRegolare = this.datiTermostato[c].TemperaturaManuale;
                                 }
                              }
                           } else {
                              for(c = 0; c < 5; ++c) {
                                 if (this.datiTermostato[c].Presente && this.datiTermostato[c].RemotoClima == remoto && (this.datiTermostato[c].StatoAccensioneClima > 1 || this.datiTermostato[c].StatoAccensioneClima < 2 && this.datiTermostato[c].TemperaturaManuale > 10)) {
                                    this.datiTermostato[c].StatoAccensioneClima = 1;
                                    this.datiTermostato[c].TemperaturaManuale = 10;
                                    this.datiTermostato[c].TemperaturaDaRegolare = this.datiTermostato[c].TemperaturaManuale;
                                 }
                              }
                           }
                        }
                     }
                  }
               }
            }

            // This refresh must come after the comparison above. The next status packet then
            // compares against the outputs stored now.
            for(i = 0; i < 18; ++i) {
               this.StatoUsciteBuffer[i] = this.StatoUscite[i];
            }

            // Builds a comma-separated list of 0-based area states, used only for logging.
            String aree = "";

            for(i = 0; i < this.datiprog.Max_Aree; ++i) {
               aree = aree + Boolean.toString(this.GetStatoBit(i, this.StatoAree)) + ",";
            }

            Log.e("tano", "Stato Aree: " + aree);
            break;
         // Actuator and load packet. Payload 0-63 go to StatoComandiAttuatori, 64-127 to
         // PotenzaComandiAttuatori, 128-143 to PotenzaCarichi, 144-145 to sumPotenzaCarichireal,
         // 146 to carichiRipristino and 147-178 to StatoComandiTapparelle.
         case 9:
            for(i = 0; i < param.length - this.initP; ++i) {
               try {
                  if (i < 64) {
                     this.StatoComandiAttuatori[i] = param[this.initP + i];
                  } else if (utility.isBetween(i - 64, 0, 63)) {
                     this.PotenzaComandiAttuatori[i - 64] = param[this.initP + i];
                  } else {
                     int carico;
                     int parte;
                     // two bytes per value, low byte first
                     if (utility.isBetween(i - 128, 0, 15)) {
                        // Payload index 128 + 2k + p is byte p of load k. Example: bytes 0x34 then
                        // 0x12 give 52 + 18 * 256 = 4660. Resetting on the low byte stops each
                        // packet from adding onto the previous value.
                        carico = (i - 128) / 2;
                        parte = (i - 128) % 2;
                        if (parte == 0) {
                           this.PotenzaCarichi[carico] = 0;
                        }

                        this.PotenzaCarichi[carico] += (param[this.initP + i] & 255) * (parte == 0 ? 1 : 256);
                     } else if (utility.isBetween(i - 128 - 16, 0, 1)) {
                        // The total is assembled the same way. A packet that ends after the low
                        // byte leaves only the low part.
                        parte = (i - 128 - 16) % 2;
                        if (parte == 0) {
                           this.sumPotenzaCarichireal = 0;
                        }

                        this.sumPotenzaCarichireal += (param[this.initP + i] & 255) * (parte == 0 ? 1 : 256);
                     } else if (utility.isBetween(i - 128 - 16 - 2, 0, 0)) {
                        this.carichiRipristino = param[this.initP + i];
                     } else if (utility.isBetween(i - 128 - 16 - 2 - 1, 0, 31)) {
                        this.StatoComandiTapparelle[i - 128 - 16 - 2 - 1] = param[this.initP + i];
                     }
                  }
               } catch (Exception ex) {
                  Log.e("CombiPad", "ERRORE deserialize: i=" + i + "; ");
               }
            }
            break;
         // Output configuration. Payload 0-17 go to Comandi, 18-35 to UsciteSimplya and 36-179 to
         // TipoComando. The TipoComando check sits outside the first if-chain, but its range does
         // not overlap that chain.
         case 10:
            for(i = 0; i < param.length - this.initP; ++i) {
               try {
                  if (i < 18) {
                     this.Comandi[i] = param[this.initP + i];
                  } else if (utility.isBetween(i - 18, 0, 17)) {
                     this.UsciteSimplya[i - 18] = param[this.initP + i];
                  }
               } catch (Exception ex) {
                  Log.e("CombiPad", "ERRORE deserialize: i=" + i + "; ");
               }

               if (utility.isBetween(i - 18 - 18, 0, 143)) {
                  try {
                     this.TipoComando[i - 18 - 18] = param[this.initP + i];
                  } catch (Exception ex) {
                     Log.e("CombiPad", "ERRORE deserialize TipoComando: i=" + i + "; ");
                  }
               }
            }

            // Joins the three arrays in the order setParamOut reads them and saves them through
            // mImpostazioni. The whole arrays are saved even when the packet was short.
            byte[] tmp = new byte[this.Comandi.length + this.UsciteSimplya.length + this.TipoComando.length];
            System.arraycopy(this.Comandi, 0, tmp, 0, this.Comandi.length);
            System.arraycopy(this.UsciteSimplya, 0, tmp, 0 + this.Comandi.length, this.UsciteSimplya.length);
            System.arraycopy(this.TipoComando, 0, tmp, 0 + this.Comandi.length + this.UsciteSimplya.length, this.TipoComando.length);
            USBCombiManager.getInstance(id_impianto).mImpostazioni.SalvaParamOut(tmp);
            break;
         // Actuator configuration. Payload 0-3 go to ComandiAtt, 4-7 to TipoAttuatore, 8-11 to
         // ComandiDimmerabili, 12-19 to UsciteSimplyaAtt, 20-83 to TipoComandoAtt, 84-87 to
         // ComandiDimmerabiliusc2, 88-95 to CarichiPriority and 96 to sogliacarico.
         case 11:
            for(i = 0; i < param.length - this.initP; ++i) {
               try {
                  if (i < 4) {
                     this.ComandiAtt[i] = param[this.initP + i];
                  } else if (utility.isBetween(i - 4, 0, 3)) {
                     this.TipoAttuatore[i - 4] = param[this.initP + i];
                  } else if (utility.isBetween(i - 8, 0, 3)) {
                     this.ComandiDimmerabili[i - 8] = param[this.initP + i];
                  } else if (utility.isBetween(i - 12, 0, 7)) {
                     this.UsciteSimplyaAtt[i - 12] = param[this.initP + i];
                  }
               } catch (Exception ex) {
                  Log.e("CombiPad", "ERRORE deserialize: i=" + i + "; ");
               }

               if (utility.isBetween(i - 12 - 8, 0, 63)) {
                  try {
                     this.TipoComandoAtt[i - 12 - 8] = param[this.initP + i];
                  } catch (Exception ex) {
                  }
               }

               if (utility.isBetween(i - 12 - 8 - 64, 0, 3)) {
                  try {
                     this.ComandiDimmerabiliusc2[i - 12 - 8 - 64] = param[this.initP + i];
                  } catch (Exception ex) {
                  }
               }

               if (utility.isBetween(i - 12 - 8 - 64 - 4, 0, 7)) {
                  try {
                     this.CarichiPriority[i - 12 - 8 - 64 - 4] = param[this.initP + i];
                  } catch (Exception ex) {
                  }
               }

               if (utility.isBetween(i - 12 - 8 - 64 - 4 - 8, 0, 0)) {
                  try {
                     this.sogliacarico = param[this.initP + i];
                  } catch (Exception ex) {
                  }
               }
            }

            // The saved buffer is 88 bytes, in the order setParamComm reads, and it ends with
            // ComandiDimmerabiliusc2.
            byte[] tmp1 = new byte[this.ComandiAtt.length + this.TipoAttuatore.length + this.ComandiDimmerabili.length + this.UsciteSimplyaAtt.length + this.TipoComandoAtt.length + this.ComandiDimmerabiliusc2.length];
            System.arraycopy(this.ComandiAtt, 0, tmp1, 0, this.ComandiAtt.length);
            System.arraycopy(this.TipoAttuatore, 0, tmp1, 0 + this.ComandiAtt.length, this.TipoAttuatore.length);
            System.arraycopy(this.ComandiDimmerabili, 0, tmp1, 0 + this.ComandiAtt.length + this.TipoAttuatore.length, this.ComandiDimmerabili.length);
            System.arraycopy(this.UsciteSimplyaAtt, 0, tmp1, 0 + this.ComandiAtt.length + this.TipoAttuatore.length + this.ComandiDimmerabili.length, this.UsciteSimplyaAtt.length);
            System.arraycopy(this.TipoComandoAtt, 0, tmp1, 0 + this.ComandiAtt.length + this.TipoAttuatore.length + this.ComandiDimmerabili.length + this.UsciteSimplyaAtt.length, this.TipoComandoAtt.length);
            System.arraycopy(this.ComandiDimmerabiliusc2, 0, tmp1, 0 + this.ComandiAtt.length + this.TipoAttuatore.length + this.ComandiDimmerabili.length + this.UsciteSimplyaAtt.length + this.TipoComandoAtt.length, this.ComandiDimmerabiliusc2.length);
            USBCombiManager.getInstance(id_impianto).mImpostazioni.SalvaParamComm(tmp1);
            break;
         // Zone bitmaps: payload 0-41 go to ZoneUtilizzate and 42-83 to ZoneInserite.
         case 13:
            Log.e("CombiPad", "COMMAND_UPDATE_ZONES: " + param.length + ", " + utility.toHexString(param));

            for(i = 0; i < param.length - this.initP; ++i) {
               try {
                  if (i < 42) {
                     this.ZoneUtilizzate[i] = param[this.initP + i];
                  } else if (utility.isBetween(i - 42, 0, 41)) {
                     this.ZoneInserite[i - 42] = param[this.initP + i];
                  }
               } catch (Exception ex) {
                  Log.e("CombiPad", "ERRORE deserialize: i=" + i + "; ");
               }
            }
            break;
         case 14:
            // periodic update: panel date/time followed by settings and status bytes
            if (param.length >= 28) {
               // Payload 0-5 are the day, the month, the year offset from 2000, the hour, the
               // minute and the second. Payload 6 is the weekday, and it is kept only when
               // non-zero.
               this.GiornoMese = param[this.initP] & 255;
               this.Mese = param[this.initP + 1] & 255;
               this.Anno = param[this.initP + 2] & 255;
               this.Ora = param[this.initP + 3] & 255;
               this.Minuti = param[this.initP + 4] & 255;
               this.Secondi = param[this.initP + 5] & 255;
               if ((param[this.initP + 6] & 255) > 0) {
                  this.GiornoSett = param[this.initP + 6] & 255;
               }

               // Each part is zero-padded to two digits. Example: hour 7, minute 5, second 0
               // becomes 07:05:00.
               String orario = String.format(Locale.getDefault(), "%02d", this.GiornoMese);
               String mese = String.format(Locale.getDefault(), "%02d", this.Mese);
               String anno = Integer.toString(2000 + this.Anno);
               this.strOrario = String.format(Locale.getDefault(), "%02d", this.Ora) + ":" + String.format(Locale.getDefault(), "%02d", this.Minuti) + ":" + String.format(Locale.getDefault(), "%02d", this.Secondi) + "\n" + orario + "/" + mese + "/" + anno;

               try {
                  // Calendar months are 0-based, hence Mese - 1. A new Calendar replaces the field
                  // instead of the old one being changed, and the lock is taken on the old
                  // instance.
                  if (this.dataCentrale == null) {
                     this.dataCentrale = Calendar.getInstance();
                     this.dataCentrale.set(2000 + this.Anno, this.Mese - 1, this.GiornoMese, this.Ora, this.Minuti, this.Secondi);
                  } else {
                     synchronized(this.dataCentrale) {
                        this.dataCentrale = Calendar.getInstance();
                        this.dataCentrale.set(2000 + this.Anno, this.Mese - 1, this.GiornoMese, this.Ora, this.Minuti, this.Secondi);
                     }
                  }
               } catch (Exception ex) {
               }

               // Payload 7-14 are single settings. Bytes 10, 11, 13 and 14 keep their signed
               // value; the others are masked to 0-255.
               this.CifreCodice = param[this.initP + 7] & 255;
               this.RitardoUscita = param[this.initP + 8] & 255;
               this.RitardoIngresso = param[this.initP + 9] & 255;
               this.CodiceDoppioDis = param[this.initP + 10];
               this.ChiaveDoppioDis = param[this.initP + 11];
               this.AvvisoChime = param[this.initP + 12] & 255;
               this.TimerRapina = param[this.initP + 13];
               this.TimerCoercizione = param[this.initP + 14];
               // ZonaChime is big-endian, with the high byte at payload 15. Example: bytes 0x01
               // then 0x02 give 2 + 1 * 256 = 258.
               this.ZonaChime = (param[this.initP + 16] & 255) + (param[this.initP + 15] & 255) * 256;

               // Payload 17-20 go to AreeCoerciz, and 21-27 are the seven Stato bytes.
               for(i = 0; i < 4; ++i) {
                  this.AreeCoerciz[i] = param[this.initP + 17 + i];
               }

               try {
                  // The Stato bytes are copied one by one inside their own try, so a packet cut
                  // short keeps the bytes copied before the failure.
                  this.Stato[0] = param[this.initP + 17 + 4];
                  this.Stato[1] = param[this.initP + 18 + 4];
                  this.Stato[2] = param[this.initP + 19 + 4];
                  this.Stato[3] = param[this.initP + 20 + 4];
                  this.Stato[4] = param[this.initP + 21 + 4];
                  this.Stato[5] = param[this.initP + 22 + 4];
                  this.Stato[6] = param[this.initP + 23 + 4];
               } catch (Exception ex) {
                  Log.e("CombiPad", "ERRORE deserialize COMMAND_UPDATE_PERIODIC-Stato.");
               }
            }
            break;
         // Payload 0-41 go to ZoneIncluse and 42-83 to the first 42 bytes of ZoneChime.
         case 15:
            Log.e("CombiPad", "COMMAND_UPDATE_ZONES_EXTRA: " + param.length + ", " + utility.toHexString(param));

            for(i = 0; i < param.length - this.initP; ++i) {
               try {
                  if (i < 42) {
                     this.ZoneIncluse[i] = param[this.initP + i];
                  } else if (utility.isBetween(i - 42, 0, 41)) {
                     this.ZoneChime[i - 42] = param[this.initP + i];
                  }
               } catch (Exception ex) {
                  Log.e("CombiPad", "ERRORE deserialize: i=" + i + "; ");
               }
            }
            break;
         // GSM packet; it needs at least 9 bytes (payload 0-7). Payload 0 is Segnale, 1-2 the
         // credit, 3 TipoRete, 4 StatoRete, 5-6 the SIM expiry month and day, and 7 the expiry
         // year offset.
         case 16:
            if (param.length < 9) {
               break;
            }

            this.Segnale = param[this.initP];
            Log.e("CombiPad", "Segnale:" + this.Segnale);
            // Credit is shown only when neither byte is 0xFF, which is -1 as a signed byte.
            // Example: 12 and 50 give "12,50 euro". The fraction is not padded, so 12 and 5 give
            // "12,5 euro".
            if (param[this.initP + 2] != -1 && param[this.initP + 1] != -1) {
               this.CreditoResiduo = (param[this.initP + 1] & 255) + "," + (param[this.initP + 2] & 255) + " euro";
               Log.e("CombiPad", "CreditoResiduo:" + this.CreditoResiduo);
            } else {
               this.CreditoResiduo = "N/D";
            }

            this.TipoRete = param[this.initP + 3];
            Log.e("CombiPad", "TipoRete:" + this.TipoRete);
            this.StatoRete = param[this.initP + 4];
            Log.e("CombiPad", "StatoRete:" + this.StatoRete);
            // Expiry is enabled only when month and day are both set. A year byte of 0 or 255
            // means the current year; otherwise 2000 is added. GregorianCalendar months are
            // 0-based, so month byte 3 becomes index 2.
            if (param[this.initP + 5] != -1 && param[this.initP + 6] != -1) {
               this.scadenzaSim.Abilitata = true;
               Calendar today = Calendar.getInstance();
               int expyear = param[this.initP + 7] & 255;
               if (expyear == 0 || expyear == 255) {
                  expyear = today.get(1);
               } else {
                  expyear += 2000;
               }

               this.scadenzaSim.Data = (new GregorianCalendar(expyear, (param[this.initP + 5] & 255) - 1, param[this.initP + 6] & 255)).getTime();
               Log.e("CombiPad", "scadenzaSim.Data:" + this.scadenzaSim.Data);
            } else {
               this.scadenzaSim.Abilitata = false;
               Log.e("CombiPad", "scadenzaSim.Abilitata:" + this.scadenzaSim.Abilitata);
               this.scadenzaSim.Data = (new GregorianCalendar()).getTime();
            }

            // Payload 8-23 hold the GSM label. Bytes of 0xFF are turned into 0 inside param
            // itself, then the text is trimmed and cut at the first NUL.
            if (param.length >= this.initP + 8 + 16) {
               int init_gsm = 8;

               for(int index = 0; index < 16; ++index) {
                  if (param[this.initP + init_gsm + index] == -1) {
                     param[this.initP + init_gsm + index] = 0;
                  }
               }

               this.labelGSM = (new String(param, this.initP + init_gsm, 16, "ASCII")).trim().split("\0")[0];
            }

            // TipoRete 4 replaces the credit text with time and SMS count from payload 24-26,
            // where the time is big-endian seconds. Example: 0x00, 0x7D is 125 s, and with SMS
            // count 3 it reads "2min 5sec, 3 SMS". Exactly 120 s gives "2min, 3 SMS".
            if (this.TipoRete == 4) {
               if (param.length >= this.initP + 8 + 16 + 3) {
                  int tempo = (param[this.initP + 8 + 16 + 1] & 255) + (param[this.initP + 8 + 16] & 255) * 256;
                  int sms = param[this.initP + 8 + 16 + 2] & 255;
                  if (tempo / 60 == 0 && tempo % 60 == 0) {
                     this.CreditoResiduo = "0 min ," + sms + " SMS";
                  } else if (tempo / 60 == 0 && tempo % 60 != 0) {
                     this.CreditoResiduo = tempo % 60 + "sec, " + sms + " SMS";
                  } else if (tempo / 60 != 0 && tempo % 60 == 0) {
                     this.CreditoResiduo = tempo / 60 + "min, " + sms + " SMS";
                  } else {
                     this.CreditoResiduo = tempo / 60 + "min " + tempo % 60 + "sec, " + sms + " SMS";
                  }
               } else {
                  this.CreditoResiduo = "N/D";
               }
            }
            break;
         // Extras packet. Payload 0-41 go to ZoneGuasto, 42-83 to ZoneAcc, 84-97 to tipoTastiera,
         // 98-137 to carichiLoadTimePart and 138-140 to carichiLoadTimeTot.
         case 17:
            for(i = 0; i < param.length - this.initP; ++i) {
               try {
                  if (i < 42) {
                     this.ZoneGuasto[i] = param[this.initP + i];
                  } else if (utility.isBetween(i - 42, 0, 41)) {
                     this.ZoneAcc[i - 42] = param[this.initP + i];
                  } else if (utility.isBetween(i - 42 - 42, 0, 13)) {
                     this.tipoTastiera[i - 42 - 42] = param[this.initP + i];
                  } else if (utility.isBetween(i - 42 - 42 - 14, 0, 39)) {
                     this.carichiLoadTimePart[i - 42 - 42 - 14] = param[this.initP + i];
                  } else if (utility.isBetween(i - 42 - 42 - 14 - 40, 0, 2)) {
                     this.carichiLoadTimeTot[i - 42 - 42 - 14 - 40] = param[this.initP + i];
                  }
               } catch (Exception ex) {
                  Log.e("CombiPad", "ERRORE deserialize COMMAND_UPDATE_EXTRAS: i=" + i + ";");
               }
            }

            // Only ZoneGuasto is saved, in the layout setParamGuasto reads.
            byte[] tmp2 = new byte[this.ZoneGuasto.length];
            System.arraycopy(this.ZoneGuasto, 0, tmp2, 0, this.ZoneGuasto.length);
            USBCombiManager.getInstance(id_impianto).mImpostazioni.SalvaParamGuasto(tmp2);
            break;
         // Area and keypad packet. Payload 0-3 go to AreeEff, 4-7 to AreeInsRapido, 8-11 to
         // ParamTast.Aree, 12 to ParamTast.Param, 13-14 to ScenariTast, and 15 onward to Impianti.
         case 18:
            Log.e("CombiPad", "COMMAND_UPDATE_AREAS_EXTRA: " + param.length + ", " + utility.toHexString(param));

            for(i = 0; i < param.length - this.initP; ++i) {
               try {
                  if (i < 4) {
                     this.AreeEff[i] = param[this.initP + i];
                  } else if (i >= 4 && i < 8) {
                     this.AreeInsRapido[i - 4] = param[this.initP + i];
                  } else {
                     if (i >= 8 && i < 13) {
                        int idx = i - 8;
                        if (this.ParamTast == null) {
                           this.ParamTast = new PARAM_TAST();
                        }

                        try {
                           if (idx < 4) {
                              this.ParamTast.Aree[idx] = param[this.initP + i];
                           } else {
                              this.ParamTast.Param = param[this.initP + i];
                           }
                        } catch (Exception ex) {
                        }
                     } else if (i >= 13 && i < 15) {
                        this.ScenariTast[i - 13] = param[this.initP + i];
                     } else if (i >= 15) {
                        int idx = i - 15;
                        // Bytes from payload 15 fill Impianti four per row. Example: payload 21 is
                        // idx 6, which is row 1, column 2. Rows past 7 throw, and those bytes are
                        // skipped without a log line.
                        int row = (int)Math.floor((double)(idx / 4));
                        int column = idx % 4;

                        try {
                           this.Impianti[row][column] = param[this.initP + i];
                        } catch (Exception ex) {
                        }
                     }
                  }
               } catch (Exception ex) {
                  Log.e("CombiPad", "ERRORE deserialize COMMAND_UPDATE_EXTRAS: i=" + i + ";");
               }
            }

            Log.e("CombiPad", "AreeEff[w]=" + utility.toHexString(this.AreeEff));
            Log.e("CombiPad", "ParamTast.Aree[w]=" + utility.toHexString(this.ParamTast.Aree));
            break;
         // Trouble bitmap of at most 132 bytes; any extra payload is ignored.
         case 19:
            for(i = 0; i < param.length - this.initP; ++i) {
               if (i < 132) {
                  try {
                     this.Anomalie[i] = param[this.initP + i];
                  } catch (Exception ex) {
                     Log.e("CombiPad", "ERRORE deserialize COMMAND_UPDATE_TROUBLES: i=" + i + ";");
                  }
               }
            }
            break;
         // Alarm memory bitmap of at most 174 bytes; any extra payload is ignored.
         case 20:
            for(i = 0; i < param.length - this.initP; ++i) {
               if (i < 174) {
                  try {
                     this.MemAllarmi[i] = param[this.initP + i];
                  } catch (Exception ex) {
                     Log.e("CombiPad", "ERRORE deserialize COMMAND_UPDATE_ALARM_MEMS: i=" + i + ";");
                  }
               }
            }
            break;
         // Case 21 and unknown codes change nothing, but they still reach the notification check
         // after the switch.
         case 21:
         default:
            break;
         // Payload 0 is a code number, stored only in CodiceInseritoTemp. Payload 1-42 go to
         // ZoneEscludibili.
         case 22:
            this.CodiceInseritoTemp.NumeroCodice = param[this.initP] & 255;

            for(i = 0; i < param.length - this.initP - 1; ++i) {
               if (i < 42) {
                  try {
                     this.ZoneEscludibili[i] = param[this.initP + i + 1];
                  } catch (Exception ex) {
                     Log.e("CombiPad", "ERRORE deserialize COMMAND_UPDATE_BYPASS_CODE: i=" + i + ";");
                  }
               }
            }
            break;
         // Event archive page. Payload 1 is the page number, 2 the page count and 3 the byte
         // length of the events, and the events start at payload 4 as 8-byte records. Page 1
         // starts a new list, page 0 ends the transfer and saves it with serializeArch, and other
         // pages append. Payload 0 is not read.
         case 23:
            int pacchetto = param[this.initP + 1] & 255;
            byte totPack = param[this.initP + 2];
            ItemArchivioEventi.totPacchetti = totPack & 255;
            ItemArchivioEventi.currPacchetto = pacchetto;
            if (pacchetto == 1) {
               this.iArchEv.clear();
            }

            if (pacchetto == 0) {
               this.serializeArch();
            } else {
               if (pacchetto <= 1) {
                  this.LenPacchettoMax = param[this.initP + 3] & 255;
               }

               // Reads len_evento / 8 events. Example: 24 bytes give 3 records, at payload 4, 12
               // and 20. A record of eight 0xFF bytes is empty and skipped. TipoCentrale 48
               // selects the other pair of conversion methods.
               byte len_evento = param[this.initP + 3];
               i = len_evento & 255;

               try {
                  for(int i1 = 0; i1 < i / 8; ++i1) {
                     byte[] e = new byte[8];
                     e[0] = param[this.initP + 4 + i1 * 8];
                     e[1] = param[this.initP + 4 + i1 * 8 + 1];
                     e[2] = param[this.initP + 4 + i1 * 8 + 2];
                     e[3] = param[this.initP + 4 + i1 * 8 + 3];
                     e[4] = param[this.initP + 4 + i1 * 8 + 4];
                     e[5] = param[this.initP + 4 + i1 * 8 + 5];
                     e[6] = param[this.initP + 4 + i1 * 8 + 6];
                     e[7] = param[this.initP + 4 + i1 * 8 + 7];
                     if (e[0] != -1 || e[1] != -1 || e[2] != -1 || e[3] != -1 || e[4] != -1 || e[5] != -1 || e[6] != -1 || e[7] != -1) {
                        ItemArchivioEventi item;
                        if (this.datiprog.TipoCentrale == 48) {
                           item = new ItemArchivioEventi(USBCombiManager.getInstance(id_impianto).funzioniUtili.ConversioneDataEventoMultivox(e), USBCombiManager.getInstance(id_impianto).funzioniUtili.ConversioneEventoMultivox(e));
                           this.iArchEv.add(item);
                        } else {
                           item = new ItemArchivioEventi(USBCombiManager.getInstance(id_impianto).funzioniUtili.ConversioneDataEvento(e), USBCombiManager.getInstance(id_impianto).funzioniUtili.ConversioneEvento(e));
                           this.iArchEv.add(item);
                        }
                     }

                     // Reading of this page stops once the list holds 256 entries.
                     if (this.iArchEv.size() == 256) {
                        break;
                     }
                  }
               } catch (Exception ex) {
                  Log.e("ArchEvent", "la lista ha dimensione " + Integer.toString(param.length) + " getMessage: " + ex.getMessage());
               }
            }
            break;
         // Scenario packet of 16 parameter-and-icon pairs. The 32 bytes are saved in the layout
         // setUpdateMacro reads. A short packet still saves: the missing pairs are zeros in the
         // buffer, while Scenari keeps its old values for them.
         case 24:
            byte[] tmp3 = new byte[32];

            int pos = 0;

            try {
               for(i = 0; i < 16; ++i) {
                  this.Scenari[i].Param = param[this.initP + i * 2] & 255;
                  tmp3[pos++] = (byte)this.Scenari[i].Param;
                  this.Scenari[i].Icona = param[this.initP + i * 2 + 1] & 255;
                  tmp3[pos++] = (byte)this.Scenari[i].Icona;
               }
            } catch (Exception ex) {
               Log.e("COMMAND_UPDATE_MACRO", "");
            }

            USBCombiManager.getInstance(id_impianto).mImpostazioni.SalvaUpdateMacro(tmp3);
            break;
         // Code packet. Payload 0 is the code number, 1 the authority level in its low nibble, 2
         // the code parameters, 3 skipped, 4-7 the areas, then 8-25 commands and 26-29 actuators
         // when present. CodiceInserito is filled and saved only when logged in, when
         // checkCodeBack is 2 or when checkCodeBackLastVerify is 1. Otherwise CodiceInseritoTemp
         // gets the same decoding and nothing is saved.
         case 25:
            if (this.isLogin || USBCombiManager.getInstance(id_impianto).mImpostazioni.checkCodeBack == 2 || USBCombiManager.getInstance(id_impianto).mImpostazioni.checkCodeBackLastVerify == 1) {
               this.CodiceInserito.NumeroCodice = param[this.initP] & 255;
               this.CodiceInserito.LivelloAutorita = param[this.initP + 1] & 15;
               this.CodiceInserito.Autocoercizione = false;
               // Level 10 sets Autocoercizione and stores the level as 0.
               if (this.CodiceInserito.LivelloAutorita == 10) {
                  this.CodiceInserito.Autocoercizione = true;
                  this.CodiceInserito.LivelloAutorita = 0;
               }

               this.CodiceInserito.Param = param[this.initP + 2] & 255;

               for(i = 0; i < 4; ++i) {
                  this.CodiceInserito.Aree[i] = param[this.initP + 4 + i];
                  // For code numbers up to Max_Codici, each area byte is masked by the keypad
                  // areas from packet 18; for example 0x0F & 0x05 = 0x05. Higher code numbers keep
                  // their areas as sent.
                  if (this.CodiceInserito.NumeroCodice < this.datiprog.Max_Codici + 1) {
                     this.CodiceInserito.Aree[i] = (byte)(this.CodiceInserito.Aree[i] & this.ParamTast.Aree[i]);
                  }
               }

               // Commands need the packet to reach payload 25 (length 27 with initP 1), and
               // actuators need payload 29 (length 31). Otherwise the previous bytes stay.
               if (param.length >= this.initP + 4 + 4 + 18) {
                  for(i = 0; i < 18; ++i) {
                     this.CodiceInserito.Comandi[i] = param[this.initP + 4 + 4 + i];
                  }
               }

               if (param.length >= this.initP + 4 + 4 + 18 + 4) {
                  for(i = 0; i < 4; ++i) {
                     this.CodiceInserito.Attuatori[i] = param[this.initP + 4 + 4 + 18 + i];
                  }
               }

               // 27-byte save buffer holding the code number, areas, commands and actuators: the
               // layout setUpdateCode reads back. The code number is cut to one byte.
               byte[] tmp4 = new byte[this.CodiceInserito.Aree.length + 1 + this.CodiceInserito.Comandi.length + this.CodiceInserito.Attuatori.length];
               tmp4[0] = (byte)this.CodiceInserito.NumeroCodice;
               System.arraycopy(this.CodiceInserito.Aree, 0, tmp4, 1, this.CodiceInserito.Aree.length);
               System.arraycopy(this.CodiceInserito.Comandi, 0, tmp4, 0 + this.CodiceInserito.Aree.length + 1, this.CodiceInserito.Comandi.length);
               System.arraycopy(this.CodiceInserito.Attuatori, 0, tmp4, 0 + this.CodiceInserito.Aree.length + 1 + this.CodiceInserito.Comandi.length, this.CodiceInserito.Attuatori.length);
               USBCombiManager.getInstance(id_impianto).mImpostazioni.SalvaUpdateCode(tmp4);
            } else {
               // Same decoding as above, but into CodiceInseritoTemp, with the same dependence on
               // ParamTast.Aree and datiprog.
               this.CodiceInseritoTemp.NumeroCodice = param[this.initP] & 255;
               this.CodiceInseritoTemp.LivelloAutorita = param[this.initP + 1] & 15;
               this.CodiceInseritoTemp.Autocoercizione = false;
               if (this.CodiceInseritoTemp.LivelloAutorita == 10) {
                  this.CodiceInseritoTemp.Autocoercizione = true;
                  this.CodiceInseritoTemp.LivelloAutorita = 0;
               }

               this.CodiceInseritoTemp.Param = param[this.initP + 2] & 255;

               for(i = 0; i < 4; ++i) {
                  this.CodiceInseritoTemp.Aree[i] = param[this.initP + 4 + i];
                  if (this.CodiceInseritoTemp.NumeroCodice < this.datiprog.Max_Codici + 1) {
                     this.CodiceInseritoTemp.Aree[i] = (byte)(this.CodiceInseritoTemp.Aree[i] & this.ParamTast.Aree[i]);
                  }
               }

               if (param.length >= this.initP + 4 + 4 + 18) {
                  for(i = 0; i < 18; ++i) {
                     this.CodiceInseritoTemp.Comandi[i] = param[this.initP + 4 + 4 + i];
                  }
               }

               if (param.length >= this.initP + 4 + 4 + 18 + 4) {
                  for(i = 0; i < 4; ++i) {
                     this.CodiceInseritoTemp.Attuatori[i] = param[this.initP + 4 + 4 + 18 + i];
                  }
               }
            }
            break;
         // Time-program page. Payload 1 is the page number, 2 the page count, 3 the data length,
         // and the data starts at payload 4. Page 0 is ignored, and page 1 also sets
         // LenPacchettoMax.
         case 26:
            this.datiProgOrario.totPacchetti = param[this.initP + 2] & 255;
            this.datiProgOrario.currPacchetto = param[this.initP + 1] & 255;
            if (this.datiProgOrario.currPacchetto == 0) {
               break;
            }

            if (this.datiProgOrario.currPacchetto <= 1) {
               this.LenPacchettoMax = param[this.initP + 3] & 255;
            }

            int lunghezza = param[this.initP + 3] & 255;
            // Page p goes to buffer offset (p - 1) * LenPacchettoMax; with 192, page 3 starts at
            // 384. The whole buffer is decoded when the page number equals the count, so any page
            // that did not arrive leaves its old bytes in place.
            int inizio = ((param[this.initP + 1] & 255) - 1) * this.LenPacchettoMax;

            for(i = 0; i < lunghezza; ++i) {
               this.datiProgOrario.buffer[inizio + i] = param[this.initP + 4 + i];
            }

            if (this.datiProgOrario.currPacchetto == this.datiProgOrario.totPacchetti) {
               Log.v("progOrario", "DESERIALIZE " + this.datiProgOrario.currPacchetto + "/" + this.datiProgOrario.totPacchetti + " Inizio " + Integer.toString(inizio));
               this.datiProgOrario.deserialize(this.id_impianto);
            } else {
               Log.v("progOrario", "deserialize fuori dal IF " + this.datiProgOrario.currPacchetto + "/" + this.datiProgOrario.totPacchetti + " Inizio " + Integer.toString(inizio));
            }
            break;
         // Thermostat readings: 16 records of 3 bytes each (temperature, setpoint, parameter).
         // Each present configured thermostat then copies from the reading of its 1-based
         // Ambiente. An Ambiente of 0 or above 16 throws and stops the rest of the packet.
         case 27:
            for(i = 0; i < 16; ++i) {
               this.termostati[i].Temperatura = param[this.initP + i * 3] & 255;
               this.termostati[i].TemperaturaDaRegolare = param[this.initP + i * 3 + 1] & 255;
               this.termostati[i].Param = param[this.initP + i * 3 + 2] & 255;
               if (i == 0 || i == 1) {
                  Log.e("term", this.termostati[i].Param + "");
               }
            }

            for(i = 0; i < 5; ++i) {
               if (this.datiTermostato[i].Presente) {
                  this.datiTermostato[i].Temperatura = this.termostati[this.datiTermostato[i].Ambiente - 1].Temperatura;
                  this.datiTermostato[i].TemperaturaDaRegolare = this.termostati[this.datiTermostato[i].Ambiente - 1].TemperaturaDaRegolare;
                  this.datiTermostato[i].StatoAccensioneClima = this.termostati[this.datiTermostato[i].Ambiente - 1].getStatoAccensione();
                  // Mode bit 1 is stored as ModoClima 2, anything else as 0, and the mode selects
                  // the summer or the winter RegolazioneClima.
                  this.datiTermostato[i].ModoClima = this.termostati[this.datiTermostato[i].Ambiente - 1].getModoClima() == 1 ? 2 : 0;
                  if (this.datiTermostato[i].ModoClima == 2) {
                     this.datiTermostato[i].RegolazioneClima = this.datiTermostato[i].RegolazioneClimaEstate;
                  } else {
                     this.datiTermostato[i].RegolazioneClima = this.datiTermostato[i].RegolazioneClimaInverno;
                  }

                  this.datiTermostato[i].StatoUscitaClima = this.termostati[this.datiTermostato[i].Ambiente - 1].getStatoUscita();
               }
            }
            break;
         // Failed-arming report. Bit 0 of payload 0 gives InserimentoForzato, and payload 1-42
         // fill ZoneMancatoIns. The packet needs 44 bytes; a shorter one stops partway.
         case 28:
            this.MancatoInserimento = true;
            if ((param[this.initP] & 1) == 0) {
               this.InserimentoForzato = false;
            } else {
               this.InserimentoForzato = true;
            }

            for(i = 0; i < 42; ++i) {
               this.ZoneMancatoIns[i] = param[this.initP + 1 + i];
            }
            break;
         // Copies 42 bytes starting at payload 0, so the packet needs 43 bytes.
         case 29:
            for(i = 0; i < 42; ++i) {
               this.ZoneAperteIns[i] = param[this.initP + i];
            }
            break;
         // Thermostat settings: 5 records of 2 bytes, state then setpoint. The state is copied
         // only while the current state is below 2. A setpoint is taken only when it is 10 to 68
         // and differs from the current one; it is compared as a signed byte, so values from 128
         // up are rejected. For states below 2, the manual temperature follows the new setpoint.
         case 30:
            for(i = 0; i < 5; ++i) {
               if (this.datiTermostato[i].StatoAccensioneClima < 2 && this.datiTermostato[i].StatoAccensioneClima != param[this.initP + i * 2]) {
                  this.datiTermostato[i].StatoAccensioneClima = param[this.initP + i * 2];
               }

               if (param[this.initP + i * 2 + 1] > 9 && param[this.initP + i * 2 + 1] < 69 && this.datiTermostato[i].TemperaturaDaRegolare != param[this.initP + i * 2 + 1]) {
                  this.datiTermostato[i].TemperaturaDaRegolare = param[this.initP + i * 2 + 1];
                  if (this.datiTermostato[i].StatoAccensioneClima < 2) {
                     this.datiTermostato[i].TemperaturaManuale = this.datiTermostato[i].TemperaturaDaRegolare;
                  }
               }
            }
            break;
         // Load history. Payload 0-15 go to carichiLoadOra, 16-31 to carichiLoadGiorno, 32-63 to
         // carichiLoadPart and 64-95 to carichiLoadTot.
         case 53:
            for(i = 0; i < param.length - this.initP; ++i) {
               try {
                  if (i < 16) {
                     this.carichiLoadOra[i] = param[this.initP + i];
                  } else if (utility.isBetween(i - 16, 0, 15)) {
                     this.carichiLoadGiorno[i - 16] = param[this.initP + i];
                  }
               } catch (Exception ex) {
                  Log.e("CombiPad", "ERRORE deserialize: i=" + i + "; ");
               }

               if (utility.isBetween(i - 16 - 16, 0, 31)) {
                  try {
                     this.carichiLoadPart[i - 16 - 16] = param[this.initP + i];
                  } catch (Exception ex) {
                     Log.e("CombiPad", "ERRORE deserialize TipoComando: i=" + i + "; ");
                  }
               }

               if (utility.isBetween(i - 16 - 16 - 32, 0, 31)) {
                  try {
                     this.carichiLoadTot[i - 16 - 16 - 32] = param[this.initP + i];
                  } catch (Exception ex) {
                     Log.e("CombiPad", "ERRORE deserialize TipoComando: i=" + i + "; ");
                  }
               }
            }
         }

         // Test mode is mask 1 of Stato[3], read from the manager's DatiImpianto for this id.
         // While it is set, no alarm notification is raised and ZoneAllarmeBck is not refreshed.
         if (!USBCombiManager.getInstance(id_impianto).datiImpianto.getTestImpianto()) {
            this.VerEventoCentrale(param[0]);
         }
      } catch (Exception errore) {
         Log.e("CombiPad", "ERRORE deserialize. " + errore.getMessage() + " / " + errore.getLocalizedMessage());
         errore.printStackTrace();
      }

   }

   /**
    * Reads zone n (1-based) from the snapshot. Before the first snapshot it throws, which is why
    * VerEventoCentrale checks for null first.
    */
   public boolean ZonaAllarmeBck(int Zona) {
      return USBCombiManager.getInstance(id_impianto).datiImpianto.GetStatoBit(Zona - 1, this.ZoneAllarmeBck);
   }

   /**
    * Sends alarm notifications for zones given as 0-based indexes, passing the event time through.
    * Zones that VerificaAreeZonaCloud rejects are skipped. The text uses the zone's ZoneSW number,
    * plus its label in parentheses when the label is set.
    */
   public void VerEventoCentraleCloud(int[] zone, Date Eventodatetemp) {
      if (zone != null) {
         // One try covers the whole loop, so an exception on one zone skips all the zones after
         // it.
         try {
            for(int j = 0; j < zone.length; ++j) {
               boolean ab = USBCombiManager.getInstance(id_impianto).funzioniUtili.VerificaAreeZonaCloud(zone[j] + 1);
               if (ab) {
                  String DeS = CombiTablet.getAppContext().getString(R.string.AvvenutoAllarmeZona) + " " + USBCombiManager.getInstance(id_impianto).datiprog.datiZone[zone[j]].ZoneSW + (USBCombiManager.getInstance(id_impianto).datiprog.LabelZone[zone[j]] != null && USBCombiManager.getInstance(id_impianto).datiprog.LabelZone[zone[j]].length() > 0 ? " (" + USBCombiManager.getInstance(id_impianto).datiprog.LabelZone[zone[j]] + ")" : "");
                  // modalitaCam 1 or 2 routes the alarm per camera. The camera service is started
                  // if it is missing, the calling thread sleeps in 100 ms steps while
                  // CamereService.init is true, and then this panel's camera table is scanned.
                  if (USBCombiManager.getInstance(id_impianto).mImpostazioni.modalitaCam != 1 && USBCombiManager.getInstance(id_impianto).mImpostazioni.modalitaCam != 2) {
                     USBCombiManager.getInstance(id_impianto).gestioneBipAllarmeCloud(DeS, Eventodatetemp, -1);
                  } else {
                     if (CamereService.camereService == null) {
                        CombiTablet.getAppContext().startService(new Intent(CombiTablet.getAppContext(), CamereService.class));
                     }

                     while(CamereService.init) {
                        try {
                           Thread.sleep(100L);
                        } catch (InterruptedException ie) {
                           ie.printStackTrace();
                        }
                     }

                     CamereService.dbv.open();
                     Cursor c = CamereService.cm.GetIPCamere(this.id_impianto);
                     int b = 0;
                     boolean sensFound = false;

                     while(c.moveToNext()) {
                        String ip = c.getString(c.getColumnIndex("IP"));
                        if (ip != null && !ip.isEmpty() && !ip.equals("0.0.0.0")) {
                           if (SetCameraSmartActivity.GetAbZona(c.getString(c.getColumnIndex("ZoneAssocEx")), zone[j] + 1)) {
                              USBCombiManager.getInstance(this.id_impianto).gestioneBipAllarmeCloud(DeS, Eventodatetemp, b);
                              sensFound = true;
                           }

                           ++b;
                        }
                     }

                     c.close();
                     CamereService.dbv.close();
                     // With no associated camera, the alarm is still sent once, with index -1 as
                     // in the non-camera mode.
                     if (!sensFound) {
                        USBCombiManager.getInstance(this.id_impianto).gestioneBipAllarmeCloud(DeS, Eventodatetemp, -1);
                     }
                  }
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

   }

   /**
    * Turns changes in ZoneAllarme into alarm notifications, then takes a new ZoneAllarmeBck
    * snapshot. Nothing is reported until a snapshot exists and the manager's InitZoneAllarmBack is
    * true, but the snapshot is refreshed on every call, whatever the packet code.
    */
   public void VerEventoCentrale(byte id_en) {
      try {
         if (this.ZoneAllarmeBck != null && USBCombiManager.getInstance(id_impianto).InitZoneAllarmBack) {
            String DeS = "";
            int b;
            switch(id_en) {
            case 8:
               // Walks software zones 1 to Max_Zone_SW and maps each one to its hardware number. A
               // zone is reported only on a rising edge: it is used, lies in the keypad areas, has
               // a hardware number above 0, and its bit is now set and differs from the snapshot.
               // A zone that stays in alarm across packets is therefore reported once.
               for(b = 1; b < this.datiprog.Max_Zone_SW + 1; ++b) {
                  int NumZonaH = USBCombiManager.getInstance(id_impianto).funzioniUtili.ZonaHardware(b);
                  if (USBCombiManager.getInstance(id_impianto).datiImpianto.ZonaUtilizzata(NumZonaH) && USBCombiManager.getInstance(id_impianto).funzioniUtili.VerificaAreeZona(NumZonaH, USBCombiManager.getInstance(id_impianto).datiImpianto.ParamTast.Aree) && (NumZonaH > 0 && this.ZonaAllarmeBck(NumZonaH) != USBCombiManager.getInstance(id_impianto).datiImpianto.ZonaAllarme(NumZonaH)) && USBCombiManager.getInstance(id_impianto).datiImpianto.ZonaAllarme(NumZonaH)) {
                     // The text shows the software number b, while the label is looked up by
                     // hardware number - 1.
                     DeS = CombiTablet.getAppContext().getString(R.string.AvvenutoAllarmeZona) + " " + b + (USBCombiManager.getInstance(id_impianto).datiprog.LabelZone[NumZonaH - 1] != null && USBCombiManager.getInstance(id_impianto).datiprog.LabelZone[NumZonaH - 1].length() > 0 ? " (" + USBCombiManager.getInstance(id_impianto).datiprog.LabelZone[NumZonaH - 1] + ")" : "");
                     if (USBCombiManager.getInstance(id_impianto).mImpostazioni.modalitaCam != 1 && USBCombiManager.getInstance(id_impianto).mImpostazioni.modalitaCam != 2) {
                        USBCombiManager.getInstance(id_impianto).gestioneBipAllarme(DeS, -1);
                     } else {
                        if (CamereService.camereService == null) {
                           CombiTablet.getAppContext().startService(new Intent(CombiTablet.getAppContext(), CamereService.class));
                        }

                        while(CamereService.init) {
                           try {
                              Thread.sleep(100L);
                           } catch (InterruptedException ie) {
                              ie.printStackTrace();
                           }
                        }

                        CamereService.dbv.open();
                        Cursor c = CamereService.cm.GetIPCamere(this.id_impianto);
                        // a counts usable camera rows the same way as in VerEventoCentraleCloud,
                        // so each associated camera gets its index among them.
                        int a = 0;
                        boolean sensFound = false;

                        while(c.moveToNext()) {
                           String ip = c.getString(c.getColumnIndex("IP"));
                           if (ip != null && !ip.isEmpty() && !ip.equals("0.0.0.0")) {
                              if (SetCameraSmartActivity.GetAbZona(c.getString(c.getColumnIndex("ZoneAssocEx")), NumZonaH)) {
                                 USBCombiManager.getInstance(this.id_impianto).gestioneBipAllarme(DeS, a);
                                 sensFound = true;
                              }

                              ++a;
                           }
                        }

                        c.close();
                        CamereService.dbv.close();
                        if (!sensFound) {
                           USBCombiManager.getInstance(this.id_impianto).gestioneBipAllarme(DeS, -1);
                        }
                     }
                  }
               }
               break;
            case 14:
               if (USBCombiManager.getInstance(id_impianto).datiImpianto.AvvisoChime > 0 && USBCombiManager.getInstance(id_impianto).datiImpianto.ZonaChime > 0) {
                  b = USBCombiManager.getInstance(id_impianto).datiImpianto.ZonaChime;
                  int NumZonaSW = USBCombiManager.getInstance(id_impianto).datiprog.datiZone[b - 1].ZoneSW;
                  DeS = b > 0 && USBCombiManager.getInstance(id_impianto).datiprog.LabelZone[b - 1] != null && USBCombiManager.getInstance(id_impianto).datiprog.LabelZone[b - 1].length() > 0 ? USBCombiManager.getInstance(id_impianto).datiprog.LabelZone[b - 1].trim() : "";
                  DeS = DeS.length() == 0 ? CombiTablet.getAppContext().getString(R.string.lblZona) + " " + Integer.toString(NumZonaSW) : DeS;
               }
            }
         }

         // clone gives the snapshot its own array, so later packets that write ZoneAllarme do not
         // change it.
         this.ZoneAllarmeBck = USBCombiManager.getInstance(id_impianto).datiImpianto.ZoneAllarme.clone();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public byte[] serialize() {
      return new byte[0];
   }

   /**
    * Param bits: mask 1 asks for a code, mask 2 enables the scenario, and bits 4-7 give the type.
    * Example: Param 0x53 is type 5, enabled, and asks for a code.
    */
   public class SCENARIO {
      int Param;
      int Icona;

      public void SCENARIO() {
      }

      public boolean RichiestaCodice() {
         return (this.Param & 1) > 0;
      }

      public boolean Abilitato() {
         return (this.Param & 2) > 0;
      }

      public int getTipo() {
         return this.Param >> 4 & 15;
      }
   }

   /**
    * NumeroCodice -1 means no code has been received yet, and the command and actuator bytes start
    * as 0xFF. The methods below read Param masks 1, 2, 4, 8, 32 and 64.
    */
   public class CODICE_INSERITO {
      public int NumeroCodice = -1;
      public int LivelloAutorita;
      public int Param;
      public int Dummy;
      public boolean Autocoercizione = false;
      public byte[] Aree = new byte[4];
      public byte[] Comandi;
      public byte[] Attuatori;

      public CODICE_INSERITO() {
         this.Comandi = new byte[18];

         int i;
         for(i = 0; i < this.Comandi.length; ++i) {
            this.Comandi[i] = -1;
         }

         this.Attuatori = new byte[4];

         for(i = 0; i < this.Attuatori.length; ++i) {
            this.Attuatori[i] = -1;
         }

      }

      /**
       * Copies into the argument, not from it. The arrays are cloned, so the two codes never share
       * an array afterwards.
       */
      public void copy(DatiImpianto.CODICE_INSERITO codice) {
         codice.NumeroCodice = this.NumeroCodice;
         codice.LivelloAutorita = this.LivelloAutorita;
         codice.Param = this.Param;
         codice.Dummy = this.Dummy;
         codice.Autocoercizione = this.Autocoercizione;
         codice.Aree = this.Aree.clone();
         codice.Comandi = this.Comandi.clone();
         codice.Attuatori = this.Attuatori.clone();
      }

      public boolean InsDisRapido() {
         return (this.Param & 1) > 0;
      }

      public boolean EsclusioneZone() {
         return (this.Param & 2) > 0;
      }

      /**
       * Returns 1 or 0 instead of a boolean.
       */
      public int InserimentoForzato() {
         return (this.Param & 4) > 0 ? 1 : 0;
      }

      public boolean DoppioDisins() {
         return (this.Param & 8) > 0;
      }

      public boolean RichiestaStraordinario() {
         return (this.Param & 32) > 0;
      }

      public boolean Temporaneo() {
         return (this.Param & 64) > 0;
      }
   }

   /**
    * The methods below read Param masks 1, 2, 4, 8, 16, 64 and 128 as keypad options. Aree holds
    * the 4 area bytes from packet 18.
    */
   public class PARAM_TAST {
      public byte Param;
      public byte[] Aree = new byte[4];

      public boolean isAudioEnabled() {
         return (this.Param & 1) > 0;
      }

      public boolean isChimeEnabled() {
         return (this.Param & 2) > 0;
      }

      public boolean isBipIngEnabled() {
         return (this.Param & 4) > 0;
      }

      public boolean isBipUscEnabled() {
         return (this.Param & 8) > 0;
      }

      public boolean isBipZoneRitardateInsEnabled() {
         return (this.Param & 16) > 0;
      }

      public boolean isDisRapEnabled() {
         return (this.Param & 64) > 0;
      }

      public boolean isInsRapForzEnabled() {
         return (this.Param & 128) > 0;
      }
   }

   /**
    * Disabled, with the current time, until packet 16 arrives.
    */
   public class ScadenzaSim {
      public boolean Abilitata;
      public Date Data;

      public ScadenzaSim() {
         this.Abilitata = false;
         this.Data = new Date();
      }
   }

   /**
    * Raw values from packet 27. A temperature of 255 means no reading. Param holds the on state in
    * its low nibble, the output in mask 64 and the mode in mask 128.
    */
   public class Termostato {
      public int Temperatura = 255;
      public int TemperaturaDaRegolare = 10;
      public int Param = 0;

      /**
       * Values count half degrees. Example: 45 shows as "22.5 °C" and 40 as "20.0 °C". 255 prints
       * "N/D", values from 101 to 199 are shown as 100 ("50.0 °C"), and negative values as 0.
       */
      String TemperaturaToString(int t) {
         String T = "";
         if (t == 255) {
            T = T + "N/D";
            return T;
         } else {
            if (t < 0) {
               t = 0;
            }

            if (t > 100 && t < 200) {
               t = 100;
            }

            int p1 = t / 2;
            T = T + Integer.toString(p1);
            return t % 2 == 0 ? T + ".0 °C" : T + ".5 °C";
         }
      }

      public String getTemperatura() {
         return this.TemperaturaToString(this.Temperatura);
      }

      public int getStatoAccensione() {
         return this.Param & 15;
      }

      /**
       * Clears the low nibble, then ORs v in, so v must be 0 to 15. A larger v would also set the
       * mode or output bits.
       */
      public void setStatoAccensione(int v) {
         this.Param &= 240;
         this.Param |= v;
      }

      public int getModoClima() {
         return (this.Param & 128) > 0 ? 1 : 0;
      }

      /**
       * 0 clears mask 128, since Param &= 127 keeps only the lower seven bits. Any other value
       * sets mask 128.
       */
      public void setModoClima(int v) {
         if (v == 0) {
            this.Param &= 127;
         } else {
            this.Param |= 128;
         }

      }

      public int getStatoUscita() {
         return (this.Param & 64) > 0 ? 1 : 0;
      }
   }
}
