package quarara.app.combipad.programmazione;

import android.graphics.Color;
import android.util.Log;

import com.quarara.simplyaandroidcloud.CombiTablet;
import com.quarara.simplyaandroidcloud.R;
import com.quarara.simplyaandroidcloud.item.ItemAmbienti;
import com.quarara.simplyaandroidcloud.item.ItemCarichi;
import com.quarara.simplyaandroidcloud.item.ItemComandi;
import com.quarara.simplyaandroidcloud.item.ItemFunzioneChime;
import com.quarara.simplyaandroidcloud.item.ItemInsDis;
import com.quarara.simplyaandroidcloud.item.ItemLuci;
import com.quarara.simplyaandroidcloud.item.ItemProgOrario;
import com.quarara.simplyaandroidcloud.item.ItemScenari;
import com.quarara.simplyaandroidcloud.item.ItemStatoImpianto;
import com.quarara.simplyaandroidcloud.item.ItemStatoZone;

import quarara.app.combipad.DatiManager;
import quarara.app.combipad.utility;
import java.util.Arrays;
import java.util.List;

/**
 * Helpers that read the panel programming in datiprog and the live state in datiImpianto. Both
 * public fields must be assigned before any method is called, because every method dereferences
 * them directly. Area sets are bitmasks with one bit per area, and bit j of byte i stands for area
 * i*8+j.
 */
public class FunzioniUtili {

	public final static int STATO_ZONE_TUTTE =0;
	public final static int STATO_ZONE_APERTE =1;
	public final static int STATO_ZONE_INCLUSE =2;
	public final static int STATO_ZONE_TAMPER =3;

	/**
	 * TC values 0 to 11 index comandiON and comandiOFF in the order of their entries. TC_NONE
	 * (255) and the 50/51 values are beyond those twelve entries.
	 */
	public final static int TC_NONE =255;
	public final static int TC_ALTRO =0;
	public final static int TC_LUCE =1;
	public final static int TC_CANCELLO =2;
	public final static int TC_RISCALDAMENTO =3;
	public final static int TC_CONDIZIONATORE =4;
	public final static int TC_IRRIGAZIONE =5;
	public final static int TC_TAPPARELLA =6;
	public final static int TC_SERRANDA =7;
	public final static int TC_CLIMA =8;
	public final static int TC_PORTA =9;
	public final static int TC_CAMPANELLO =10;
	public final static int TC_CRONO_SIMPLYA =11;
	public final static int TC_RISCALDAMENTO_SIMPLYA =50;
	public final static int TC_CONDIZIONATORE_SIMPLYA =51;

	private DatiManager accessoryManager;

	/**
	 * Set by the caller. Every method below reads program limits such as Max_Aree, Max_Zone,
	 * Max_Codici and TipoCentrale from it.
	 */
	public DatiProgrammazione datiprog=null;
	public DatiImpianto datiImpianto=null;
	public int id_impianto=0;

	/**
	 * Entry n is the "on" icon for TC value n. The last entry repeats the clima icon for CRONO.
	 */
	Integer[] comandiON= new Integer[]{
			R.drawable.add_ico_on, //ALTRO 
			R.drawable.add_ico_luce_accesa, //LUCE
			R.drawable.add_ico_apertura_cancello, //CANCELLO
			R.drawable.add_ico_riscaldamento_on, //RISCALDAMENTO
			R.drawable.add_ico_condizionatore_on, //CONDIZIONATORE
			R.drawable.add_ico_irrigatore_on, //IRRIGAZIONE
			R.drawable.add_ico_tapparelle_on, //TAPPARELLA
			R.drawable.add_ico_serranda_on, //SERRANDA
			R.drawable.add_ico_clima_on, //CLIMA
			R.drawable.add_ico_porta_on, //PORTA
			R.drawable.add_ico_chime_on, //CAMPANELLO
			R.drawable.add_ico_clima_on //CRONO
	};
	Integer[] comandiOFF= new Integer[]{
			R.drawable.add_ico_off, //ALTRO 
			R.drawable.add_ico_luce_spenta, //LUCE
			R.drawable.add_ico_apertura_cancello_off, //CANCELLO
			R.drawable.add_ico_riscaldamento_off, //RISCALDAMENTO
			R.drawable.add_ico_condizionatore_off, //CONDIZIONATORE
			R.drawable.add_ico_irrigatore_off, //IRRIGAZIONE
			R.drawable.add_ico_tapparelle_off, //TAPPARELLA
			R.drawable.add_ico_serranda_off, //SERRANDA
			R.drawable.add_ico_clima_off, //CLIMA
			R.drawable.add_ico_porta_off, //PORTA
			R.drawable.add_ico_chime_off, //CAMPANELLO
			R.drawable.add_ico_clima_off //CRONO
	};

    /**
     * codice Max_Codici+1 is always accepted. For TipoCentrale up to 3, both arguments are
     * 1-based: codice 3 with bit 2 reads bit 1 of MacroCodici[2]. Every other panel type returns
     * true.
     */
    public boolean VerificaCodiceMacro(int codice, int bit){
        if(codice==datiprog.Max_Codici+1) return true;

        if(datiprog.TipoCentrale<=3) {
            return datiImpianto.GetStatoBit(bit-1, datiprog.MacroCodici[codice-1]);
        }
        return true;
    }

    //Result codes: 0 ok, 1 alarm, 2 entry delay, 3 exit delay, 4 self-coercion, 5 coercion alarm,
    //6 robbery timer, 7 robbery alarm, 8 alarm reset, 9 entry delay disarm, 10 double disarm
    public int GestioneCodiceInserito() {
        // Authority level 2 or higher returns 0 at once. For lower levels the checks below run in
        // a fixed order, and the first match decides the result. So self-coercion (4) wins over
        // coercion (5), robbery (7/6), reset (8) and the delay cases.
        if (datiImpianto.CodiceInseritoTemp.LivelloAutorita >= 2) return 0;

        boolean Master=(datiImpianto.CodiceInseritoTemp.LivelloAutorita==1);
        boolean TutteErroreCoercizione=false;
        // byte_count is Max_Aree/8 rounded up. Max_Aree 16 gives 15/8=1, so 2 bytes, and 17 gives
        // 3. Max_Aree 0 still gives 1, because -1/8 truncates to 0.
        int byte_count=datiprog.Max_Aree-1;
        byte_count/=8;
        byte_count++;
        if(datiImpianto.getAutocoercizione()) {
            // With self-coercion on and no double-disarm key (low byte zero), the one code number
            // held in the low byte of CodiceDoppioDis triggers 4.
            if(datiImpianto.CodiceInseritoTemp.NumeroCodice == (datiImpianto.CodiceDoppioDis & 0xff) &&
                    (datiImpianto.ChiaveDoppioDis & 0xff) == 0) return 4;

            // With a key set, only a level-0 code can trigger 4. Its Aree must contain every bit
            // of AreeCoerciz in every byte. For example, AreeCoerciz 0x05 and Aree 0x07 give (0x07
            // & 0x05) == 0x05, so it counts as covered. The (byte) cast keeps the comparison in
            // signed bytes, which matches the byte array values.
            if ((datiImpianto.ChiaveDoppioDis & 0xff)>0) {
                if(datiImpianto.CodiceInseritoTemp.LivelloAutorita==0) {
                    TutteErroreCoercizione = true;

                    for (int i = 0; i < byte_count; i++) {
                        if ((byte) (datiImpianto.CodiceInseritoTemp.Aree[i] & datiImpianto.AreeCoerciz[i]) != datiImpianto.AreeCoerciz[i]) {
                            TutteErroreCoercizione = false;
                            break;
                        }
                    }
                    if (TutteErroreCoercizione) return 4;
                }
            }
        }

        //Allarme su coercizione
        if(datiImpianto.getAllarmeCoercizione() && Master==false) {
            // Same coverage test as above, but it applies to any non-master code and yields 5.
            TutteErroreCoercizione=true;

            for(int i=0;i<byte_count;i++) {
                if ((byte) (datiImpianto.CodiceInseritoTemp.Aree[i] & datiImpianto.AreeCoerciz[i]) != datiImpianto.AreeCoerciz[i]) {
                    TutteErroreCoercizione=false;
                    break;
                }
            }
            if(TutteErroreCoercizione) return 5;
        }

        //Allarme su rapina
        if(datiImpianto.getAllarmeRapina() || datiImpianto.TimerRapina>0) {
            // Only certain code numbers qualify. For TipoCentrale up to 2 it is the range above
            // Max_Codici-8 through Max_Codici+1; with Max_Codici 32 that is codes 25 to 33. Other
            // panel types accept only code Max_Codici+1.
            if ((datiprog.TipoCentrale <= 2 &&
                    datiImpianto.CodiceInseritoTemp.NumeroCodice > datiprog.Max_Codici - 8 &&
                    datiImpianto.CodiceInseritoTemp.NumeroCodice <= datiprog.Max_Codici + 1) ||
                    (datiprog.TipoCentrale > 2 && datiImpianto.CodiceInseritoTemp.NumeroCodice == datiprog.Max_Codici + 1)) {

                // The code needs just one area in common with AreeEff. An active robbery alarm
                // gives 7; otherwise the condition was a running TimerRapina, which gives 6.
                boolean TutteRapina = false;
                for (int i = 0; i < byte_count; i++) {
                    if ((byte) (datiImpianto.CodiceInseritoTemp.Aree[i] & datiImpianto.AreeEff[i]) != 0) {
                        TutteRapina = true;
                        break;
                    }
                }
                if (TutteRapina) {
                    if (datiImpianto.getAllarmeRapina())
                        return 7;
                    else
                        return 6;
                }
            }
        }

        //Impianto in allarme con tutte le aree del tastierino disinserite: reset allarmi
        if(datiImpianto.getStatoAllarme() && Master==false) {
            // Reset requires that no keypad area (ParamTast.Aree) has its bit set in StatoAree. On
            // TipoCentrale 48 an ordinary code below Max_Codici+1 returns 0 instead of 8.
            boolean TutteReset=true;
            for(int i=0;i<byte_count;i++) {
                if ((byte) (datiImpianto.StatoAree[i] & datiImpianto.ParamTast.Aree[i]) != 0) {
                    TutteReset=false;break;
                }
            }
            if(TutteReset) {
                if (datiprog.TipoCentrale==48 && datiImpianto.CodiceInseritoTemp.NumeroCodice<datiprog.Max_Codici + 1) {
                    return 0;
                }
                return 8;
            }
        }

        //Permesso inserimento su ritardo
        if((datiImpianto.getRitardoIngresso() || datiImpianto.getRitardoUscita() || datiImpianto.getStatoAllarme()|| datiImpianto.CodiceInseritoTemp.DoppioDisins()) &&
                Master==false) {
            // If any of the code's areas has its StatoAree bit set, the priority is alarm 1, then
            // entry delay 2, then exit delay 3, else 0. If none is set, double disarm gives 10 and
            // entry delay gives 9. Anything else falls through to the final 0.
            boolean AreeIRDisinserite=false;
            for(int i=0;i<byte_count;i++) {
                if((datiImpianto.StatoAree[i] & datiImpianto.CodiceInseritoTemp.Aree[i])!=0) {
                    AreeIRDisinserite=true;break;
                }
            }
            if(AreeIRDisinserite) {
                if(datiImpianto.getStatoAllarme()) return 1;
                if(datiImpianto.getRitardoIngresso()) return 2;
                if(datiImpianto.getRitardoUscita()) return 3;
                return 0;
            } else {
                if(datiImpianto.CodiceInseritoTemp.DoppioDisins()) return 10;
                if(datiImpianto.getRitardoIngresso()) return 9;
            }
        }
        return 0;
    }

    //Return the hardware zone number for the selected software zone number
    public int ZonaHardware(int zonaSW) {
        // Software zone 0 maps to 0. Otherwise the scan returns the 1-based position of the first
        // datiZone entry whose ZoneSW matches: datiZone[4].ZoneSW == 7 makes ZonaHardware(7)
        // return 5. Entries that throw are skipped, and 0 means no match.
        if(zonaSW==0) return 0;

        for(int i=0;i<datiprog.Max_Zone;i++) {
            try{
                if(datiprog.datiZone[i].ZoneSW==zonaSW) return i+1;
            }
            catch(Exception ignored){}
        }
        return 0;
    }

    /**
     * nz is a 1-based hardware zone. The result is true when the zone's area byte overlaps Aree
     * and AreeEff, and also the logged code's areas when NumeroCodice > 0. An exception on one
     * byte is printed and the loop moves on to the next byte.
     */
    public boolean VerificaAreeZona(int nz,byte[] Aree) {
        if(datiprog.TipoCentrale==48) return true;

        int byte_count=datiprog.Max_Aree-1;
        byte_count/=8;
        byte_count++;
        for(int i=0;i<byte_count;i++) {
            try {
                byte Area = datiprog.datiZone[(nz - 1)].AreeByte[i];
                if (datiImpianto.CodiceInserito.NumeroCodice > 0) {
                    if ((Area & 0xff & (Aree[i] & datiImpianto.AreeEff[i] & datiImpianto.CodiceInserito.Aree[i] & 0xff)) > 0)
                        return true;
                } else {
                    if ((Area & 0xff & (Aree[i] & datiImpianto.AreeEff[i] & 0xff)) > 0) return true;
                }
            }
            catch(Exception ex) { ex.printStackTrace();}
        }
        return false;
    }

    /**
     * Unlike VerificaAreeZona, this checks neither AreeEff nor any caller mask. With no logged
     * code, Codice stays 255, so any area bit of the zone gives true.
     */
    public boolean VerificaAreeZonaCloud(int nz) {
        if(datiprog.TipoCentrale==48) return true;

        int byte_count=datiprog.Max_Aree-1;
        byte_count/=8;
        byte_count++;
        int Codice=255;
        for(int i=0;i<byte_count;i++) {
            try {
                byte Area = datiprog.datiZone[(nz - 1)].AreeByte[i];
                if (datiImpianto.CodiceInserito.NumeroCodice > 0) Codice = (datiImpianto.CodiceInserito.Aree[i]&0xff);
                if ((Area & 0xff & (Codice & 0xff)) > 0)
                    return true;
            }
            catch(Exception ex) { ex.printStackTrace();}
        }
        return false;
    }

    /**
     * Counts how many of the first eight Impianti rows share at least one area with AreeEff. Panel
     * types above 2 always get 0.
     */
    public int getMaxImpProg() {
        int count=0;
        if(datiprog.TipoCentrale<=2) {
            int byte_count = datiprog.Max_Aree - 1;
            byte_count /= 8;
            byte_count++;

            for (int i = 0; i < 8; i++) {
                boolean c=false;
                for(int j=0;j<byte_count;j++) {
                    if ((datiImpianto.AreeEff[j] & datiImpianto.Impianti[i][j]&0xff) > 0) c=true;
                }
                if(c) count++;
            }
        }
        return count;
    }

    /**
     * i is 1-based. Without a logged code (NumeroCodice 0) nothing can match, so the result is
     * false. Otherwise the keypad, effective, installation and code area masks must overlap in at
     * least one bit.
     */
    public boolean isImpiantoCodiceEnabledMain(int i) {
        int byte_count = datiprog.Max_Aree - 1;
        byte_count /= 8;
        byte_count++;

        int output = 0;
        boolean A;
        for (int j = 0; j < byte_count; j++) {
            A = false;
            if(datiImpianto.CodiceInserito.NumeroCodice>0) {
                output = ((datiImpianto.ParamTast.Aree[j] & datiImpianto.AreeEff[j] & datiImpianto.Impianti[i - 1][j] & datiImpianto.CodiceInserito.Aree[j]
                ) & 0xff);
                if (output > 0) A = true;
            }
            if (A) return true;
        }
        return false;
    }

    //Return true if installation i has enabled areas for the current code
    public boolean isImpiantoCodiceEnabled(int i,boolean Inserimento) {
        // In arming mode the overlap is also restricted to AreeInsRapido, and the code mask is
        // added only when a code is logged. In the other mode CodiceInseritoTemp areas are always
        // used, whatever NumeroCodice is.
        int byte_count = datiprog.Max_Aree - 1;
        byte_count /= 8;
        byte_count++;

        int output = 0;
        boolean A;
        for (int j = 0; j < byte_count; j++) {
            if(Inserimento) {
                A = false;
                if(datiImpianto.CodiceInserito.NumeroCodice>0) {
                    output = ((datiImpianto.ParamTast.Aree[j] & datiImpianto.AreeEff[j] & datiImpianto.Impianti[i - 1][j] & datiImpianto.CodiceInserito.Aree[j] & datiImpianto.AreeInsRapido[j]) & 0xff);
                    if (output > 0) A = true;
                } else {
                    output = ((datiImpianto.ParamTast.Aree[j] & datiImpianto.AreeEff[j] & datiImpianto.Impianti[i - 1][j] & datiImpianto.AreeInsRapido[j]) & 0xff);
                    if (output > 0) A = true;
                }
                if (A) return true;
            } else {
                output = ((datiImpianto.ParamTast.Aree[j] & datiImpianto.AreeEff[j] & datiImpianto.Impianti[i - 1][j] & datiImpianto.CodiceInseritoTemp.Aree[j]) & 0xff);
                if (output > 0) return true;
            }
        }
        return false;
    }

    public boolean CreaListaAreeInserite(List listaInserimento) {
        boolean TutteInserite=true;
        try {
            int byte_count = datiprog.Max_Aree - 1;
            byte_count /= 8;
            byte_count++;
            // This holds the keypad and effective areas (and the code's areas, if logged) whose
            // StatoAree bit is set.
            byte[] AreeDaInserire=new byte[byte_count];

            for(int i=0;i<byte_count;i++) {
                if(datiImpianto.CodiceInserito.NumeroCodice>0)
                    AreeDaInserire[i]=(byte)(datiImpianto.ParamTast.Aree[i] & datiImpianto.AreeEff[i] & datiImpianto.StatoAree[i] & datiImpianto.CodiceInserito.Aree[i]);
                else
                    AreeDaInserire[i]=(byte)(datiImpianto.ParamTast.Aree[i] & datiImpianto.AreeEff[i] & datiImpianto.StatoAree[i]);
            }

            // TutteInserite turns false when any eligible area lacks its StatoAree bit. For
            // example, eligible 0x0F with StatoAree 0x03 gives 0x03 != 0x0F, so the result is
            // false, and areas 1 and 2 are listed. An exception in one byte skips the rest of that
            // byte. The outer catch returns the flag as it stood.
            for(int i=0;i<byte_count;i++) {
                try {
                    if(datiImpianto.CodiceInserito.NumeroCodice>0) {
                        if ((datiImpianto.ParamTast.Aree[i] & datiImpianto.AreeEff[i] & datiImpianto.CodiceInserito.Aree[i]) != AreeDaInserire[i]) TutteInserite = false;
                    } else {
                        if ((datiImpianto.ParamTast.Aree[i] & datiImpianto.AreeEff[i]) != AreeDaInserire[i]) TutteInserite = false;
                    }

                    for (int j = 0; j < 8; j++) {
                        if (datiImpianto.GetStatoBit(i * 8 + j, AreeDaInserire)) {
                            String Etichetta = datiprog.LabelAree[i * 8 + j];
                            // A null or empty label falls back to the lblArea string plus the
                            // 1-based area number.
                            if (Etichetta == null || Etichetta.length() == 0) {
                                Etichetta = CombiTablet.getAppContext().getString(R.string.lblArea)
                                        + " " + Integer.toString(i * 8 + j + 1);
                            }
                            //Add AREA
                            ItemStatoImpianto P=new ItemStatoImpianto(j, Etichetta);
                            listaInserimento.add(P);
                        }
                    }
                }
                catch(Exception e) { e.printStackTrace();}
            }
        }
        catch(Exception ex) { ex.printStackTrace();}

        return TutteInserite;
    }

    public void CreaListaAree(byte[] AreeDaInserire,List listaInserimento) {
        int byte_count = datiprog.Max_Aree - 1;

        byte_count /= 8;
        byte_count++;
        for (int i = 0; i < byte_count; i++) {
            for (int j = 0; j < 8; j++) {
                // Bit j of byte i stands for 0-based area i*8+j. The fallback label shows that
                // number plus one.
                if (datiImpianto.GetStatoBit(i * 8 + j, AreeDaInserire)) {
                    try {
                        String Etichetta = datiprog.LabelAree[i * 8 + j];
                        if (Etichetta.equals("")) {
                            Etichetta = CombiTablet.getAppContext().getString(R.string.lblArea) + " " + Integer.toString(i * 8 + j + 1);
                        }
                        boolean Output = datiImpianto.GetStatoBit(i * 8 + j, datiImpianto.StatoAree);
                    } catch (Exception ex) { ex.printStackTrace();}
                }
            }
        }
    }

    //Popola la lista delle aree in base al codice di inserimento e/o impianti
    public void CreaListaAreeCodice(List listaInserimento,int Impianto) {
        // Impianto 0 means no installation filter; any other value is a 1-based row of Impianti.
        // The areas come from CodiceInseritoTemp, not CodiceInserito.
        int byte_count = datiprog.Max_Aree - 1;
        byte_count /= 8;
        byte_count++;

        byte[] AreeDaInserire=new byte[byte_count];

        for(int i=0;i<byte_count;i++) {
            try {
                if(Impianto==0) {
                    AreeDaInserire[i]=(byte)(datiImpianto.ParamTast.Aree[i] & datiImpianto.AreeEff[i] & datiImpianto.CodiceInseritoTemp.Aree[i]);
                } else {
                    AreeDaInserire[i]=(byte)(datiImpianto.ParamTast.Aree[i] & datiImpianto.AreeEff[i] & datiImpianto.CodiceInseritoTemp.Aree[i] & datiImpianto.Impianti[Impianto - 1][i]);
                }

                for (int j = 0; j < 8; j++) {
                    if (datiImpianto.GetStatoBit(i * 8 + j, AreeDaInserire)) {
                        String Etichetta = datiprog.LabelAree[i * 8 + j];
                        if (Etichetta == null || Etichetta.length() == 0) {
                            Etichetta = CombiTablet.getAppContext().getString(R.string.lblArea) + " " + Integer.toString(i * 8 + j + 1);
                        }
                        boolean Output = datiImpianto.GetStatoBit(i * 8 + j, datiImpianto.StatoAree);
                        // The item gets its position in the list (the size before adding), the
                        // 0-based area index, the label and the area's current StatoAree bit. Byte
                        // 1, bit 2 gives index 10 and fallback number 11.
                        ItemInsDis P=new ItemInsDis(listaInserimento.size(),i * 8 + j,Etichetta,Output);
                        listaInserimento.add(P);
                    }
                }
            }
            catch(Exception ex) { ex.printStackTrace(); }
        }
    }

    public Boolean checkZoneIng() {
        // Software zones 1 through Max_Zone_SW are tried in turn, and each call to ZonaHardware
        // scans datiZone. The first zone mapped to hardware and reported by ZonaUtilizzata returns
        // true.
        for(int i=1; i<datiprog.Max_Zone_SW +1; i++) {
            int ZonaHw=ZonaHardware(i);
            if(ZonaHw>0 && datiImpianto.ZonaUtilizzata(ZonaHw)) {
                return true;
            }
        }
        return false;
    }

    public Boolean checkAree() {
        int byte_count = datiprog.Max_Aree - 1;
        byte_count /= 8;
        byte_count++;

        for(int i=0;i<byte_count;i++) {
            // The & 0xff is needed because a byte with its high bit set is negative. Compared
            // directly it would never be > 0, and area 8 of that byte would be missed.
            if((datiImpianto.AreeEff[i] & 0xff)>0) return true;
        }
        return false;
    }

    /*
     * Builds the item lists and text that the alarm-panel screens show, by reading two shared state
     * objects: datiprog supplies limits and labels, and datiImpianto supplies live bitmask state. Both
     * fields must be assigned before any method runs. Each method tests bits with GetStatoBit and
     * often ANDs several masks together first. It appends ItemInsDis, ItemStatoZone,
     * ItemFunzioneChime, ItemProgOrario or plain String entries to a list the caller passes in. The
     * zone lists loop over software numbers 1..Max_Zone_SW and map each one through ZonaHardware,
     * skipping any result that is not positive. Empty labels fall back to a localized resource string
     * plus the one-based number.
     */

    /*
     * How the methods below use the fields declared at the top of the class.
     * datiprog:
     * Supplies Max_Aree, Max_Zone_SW, Max_Codici, Max_Uscite, Max_Programmi, TipoCentrale and the
     * label arrays. It is null until assigned, and most methods read it outside any try block, so
     * calling them first throws NullPointerException.
     * datiImpianto:
     * Supplies the live state: area, zone, output and actuator bitmasks, the entered code
     * (CodiceInserito) and the code being entered (CodiceInseritoTemp).
     */

    /**
     * Lists the areas the entered code may act on. For each byte it ANDs the keypad areas, the
     * effective areas and the code's areas. When tipoFiltro is above zero it also ANDs
     * Impianti[tipoFiltro-1]. Each surviving bit becomes an ItemInsDis whose armed flag comes from
     * StatoAree. If no code is entered (NumeroCodice <= 0), every byte stays zero and nothing is
     * added.
     */
    public void CreaListaAreeCodiceMain (List descListaAree, int tipoFiltro)
    {
        // tipofiltro=0 unica lista per parzializzazioni e principale
        int numByteAree = (datiprog.Max_Aree - 1) / 8 + 1;
        // New Java arrays are zero-filled, so a byte that is never assigned contributes no areas.
        byte[] AreeTemp = new byte[numByteAree];

        for (int i=0; i<numByteAree; i++)
        {
            // The try covers one byte only. An exception, such as a source mask shorter than
            // numByteAree, skips the rest of that byte; earlier items stay in the list and later
            // bytes are still processed.
            try
            {
                if (tipoFiltro==0){
                    // parzializzazioni
                    if (datiImpianto.CodiceInserito.NumeroCodice>0){
                        AreeTemp[i] = (byte)(datiImpianto.ParamTast.Aree[i]
                                & datiImpianto.AreeEff[i]
                                & datiImpianto.CodiceInserito.Aree[i]);
                    }
                }else{
                    // lista aree principale
                    if (datiImpianto.CodiceInserito.NumeroCodice>0){
                        // tipoFiltro 1 selects Impianti[0]. A negative tipoFiltro gives a negative
                        // index, which the catch absorbs for each byte.
                        AreeTemp[i] = (byte)(datiImpianto.ParamTast.Aree[i]
                                & datiImpianto.AreeEff[i]
                                & datiImpianto.CodiceInserito.Aree[i]
                                & datiImpianto.Impianti[tipoFiltro-1][i] );
                    }

                }

                // Area numbers are zero-based: byte 1, bit 2 is area 10, and its default label
                // shows 11.
                for(int j=0;j<8;j++){
                    if (datiImpianto.GetStatoBit((i*8)+j,AreeTemp))
                    {
                        String mydescr=datiprog.LabelAree[(i*8)+j];
                        if (mydescr==null || mydescr.length()==0){
                            mydescr= CombiTablet.getAppContext().getString(R.string.lblArea)+" "+String.valueOf(Integer.toString((i*8)+j+1));
                        }

                        boolean ModoInserito = datiImpianto.GetStatoBit((i*8)+j,datiImpianto.StatoAree);
                        // The first argument is the list size before the add, so the numbering
                        // continues after any items the caller already put in the list.
                        descListaAree.add(new ItemInsDis(descListaAree.size(),(i*8)+j ,mydescr,ModoInserito));
                    }

                }
            }
            catch (Exception ex){
                ex.printStackTrace();
            }
        }

    }

    /**
     * Same walk as CreaListaAreeCodiceMain, but the AreeInsRapido mask is always ANDed in. Unlike
     * the main list, it still produces areas when no code is entered: the code mask is simply
     * dropped.
     */
    public void CreaListaAreeRapido (List descListaAree, int tipoFiltro)
    {
        int numByteAree = (datiprog.Max_Aree - 1) / 8 + 1;
        byte[] AreeTemp = new byte[numByteAree];

        for (int i=0; i<numByteAree; i++)
        {
            try
            {
                if (tipoFiltro==0){
                    // parzializzazioni
                    if (datiImpianto.CodiceInserito.NumeroCodice>0){
                        AreeTemp[i] = (byte)(datiImpianto.ParamTast.Aree[i]
                                & datiImpianto.AreeEff[i]
                                & datiImpianto.CodiceInserito.Aree[i]
                                & datiImpianto.AreeInsRapido[i]);
                    }else{
                        // No code entered (NumeroCodice <= 0): keypad, effective and quick-arm
                        // areas only.
                        AreeTemp[i] = (byte)(datiImpianto.ParamTast.Aree[i]
                                & datiImpianto.AreeEff[i]
                                & datiImpianto.AreeInsRapido[i]);
                    }
                }else{
                    // lista aree principale
                    if (datiImpianto.CodiceInserito.NumeroCodice>0){
                        AreeTemp[i] = (byte)(datiImpianto.ParamTast.Aree[i]
                                & datiImpianto.AreeEff[i]
                                & datiImpianto.CodiceInserito.Aree[i]
                                & datiImpianto.AreeInsRapido[i]
                                & datiImpianto.Impianti[tipoFiltro-1][i] );
                    }else{
                        // Group filter without a code: Impianti[tipoFiltro-1] replaces the code
                        // mask.
                        AreeTemp[i] = (byte)(datiImpianto.ParamTast.Aree[i]
                                & datiImpianto.AreeEff[i]
                                & datiImpianto.AreeInsRapido[i]
                                & datiImpianto.Impianti[tipoFiltro-1][i] );
                    }

                }

                for(int j=0;j<8;j++){
                    if (datiImpianto.GetStatoBit((i*8)+j,AreeTemp))
                    {
                        String mydescr=datiprog.LabelAree[(i*8)+j];
                        if (mydescr==null || mydescr.length()==0){
                            mydescr= CombiTablet.getAppContext().getString(R.string.lblArea)+" "+String.valueOf(Integer.toString((i*8)+j+1));
                        }

                        boolean ModoInserito = datiImpianto.GetStatoBit((i*8)+j,datiImpianto.StatoAree);
                        descListaAree.add(new ItemInsDis(descListaAree.size(),(i*8)+j ,mydescr,ModoInserito));
                    }

                }
            }
            catch (Exception ex){
                ex.printStackTrace();
            }
        }

    }

    /**
     * Returns true as soon as any byte of the temporary code's areas overlaps the keypad's areas.
     * It returns false when nothing overlaps or every byte throws.
     */
    public boolean VerificaAreeCodice ()
    {
        int numByteAree = (datiprog.Max_Aree - 1) / 8 + 1;
        for (int i=0; i<numByteAree; i++)
        {
            try {
                // The & 0xFF keeps a set top bit from making the int result negative. Bytes 0x80
                // and 0x80 give 128 > 0 (true); without the mask, the sign-extended AND would be
                // -128 and the test would fail.
                if ((datiImpianto.CodiceInseritoTemp.Aree[i]& 0xFF &
                        (datiImpianto.ParamTast.Aree[i] & 0xFF))>0)
                    return true;

            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Picks the entered code (true) or the code being entered (false). Number Max_Codici+1 gives
     * the master label. Numbers 1..Max_Codici give LabelCodiciUtente[n-1], or the number itself
     * when that label is empty. Any other number returns the empty string. Example with Max_Codici
     * 32: 33 gives master, 5 gives LabelCodiciUtente[4].
     */
    public String DescrizioneCodice(boolean bCodiceEffettivo)
    {
        String DesCod="";
        try {

            if (bCodiceEffettivo==true)
            {
                if (datiImpianto.CodiceInserito.NumeroCodice == datiprog.Max_Codici+1) // master
                {
                    DesCod =  CombiTablet.getAppContext().getString(R.string.lblMaster);
                }else{ // utente temporaneo
                    if (datiImpianto.CodiceInserito.NumeroCodice>0 && datiImpianto.CodiceInserito.NumeroCodice<datiprog.Max_Codici+1){
                        // utenti disponibili
                        DesCod = datiprog.LabelCodiciUtente[datiImpianto.CodiceInserito.NumeroCodice-1];
                        if (DesCod==null || DesCod.length()==0)
                        {
                            DesCod= Integer.toString(datiImpianto.CodiceInserito.NumeroCodice);
                        }
                    }
                }
            }else
            {
                // codice in inserimento
                if (datiImpianto.CodiceInseritoTemp.NumeroCodice == datiprog.Max_Codici+1) // master
                {
                    DesCod =  CombiTablet.getAppContext().getString(R.string.lblMaster);
                }else{ // utente temporaneo
                    if (datiImpianto.CodiceInseritoTemp.NumeroCodice>0 && datiImpianto.CodiceInseritoTemp.NumeroCodice<datiprog.Max_Codici+1){
                        // utenti disponibili
                        DesCod=datiprog.LabelCodiciUtente[datiImpianto.CodiceInseritoTemp.NumeroCodice-1];
                        if (DesCod==null || DesCod.length()==0)
                        {
                            DesCod= Integer.toString(datiImpianto.CodiceInseritoTemp.NumeroCodice);
                        }
                    }
                }
            }

        }
        catch (Exception ex){
            ex.printStackTrace();

        }
        return DesCod;
    }

    /**
     * Outputs 1..Max_Uscite read bit Uscita-1 of StatoUscite. Higher numbers are actuators,
     * indexed from zero past the last output. With Max_Uscite 8, Uscita 9 reads
     * StatoComandiAttuatori[0], and any non-zero value counts as active.
     */
    public boolean GetStatoUscita (int Uscita)
    {
        if (Uscita<=datiprog.Max_Uscite)
        {
            return datiImpianto.GetStatoBit(Uscita-1,datiImpianto.StatoUscite);
        }else{
            if (Uscita>datiprog.Max_Uscite)
            {
                // uscita attuatore
                int numAtt= Uscita-datiprog.Max_Uscite-1;
                return datiImpianto.StatoComandiAttuatori[numAtt]!=0;
            }
            return false;
        }
    }


    /**
     * Filters in three stages. First, modoZone picks the candidates: 0 all, 1 open, 2 excluded, 3
     * tampered; any other value passes nothing. Second, VerificaAreeZona must accept the zone's
     * areas against AreeFiltro. Third, vista picks the colour class. Tamper is looked up by
     * software number i, while the other state calls use PosZona.
     */
    public void CreaListaZone (byte[] AreeFiltro, int modoZone, List listadescr, String vista){
        int PosZona=0;
        for (int i = 1; i < (datiprog.Max_Zone_SW + 1); i++) {
            PosZona = ZonaHardware(i);
            if (PosZona>0)
            {
                // Zones that ZonaUtilizzata rejects are never listed, whatever the filters say.
                if (datiImpianto.ZonaUtilizzata(PosZona)) {
                    boolean filtromodalita=false;
                    if(modoZone==0)
                    {
                        // lista completa
                        filtromodalita=true;
                    }else{
                        if(modoZone==1)
                        {
                            // solo zone aperte
                            filtromodalita= datiImpianto.StatoZona(PosZona);

                        }else{
                            if(modoZone==2)
                            {
                                // solo zone escluse
                                filtromodalita= !datiImpianto.ZonaInclusa(PosZona);

                            }else{
                                if(modoZone==3)
                                {
                                    // solo zone manomesse
                                    filtromodalita= datiImpianto.ZonaManomissione(i);

                                }
                            }
                        }
                    }

                    if (filtromodalita)
                    {
                        if (VerificaAreeZona(PosZona,AreeFiltro)){
                            // visualizzo

                            String des="";
                            // A null label is treated as empty, and surrounding spaces are trimmed
                            // before the emptiness test.
                            if (datiprog.LabelZone[PosZona-1]!=null){
                                des=datiprog.LabelZone[PosZona-1].trim();
                            }
                            if (des.length()==0)
                            {
                                // When TipoCentrale equals 48 the fallback uses lblIngresso
                                // instead of lblZona. Both show the software number i, not
                                // PosZona.
                                if (datiprog.TipoCentrale == 48) {
                                    des=CombiTablet.getAppContext().getString(R.string.lblIngresso)+" "+ i;
                                }else{
                                    des=CombiTablet.getAppContext().getString(R.string.lblZona)+" "+ i;
                                }
                            }

                            // The classes are checked in order: excluded (gray), tampered
                            // (yellow), alarm (red), regular (green). A zone whose class does not
                            // match vista falls through to the next test. For example, an included
                            // zone that is both tampered and open, with vista "Allarme", fails the
                            // tamper test on vista and is added in red.
                            if(datiImpianto.ZonaInclusa(PosZona)==false && (vista.equals("Esclusa") || vista.equals("Tutte")))
                            {
                                ItemStatoZone obj = new ItemStatoZone(des, Color.GRAY,PosZona);
                                listadescr.add(obj);
                            }else{

                                if(datiImpianto.ZonaInclusa(PosZona)==true && datiImpianto.ZonaManomissione(i)==true && (vista.equals("Manomissione") || vista.equals("Tutte")))
                                {
                                    ItemStatoZone obj = new ItemStatoZone(des, Color.YELLOW,PosZona);
                                    listadescr.add(obj);
                                }else{
                                    if(datiImpianto.ZonaInclusa(PosZona)==true && datiImpianto.StatoZona(PosZona)==true && (vista.equals("Allarme") || vista.equals("Tutte")))
                                    {
                                        ItemStatoZone obj = new ItemStatoZone(des, Color.RED,PosZona);
                                        listadescr.add(obj);
                                    }else{
                                        // regolare
                                        if ((vista.equals("Regolare") || vista.equals("Tutte")) &&
                                                datiImpianto.ZonaInclusa(PosZona)==true && datiImpianto.ZonaManomissione(i)==false && datiImpianto.StatoZona(PosZona)==false)
                                        {
                                            ItemStatoZone obj = new ItemStatoZone(des, Color.GREEN,PosZona);
                                            listadescr.add(obj);
                                        }
                                    }

                                }
                            }



                        }
                    }
                }
            }


        }
    }

    /**
     * Adds plain strings for zones flagged in ZoneMancatoIns. The prefix is element 4 of the
     * filtriVAllEvent array, followed by the software number and then " - label" when the label is
     * non-empty. LabelZone entries must be non-null here, because length() is called on them
     * directly.
     */
    public void CreaListaZoneMancatoIns (List listadescr){
        int PosZona=0;
        for (int i = 1; i < (datiprog.Max_Zone_SW + 1); i++) {
            PosZona = ZonaHardware(i);
            if (PosZona>0){
                // se ZoneMancatoIns bit N = 1, creo la descrizione e la scrivo nella lista
                if (datiImpianto.GetStatoBit(PosZona - 1, datiImpianto.ZoneMancatoIns)) {

                    // The resource array is read again for each flagged zone, so it always
                    // reflects the current locale.
                    String[] arrayFiltri = CombiTablet.getAppContext().getResources().getStringArray(R.array.filtriVAllEvent);
                    String sou = arrayFiltri[4];
                    String des = sou + " " + Integer.toString(i);
                    if (datiprog.LabelZone[PosZona - 1].length() > 0) {
                        des = des + " - " + datiprog.LabelZone[PosZona - 1];
                    }

                    listadescr.add(des);

                }
            }

        }
    }

    /**
     * Keeps zones flagged in ZoneAperteIns that are also included and currently open. The text is
     * lblZona, the software number, and the label when present.
     */
    public void CreaListaZoneAperteIns (List listadescr){
        int PosZona=0;
        for (int i = 1; i < (datiprog.Max_Zone_SW + 1); i++) {
            PosZona = ZonaHardware(i);
            if (PosZona>0) {
                // se ZoneAperte Ins bit N = 1, creo la descrizione e la scrivo nella lista
                if (datiImpianto.GetStatoBit(PosZona - 1, datiImpianto.ZoneAperteIns)) {
                    if (datiImpianto.ZonaInclusa(PosZona) == true && datiImpianto.StatoZona(PosZona)) {
                        String des = CombiTablet.getAppContext().getString(R.string.lblZona) + " " + Integer.toString(i);
                        if (datiprog.LabelZone[PosZona - 1].length() > 0) {
                            des = des + " - " + datiprog.LabelZone[PosZona - 1];
                        }

                        listadescr.add(des);

                    }

                }
            }

        }
    }

    /**
     * Reads the same ZoneAperteIns mask as CreaListaZoneAperteIns, but keeps only the zones that
     * are excluded now; the open state is not checked.
     */
    public void CreaListaZoneEscluseIns (List listadescr){
        int PosZona=0;
        for (int i = 1; i < (datiprog.Max_Zone_SW + 1); i++) {
            PosZona = ZonaHardware(i);
            if (PosZona>0){
                // se ZoneAperte Ins bit N = 1, creo la descrizione e la scrivo nella lista
                if (datiImpianto.GetStatoBit(PosZona - 1, datiImpianto.ZoneAperteIns)) {
                    if (datiImpianto.ZonaInclusa(PosZona) == false) {
                        String des = CombiTablet.getAppContext().getString(R.string.lblZona) + " " + Integer.toString(i);
                        if (datiprog.LabelZone[PosZona - 1].length() > 0) {
                            des = des + " - " + datiprog.LabelZone[PosZona - 1];
                        }

                        listadescr.add(des);

                    }

                }
            }

        }
    }
    /**
     * Sets one bit and leaves the others unchanged. % binds tighter than <<, so NumBit 10 gives
     * byte 10/8 = 1 and mask 1<<2 = 0x04. A NumBit beyond the array throws
     * ArrayIndexOutOfBoundsException.
     */
    void SetStatoBit (int NumBit, byte[] Vettore)
    {

        byte Val=(byte) (1<< NumBit % 8);
        byte temp = Vettore[NumBit/8];
        // setto il bit
        temp = (byte) (temp | Val);

        Vettore[NumBit/8]= temp;


    }
    /**
     * Zeroes the first NumByte bytes. NumByte 0 does nothing; a count above the array length
     * throws after clearing what fits.
     */
    void ClearVett (byte[] Vettore,int NumByte)
    {
        for (int i=0; i < NumByte; i++) {
            Vettore[i] = 0;
        }
    }

    /**
     * Walks program slots 0..Max_Programmi-1 and lists only those where esiste() is true. An empty
     * LabelProgramma becomes lblProgramma with the one-based number. getState picks the on or off
     * icon and flag, and the zero-based slot i is passed along.
     */
    public void CreaListaProgOrario (List listadescr){
        for (int i = 0; i < datiprog.Max_Programmi; i++) {

            if (datiImpianto.datiProgOrario.progOrario[i].esiste()) {
                String des = datiImpianto.datiProgOrario.progOrario[i].LabelProgramma;
                if (des.length() == 0) {
                    des = CombiTablet.getAppContext().getString(R.string.lblProgramma) +" "+ String.valueOf(i+1);
                }
                if (datiImpianto.datiProgOrario.progOrario[i].getState()){
                    //aggiungo lampadina accesa
                    listadescr.add(new ItemProgOrario(des,R.drawable.add_ico_programma_orario_on,true,i));
                }else{
                    listadescr.add(new ItemProgOrario(des,R.drawable.add_ico_programma_orario_off,false,i));
                }

            }
        }
    }

    /**
     * Lists in-use zones whose areas pass VerificaAreeZona against the keypad's areas. Each item
     * carries 1 when ZonaChime is set and 0 otherwise. The fallback label always uses lblZona,
     * without the TipoCentrale variant.
     */
    public void CreaListaChime (List listadescr){
        int PosZona=0;
        for (int i = 1; i < (datiprog.Max_Zone_SW + 1); i++) {
            PosZona = ZonaHardware(i);
            if (PosZona>0){

                if (datiImpianto.ZonaUtilizzata(PosZona))
                {
                    if (VerificaAreeZona(PosZona,datiImpianto.ParamTast.Aree))
                        {
                            String des="";
                            if (datiprog.LabelZone[PosZona-1]!=null){
                                des=datiprog.LabelZone[PosZona-1].trim();
                            }
                            if (des.length()==0)
                            {
                                des=CombiTablet.getAppContext().getString(R.string.lblZona)+" "+ i;
                            }


                            if(datiImpianto.ZonaChime(PosZona)==false )
                                {
                                    ItemFunzioneChime obj = new ItemFunzioneChime(des,0,PosZona);
                                    listadescr.add(obj);
                                }else
                                {
                                    ItemFunzioneChime obj = new ItemFunzioneChime(des,1,PosZona);
                                    listadescr.add(obj);
                                }
                        }
                }

            }

        }

    }

    /**
     * Lists only the zones ZonaEscludibile accepts, reusing ItemFunzioneChime with 1 for included
     * and 0 for excluded. Unlike CreaListaChime, it has no area or in-use check and does not
     * null-check the label before calling length().
     */
    public void CreaListaZoneEscludibili (List listadescr)
    {
        int PosZona=0;
        for (int i = 1; i < (datiprog.Max_Zone_SW + 1); i++) {
            PosZona = ZonaHardware(i);
            if (PosZona>0) {
                if (datiImpianto.ZonaEscludibile(PosZona)) {
                    String des = "";
                    if (datiprog.LabelZone[PosZona - 1].length() > 0) {
                        des = datiprog.LabelZone[PosZona - 1].trim();
                    }
                    if (des.length() == 0) {
                        des = CombiTablet.getAppContext().getString(R.string.lblZona) + " " + i;
                    }

                    if (datiImpianto.ZonaInclusa(PosZona) == false) {
                        ItemFunzioneChime obj = new ItemFunzioneChime(des, 0, PosZona);
                        listadescr.add(obj);
                    } else {
                        ItemFunzioneChime obj = new ItemFunzioneChime(des, 1, PosZona);
                        listadescr.add(obj);
                    }

                }
            }


        }
    }

    /**
     * Same candidates as CreaListaZoneEscludibili, split by Filtro in order: excluded, then
     * tampered, then open or alarm memory (MemoriaZonaAllarme), then the rest. The last branch
     * adds only when Filtro is "Tutte". For example, an included zone with only alarm memory and
     * Filtro "Allarme" is added with flag 1.
     */
    public void CreaListaZoneEscludibiliFilter(List listadescr, String Filtro) {
        int PosZona=0;
        for (int i = 1; i < (datiprog.Max_Zone_SW + 1); i++) {
            PosZona = ZonaHardware(i);
            if (PosZona>0) {
                if (datiImpianto.ZonaEscludibile(PosZona)) {
                    String des = "";
                    if (datiprog.LabelZone[PosZona - 1].length() > 0) {
                        des = datiprog.LabelZone[PosZona - 1].trim();
                    }
                    if (des.length() == 0) {
                        des = CombiTablet.getAppContext().getString(R.string.lblZona) + " " + i;
                    }

                    if (datiImpianto.ZonaInclusa(PosZona) == false && (Filtro.equals("Esclusa") || Filtro.equals("Tutte"))) {
                        ItemFunzioneChime obj = new ItemFunzioneChime(des, 0, PosZona);
                        listadescr.add(obj);
                    } else {

                        if(datiImpianto.ZonaManomissione(i)==true && (Filtro.equals("Manomissione") || Filtro.equals("Tutte")))
                        {
                            // Past the excluded branch the flag is still computed from
                            // ZonaInclusa. An excluded zone reaches this point when Filtro is not
                            // "Esclusa" or "Tutte", and then it gets flag 0.
                            ItemFunzioneChime obj = new ItemFunzioneChime(des, datiImpianto.ZonaInclusa(PosZona) ? 1 : 0, PosZona);
                            listadescr.add(obj);
                        }else{

                            if((datiImpianto.StatoZona(PosZona) || datiImpianto.MemoriaZonaAllarme(i)) && (Filtro.equals("Allarme") || Filtro.equals("Tutte")) )
                            {
                                ItemFunzioneChime obj = new ItemFunzioneChime(des, datiImpianto.ZonaInclusa(PosZona) ? 1 : 0, PosZona);
                                listadescr.add(obj);
                            }else{

                                if(Filtro.equals("Tutte") && datiImpianto.ZonaManomissione(i)==false && datiImpianto.StatoZona(PosZona)==false  )
                                {
                                    ItemFunzioneChime obj = new ItemFunzioneChime(des, datiImpianto.ZonaInclusa(PosZona) ? 1 : 0, PosZona);
                                    listadescr.add(obj);
                                }
                            }
                        }


                    }


                }
            }

        }
    }

    /**
     * Output numbers are one-based: output 1 reads bit 0 of Comandi.
     */
    public boolean UscitaComando (int NumUscita)
    {
        // app se bit = 1 comando attivo ; == 0 comando disattivo
        return datiImpianto.GetStatoBit(NumUscita-1,datiImpianto.Comandi);
    }

    /**
     * Same one-based mapping, but read from the entered code's Comandi mask.
     */
    public boolean UscitaComandoCodice (int NumUscita)
    {
        // codice se bit = 1 comando attivo ; == 0 comando disattivo
        return datiImpianto.GetStatoBit(NumUscita-1,datiImpianto.CodiceInserito.Comandi);
    }

    /**
     * Bit NumUscita-1 of the entered code's Attuatori mask; actuator 1 reads bit 0.
     */
    public boolean UscitaAttCodice (int NumUscita)
    {
        return datiImpianto.GetStatoBit(NumUscita-1,datiImpianto.CodiceInserito.Attuatori);
    }


    /**
     * Bit NumUscita-1 of UsciteSimplya.
     */
    public boolean UscitaClima (int NumUscita)
    {
        return datiImpianto.GetStatoBit(NumUscita-1,datiImpianto.UsciteSimplya);
    }

    /**
     * Same as the first branch of GetStatoUscita but without the Max_Uscite check, so a higher
     * number still reads StatoUscite and is not sent to the actuator array.
     */
    public boolean StatoUscita (int NumUscita)
    {
        return datiImpianto.GetStatoBit(NumUscita-1,datiImpianto.StatoUscite);
    }

    /**
     * Actuator 1 reads bit 0 of ComandiAtt.
     */
    public boolean AttuatoreComando (int NumAtt)
    {
        // App, comando bit =1 comando attivo ; stato ==0 comando disattivo
        return datiImpianto.GetStatoBit(NumAtt-1,datiImpianto.ComandiAtt);

    }

    /**
     * Actuator 1 reads bit 0 of UsciteSimplyaAtt.
     */
    public boolean AttuatoreUscitaClima (int NumAtt)
    {
        // App, comando bit =1 comando attivo ; stato ==0 comando disattivo
        return datiImpianto.GetStatoBit(NumAtt-1,datiImpianto.UsciteSimplyaAtt);

    }

    /**
     * Returns bit NumAtt-1 of TipoAttuatore; actuator 1 reads bit 0.
     */
    public boolean AttuatoreDoppio (int NumAtt){
        return datiImpianto.GetStatoBit(NumAtt-1,datiImpianto.TipoAttuatore);
    }

    /*
     * Reads the two shared data holders, datiprog and datiImpianto, to answer questions about one
     * environment and to fill caller-supplied lists with light, command and load items. Environments
     * are numbered from 1 and index datiAmbiente and termostati at num-1. Whether an output or
     * actuator channel belongs to an environment is a bit in that environment's Comandi or
     * ComandiAttuatori bitmap, read through GetStatoBit. The Esiste* scans and the list builders walk
     * the channels the same way: plain outputs first, then 64 actuator channels, each classified by a
     * masked type code. Load figures are decoded from little-endian byte arrays.
     */

    /*
     * How the methods below use the fields declared at the top of the class.
     * datiprog:
     * Must be assigned before any call. While it is null, the scans wrapped in try fall into their
     * catch and return false or leave the list as it was; the other methods throw
     * NullPointerException.
     * datiImpianto:
     * Holds the bitmaps, type codes, thermostat readings and load counters that every method
     * reads; it has the same must-be-set rule as datiprog.
     */

    /**
     * Dimmable flags are split by parity: even channels are in ComandiDimmerabili and odd ones in
     * ComandiDimmerabiliusc2, both at bit num_att/2. Channel 4 reads bit 2 of the first map, and
     * channel 5 reads bit 2 of the second.
     */
    public boolean ComandoDimmerabile(int num_att) {
        if ((num_att % 2) == 0) {
            return datiImpianto.GetStatoBit(num_att / 2, datiImpianto.ComandiDimmerabili);
        }
        else {
            return datiImpianto.GetStatoBit(num_att / 2, datiImpianto.ComandiDimmerabiliusc2);
        }
    }

    /**
     * Returns the Clima value of environment num_amb (1 to 16), or 0 for any number outside that
     * range; EsisteClimaAmbiente treats 0 as a negative answer.
     */
    public int CaricaTermostatoAmbiente(int num_amb) {
        int n = 0;
        if (num_amb >= 1 && num_amb <= 16) {
            n = datiprog.datiAmbiente[num_amb - 1].Clima;
        }
        return n;
    }

    /**
     * Returns the thermostat reading of environment num_amb as text, or an empty string when
     * num_amb is outside 1 to 16.
     */
    public String getTemperatura(int num_amb) {
        String st = "";
        if (num_amb >= 1 && num_amb <= 16) {
            if (datiprog.datiAmbiente[num_amb - 1].getClimaExt()) {
                st = "" + datiImpianto.termostati[num_amb - 1].getTemperatura();
            }
            else {
                st = "" + datiImpianto.termostati[num_amb - 1].getTemperatura();
            }
        }
        return st;
    }

    /**
     * num_amb is used directly as a 1-based index with no clamp, so callers must pass an existing
     * environment number or the array access throws.
     */
    public boolean EsisteSensoreAmbiente(int num_amb) {
        if (datiprog.datiAmbiente[num_amb - 1].esisteSensClima()) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Has the same 1-based precondition as EsisteSensoreAmbiente; the answer comes from
     * esisteUscSensClima.
     */
    public boolean EsisteUscAmbiente(int num_amb) {
        if (datiprog.datiAmbiente[num_amb - 1].esisteUscSensClima()) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Returns true only when the environment reports climate, its thermostat's
     * TemperaturaDaRegolare is not 255, GestoreClima is not 0 and Clima is non-zero; failing any
     * one of these checks gives false.
     */
    public boolean EsisteClimaAmbiente(int num_amb) {
        if (datiprog.datiAmbiente[num_amb - 1].esisteClima()) {
            if (datiImpianto.termostati[num_amb - 1].TemperaturaDaRegolare==255) return false;
            if (datiprog.datiAmbiente[num_amb - 1].GestoreClima == 0) return false;
            int stClima = CaricaTermostatoAmbiente(num_amb);
            if (stClima != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the same walk and type test as CreaListaLuci but stops at the first light found. An
     * exception anywhere ends the walk with false.
     */
    public boolean EsisteLuciAmbiente(int num_ambiente) {
        int  ste;
        try {
            for (int uscita = 0; uscita < datiprog.Max_Uscite; uscita++) {
                // An output is classified only if it passes both filters and its bit is set in the
                // environment's Comandi bitmap.
                if ( (UscitaComando(uscita + 1)) && UscitaComandoCodice(uscita + 1) ) {
                    if (datiImpianto.GetStatoBit(uscita, datiprog.datiAmbiente[num_ambiente - 1].Comandi)) {
                        // Masking brings the stored type into 0 to 255. A climate output is then
                        // shifted by 50, so a type 1 climate output becomes 51 and no longer
                        // counts as a light.
                        ste = (datiImpianto.TipoComando[uscita] & 255);
                        if (UscitaClima(uscita + 1)) ste += 50;
                        if (ste == 1) return true;
                    }
                }
            }
            // The second pass covers 64 actuator channels, two per actuator: n=6 and n=7 both map
            // to actuator 4. The odd channel is used only when AttuatoreDoppio holds for that
            // actuator.
            for (int n = 0; n < 64; n++) {
                int nuscita = (n / 2) + 1;
                if ( (AttuatoreComando(nuscita)) && UscitaAttCodice(nuscita) ) {
                    if  (AttuatoreDoppio(nuscita) || ((n % 2) == 0)) {
                        if (datiImpianto.GetStatoBit(n, datiprog.datiAmbiente[num_ambiente - 1].ComandiAttuatori)) {
                            ste = (datiImpianto.TipoComandoAtt[n] & 255);
                            // A channel of type 255 is skipped before the climate shift can change
                            // its value.
                            if (ste != 255) {
                                if (AttuatoreUscitaClima(n + 1)) ste += 50;
                                if (ste == 1) return true;
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e) {

        }
        return false;
    }

    /**
     * Appends an ItemLuci for each channel whose type is 1 after the climate shift. With num_amb 0
     * every channel is taken regardless of environment; otherwise only channels whose bit is set
     * in that environment are taken. An exception stops the walk but keeps the items already
     * appended.
     */
    public void CreaListaLuci(int num_amb,List LuciList) {
        int ste;
        ItemLuci LuciItemList;
        try  {
            for (int uscita = 0; uscita < datiprog.Max_Uscite; uscita++) {
                if ( (UscitaComando(uscita + 1)) && UscitaComandoCodice(uscita + 1) ) {
                    if (num_amb == 0 || datiImpianto.GetStatoBit(uscita, datiprog.datiAmbiente[num_amb - 1].Comandi)) {
                        ste = (datiImpianto.TipoComando[uscita] & 255);
                        if (UscitaClima(uscita + 1)) ste += 50;
                        if (ste == 1) {
                            // Plain outputs use uscita as their index, 0 as the dimming flag and
                            // 255 as the power.
                            LuciItemList = new ItemLuci(datiprog.LabelComandi[uscita],ste,0,uscita,255);
                            LuciList.add(LuciItemList);
                        }
                    }
                }
            }
            for (int n = 0; n < 64; n++) {
                int nuscita = (n / 2) + 1;
                if ( (AttuatoreComando(nuscita)) && UscitaAttCodice(nuscita) ) {
                    if  (AttuatoreDoppio(nuscita) || ((n % 2) == 0)) {
                        if (num_amb == 0 || datiImpianto.GetStatoBit(n, datiprog.datiAmbiente[num_amb - 1].ComandiAttuatori)) {
                            ste = (datiImpianto.TipoComandoAtt[n] & 255);
                            if (ste != 255) {
                                if (AttuatoreUscitaClima(n + 1)) ste += 50;
                                if (ste == 1) {
                                    // Actuator items are indexed n + Max_Uscite so they follow the
                                    // plain outputs in one numbering; with Max_Uscite 16, channel
                                    // 3 gets 19. The dimming flag and the power come from the
                                    // channel itself.
                                    LuciItemList = new ItemLuci(datiprog.LabelComandiAttuatori[n],ste,(ComandoDimmerabile(n)) ? 1 : 0,
                                            n+datiprog.Max_Uscite,datiImpianto.PotenzaComandiAttuatori[n]);
                                    LuciList.add(LuciItemList);
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e) {

        }
    }

    /**
     * Runs the same scan as EsisteLuciAmbiente but looks for any other command: types 1, 50, 51
     * and 255 are excluded, so lights and climate-shifted lights never count. There is no
     * 0-for-all form here, so num_ambiente must be a 1-based environment.
     */
    public boolean EsisteComandiAmbiente(int num_ambiente) {
        int ste;
        try  {
            for (int uscita = 0; uscita < datiprog.Max_Uscite; uscita++) {
                if ( (UscitaComando(uscita + 1)) && UscitaComandoCodice(uscita + 1) ) {
                    if (datiImpianto.GetStatoBit(uscita, datiprog.datiAmbiente[num_ambiente - 1].Comandi)) {
                        ste = (datiImpianto.TipoComando[uscita] & 255);
                        if (UscitaClima(uscita + 1)) ste += 50;
                        if (ste !=1 && ste !=50 && ste != 51 && ste != 255) {
                            return true;
                        }
                    }
                }
            }
            for (int n = 0; n < 64; n++) {
                int nuscita = (n / 2) + 1;
                if ( (AttuatoreComando(nuscita)) && UscitaAttCodice(nuscita) ) {
                    if  (AttuatoreDoppio(nuscita) || ((n % 2) == 0)) {
                        if (datiImpianto.GetStatoBit(n, datiprog.datiAmbiente[num_ambiente - 1].ComandiAttuatori)) {
                            ste = (datiImpianto.TipoComandoAtt[n] & 255);
                            if (ste != 255) {
                                if (AttuatoreUscitaClima(n + 1)) ste += 50;
                                if (ste !=1 && ste !=50 && ste != 51 && ste != 255 ) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e) {
        }
        return false;
    }

    /**
     * Appends an ItemComandi for each channel that is neither a light nor excluded by the
     * 50/51/255 test. It uses the same num_amb 0 meaning and filters as CreaListaLuci, and the
     * same n + Max_Uscite indexing for actuator channels.
     */
    public void CreaListaComandi(int num_amb,List ComandiList) {
        int ste;
        ItemComandi ComandiItemList;
        try  {
            for (int uscita = 0; uscita < datiprog.Max_Uscite; uscita++) {
                if ( (UscitaComando(uscita + 1)) && UscitaComandoCodice(uscita + 1) ) {
                    if (num_amb == 0 || datiImpianto.GetStatoBit(uscita, datiprog.datiAmbiente[num_amb - 1].Comandi)) {
                        ste = (datiImpianto.TipoComando[uscita] & 255);
                        if (UscitaClima(uscita + 1)) ste += 50;
                        if (ste !=1 && ste !=50 && ste !=51 && ste !=255) {
                            // Plain outputs get index uscita, flag 0, power 255 and false as the
                            // last argument.
                            ComandiItemList = new ItemComandi(datiprog.LabelComandi[uscita],ste,uscita,0,255,false);
                            ComandiList.add(ComandiItemList);
                        }
                    }
                }
            }
            for (int n = 0; n < 64; n++) {
                int nuscita = (n / 2) + 1;
                if ( (AttuatoreComando(nuscita)) && UscitaAttCodice(nuscita) ) {
                    if  (AttuatoreDoppio(nuscita) || ((n % 2) == 0)) {
                        if (num_amb == 0 || datiImpianto.GetStatoBit(n, datiprog.datiAmbiente[num_amb - 1].ComandiAttuatori)) {
                            ste = (datiImpianto.TipoComandoAtt[n] & 255);
                            if (ste != 255) {
                                if (AttuatoreUscitaClima(n + 1)) ste += 50;
                                if (ste !=1 && ste !=50 && ste !=51 && ste !=255 ) {
                                    // Type 6 channels go through label pairing. A channel ending
                                    // in _D is never listed on its own, while one with neither
                                    // suffix is listed like any other command.
                                    if (ste == 6) {
                                        // a "_U"/"_D" pair of outputs is shown as a single shutter command
                                        if (datiprog.LabelComandiAttuatori[n] != null && datiprog.LabelComandiAttuatori[n].endsWith("_U")
                                                && n + 1 < datiprog.LabelComandiAttuatori.length && datiprog.LabelComandiAttuatori[n + 1] != null
                                                && datiprog.LabelComandiAttuatori[n + 1].endsWith("_D")) {
                                            // The paired item takes channel n's label minus its
                                            // two-character suffix, so Salotto_U gives Salotto,
                                            // and passes true as the last argument.
                                            ComandiItemList = new ItemComandi(datiprog.LabelComandiAttuatori[n].substring(0,datiprog.LabelComandiAttuatori[n].length() - 2),ste,
                                                    n+datiprog.Max_Uscite,(ComandoDimmerabile(n))? 1 : 0,datiImpianto.PotenzaComandiAttuatori[n],true);
                                            // The level is read from the StatoComandiTapparelle
                                            // slot n/2, which is one slot per actuator, the same
                                            // mapping used for nuscita.
                                            ComandiItemList.setLivello(datiImpianto.StatoComandiTapparelle[n / 2]);
                                            ComandiList.add(ComandiItemList);
                                        }
                                        else if (datiprog.LabelComandiAttuatori[n] == null || !datiprog.LabelComandiAttuatori[n].endsWith("_D")) {
                                            ComandiItemList = new ItemComandi(datiprog.LabelComandiAttuatori[n], ste, n + datiprog.Max_Uscite, (ComandoDimmerabile(n)) ? 1 : 0, datiImpianto.PotenzaComandiAttuatori[n], false);
                                            ComandiList.add(ComandiItemList);
                                        }
                                    }
                                    else {
                                        ComandiItemList = new ItemComandi(datiprog.LabelComandiAttuatori[n], ste, n + datiprog.Max_Uscite, (ComandoDimmerabile(n)) ? 1 : 0, datiImpianto.PotenzaComandiAttuatori[n], false);
                                        ComandiList.add(ComandiItemList);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e) {
        }
    }



    /**
     * Walks the eight load slots. Each CarichiPriority byte is a 1-based actuator channel, and 0
     * leaves the slot out. A slot holding 3 gives label index 2 and item index 2 + Max_Uscite,
     * plus the slot's power and its flag from getCaricoRipristino.
     */
    public void CreaListaCarichi(List CarichiList) {
        ItemCarichi itemCarico;
        try  {
            for (int n = 0; n < 8; n++) {
                int nuscita = (datiImpianto.CarichiPriority[n]&255);
                if (nuscita>0) {
                    int ste = (datiImpianto.TipoComandoAtt[nuscita-1]&255);
                    itemCarico = new ItemCarichi(datiprog.LabelComandiAttuatori[nuscita-1],ste,n,nuscita-1+datiprog.Max_Uscite,datiImpianto.PotenzaCarichi[n],0,"",getCaricoRipristino(n));
                    CarichiList.add(itemCarico);
                }
            }
        }
        catch (Exception e) {

        }
    }

    /**
     * Works like CreaListaCarichi, but each item carries a consumption figure chosen by modo. Mode
     * 0 uses getCaricoConsumoTot, mode 1 uses getCaricoConsumoPart with getCaricoTimePart text,
     * and modes 2 and 3 use the hour and day getters multiplied by 10. Any other modo leaves the
     * figure at 0.
     */
    public void CreaListaCarichiLoad(List CarichiList, int modo) {
        ItemCarichi itemCarico;
        try  {
            // It is declared outside the loop and set only in mode 1, so every other mode passes
            // an empty string to each item.
            String carichiDateLoad = "";
            int carichiLoad = 0;
            for (int n = 0; n < 8; n++) {
                int nuscita = (datiImpianto.CarichiPriority[n]&255);
                if (nuscita>0) {
                    int ste = (datiImpianto.TipoComandoAtt[nuscita-1]&255);
                    switch (modo) {
                        case 0:
                            carichiLoad = getCaricoConsumoTot(n);
                            break;
                        case 1:
                            carichiLoad = getCaricoConsumoPart(n);
                            carichiDateLoad = getCaricoTimePart(n);
                            break;
                        case 2:
                            carichiLoad = getCaricoConsumoHour(n)*10;
                            break;
                        case 3:
                            carichiLoad = getCaricoConsumoDay(n)*10;
                            break;
                    }
                    itemCarico = new ItemCarichi(datiprog.LabelComandiAttuatori[nuscita-1],ste,n,nuscita-1+datiprog.Max_Uscite,datiImpianto.PotenzaCarichi[n],carichiLoad,carichiDateLoad,false);
                    CarichiList.add(itemCarico);
                }
            }
        }
        catch (Exception e) {

        }
    }

    public void CreaListaCarichiLoadWeek(List CarichiList, int settimana) {
        ItemCarichi itemCarico;
        try  {
            for (int n = 0; n < 8; n++) {
                int nuscita = (datiImpianto.CarichiPriority[n]&255);
                if (nuscita>0) {
                    int ste = (datiImpianto.TipoComandoAtt[nuscita-1]&255);
                    // carichiLoadSettimana holds 16 bytes per week, two per slot, in little-endian
                    // order. For week 1, slot 3 reads bytes 22 and 23, and bytes 10 and 1 give 10
                    // + 256 = 266.
                    byte[] bytes = Arrays.copyOfRange(datiImpianto.carichiLoadSettimana,settimana*8*2+n*2,settimana*8*2+((n+1)*2));
                    int consumo_settimana = (bytes[0]&255)+(bytes[1]&255)*256;
                    itemCarico = new ItemCarichi(datiprog.LabelComandiAttuatori[nuscita-1],ste,n,nuscita-1+datiprog.Max_Uscite,datiImpianto.PotenzaCarichi[n],consumo_settimana,"",false);
                    CarichiList.add(itemCarico);
                }
            }
        }
        catch (Exception e) {

        }
    }

    /**
     * Tests bit num_carico of the low byte of carichiRipristino: slot 2 gives mask 4, and a stored
     * value of 5 has that bit set, so the result is true.
     */
    public boolean getCaricoRipristino(int num_carico) {
        int r = 1 << num_carico;
        if ((datiImpianto.carichiRipristino&255) > 0 && (r&(datiImpianto.carichiRipristino&255)) > 0) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Reads four little-endian bytes per slot starting at num_carico*4; bytes 10, 1, 0, 0 give
     * 266.
     */
    public int getCaricoConsumoTot(int num_carico) {
        return ((datiImpianto.carichiLoadTot[num_carico*4]&255)+(datiImpianto.carichiLoadTot[num_carico*4+1]&255)*256+(datiImpianto.carichiLoadTot[num_carico*4+2]&255)*256*256+(datiImpianto.carichiLoadTot[num_carico*4+3]&255)*256*256*256);
    }

    /**
     * Uses the same four-byte layout as getCaricoConsumoTot, read from carichiLoadPart.
     */
    public int getCaricoConsumoPart(int num_carico) {
        return ((datiImpianto.carichiLoadPart[num_carico*4]&255)+(datiImpianto.carichiLoadPart[num_carico*4+1]&255)*256+(datiImpianto.carichiLoadPart[num_carico*4+2]&255)*256*256+(datiImpianto.carichiLoadPart[num_carico*4+3]&255)*256*256*256);
    }

    /**
     * Reads two little-endian bytes per slot at num_carico*2; CreaListaCarichiLoad multiplies the
     * result by 10.
     */
    public int getCaricoConsumoHour(int num_carico) {
        return ((datiImpianto.carichiLoadOra[num_carico*2]&255)+(datiImpianto.carichiLoadOra[num_carico*2+1]&255)*256);
    }

    /**
     * Uses the same two-byte layout, read from carichiLoadGiorno; the caller also scales it by 10.
     */
    public int getCaricoConsumoDay(int num_carico) {
        return ((datiImpianto.carichiLoadGiorno[num_carico*2]&255)+(datiImpianto.carichiLoadGiorno[num_carico*2+1]&255)*256);
    }

    /**
     * Joins the first three bytes of carichiLoadTimeTot with slashes, each shown as a number from
     * 0 to 255.
     */
    public String getCaricoTimeTot() {
        return ((datiImpianto.carichiLoadTimeTot[0]&255)+"/"+(datiImpianto.carichiLoadTimeTot[1]&255)+"/"+(datiImpianto.carichiLoadTimeTot[2]&255));
    }

    /**
     * Reads five bytes per slot starting at num_carico*5, in the order the local names give. No
     * field is zero-padded, so bytes 1, 2, 3, 4, 5 yield 1/2/3 4:5.
     */
    public String getCaricoTimePart(int num_carico) {
        int giorno = (datiImpianto.carichiLoadTimePart[num_carico*5]&255);
        int mese = (datiImpianto.carichiLoadTimePart[num_carico*5+1]&255);
        int anno = (datiImpianto.carichiLoadTimePart[num_carico*5+2]&255);
        int ore = (datiImpianto.carichiLoadTimePart[num_carico*5+3]&255);
        int minuti = (datiImpianto.carichiLoadTimePart[num_carico*5+4]&255);
        // A zero among the first three bytes gives an empty string, whatever the last two bytes
        // hold.
        if (giorno>0 && mese>0 && anno >0) {
            return (""+giorno+"/"+mese+"/"+anno+" "+ore+":"+minuti);
        }
        else {
            String st = "";
            return st;
        }
    }

	/*
	 * Builds display lists and summary text for a control panel from two shared holders, datiprog and
	 * datiImpianto, which must both be assigned before any method runs. AggiornaDatiAmbienti sets each
	 * environment's Presente flag, and CreaListaAmbienti and creaListaTemperature then read that flag
	 * to fill lists the caller supplies. Area sets are byte bitmasks sized (Max_Aree - 1) / 8 + 1 and
	 * compared through VerificaAree. The scenario lists filter the 16 scenarios by state, type and
	 * bitmask. DescrizioneAzioneProgOrario renders one time-slot action as text, and ListaAnomalie
	 * lists every set anomaly bit.
	 */

	/*
	 * How the methods below use the fields declared at the top of the class.
	 * datiprog:
	 * Configuration read by every method; while it is null, CreaListaAmbienti and
	 * creaListaTemperature swallow the resulting exception and add nothing, and the other methods
	 * throw.
	 */

	/**
	 * Adds one ItemAmbienti per visible environment. The third argument is 2 when it has only
	 * sensor or climate content, 0 when it has that plus commands or lights, and 1 when it has
	 * commands or lights only. The final true marks a temperature taken from termostati. Any
	 * exception ends the scan silently and leaves a partial list.
	 */
	public void CreaListaAmbienti(List lista)
	{
		try
		{
			// Rounds up to whole bytes: Max_Aree 16 gives 15/8+1 = 2, 9 gives 2 and 8 gives 1.
			int NByteGruppi = (datiprog.Max_Aree - 1) / 8 + 1;
			for(int ind=0;ind<datiprog.Max_Ambienti;ind++)
			{
				// Array indexes are 0-based, but the Esiste... helpers and the item's number get
				// the 1-based ind+1.
				if (datiprog.datiAmbiente[ind].Presente==true) { // controllo se l'ambiente è presente
					// l'ambiente è valido per i tipi di centrale superiori a 2,
					// altrimenti lo è solo se le sue aree sono compatibili con quelle del codice inserito
					if ((datiprog.TipoCentrale>2)||(VerificaAree(datiprog.datiAmbiente[ind].Aree,datiImpianto.CodiceInserito.Aree,NByteGruppi) && datiprog.TipoCentrale<=2)) {
						// Environments with no sensor, climate, command, light or solo-climate
						// content are skipped entirely.
						if (EsisteSensoreAmbiente(ind+1) || EsisteClimaAmbiente(ind+1) || 
								EsisteComandiAmbiente(ind+1) || EsisteLuciAmbiente(ind+1) || datiprog.datiAmbiente[ind].getSoloClima()) {

							// Sensor or climate content puts the item in mode 2 or 0; otherwise it
							// falls to the mode 1 item with no temperature.
							if (EsisteSensoreAmbiente(ind+1) || EsisteClimaAmbiente(ind+1) || datiprog.datiAmbiente[ind].getSoloClima())	{
								if (!(EsisteComandiAmbiente(ind+1) || EsisteLuciAmbiente(ind+1)))
								{
									// An empty getTemperatura result falls back to the thermostat
									// reading, but only when a sensor exists; otherwise the
									// temperature is blank.
									if (getTemperatura(ind + 1).equals("")) {
										if (EsisteSensoreAmbiente(ind+1)) {
											ItemAmbienti el=new ItemAmbienti(datiprog.datiAmbiente[ind].Descrizione, datiImpianto.termostati[ind].getTemperatura(), 2, ((EsisteUscAmbiente(ind + 1) ? 1 : 0)), ind+1, true);
											lista.add(el);
										} else
											lista.add(new ItemAmbienti(datiprog.datiAmbiente[ind].Descrizione,"",2,0,(ind+1),false));
									} else {
										// The fourth argument becomes 1 exactly when climate
										// exists for this environment.
										if (!EsisteClimaAmbiente(ind+1))
											lista.add(new ItemAmbienti(datiprog.datiAmbiente[ind].Descrizione, getTemperatura(ind + 1), 2, 0,ind+1,false));
										else
											lista.add(new ItemAmbienti(datiprog.datiAmbiente[ind].Descrizione, getTemperatura(ind + 1), 2, 1,ind+1,false));
									}
								}
								else if (getTemperatura(ind+1).equals(""))
								{
									if (EsisteSensoreAmbiente(ind+1)) {
										ItemAmbienti el=new ItemAmbienti(datiprog.datiAmbiente[ind].Descrizione, datiImpianto.termostati[ind].getTemperatura(),0, (EsisteUscAmbiente(ind + 1) ? 1 : 0), ind+1, true);
										lista.add(el);
									} else
										lista.add(new ItemAmbienti(datiprog.datiAmbiente[ind].Descrizione,"",0,0,(ind+1),false));
								}
								else if (!EsisteClimaAmbiente(ind+1))
									lista.add(new ItemAmbienti(datiprog.datiAmbiente[ind].Descrizione,getTemperatura(ind+1),0,0,ind+1,false));
								else
									lista.add(new ItemAmbienti(datiprog.datiAmbiente[ind].Descrizione,getTemperatura(ind+1),0,1,ind+1,false));
							}
							else
								lista.add(new ItemAmbienti(datiprog.datiAmbiente[ind].Descrizione,"",1,0,(ind+1),false));
						}
					}
				}
			}
		}
		catch (Exception e)
		{

		}
	}

	/**
	 * Adds "description temperature" strings for present environments with sensor, climate or
	 * solo-climate content, reading termostati by the same index.
	 */
	public void creaListaTemperature(List lista)
	{
	try{
		for(int ind=0;ind < datiprog.Max_Ambienti; ind++)
		{
			if (datiprog.datiAmbiente[ind].Presente == true) { // controllo se l'ambiente è presente
				if (EsisteSensoreAmbiente(ind+1) || EsisteClimaAmbiente(ind+1) || datiprog.datiAmbiente[ind].getSoloClima()) {
					// Readings equal to "N/D" are left out, so the list can be shorter than the
					// set of eligible environments.
					if (!datiImpianto.termostati[ind].getTemperatura().equals("N/D"))
						lista.add(new String(datiprog.datiAmbiente[ind].Descrizione+" "+datiImpianto.termostati[ind].getTemperatura()));
				}
			}
	}}
	catch (Exception e)
	{
		
	}
	}

	/**
	 * Both arrays need at least NByte entries; NByte 0 always returns false. For example, 0x05 and
	 * 0x04 share bit 2, giving 0x04 and true.
	 */
	public boolean VerificaAree(byte[]Aree1,byte[]Aree2,int NByte)
////////////////////////////////////////////////////////////////////////////
	// Serve a sapere se due gruppi di aree sono compatibili o no,
	// in base al numero scelto di Bytes di Aree (NByte)
	{
		int Area1=0;
		int Area2=0;
		for(int ind = 0; ind < NByte; ind++)
			{
			// Masking to 0..255 keeps a high-bit byte such as 0x80 positive; otherwise a byte like
			// 0x80 becomes a negative int, two such values AND to a negative result, and the test
			// below would miss a shared bit.
			Area1=0xff&Aree1[ind];
			Area2=0xff&Aree2[ind];
			int AreaAND=0xff&(Area1&Area2);  // facciamo l'AND bit a bit
			if (AreaAND>0) return true;      // e diciamo che sono compatibili se anche solo un bit e' a uno
			}
		return false;
	}

	/**
	 * Only ever sets Presente to true, so environments marked earlier stay marked; call it after
	 * any reset of those flags.
	 */
	public void AggiornaDatiAmbienti()
////////////////////////////////////////////////////////////////////////////
  // Aggiorna i dati dello stato degli ambienti (attivi o no)
	{

		// For panel types below 3 on firmware "1.0" nothing is updated, not even the thermostat
		// flags below.
		if((datiprog.TipoCentrale<3)&&(datiprog.VerFirmware.equals("1.0"))) return;

		int NByteGruppi = (datiprog.Max_Aree - 1) / 8 + 1;
		// Clears the first five datiTermostato flags; nothing in this method sets them again.
		for (int i=0;i<5;i++) {
			datiImpianto.datiTermostato[i].Presente=false;
		}
		for (int i=0;i<datiprog.Max_Ambienti;i++)
        {
          Log.v("AggiornaDatiAmbienti", datiprog.datiAmbiente[i].Descrizione + " datiprog.datiAmbiente["+ i + "].Aree="+utility.toHexString(datiprog.datiAmbiente[i].Aree));
          // An icon of 0xff is normalised to 0, which also fails the Icona > 0 test below.
          if (datiprog.datiAmbiente[i].Icona == 0xff)
            datiprog.datiAmbiente[i].Icona = 0;

          // An environment needs a non-zero icon and at least one area shared with ParamTast.Aree
          // to count as present.
          if ((datiprog.datiAmbiente[i].Icona>0)&&
              // verifica se almeno un'area dell'ambiente e' visualizzabile
             (VerificaAree(datiprog.datiAmbiente[i].Aree,datiImpianto.ParamTast.Aree,NByteGruppi)))
          {
            datiprog.datiAmbiente[i].Presente=true;
          }
        }
	}

	/**
	 * Each ItemScenari keeps the 0-based index i. Scenari[i].Icona indexes the 31-entry table, so
	 * it must be 0 to 30.
	 */
	public void CreaListaScenari(List lista)
	{
		int[] icon_table = {R.drawable.add_ico_scenari,
				R.drawable.add_ico_antifurto,
				R.drawable.add_ico_sto_uscendo,
				R.drawable.add_ico_sto_entrando,
				R.drawable.add_ico_vado_a_dormire,
				R.drawable.add_ico_lucchetti,
				R.drawable.add_ico_inserisci,
				R.drawable.add_ico_disinserisci_sce,
				R.drawable.add_ico_lucchetto_chiuso,
				R.drawable.add_ico_on,
				R.drawable.add_ico_off,
				R.drawable.add_ico_luce_accesa,
				R.drawable.add_ico_luce_spenta,
				R.drawable.add_ico_luce_intensita,
				R.drawable.add_ico_luce_media,
				R.drawable.add_ico_luci,
				R.drawable.add_ico_porta_eletr_aperta,
				R.drawable.add_ico_comando_impluso,
				R.drawable.add_ico_aziona_tapparelle,
				R.drawable.add_ico_apertura_cancello,
				R.drawable.add_ico_funzione_chime,
				R.drawable.add_ico_riscaldamento_on,
				R.drawable.add_ico_riscaldamento_off,
				R.drawable.add_ico_condizionatore_on,
				R.drawable.add_ico_condizionatore_off,
				R.drawable.add_ico_irrigatore_on,
				R.drawable.add_ico_irrigatore_off,
				R.drawable.add_ico_irrigazione,
				R.drawable.add_ico_pompe_on,
				R.drawable.add_ico_pompe_off,
				R.drawable.add_ico_musica};
		for(int i=0;i<16;i++)
		{
			// Lists types 0 and 1 only, needs scenario bit i set in ScenariTast, and asks
			// VerificaCodiceMacro about the entered code and the 1-based scenario number.
			if ((datiImpianto.Scenari[i].Abilitato()) && (datiImpianto.Scenari[i].getTipo()<2) && // visualizza scenari normali
					datiImpianto.GetStatoBit(i, datiImpianto.ScenariTast) && //scenario non disabilitato
					VerificaCodiceMacro(datiImpianto.CodiceInserito.NumeroCodice, i+1)) // codice abilitato a questo scenario
			{
				lista.add(new ItemScenari(datiprog.LabelScenari[i],icon_table[datiImpianto.Scenari[i].Icona],i));
			}
		}
		Log.e("scenari", "Numero elementi lista = " + Integer.toString(lista.size()));
	}
 	/**
 	 * Same table and mask as CreaListaScenari, but keeps only type 0 and applies no code check.
 	 */
 	public void CreaListaScenariInserimento(List lista)
	{
		int[] icon_table = {R.drawable.add_ico_scenari,
				R.drawable.add_ico_antifurto,
				R.drawable.add_ico_sto_uscendo,
				R.drawable.add_ico_sto_entrando,
				R.drawable.add_ico_vado_a_dormire,
				R.drawable.add_ico_lucchetti,
				R.drawable.add_ico_inserisci,
				R.drawable.add_ico_disinserisci_sce,
				R.drawable.add_ico_lucchetto_chiuso,
				R.drawable.add_ico_on,
				R.drawable.add_ico_off,
				R.drawable.add_ico_luce_accesa,
				R.drawable.add_ico_luce_spenta,
				R.drawable.add_ico_luce_intensita,
				R.drawable.add_ico_luce_media,
				R.drawable.add_ico_luci,
				R.drawable.add_ico_porta_eletr_aperta,
				R.drawable.add_ico_comando_impluso,
				R.drawable.add_ico_aziona_tapparelle,
				R.drawable.add_ico_apertura_cancello,
				R.drawable.add_ico_funzione_chime,
				R.drawable.add_ico_riscaldamento_on,
				R.drawable.add_ico_riscaldamento_off,
				R.drawable.add_ico_condizionatore_on,
				R.drawable.add_ico_condizionatore_off,
				R.drawable.add_ico_irrigatore_on,
				R.drawable.add_ico_irrigatore_off,
				R.drawable.add_ico_irrigazione,
				R.drawable.add_ico_pompe_on,
				R.drawable.add_ico_pompe_off,
				R.drawable.add_ico_musica};
		for(int i=0;i<16;i++)   {
			if ((datiImpianto.Scenari[i].Abilitato()) && (datiImpianto.Scenari[i].getTipo()==0) && // visualizza scenari inserimento
					datiImpianto.GetStatoBit(i, datiImpianto.ScenariTast)) { //scenario non disabilitato
				lista.add(new ItemScenari(datiprog.LabelScenari[i],icon_table[datiImpianto.Scenari[i].Icona],i));
			}
		}
	}



	/**
	 * Picks text by the slot's Attivita value 0 to 6; any other value returns the empty string.
	 */
	public String DescrizioneAzioneProgOrario(int NProgOrario, int NFascia) {
		String testo = "";
		int nPar = 0;
		if (datiImpianto.datiProgOrario.progOrario[NProgOrario].fasciaOraria[NFascia].Attivita == 0) {
			testo = CombiTablet.getAppContext().getString(R.string.prgOrNessunaAzione);
		}
		else
		if (datiImpianto.datiProgOrario.progOrario[NProgOrario].fasciaOraria[NFascia].Attivita == 1) {
			// Uses the third entry of filtriVAllEvent as the action prefix.
			String azione = CombiTablet.getAppContext().getResources().getStringArray(R.array.filtriVAllEvent)[2]+" ";
			int NByteGruppi = (datiprog.Max_Aree - 1) / 8 + 1;
			byte[]Aree=new byte[NByteGruppi];
			boolean TuttoAttivo = true;
			for (int i = 0; i < NByteGruppi; i++) {
				// Keeps only effective areas. With AreeEff[0] 0x0F, params 0xFF give 0x0F, equal,
				// so the whole-plant text is used; params 0x03 give 0x03, unequal, so areas are
				// listed. Param bits outside AreeEff are ignored.
				Aree[i] = (byte)(datiImpianto.AreeEff[i] & datiImpianto.datiProgOrario.progOrario[NProgOrario].fasciaOraria[NFascia].Params[i]);
				if (Aree[i] != datiImpianto.AreeEff[i]) {
					TuttoAttivo = false;
				}
			}

			if (TuttoAttivo==true) {
				testo = azione + CombiTablet.getAppContext().getString(R.string.prgOrImpTot);
			}
			else {
				// Names the first four set areas with commas, adds ",..." at the fifth and ignores
				// the rest: six areas give "A,B,C,D,...".
				nPar = 0;
				for(int i=0;i<datiprog.Max_Aree;i++) {
					if(datiImpianto.GetStatoBit(i, Aree)) {
						nPar++;
						if ((nPar > 1) && (nPar < 6)) {
							testo = testo + ",";
						}
						if (nPar == 5) {
							testo = testo + "...";
						} else
						if (nPar < 5) {
							// An area with a blank label is shown as the area string plus its
							// 1-based number.
							if (datiprog.LabelAree[i].trim().length() > 0)
								testo = testo + datiprog.LabelAree[i].trim();
							else
								testo = testo + CombiTablet.getAppContext().getString(R.string.lblArea) + " " + Integer.toString(i + 1);
						}
					}
				}
				testo = azione + testo;
			}
		}
		else
		if (datiImpianto.datiProgOrario.progOrario[NProgOrario].fasciaOraria[NFascia].Attivita == 2) { //comando
			testo = CombiTablet.getAppContext().getString(R.string.prgOrAttivazione) + " ";
			// Params[0], read unsigned, is a command number from 1 to Max_Uscite; otherwise the
			// actuator path is tried.
			nPar = (int) datiImpianto.datiProgOrario.progOrario[NProgOrario].fasciaOraria[NFascia].Params[0] & 0xff;
			if (nPar > 0 && nPar <= datiprog.Max_Uscite) {
				if (datiprog.LabelComandi[nPar - 1].trim().length() > 0)
					testo = testo + datiprog.LabelComandi[nPar - 1].trim();
				else
					testo = testo + CombiTablet.getAppContext().getString(R.string.lblComando).toLowerCase() + " " + Integer.toString(nPar);
			}
			else {
				// Params[1] is actuator 1 to 32 and Params[2] is output 1 or 2; if neither path is
				// valid the text is just the prefix.
				nPar = datiImpianto.datiProgOrario.progOrario[NProgOrario].fasciaOraria[NFascia].Params[1] & 0xff;
				if (nPar > 0 && nPar <= 32) {
					int nUsc = datiImpianto.datiProgOrario.progOrario[NProgOrario].fasciaOraria[NFascia].Params[2] & 0xff;
					if (nUsc == 1 || nUsc == 2) {
						// Two outputs per actuator, 0-based: actuator 3, output 2 gives (3-1)*2 +
						// 2-1 = 5.
						int nTotals = (nPar - 1) * 2 + nUsc - 1;
						if (datiprog.LabelComandiAttuatori[nTotals].trim().length() > 0)
							testo = testo + datiprog.LabelComandiAttuatori[nTotals].trim();
						else {
							testo = testo + CombiTablet.getAppContext().getString(R.string.lblAttuatore).toLowerCase() + " "
								+ Integer.toString(nPar) + ", " + CombiTablet.getAppContext().getString(R.string.prgOrUscita) + " "
								+ Integer.toString(nUsc);
						}
					}
				}
			}
		}
		else
		if (datiImpianto.datiProgOrario.progOrario[NProgOrario].fasciaOraria[NFascia].Attivita == 3) { //Codici
			String abilita = CombiTablet.getAppContext().getString(R.string.AbilitaC) + " ";
			String elenco = "";
			int contacode = 0;
			// Lists up to three code names, adds ",..." at the fourth and ignores the rest.
			for(int i=0;i<datiprog.Max_Codici;i++)
			{
				if(datiImpianto.GetStatoBit(i, datiImpianto.datiProgOrario.progOrario[NProgOrario].fasciaOraria[NFascia].Params)) {
					contacode++;
					if ((contacode > 1) && (contacode < 5)) {
						elenco = elenco + ",";
					}
					if (contacode == 4) {
						elenco = elenco + "...";
					} else
					if (contacode < 4) {
						if (datiprog.LabelCodiciUtente[i].trim().length() > 0)
							elenco = elenco + datiprog.LabelCodiciUtente[i].trim();
						else
							elenco = elenco + CombiTablet.getAppContext().getString(R.string.code) + " " + Integer.toString(i + 1);
					}
				}
			}
			// The singular word is used only for exactly one code; zero codes gives the plural
			// with an empty list.
			if (contacode == 1) {
				testo = abilita + CombiTablet.getAppContext().getString(R.string.code) + ": " + elenco;
			}
			else {
				testo = abilita + CombiTablet.getAppContext().getString(R.string.codes) + ": " + elenco;
			}
		}
		else
		if (datiImpianto.datiProgOrario.progOrario[NProgOrario].fasciaOraria[NFascia].Attivita == 4) { //Chiavi
			String abilita = CombiTablet.getAppContext().getString(R.string.AbilitaC) + " ";
			String elenco = "";
			nPar = 0;
			// Same three-name limit as codes, over 64 key bits; zero or several keys use the
			// plural label.
			for(int i=0;i<64;i++)
			{
				if(datiImpianto.GetStatoBit(i, datiImpianto.datiProgOrario.progOrario[NProgOrario].fasciaOraria[NFascia].Params)) {
					nPar++;
					if ((nPar > 1) && (nPar < 5)) {
						elenco = elenco + ",";
					}
					if (nPar == 4) {
						elenco = elenco + "...";
					} else
					if (nPar < 4) {
						if (datiprog.LabelChiavi[i].trim().length() > 0)
							elenco = elenco + datiprog.LabelChiavi[i].trim();
						else
							elenco = elenco + CombiTablet.getAppContext().getString(R.string.lblChiave).toLowerCase() + " " + Integer.toString(i + 1);
					}
				}
			}
			if (nPar == 1) {
				testo = abilita + CombiTablet.getAppContext().getString(R.string.lblChiave).toLowerCase() + " " + elenco;
			}
			else {
				testo = abilita + CombiTablet.getAppContext().getString(R.string.lblChiaves).toLowerCase() + " " + elenco;
			}
		}
		else
		if (datiImpianto.datiProgOrario.progOrario[NProgOrario].fasciaOraria[NFascia].Attivita == 5) { //Radiocomandi
			String abilita = CombiTablet.getAppContext().getString(R.string.AbilitaC) + " ";
			String elenco = "";
			nPar = 0;
			// Same pattern over 32 remote-control bits.
			for(int i=0;i<32;i++)
			{
				if(datiImpianto.GetStatoBit(i, datiImpianto.datiProgOrario.progOrario[NProgOrario].fasciaOraria[NFascia].Params)) {
					nPar++;
					if ((nPar > 1) && (nPar < 5)) {
						elenco = elenco + ",";
					}
					if (nPar == 4) {
						elenco = elenco + "...";
					} else
					if (nPar < 4) {
						if (datiprog.LabelRadiocomandi[i].trim().length() > 0)
							elenco = elenco + datiprog.LabelRadiocomandi[i].trim();
						else
							elenco = elenco + CombiTablet.getAppContext().getString(R.string.lblRadiocomando).toLowerCase() + " " + Integer.toString(i + 1);
					}
				}
			}
			if (nPar == 1) {
				testo = abilita + CombiTablet.getAppContext().getString(R.string.lblRadiocomando).toLowerCase() + ": " + elenco;
			}
			else {
				testo = abilita + CombiTablet.getAppContext().getString(R.string.lblRadiocomandos).toLowerCase() + ": " + elenco;
			}
		}
		else
		if (datiImpianto.datiProgOrario.progOrario[NProgOrario].fasciaOraria[NFascia].Attivita == 6) { //ScenarioADD
			testo = CombiTablet.getAppContext().getString(R.string.enableScenario) + " ";
			// Params[0] holds a 1-based scenario number; an empty label shows just that number.
			nPar = (int)datiImpianto.datiProgOrario.progOrario[NProgOrario].fasciaOraria[NFascia].Params[0] & 0xff;
			if (datiprog.LabelScenari[nPar - 1].trim().length() > 0)
				testo = testo + datiprog.LabelScenari[nPar - 1].trim();
			else
				testo = testo + Integer.toString(nPar);
		}
		return testo;
	}

	/**
	 * Checks bits 0 to 1055 of Anomalie and adds DescrizioneAnomalia's text for each set bit, in
	 * bit order.
	 */
	public void ListaAnomalie(List lista) {
		for(int i=0;i<1056;i++)
		{
			if(datiImpianto.GetStatoBit(i, datiImpianto.Anomalie))
			{
				lista.add(new String(DescrizioneAnomalia(i)));
			}
		}
	}

    /*
     * Turns the system's anomaly bit map into readable fault messages and collects the relevant ones
     * into a caller's list. The two list methods scan all 1056 bits of datiImpianto.Anomalie. They
     * filter each set bit by its range and by whether its zone is in use, then pass the surviving
     * index to DescrizioneAnomalia. That method builds the text from Android string resources and the
     * programming data in datiprog. Both datiprog and datiImpianto start null and must be assigned
     * before any method runs, because every path reads them.
     */

    /*
     * How the methods below use the fields declared at the top of the class.
     * datiprog:
     * Programming data: TipoCentrale picks zone offsets and label rewriting, Max_sirene splits
     * siren numbering, and LabelZone and datiZone supply zone names and numbers.
     * datiImpianto:
     * Live state read here: the Anomalie and ZoneGuasto bit maps, tipoTastiera device types, and
     * ZonaUtilizzata for zone filtering.
     */

    /**
     * Adds index 0 and indices 224..387 whenever their bit is set. Indices 388..1055 are added
     * only when their mapped zone is in use. Indices 1..223 are never added, even when set. Each
     * entry is a new String holding the DescrizioneAnomalia text.
     */
    public void ListaAnomalieMancatoIns(List localList) {
        for (int i = 0; i < 1056; i++)  // cicla sulla mappa anomalie...controlla di che tipo e in caso affermativo inserisce la stringa in lista.
        {
            if (datiImpianto.GetStatoBit(i, datiImpianto.Anomalie) == true) {
                boolean visualizza = false;

                if ((i == 0) || ((i >= 224) && (i < 388)))
                    visualizza = true;
                // The two 334-wide blocks map onto the same hardware numbers, e.g. i=730 gives
                // lo=722 and ZonaHardware(9), the same call as i=396.
                if ((i >= 388) && (i < 1056)) {
                    int lo;
                    if ((i >= 388) && (i < 722)) {
                        lo = 388;
                    } else {
                        lo = 722;
                    }
                    int zonaUsata = ZonaHardware(i - lo + 1);
                    // A result of zero or less means no zone is mapped, so the bit is skipped, and
                    // the short-circuit keeps ZonaUtilizzata from being called with it.
                    if ((zonaUsata > 0) && datiImpianto.ZonaUtilizzata(zonaUsata))
                        visualizza = true;
                }
                if (visualizza)
                    localList.add(new String(DescrizioneAnomalia(i)));
            }
        }
    }

    /**
     * Adds every set bit except zone-related ones whose zone is not in use: 96..223 are checked
     * through the zone0 offset, 388..1055 through ZonaHardware, and all other indices are added
     * unconditionally.
     */
    public void ListaAnomalieIns(List localList) {
        // Declared outside the loop but recomputed for each 96..223 index before it is read, so no
        // stale value reaches ZonaUtilizzata.
        int zone0 = 0;
        int zonaUsata = 0;
        for (int i = 0; i < 1056; i++)
        {
            if (datiImpianto.GetStatoBit(i, datiImpianto.Anomalie) == true) {
                if ((i >= 96) && (i < 224)) {
                    /*
                    da 96 a 159 ho batterie zone
                    da 160 a 223 ho mancato test radio zone

                     */
                    if (datiprog.TipoCentrale == 3)
                        zone0 = 128;
                    else
                        zone0 = 256;
                    // Offset table, where later ifs override earlier ones: TipoCentrale 3 gives
                    // 128, 4 or 5 gives 32, 6, 7, 8 or 32 gives 0, and any other value gives 256.
                    if ((datiprog.TipoCentrale == 4) || (datiprog.TipoCentrale == 5))
                        zone0 = 32;
                    if ((datiprog.TipoCentrale == 6) || (datiprog.TipoCentrale == 7) || (datiprog.TipoCentrale == 8) || (datiprog.TipoCentrale == 32))
                        zone0 = 0;

                    // E.g. TipoCentrale 4 and i=170 give 170-160+32+1 = 43.
                    if ((i >= 96) && (i < 160))
                        zonaUsata = i - 96 + zone0 + 1;
                    else if ((i >= 160) && (i < 224))
                        zonaUsata = i - 160 + zone0 + 1;
                    // This must match the zona computed in DescrizioneAnomalia, so the filter and
                    // the printed message refer to the same zone.
                    if (datiImpianto.ZonaUtilizzata(zonaUsata))
                        localList.add(new String(DescrizioneAnomalia(i)));
                } else if ((i >= 388) && (i < 1056)) {
                    int lo;
                    if ((i >= 388) && (i < 722)) {
                        lo = 388;
                    } else {
                        lo = 722;
                    }
                    // Uses the same block mapping as ListaAnomalieMancatoIns, so both lists agree
                    // on which 388..1055 bits have a live zone.
                    int zonasw = ZonaHardware(i - lo + 1);
                    if ((zonasw > 0) && (datiImpianto.ZonaUtilizzata(zonasw)))
                        localList.add(new String(DescrizioneAnomalia(i)));
                } else
                    localList.add(new String(DescrizioneAnomalia(i)));
            }
        }
    }

    /**
     * Maps one anomaly index to text. 0..15 are fixed messages, 16..63 power supplies, 64..95
     * sirens, 96..223 zone messages, 224..383 device messages, 384..387 anomMaskRadio, and
     * 388..1055 zone-mapped messages. Unmapped zones give an empty string; negative or larger
     * indices give anomGenerica.
     */
    public String DescrizioneAnomalia(int num) {
        String descAnoma = "";

        // Negative indices and indices of 1056 or more also enter here, match none of the ranges,
        // and fall through to anomGenerica.
        if ((num < 0) || (num > 15)) {
            String txtquanti = "";
            int quanti = 0;
            // Six blocks of eight, each numbered 1..8, e.g. num=20 lies in 16..23, so quanti=5 and
            // the text is anomBattOff, anomAlim and 5.
            if ((num >= 16) && (num < 64)) {
                if ((num >= 16) && (num < 24)) {
                    txtquanti = CombiTablet.getAppContext().getString(R.string.anomBattOff) + " ";
                    quanti = num - 15;
                } else if ((num >= 24) && (num < 32)) {
                    txtquanti = CombiTablet.getAppContext().getString(R.string.anomBatt) + " ";
                    quanti = num - 23;
                } else if ((num >= 32) && (num < 40)) {
                    txtquanti = CombiTablet.getAppContext().getString(R.string.anomFusAux) + " ";
                    quanti = num - 31;
                } else if ((num >= 40) && (num < 48)) {
                    txtquanti = CombiTablet.getAppContext().getString(R.string.anomFusSir) + " ";
                    quanti = num - 39;
                } else if ((num >= 48) && (num < 56)) {
                    txtquanti = CombiTablet.getAppContext().getString(R.string.anomNoBatt) + " ";
                    quanti = num - 47;
                } else if ((num >= 56) && (num < 64)) {
                    txtquanti = CombiTablet.getAppContext().getString(R.string.anomRete) + " ";
                    quanti = num - 55;
                }

                descAnoma = txtquanti + CombiTablet.getAppContext().getString(R.string.anomAlim) + " " + Integer.toString(quanti);
            } else if ((num >= 64) && (num < 96)) {
                if ((num >= 64) && (num < 72)) {
                    txtquanti = CombiTablet.getAppContext().getString(R.string.anomBatt) + " ";
                    quanti = num - 63;
                } else if ((num >= 72) && (num < 80)) {
                    txtquanti = CombiTablet.getAppContext().getString(R.string.anomAP) + " ";
                    quanti = num - 71;
                } else if ((num >= 80) && (num < 88)) {
                    txtquanti = CombiTablet.getAppContext().getString(R.string.anomNoBatt) + " ";
                    quanti = num - 79;
                    // Sirens past Max_sirene are renumbered from 1, e.g. Max_sirene=4 and num=85
                    // give quanti=6, the noSupervSirRadio prefix and the number 2.
                    if (quanti > datiprog.Max_sirene)
                        txtquanti = CombiTablet.getAppContext().getString(R.string.noSupervSirRadio) + " ";
                } else if ((num >= 88) && (num < 96)) {
                    txtquanti = CombiTablet.getAppContext().getString(R.string.anomRicarica) + " ";
                    quanti = num - 87;
                }
                if (quanti > datiprog.Max_sirene) {
                    // For 80..87 the prefix was already replaced with noSupervSirRadio, so
                    // sirRadio is appended only in the other three blocks.
                    if ((num < 80) || (num >= 88))
                        txtquanti = txtquanti + CombiTablet.getAppContext().getString(R.string.sirRadio) + " ";
                    descAnoma = txtquanti + Integer.toString(quanti - datiprog.Max_sirene);
                } else {
                    // Within the bus count, anomSirBus is appended and the original number 1..8 is
                    // kept.
                    txtquanti = txtquanti + CombiTablet.getAppContext().getString(R.string.anomSirBus) + " ";
                    descAnoma = txtquanti + Integer.toString(quanti);
                }
            } else if ((num >= 96) && (num < 224)) {
                // The same offset table as ListaAnomalieIns, so both methods resolve the same
                // zone.
                int zone0 = 0;
                if (datiprog.TipoCentrale == 3)
                    zone0 = 128;
                else
                    zone0 = 256;
                if ((datiprog.TipoCentrale == 4) || (datiprog.TipoCentrale == 5))
                    zone0 = 32;
                if ((datiprog.TipoCentrale == 6) || (datiprog.TipoCentrale == 7) || (datiprog.TipoCentrale == 8) || (datiprog.TipoCentrale == 32))
                    zone0 = 0;
                int zona = 0;
                if ((num >= 96) && (num < 160)) {
                    txtquanti = CombiTablet.getAppContext().getString(R.string.anomBattZona) + " ";
                    quanti = num - 96;
                    // E.g. TipoCentrale 3 and num=100 give quanti=4 and zona=4+128+1=133.
                    zona = quanti + zone0 + 1;
                } else if ((num >= 160) && (num < 224)) {
                    txtquanti = CombiTablet.getAppContext().getString(R.string.anomNoTestRadioZona) + " ";
                    quanti = num - 160;
                    zona = quanti + zone0 + 1;
                }
                // Prints the programmed ZoneSW of that zone, not zona itself, and appends the
                // trimmed label only when it is not blank.
                descAnoma = txtquanti + Integer.toString(datiprog.datiZone[zona - 1].ZoneSW);
                if (datiprog.LabelZone[zona - 1].trim().length() > 0)
                    descAnoma = descAnoma + " - " + datiprog.LabelZone[zona - 1].trim();
            } else if ((num >= 224) && (num < 296)) {
                String dattRem = "";
                // Fourteen device slots; dattNum 1..14 indexes tipoTastiera from zero.
                if ((num >= 224) && (num < 238)) {
                    int dattNum = num - 224 + 1;
                    // On TipoCentrale 7, slot 7 is always named webmodule whatever its type. Types
                    // 0 and 1 both give tast, and an unlisted type leaves dattRem empty, so only
                    // the prefix and number remain.
                    if ((datiprog.TipoCentrale == 7) && (dattNum == 7))
                        dattRem = CombiTablet.getAppContext().getString(R.string.webmodule) + " ";
                    else {
                        if (datiImpianto.tipoTastiera[dattNum - 1] == 0)
                            dattRem = CombiTablet.getAppContext().getString(R.string.tast) + " ";
                        else if (datiImpianto.tipoTastiera[dattNum - 1] == 1)
                            dattRem = CombiTablet.getAppContext().getString(R.string.tast) + " ";
                        else if (datiImpianto.tipoTastiera[dattNum - 1] == 2)
                            dattRem = CombiTablet.getAppContext().getString(R.string.webmodule) + " ";
                        else if (datiImpianto.tipoTastiera[dattNum - 1] == 3)
                            dattRem = "Flexa ";
                        else if (datiImpianto.tipoTastiera[dattNum - 1] == 4)
                            dattRem = "Sohle ";
                        else if (datiImpianto.tipoTastiera[dattNum - 1] == 5)
                            dattRem = "Simplya Video ";
                        else if (datiImpianto.tipoTastiera[dattNum - 1] == 6)  // Simplya 2
                            dattRem = "Simplya2 ";
                        else if (datiImpianto.tipoTastiera[dattNum - 1] == 7)  // Webkeypad
                            dattRem = CombiTablet.getAppContext().getString(R.string.webmodule) + " ";
                    }
                    quanti = dattNum;
                } else if ((num >= 238) && (num < 268)) {
                    dattRem = CombiTablet.getAppContext().getString(R.string.anomEspIng) + " ";
                    quanti = num - 238 + 1;
                } else if ((num >= 268) && (num < 276)) {
                    dattRem = CombiTablet.getAppContext().getString(R.string.anomEspUsc) + " ";
                    quanti = num - 268 + 1;
                } else if ((num >= 276) && (num < 284)) {
                    dattRem = CombiTablet.getAppContext().getString(R.string.anomAlim) + " ";
                    quanti = num - 276 + 1;
                } else if ((num >= 284) && (num < 288)) {
                    dattRem = CombiTablet.getAppContext().getString(R.string.anomRadioModule) + " ";
                    quanti = num - 284 + 1;
                } else if ((num >= 288) && (num < 296)) {
                    dattRem = CombiTablet.getAppContext().getString(R.string.anomSirBus) + " ";
                    quanti = num - 288 + 1;
                    // A siren number above Max_sirene swaps the anomSirBus word for sirRadio.
                    if (quanti > datiprog.Max_sirene)
                        dattRem = CombiTablet.getAppContext().getString(R.string.sirRadio) + " ";
                }
                // Element 3 of the menuStatoZn array is prepended to every message in the 224..295
                // range.
                dattRem = CombiTablet.getAppContext().getResources().getStringArray(R.array.menuStatoZn)[3] + " " + dattRem;
                // i moduli web non vengono numerati
                descAnoma = dattRem;
                // The number is left out whenever the whole lowercased text, prefix included,
                // contains web. Sirens above Max_sirene are renumbered, e.g. Max_sirene=2 and
                // num=292 give quanti=5 and the number 3.
                if ((num >= 288) && (num < 296)) //sirene
                {
                    if (quanti > datiprog.Max_sirene) {
                        if (!dattRem.toLowerCase().contains("web"))
                            descAnoma = dattRem + Integer.toString(quanti - datiprog.Max_sirene);
                    } else if (!dattRem.toLowerCase().contains("web"))
                        descAnoma = dattRem + Integer.toString(quanti);
                } else if (!dattRem.toLowerCase().contains("web")) //tastiere, inseritori ecc
                    descAnoma = dattRem + Integer.toString(quanti);
            } else if ((num >= 296) && (num < 384)) {
                String dattRem = "";
                // Same device layout as the 224 block, shifted to 296, but without the
                // TipoCentrale 7 override and with an extra sixteen-wide 368..383 block.
                if ((num >= 296) && (num < 310)) {
                    int dattNum = num - 296 + 1;
                    if (datiImpianto.tipoTastiera[dattNum - 1] == 0)
                        dattRem = CombiTablet.getAppContext().getString(R.string.tast) + " ";
                    else if (datiImpianto.tipoTastiera[dattNum - 1] == 1)
                        dattRem = CombiTablet.getAppContext().getString(R.string.tast) + " ";
                    else if (datiImpianto.tipoTastiera[dattNum - 1] == 2)
                        dattRem = CombiTablet.getAppContext().getString(R.string.webmodule) + " ";
                    else if (datiImpianto.tipoTastiera[dattNum - 1] == 3)
                        dattRem = "Flexa ";
                    else if (datiImpianto.tipoTastiera[dattNum - 1] == 4)
                        dattRem = "Sohle ";
                    else if (datiImpianto.tipoTastiera[dattNum - 1] == 5)
                        dattRem = "Simplya Video ";
                    else if (datiImpianto.tipoTastiera[dattNum - 1] == 6)  // Simplya 2
                        dattRem = "Simplya2 ";
                    else if (datiImpianto.tipoTastiera[dattNum - 1] == 7)  // Webkeypad
                        dattRem = CombiTablet.getAppContext().getString(R.string.webmodule) + " ";

                    quanti = dattNum;
                } else if ((num >= 310) && (num < 340)) {
                    dattRem = CombiTablet.getAppContext().getString(R.string.anomEspIng) + " ";
                    quanti = num - 310 + 1;
                } else if ((num >= 340) && (num < 348)) {
                    dattRem = CombiTablet.getAppContext().getString(R.string.anomEspUsc) + " ";
                    quanti = num - 340 + 1;
                } else if ((num >= 348) && (num < 356)) {
                    dattRem = CombiTablet.getAppContext().getString(R.string.anomAlim) + " ";
                    quanti = num - 348 + 1;
                } else if ((num >= 356) && (num < 360)) {
                    dattRem = CombiTablet.getAppContext().getString(R.string.anomRadioModule) + " ";
                    quanti = num - 356 + 1;
                } else if ((num >= 360) && (num < 368)) {
                    dattRem = CombiTablet.getAppContext().getString(R.string.anomSirBus) + " ";
                    // Unlike 288..295, sirens here keep anomSirBus and their raw number even above
                    // Max_sirene.
                    quanti = num - 360 + 1;
                } else if ((num >= 368) && (num < 384)) {
                    dattRem = CombiTablet.getAppContext().getString(R.string.anomInseritoreBus) + " ";
                    quanti = num - 368 + 1;
                }

                // Every 296..383 message starts with anomNoCollegamentoBus; the web check below
                // then sees this prefix too.
                dattRem = CombiTablet.getAppContext().getString(R.string.anomNoCollegamentoBus) + " " + dattRem;
                // i moduli web non vengono numerati
                descAnoma = dattRem;
                if (!dattRem.toLowerCase().contains("web"))
                    descAnoma = dattRem + Integer.toString(quanti);
            } else if ((num >= 384) && (num < 388)) {
                String dattRem = CombiTablet.getAppContext().getString(R.string.anomMaskRadio) + " ";
                // Numbered 1..4, e.g. num=386 gives 3.
                descAnoma = dattRem + Integer.toString(num - 384 + 1);
            } else if ((num >= 388) && (num < 722)) // 388 e 722
            {
                // zone1 is the printed number 1..334, while zonaSW picks the ZoneGuasto bit and
                // the label, e.g. num=390 gives zone1=3.
                int zone1 = num - 388 + 1;
                int zonaSW = ZonaHardware(zone1);
                if ((zonaSW) > 0) {
                    String dattRem = "";
                    // ZoneGuasto is indexed from zero, so zone zonaSW uses bit zonaSW-1; if it is
                    // set the message reads guastoZona instead of anomMaskZona.
                    if (datiImpianto.GetStatoBit(zonaSW - 1, datiImpianto.ZoneGuasto) == true) {
                        dattRem = CombiTablet.getAppContext().getString(R.string.guastoZona) + " ";
                    } else {
                        dattRem = CombiTablet.getAppContext().getString(R.string.anomMaskZona) + " ";
                    }
                    descAnoma = dattRem + Integer.toString(zone1);
                    if (datiprog.LabelZone[zonaSW - 1].trim().length() > 0)
                        descAnoma = descAnoma + " - " + datiprog.LabelZone[zonaSW - 1].trim();
                } else
                    descAnoma = "";
            } else if ((num >= 722) && (num < 1056)) {
                // Same numbering as the 388 block but with anomManZona and no ZoneGuasto check; an
                // unmapped zone again yields an empty string.
                int zone1 = num - 722 + 1;
                int zonaSW = ZonaHardware(zone1);
                if ((zonaSW) > 0) {
                    String dattRem = CombiTablet.getAppContext().getString(R.string.anomManZona) + " ";
                    descAnoma = dattRem + Integer.toString(zone1);
                    if (datiprog.LabelZone[zonaSW - 1].trim().length() > 0)
                        descAnoma = descAnoma + " - " + datiprog.LabelZone[zonaSW - 1].trim();
                } else
                    descAnoma = "";
            } else
                descAnoma = CombiTablet.getAppContext().getString(R.string.anomGenerica);
        } else {
            // Each of indices 0..15 has its own fixed resource string and takes no number.
            if ((num == 0))
                descAnoma = CombiTablet.getAppContext().getString(R.string.anomManSchCent);
            else if ((num == 1))
                descAnoma = CombiTablet.getAppContext().getString(R.string.anomAssRete);
            else if ((num == 2))
                descAnoma = CombiTablet.getAppContext().getString(R.string.anomfus1);
            else if ((num == 3))
                descAnoma = CombiTablet.getAppContext().getString(R.string.anomfus2);
            else if ((num == 4))
                descAnoma = CombiTablet.getAppContext().getString(R.string.anomfus3);
            else if ((num == 5))
                descAnoma = CombiTablet.getAppContext().getString(R.string.anomLineaTell);
            else if ((num == 6))
                descAnoma = CombiTablet.getAppContext().getString(R.string.anomGsm);
            else if ((num == 7))
                descAnoma = CombiTablet.getAppContext().getString(R.string.anomBattCent);
            else if ((num == 8))
                descAnoma = CombiTablet.getAppContext().getString(R.string.anomBattSis);
            else if ((num == 9))
                descAnoma = CombiTablet.getAppContext().getString(R.string.anomBattCentNo);
            else if ((num == 10))
                descAnoma = CombiTablet.getAppContext().getString(R.string.anomBattSisNo);
            else if ((num == 11))
                descAnoma = CombiTablet.getAppContext().getString(R.string.anomBattCentOff);
            else if ((num == 12))
                descAnoma = CombiTablet.getAppContext().getString(R.string.anomBattSisOff);
            else if ((num == 13))
                descAnoma = CombiTablet.getAppContext().getString(R.string.anomModEspVideo);
            else if ((num == 14))
                descAnoma = CombiTablet.getAppContext().getString(R.string.anomSimScandenza);
            else if ((num == 15))
                descAnoma = CombiTablet.getAppContext().getString(R.string.anomBassoCredito);
            else
                descAnoma = CombiTablet.getAppContext().getString(R.string.anomGenerica);
        }

        // su questo tipo di centrale zona diventa ingresso e centrale diventa combinatore
        if (datiprog.TipoCentrale == 48) {
            // For TipoCentrale 48 both the resource form and its lowercase form are replaced, so
            // mid-sentence lowercase occurrences are also rewritten; replace changes every
            // occurrence.
            if (descAnoma.contains(CombiTablet.getAppContext().getResources().getString(R.string.lblZona)))
                descAnoma = descAnoma.replace(CombiTablet.getAppContext().getResources().getString(R.string.lblZona), CombiTablet.getAppContext().getResources().getString(R.string.lblIngresso));
            if (descAnoma.contains(CombiTablet.getAppContext().getResources().getString(R.string.lblZona).toLowerCase()))
                descAnoma = descAnoma.replace(CombiTablet.getAppContext().getResources().getString(R.string.lblZona).toLowerCase(), CombiTablet.getAppContext().getResources().getString(R.string.lblIngresso).toLowerCase());
            if (descAnoma.contains(CombiTablet.getAppContext().getResources().getString(R.string.Centr)))
                descAnoma = descAnoma.replace(CombiTablet.getAppContext().getResources().getString(R.string.Centr), CombiTablet.getAppContext().getResources().getString(R.string.lblCombinatore));
            if (descAnoma.contains(CombiTablet.getAppContext().getResources().getString(R.string.Centr).toLowerCase()))
                descAnoma = descAnoma.replace(CombiTablet.getAppContext().getResources().getString(R.string.Centr).toLowerCase(), CombiTablet.getAppContext().getResources().getString(R.string.lblCombinatore).toLowerCase());
        }
        // The list methods never add the empty result for 388..1055, because they skip those
        // indices unless ZonaHardware returns a positive zone.
        return descAnoma;
    }

    /*
     * Turns the alarm-memory bitmap held in datiImpianto into readable lines of text taken from
     * Android resources. ListaMemoriaAllarmi scans every bit index. For each set bit,
     * DescrizioneMemoriaAllarmi maps the index to a description by the fixed range it falls in: panel
     * faults, power-supply and siren faults, zone battery or radio-test faults, device tamper, bus
     * disconnection, and per-zone masking or other zone events. Zone entries read datiprog's zone
     * tables and come back empty when the zone is outside the keypad's areas. Both fields start null
     * and must be assigned before either method is called.
     */

    /*
     * How the methods below use the fields declared at the top of the class.
     * datiprog:
     * Programming data that supplies TipoCentrale, Max_sirene, zone software numbers and zone
     * labels. It stays null until assigned, so calling DescrizioneMemoriaAllarmi first throws a
     * NullPointerException.
     * datiImpianto:
     * Installation state that supplies the MemAllarmi bitmap, the per-slot keypad type table and
     * the keypad area mask used to filter zone entries.
     */

    /**
     * Appends to danomonitor one description per set alarm-memory bit, in ascending bit order, and
     * keeps whatever the list already held. A bit whose description comes back empty adds nothing.
     */
    public void ListaMemoriaAllarmi(List<String> danomonitor){
        //  se viene trovato il bit -> scrivi

        for (int i=0;i<1390;i++){
            if (datiImpianto.GetStatoBit(i, datiImpianto.MemAllarmi)){
                String str = new String(DescrizioneMemoriaAllarmi(i));
                // An empty result means a zone entry was filtered out. An index that matches no
                // range gets the generic alarm text instead and is still listed.
                if(!str.isEmpty())
                    danomonitor.add(str);
            }
        }
    }

    /**
     * Maps one alarm-memory bit index to its text by walking contiguous index ranges. Inside a
     * range, j is the 1-based device or zone number: idx minus the range start plus one. Returns
     * an empty string when a zone check fails, and the generic text for indexes past 1390.
     */
    public String DescrizioneMemoriaAllarmi(int idx){
        String Str = "";
        // j carries the number chosen in a range branch to the shared code that appends it. It
        // stays 0 when no sub-block matched.
        int j=0;


        // offset delle zone per le anomalie batteria/test radio, secondo il tipo di centrale
        int offs_batt_zone =  256;
        // Any TipoCentrale not matched below keeps the default offset of 256. The three checks
        // test disjoint values, so their order does not affect the result.
        if(datiprog.TipoCentrale==3)
        {
            offs_batt_zone =  128;
        }

        if(datiprog.TipoCentrale==	4
                || datiprog.TipoCentrale==5)
        {
            offs_batt_zone =  32;
        }

        if(datiprog.TipoCentrale==	6 ||
                datiprog.TipoCentrale==	7 ||
                datiprog.TipoCentrale==	8||
                datiprog.TipoCentrale==	32)
        {
            offs_batt_zone =  0;
        }


        // Indexes below 16, negative ones included, are fixed panel-level faults with no number
        // attached.
        if((idx<16)) {
                    if(idx==0){
                Str = CombiTablet.getAppContext().getString(R.string.anomManSchCent);
            }
        else         if(idx==1){
                Str = CombiTablet.getAppContext().getString(R.string.anomAssRete);
            }
            else         if(idx==2){
                    Str = CombiTablet.getAppContext().getString(R.string.anomfus1);
                }
                else         if(idx==3){
                        Str = CombiTablet.getAppContext().getString(R.string.anomfus2);
                    }
                    else         if(idx==4){
                            Str = CombiTablet.getAppContext().getString(R.string.anomfus3);
                        }
                        else         if(idx==5){
                                Str = CombiTablet.getAppContext().getString(R.string.anomLineaTell);
                            }
                            else         if(idx==6){
                                    Str = CombiTablet.getAppContext().getString(R.string.anomGsm);
                                }
                                else
                                    if(idx==7){
                                Str = CombiTablet.getAppContext().getString(R.string.anomBattCent);
                            }
                             else
                                    if(idx==8){
                                Str = CombiTablet.getAppContext().getString(R.string.anomBattSis);
                            }
                            else
                                    if(idx==9){
                                Str = CombiTablet.getAppContext().getString(R.string.anomBattCentNo);
                            }
                            else
                                    if(idx==10){
                                Str = CombiTablet.getAppContext().getString(R.string.anomBattSisNo);
                            }
                            else
                                    if(idx==11){
                                Str = CombiTablet.getAppContext().getString(R.string.anomBattCentOff);
                            }
                            else
                                    if(idx==12){
                                Str = CombiTablet.getAppContext().getString(R.string.anomBattSisOff);
                            }
                            else
                                    if(idx==13){
                                Str = CombiTablet.getAppContext().getString(R.string.anomModEspVideo);
                            }
                            else
                                    if(idx==14){
                                Str = CombiTablet.getAppContext().getString(R.string.anomSimScandenza);
                            }
                            else
                                    if(idx==15){
                                Str = CombiTablet.getAppContext().getString(R.string.anomBassoCredito);
                            }
                            else {
                                // Reached only for a negative idx, because 0 to 15 are all matched
                                // above.
                                Str = CombiTablet.getAppContext().getString(R.string.anomAllGenerico);
                            }





        }
        else
                if((idx>=16) && (idx<64)){


                    // Six blocks of eight. Each yields its prefix, the power-supply label and a
                    // supply number from 1 to 8. For example, idx 27 falls in the 24 block and
                    // gives j = 27 - 24 + 1 = 4.
                    if((idx>=16) && (idx<24)){
                        Str = CombiTablet.getAppContext().getString(R.string.anomBattOff) +" ";
                        j=idx-16+1;
                    }
                    else
                            if((idx>=24) && (idx<32)){
                                Str = CombiTablet.getAppContext().getString(R.string.anomBatt) +" ";
                                j=idx-24+1;
                            }
                            else
                                    if((idx>=32) && (idx<40)){
                                        Str = CombiTablet.getAppContext().getString(R.string.anomFusAux) +" ";
                                        j=idx-32+1;
                                    }
                                    else
                                            if((idx>=40) && (idx<48)){
                                                Str = CombiTablet.getAppContext().getString(R.string.anomFusSir) +" ";
                                                j=idx-40+1;
                                            }
                                            else
                                                    if((idx>=48) && (idx<56)){
                                                        Str = CombiTablet.getAppContext().getString(R.string.anomNoBatt) +" ";
                                                        j=idx-48+1;
                                                    }
                                                    else
                                                            if((idx>=56) && (idx<64)){
                                                                Str = CombiTablet.getAppContext().getString(R.string.anomRete) +" ";
                                                                j=idx-56+1;
                                                            }

                    // This suffix is shared by all six blocks. j is always set here because the
                    // blocks cover 16 to 63 exactly.
                    Str += CombiTablet.getAppContext().getString(R.string.anomAlim)+" ";
                    Str += Integer.toString(j);



                }

                else

                if((idx>=64) && (idx<96)){


                    // Four blocks of eight siren slots. Slots above Max_sirene are radio sirens,
                    // and their numbering restarts from 1 below.
                    if((idx>=64) && (idx<72)){
                        Str = CombiTablet.getAppContext().getString(R.string.anomBatt) +" ";
                        j=idx-64+1;
                    }
                    else
                            if((idx>=72) && (idx<80)){
                                Str = CombiTablet.getAppContext().getString(R.string.anomAP) + " ";
                                j=idx-72+1;
                            }
                            else
                                    if((idx>=80) && (idx<88)){
                                        Str = CombiTablet.getAppContext().getString(R.string.anomNoBatt)+ " ";;
                                        j=idx-80+1;
                                        // For a radio siren in this block the whole prefix is
                                        // replaced by the unsupervised-radio-siren text, so the
                                        // radio label is not added a second time below.
                                        if(j>datiprog.Max_sirene){
                                            Str = CombiTablet.getAppContext().getString(R.string.noSupervSirRadio)+ " ";;
                                        }
                                    }
                                    else
                                            if((idx>=88) && (idx<96)){
                                                Str = CombiTablet.getAppContext().getString(R.string.anomRicarica)+ " ";;
                                                j=idx-88+1;
                                            }

                                            

                    // With Max_sirene 4, idx 70 gives j 7, which becomes the battery prefix, the
                    // radio siren label and number 3. idx 66 gives j 3 and produces the bus siren
                    // label with number 3.
                    if(j>datiprog.Max_sirene){


                        // The radio-siren label is skipped only for the 80 to 87 block, whose
                        // replacement prefix already carries that meaning.
                        if((idx<80)|| (idx>=88))
                        Str += CombiTablet.getAppContext().getString(R.string.sirRadio) +" ";
                        Str += Integer.toString(j-datiprog.Max_sirene);
                    }
                    else {
                        Str += CombiTablet.getAppContext().getString(R.string.anomSirBus) + " ";
                        Str += Integer.toString(j);

                    }
                    }



                else
                if((idx>=96) && (idx<224)){
                    // The prefix is held apart so that nothing at all is emitted when the zone
                    // check fails.
                    String StrDescr="";
                    if((idx>=96) && (idx<160)){
                        StrDescr = CombiTablet.getAppContext().getString(R.string.anomBattZona) + " ";
                        // Zone numbers are shifted by the per-panel offset. For example,
                        // TipoCentrale 3 with idx 100 gives j = 100 - 96 + 1 + 128 = 133, which
                        // reads datiZone[132] and LabelZone[132].
                        j=idx-96+1+offs_batt_zone;

                    }
                    else
                            if((idx>=160) && (idx<224)){
                                StrDescr = CombiTablet.getAppContext().getString(R.string.anomNoTestRadioZona)+ " ";;
                                j=idx-160+1+offs_batt_zone;
                            }


                    // A zone outside the keypad's areas, or j of 0 or less, leaves Str empty, and
                    // ListaMemoriaAllarmi then drops it.
                    if((j>0) && (VerificaAreeZona(j,datiImpianto.ParamTast.Aree))){
                        // The number shown is the zone's ZoneSW value, not j.
                        Str += StrDescr + Integer.toString(datiprog.datiZone[j-1].ZoneSW);

                            // A blank or whitespace-only label is left out together with its dash
                            // separator.
                            if((datiprog.LabelZone[j-1].trim().length()>0))
                                Str += " - " + datiprog.LabelZone[j-1].trim();


                    }
                }
                else
                if((idx>=224) && (idx<296))
                {

                    // Fourteen slots. The text depends on the device type stored for the slot in
                    // tipoTastiera.
                    if((idx>=224) && (idx<238))
                    {
                        j=idx-224+1;

                        if((datiprog.TipoCentrale==7) && (j==7)) //con centrale tipo 7 la posizione 7 è il modulo web
                        {
                            Str = CombiTablet.getAppContext().getString(R.string.webmodule)+ " ";
                        }else{

                            // Types 0 and 1 both map to the keypad label. A type outside 0 to 7
                            // leaves Str empty, so only the prefix and the number remain.
                            if(datiImpianto.tipoTastiera[j-1]==0){
                                Str = CombiTablet.getAppContext().getString(R.string.tast)+ " ";
                            }else     if(datiImpianto.tipoTastiera[j-1]==1){
                                Str = CombiTablet.getAppContext().getString(R.string.tast)+ " ";
                            }else
                            if(datiImpianto.tipoTastiera[j-1] == 2) {
                                Str = CombiTablet.getAppContext().getString(R.string.webmodule)+ " ";
                            }
                            else if(datiImpianto.tipoTastiera[j-1] == 3) {
                                Str = "Flexa ";
                            }
                            else if(datiImpianto.tipoTastiera[j-1] == 4) {
                                Str = "Sohle ";

                            }
                            else if(datiImpianto.tipoTastiera[j-1] == 5) {
                                Str = "Simplya Video ";
                            }
                            else if(datiImpianto.tipoTastiera[j-1] == 6){
                                Str = "Simplya2 ";
                            }else if(datiImpianto.tipoTastiera[j-1] == 7){
                                Str = CombiTablet.getAppContext().getString(R.string.webmodule)+ " ";
                    }
                }}
                    else
                            if((idx>=238) && (idx<268))
                            {
                                // The remaining device blocks are 30 input expansions, 8 output
                                // expansions, 8 power supplies, 4 radio modules and 8 siren slots,
                                // each numbered from 1.
                                Str = CombiTablet.getAppContext().getString(R.string.anomEspIng)+" ";
                                j=idx-238+1;
                            }
                            else
                                    if((idx>=268) && (idx<276))
                                    {
                                        Str = CombiTablet.getAppContext().getString(R.string.anomEspUsc)+" ";
                                        j=idx-268+1;
                                    }
                                    else
                                            if((idx>=276) && (idx<284))
                                            {

                                                Str = CombiTablet.getAppContext().getString(R.string.anomAlim)+" ";
                                                j=idx-276+1;
                                            }
                                            else
                                                    if((idx>=284) && (idx<288))
                                                    {
                                                        Str = CombiTablet.getAppContext().getString(R.string.anomRadioModule)+" ";
                                                        j=idx-284+1;

                                                    }
                                                    else
                                                            if((idx>=288) && (idx<296))
                                                            {
                                                                Str = CombiTablet.getAppContext().getString(R.string.anomSirBus)+" ";
                                                                j=idx-288+1;
                                                                // Slots past Max_sirene switch to the radio siren
                                                                // label. Their number is reduced further down.
                                                                if(j>datiprog.Max_sirene) {
                                                                    Str = CombiTablet.getAppContext().getString(R.string.sirRadio)+" ";
                                                                }
                                                            }
                    // The prefix from element 3 of the menuStatoZn array is placed in front of
                    // every device text in the 224 to 295 range.
                    Str = CombiTablet.getAppContext().getResources().getStringArray(R.array.menuStatoZn)[3]+" "+Str;

                    // Radio sirens are numbered j - Max_sirene and every other device j. For
                    // example, Max_sirene 2 with idx 290 gives j 3 and radio siren 1. Any text
                    // containing web in any letter case gets no number.
                    if((idx>=288) && (idx<296)){
                        if(j>datiprog.Max_sirene) {
                            if(!(Str.toLowerCase().contains("web")))
                                Str += Integer.toString(j - datiprog.Max_sirene);
                        }
                        else {
                            if(!(Str.toLowerCase().contains("web")))
                                Str += Integer.toString(j);
                        }
                    }
                    else
                    if(!(Str.toLowerCase().contains("web")))
                    Str += Integer.toString(j);

                }
            else

                    if((idx>=296) && (idx<384))
                    {
                        // This block describes bus disconnection. It uses the same device layout
                        // shifted by 72, plus 16 bus inserter slots at 368 to 383. Siren slots
                        // here keep plain j numbering with no radio split.
                        Str = "";
                        if((idx>=296) && (idx<310))
                        {
                            j=idx-296+1;
                            // Slot 7 has no TipoCentrale 7 special case here, unlike the 224
                            // range, so it always follows the keypad type table.
                            if(datiImpianto.tipoTastiera[j - 1] == 0){
                                    Str = CombiTablet.getAppContext().getString(R.string.tast)+ " ";
                            }
                            else if(datiImpianto.tipoTastiera[j - 1] ==  1){
                                Str = CombiTablet.getAppContext().getString(R.string.tast)+ " ";
                            }

                            else if(datiImpianto.tipoTastiera[j - 1] == 2) {
                                Str = CombiTablet.getAppContext().getString(R.string.webmodule)+ " ";
                            }
                            else if(datiImpianto.tipoTastiera[j - 1] == 3){
                                Str = "Flexa ";
                            }
                            else if(datiImpianto.tipoTastiera[j - 1] == 4){
                                Str = "Sohle ";
                            }
                            else if(datiImpianto.tipoTastiera[j - 1] == 5){
                                Str = "Simplya Video ";
                            }
                            else if(datiImpianto.tipoTastiera[j - 1] == 6){
                                Str = "Simplya2 ";
                            }
                            else if(datiImpianto.tipoTastiera[j - 1] == 7)
                            {
                                Str = CombiTablet.getAppContext().getString(R.string.webmodule)+ " ";
                            }
                        }
                        else
                        if((idx>=310) && (idx<340))
                        {
                            Str = CombiTablet.getAppContext().getString(R.string.anomEspIng)+" ";
                            j=idx-310+1;
                        }
                        else
                        if((idx>=340) && (idx<348))
                        {
                            Str = CombiTablet.getAppContext().getString(R.string.anomEspUsc)+" ";
                            j=idx-340+1;
                        }
                        else
                        if((idx>=348) && (idx<356))
                        {
                            Str = CombiTablet.getAppContext().getString(R.string.anomAlim)+" ";
                            j=idx-348+1;
                        }
                        else
                        if((idx>=356) && (idx<360))
                        {
                            Str = CombiTablet.getAppContext().getString(R.string.anomRadioModule)+" ";
                            j=idx-356+1;
                        }
                        else
                        if((idx>=360) && (idx<368))
                        {
                            Str = CombiTablet.getAppContext().getString(R.string.anomSirBus)+" ";
                            j=idx-360+1;
                        }
                        else
                        if((idx>=368) && (idx<384))
                        {
                            Str = CombiTablet.getAppContext().getString(R.string.anomInseritoreBus)+" ";
                            j=idx-368+1;

                        }
                        // The prefix is added before the web check, so that check scans the prefix
                        // text as well.
                        Str = CombiTablet.getAppContext().getString(R.string.anomNoCollegamentoBus)+" "+Str;
                        if(!(Str.toLowerCase().contains("web")))
                            Str += Integer.toString(j);

                    }
                    else
                    if((idx>=384) && (idx<388))
                    {
                        // Four radio-mask entries, numbered 1 to 4, with no area filtering.
                        Str = CombiTablet.getAppContext().getString(R.string.anomMaskRadio)+" ";
                        j=idx-384+1;

                        Str += Integer.toString(j);
                    }
                    else
                    if((idx>=388) && (idx<722))
                    {
                        Str="";

                        // j runs from 1 to 334 and is the number displayed. ZonaHardware maps it
                        // to the zone used for the area check and the label.
                        j=idx-388+1;

                        // A zona of 0 or less means no zone, and the entry stays empty.
                        int zona = ZonaHardware(j);

                        if((zona>0) && (VerificaAreeZona(zona, datiImpianto.ParamTast.Aree))){

                            Str = CombiTablet.getAppContext().getString(R.string.anomMaskZona)+" ";
                        Str += Integer.toString(j);

                        if(zona>0){
                            // The label comes from the mapped zone, while the number shown is the
                            // raw j.
                            if(datiprog.LabelZone[zona-1].trim().length()>0) {
                                Str += " - " + datiprog.LabelZone[zona - 1].trim();
                            }
                        }
                    }
                }
                    else
                    if((idx>=722) && (idx<(722+334)))
                    {
                        Str="";

                        // Same mapping as the masking range, starting at 722, but for the event
                        // labelled by anomManZona.
                        j=idx-722+1;

                        int zona = ZonaHardware(j);

                        if((zona>0) && (VerificaAreeZona(zona, datiImpianto.ParamTast.Aree))){

                            Str = CombiTablet.getAppContext().getString(R.string.anomManZona)+" ";
                            Str += Integer.toString(j);

                        if(zona>0){
                            if(datiprog.LabelZone[zona-1].trim().length()>0) {
                                Str += " - " + datiprog.LabelZone[zona - 1].trim();
                            }
                        }
                    }
                }

                    else
                    // tampermask
                    if((idx>=1056) && (idx<=(1056+334)))
                    {

                        Str="";

                        // j starts at 1 here. Because the scan loop stops at 1389, j reaches at
                        // most 334 when called from ListaMemoriaAllarmi.
                        j=idx-1056+1;

                        int zona = ZonaHardware(j);

                        if((zona>0) && (VerificaAreeZona(zona, datiImpianto.ParamTast.Aree))){
                        // The text is taken from element 4 of the filtriVAllEvent array.
                        Str = CombiTablet.getAppContext().getResources().getStringArray(R.array.filtriVAllEvent)[4]+" ";
                        Str += Integer.toString(j);

                        if(zona>0){
                            if(datiprog.LabelZone[zona-1].trim().length()>0) {
                                Str += " - " + datiprog.LabelZone[zona - 1].trim();
                            }
                        }
                        }
                    }
                    else
                    {
                        // Only indexes above 1390 reach this branch.
                        Str = CombiTablet.getAppContext().getString(R.string.anomAllGenerico);
                    }
        // For TipoCentrale 48, words are swapped after the text is built: lblZona becomes
        // lblIngresso and Centr becomes lblCombinatore. Each swap is tried first with the resource
        // text as stored, then in lowercase, so occurrences in either form inside a description
        // are caught.
        if(datiprog.TipoCentrale == 48){
            if(Str.contains(CombiTablet.getAppContext().getResources().getString(R.string.lblZona))){
                Str = Str.replace(CombiTablet.getAppContext().getResources().getString(R.string.lblZona), CombiTablet.getAppContext().getResources().getString(R.string.lblIngresso));
            }
            // This lowercase pass runs after the exact-case pass, so it only changes occurrences
            // whose case differs from the stored resource.
            if(Str.contains(CombiTablet.getAppContext().getResources().getString(R.string.lblZona).toLowerCase())){
                Str = Str.replace(CombiTablet.getAppContext().getResources().getString(R.string.lblZona).toLowerCase(), CombiTablet.getAppContext().getResources().getString(R.string.lblIngresso).toLowerCase());
            }
            if(Str.contains(CombiTablet.getAppContext().getResources().getString(R.string.Centr))){
                Str = Str.replace(CombiTablet.getAppContext().getResources().getString(R.string.Centr), CombiTablet.getAppContext().getResources().getString(R.string.lblCombinatore));
            }
            if(Str.contains(CombiTablet.getAppContext().getResources().getString(R.string.Centr).toLowerCase())){
                Str = Str.replace(CombiTablet.getAppContext().getResources().getString(R.string.Centr).toLowerCase(), CombiTablet.getAppContext().getResources().getString(R.string.lblCombinatore).toLowerCase());
            }
        }
        return Str;
    }

	/*
	 * Turns raw event-archive bytes into display text: timestamps become a two-line "day/month/year"
	 * and "hours:minutes:seconds" string, and user codes, keys, remotes, areas and installations
	 * become a number, a label, or both. Every label lookup reads limits and label arrays from the
	 * shared datiprog field, so it must be assigned before any method other than the two date
	 * converters runs. The two arming-source methods, one reading raw bytes and one reading an
	 * EventoArchivio record, switch on a source type and hand user codes to DettagliCodiceEventoEx,
	 * which DettagliCodiceEvento also wraps. Text fragments come from Android string resources through
	 * CombiTablet's application context.
	 */

	/*
	 * How the methods below use the fields declared at the top of the class.
	 * datiprog:
	 * Shared by all label methods and null until set from outside; supplies Max_Codici,
	 * TipoCentrale and the LabelCodiciUtente, LabelChiavi, LabelRadiocomandi, LabelAree and
	 * LabelImpianti arrays.
	 */

	/**
	 * One decoded archive event: SetTipoInserimento switches on eventoAux and reads paramY as the
	 * source number, while evento and paramX matter only for the zone check under type 7.
	 * Inner, non-static class, so each instance is tied to an enclosing FunzioniUtili; it is only
	 * a scratch holder for the four decoded fields of one record.
	 */
	public class EventoArchivio
	{
		/**
		 * Family code in the range 0..15, because only the low four bits of byte 5 are kept; it
		 * picks the top-level branch of ConversioneEvento.
		 */
		int evento;
		/**
		 * Value 0..7 from the low three bits of byte 3; depending on the family it tells start
		 * from end, names the source of a command, or packs extra bits, as in families 10 and 11.
		 */
		int eventoAux;
		/**
		 * Unsigned 0..255 from byte 6; it usually names the target (area, system, zone, output,
		 * scenario) or the sub-type of the event.
		 */
		int paramX;
		/**
		 * Unsigned 0..255 from byte 7; it is mostly a 0-based device or index number, and it is
		 * shown as paramY+1 in many branches.
		 */
		int paramY;
	}
	
	
	/**
	 * Expects at least six bytes: hours, minutes and seconds in bytes 0 to 2, the day in the top
	 * five bits of byte 3, the year in byte 4 and the month in the high nibble of byte 5.
	 */
	public String ConversioneDataEvento(byte[] data)
	{
		String stringa = "";
		// The arithmetic shift of a negative byte brings in sign bits, which the 0x1F mask
		// removes; for example, (byte)0xA8 is -88, -88 >> 3 gives -11, and -11 & 0x1F gives 21.
		int day = ((data[3] >> 3) & 0x1F);
		// Only the high nibble counts and the low nibble is ignored; 0x3C gives 3, and the mask
		// turns a negative byte such as 0xC5 into 12 rather than a negative number.
		int month = ((data[5] >> 4) & 0x0F);
		// The year is the whole unsigned byte, 0 to 255, so values of 100 or more print with three
		// digits.
		int year = (data[4] & 0xFF);
		int hours = (data[0] & 0xFF);
		int minuts = (data[1] & 0xFF);
		int secondi = (data[2] & 0xFF);
		
		String sday = "";
		String smonth = "";
		String syear = "";
		String shours = "";
		String sminuts = "";
		String ssecondi = "";
		
		// Masking makes every field non-negative, so these chains pad exactly the values below 10
		// to two digits and print larger values as they are.
		if(day == 0 || day == 1 || day == 2 || day == 3 || day == 4 || day == 5 || day == 6 || day == 7 || day == 8 || day == 9)
			sday = "0" + Integer.toString(day);
		else
			sday = Integer.toString(day);
		
		if(month == 0 || month == 1 || month == 2 || month == 3 || month == 4 || month == 5 || month == 6 || month == 7 || month == 8 || month == 9)
			smonth = "0" + Integer.toString(month);
		else
			smonth = Integer.toString(month);
		
		if(year == 0 || year == 1 || year == 2 || year == 3 || year == 4 || year == 5 || year == 6 || year == 7 || year == 8 || year == 9)
			syear = "0" + Integer.toString(year);
		else
			syear = Integer.toString(year);
		
		if(hours == 0 || hours == 1 || hours == 2 || hours == 3 || hours == 4 || hours == 5 || hours == 6 || hours == 7 || hours == 8 || hours == 9)
			shours = "0" + Integer.toString(hours);
		else
			shours = Integer.toString(hours);
	
		if(minuts == 0 || minuts == 1 || minuts == 2 || minuts == 3 || minuts == 4 || minuts == 5 || minuts == 6 || minuts == 7 || minuts == 8 || minuts == 9)
			sminuts = "0" + Integer.toString(minuts);
		else
			sminuts = Integer.toString(minuts);
	
		if(secondi == 0 || secondi == 1 || secondi == 2 || secondi == 3 || secondi == 4 || secondi == 5 || secondi == 6 || secondi == 7 || secondi == 8 || secondi == 9)
			ssecondi = "0" + Integer.toString(secondi);
		else
			ssecondi = Integer.toString(secondi);
		
		stringa = sday + "/" + smonth + "/" + syear + "\n" + shours + ":" + sminuts + ":" + ssecondi;
		
		return stringa;
	}
	
	
	/**
	 * Same layout and padding as ConversioneDataEvento, except that the day is the whole unsigned
	 * byte 3 (0 to 255) rather than its top five bits.
	 */
	public String ConversioneDataEventoMultivox(byte[] data)
	{
		String stringa = "";
		int day = (data[3] & 0xFF);
		int month = ((data[5] >> 4) & 0x0F);
		int year = (data[4] & 0xFF);
		int hours = (data[0] & 0xFF);
		int minuts = (data[1] & 0xFF);
		int secondi = (data[2] & 0xFF);
		
		String sday = "";
		String smonth = "";
		String syear = "";
		String shours = "";
		String sminuts = "";
		String ssecondi = "";
		
		if(day == 0 || day == 1 || day == 2 || day == 3 || day == 4 || day == 5 || day == 6 || day == 7 || day == 8 || day == 9)
			sday = "0" + Integer.toString(day);
		else
			sday = Integer.toString(day);
		
		if(month == 0 || month == 1 || month == 2 || month == 3 || month == 4 || month == 5 || month == 6 || month == 7 || month == 8 || month == 9)
			smonth = "0" + Integer.toString(month);
		else
			smonth = Integer.toString(month);
		
		if(year == 0 || year == 1 || year == 2 || year == 3 || year == 4 || year == 5 || year == 6 || year == 7 || year == 8 || year == 9)
			syear = "0" + Integer.toString(year);
		else
			syear = Integer.toString(year);
		
		if(hours == 0 || hours == 1 || hours == 2 || hours == 3 || hours == 4 || hours == 5 || hours == 6 || hours == 7 || hours == 8 || hours == 9)
			shours = "0" + Integer.toString(hours);
		else
			shours = Integer.toString(hours);
	
		if(minuts == 0 || minuts == 1 || minuts == 2 || minuts == 3 || minuts == 4 || minuts == 5 || minuts == 6 || minuts == 7 || minuts == 8 || minuts == 9)
			sminuts = "0" + Integer.toString(minuts);
		else
			sminuts = Integer.toString(minuts);
	
		if(secondi == 0 || secondi == 1 || secondi == 2 || secondi == 3 || secondi == 4 || secondi == 5 || secondi == 6 || secondi == 7 || secondi == 8 || secondi == 9)
			ssecondi = "0" + Integer.toString(secondi);
		else
			ssecondi = Integer.toString(secondi);
		
		stringa = sday + "/" + smonth + "/" + syear + "\n" + shours + ":" + sminuts + ":" + ssecondi;
		
		return stringa;
	}

	
	/**
	 * The code is read unsigned, 0 to 255: zero gives the remote-management text, Max_Codici+1 to
	 * +4 give fixed names, and any other code is a numbered user or master, with a label where one
	 * exists.
	 */
	public String DettagliCodiceEventoEx(byte codice)
	{
		String stringa = "";
		int cod = (codice & 0xFF);
		
		if(cod == 0)
			stringa = " " + CombiTablet.getAppContext().getString(R.string.codiceTelegestione);
		else
		{
			stringa = " " + CombiTablet.getAppContext().getString(R.string.codiceCode) + " ";
			if(cod == (datiprog.Max_Codici + 1)) stringa += CombiTablet.getAppContext().getString(R.string.lblMaster);
			else if(cod == (datiprog.Max_Codici + 2)) stringa += CombiTablet.getAppContext().getString(R.string.codiceTecnico);
			else if(cod == (datiprog.Max_Codici + 3)) stringa += CombiTablet.getAppContext().getString(R.string.codiceAccRem);
			else if(cod == (datiprog.Max_Codici + 4)) stringa += CombiTablet.getAppContext().getString(R.string.codiceTestImp);
			else
			{
				// On panels with TipoCentrale up to 2, the last eight codes are renumbered as
				// masters 1 to 8; if Max_Codici were 32, code 25 prints master 1 and code 30
				// prints master 30-32+8 = 6.
				if(cod > (datiprog.Max_Codici - 8) && datiprog.TipoCentrale <= 2)
				{
					stringa += CombiTablet.getAppContext().getString(R.string.lblMaster)+ " ";
					stringa += Integer.toString(cod - datiprog.Max_Codici + 8);
					// Codes are 1-based, so LabelCodiciUtente must hold at least cod entries.
					if(datiprog.LabelCodiciUtente[cod - 1].trim().length() > 0)
					{
						stringa += " - ";
						stringa += datiprog.LabelCodiciUtente[cod - 1].trim();
					}
				}
				else
				{
					// A labelled user prints "number - label" without the generic user word, and
					// an unlabelled one prints the generic word followed by the number.
					if(datiprog.LabelCodiciUtente[cod - 1].trim().length() > 0)
					{
						stringa += Integer.toString(cod);
						stringa += " - ";
						stringa += datiprog.LabelCodiciUtente[cod - 1].trim();
					}
					else
					{
						stringa += CombiTablet.getAppContext().getString(R.string.codiceUtente) + " ";
						stringa += Integer.toString(cod);
					}
				}
			}
		}
		
		return stringa;
	}
	
	
	/**
	 * The unsigned value Max_Codici+2, which DettagliCodiceEventoEx would name as the technician,
	 * is sent on as code 0 and so reads as remote management; every other code passes through
	 * unchanged.
	 */
	public String DettagliCodiceEvento(byte codice)
	{
		String stringa = "";
		
		if((codice & 0xFF) == (datiprog.Max_Codici + 2)) stringa = DettagliCodiceEventoEx((byte)0x00);
		else stringa = DettagliCodiceEventoEx(codice);
		
		return stringa;
	}
	
	
	/**
	 * Byte 0 is the arming source type and byte 1 is the source number, so at least two bytes are
	 * needed; a type outside 0 to 10 returns an empty string.
	 */
	public String SetTipoInserimentoCloud(byte[] inserimento)
	{
		String stringa = "";
		int tipo = inserimento[0] & 0xff;
		
		switch(tipo)
		{
			case 0: // Tastiera
			{
				// A zero number means quick arming with no code; any other number is described as
				// a user code.
				if((inserimento[1] & 0xff) == 0)
					stringa = CombiTablet.getAppContext().getString(R.string.tipoInsRapidoTast);
				else
					stringa = DettagliCodiceEventoEx( (byte)(inserimento[1] & 0xff) ) + " " + CombiTablet.getAppContext().getString(R.string.tipoInsdoTastLoc);
			}
			break;
			case 1: // Chiave
			{
				stringa = CombiTablet.getAppContext().getString(R.string.lblChiave) + " ";
				int numc = inserimento[1] & 0xff;
				stringa += Integer.toString(numc);
				// Key numbers start at 1, because the label is read at numc - 1.
				if(datiprog.LabelChiavi[numc - 1].trim().length() > 0)
				{
					stringa += " - ";
					stringa += datiprog.LabelChiavi[numc - 1].trim();
				}
			}
			break;
			case 2: // Telecomando
			{
				stringa = DettagliCodiceEventoEx( (byte)(inserimento[1] & 0xff) ) + " " + CombiTablet.getAppContext().getString(R.string.tipoInsdoRem);
			}
			break;
			case 3: // Smartphone (SMS)
			{
				stringa = DettagliCodiceEventoEx( (byte)(inserimento[1] & 0xff) ) + " " + CombiTablet.getAppContext().getString(R.string.tipoInsdoSMS);
			}
			break;
			case 4: // Smartphone (LAN)
			{
				if((inserimento[1] & 0xff) == 0)
					stringa = " " + CombiTablet.getAppContext().getString(R.string.tipoInsdoLanRap);
				else
					stringa = DettagliCodiceEventoEx( (byte)(inserimento[1] & 0xff) ) + " " + CombiTablet.getAppContext().getString(R.string.tipoInsdoLan);
			}
			break;
			case 5: // Radiocomando
			{
				stringa = CombiTablet.getAppContext().getString(R.string.lblRadiocomando) + " ";
				int numc = inserimento[1] & 0xff;
				stringa += Integer.toString(numc);
				if(datiprog.LabelRadiocomandi[numc - 1].trim().length() > 0)
				{
					stringa += " - ";
					stringa += datiprog.LabelRadiocomandi[numc - 1].trim();
				}
			}
			break;
			case 6: // Cloud
			{
				if((inserimento[1] & 0xff) == 0)
					stringa = " " + CombiTablet.getAppContext().getString(R.string.tipoInsdoCloudRap);
				else
					stringa = DettagliCodiceEventoEx( (byte)(inserimento[1] & 0xff) ) + " " + CombiTablet.getAppContext().getString(R.string.tipoInsdoCloud);
			}
			break;
			case 7: // Telegestione
				stringa = CombiTablet.getAppContext().getString(R.string.codiceTelegestione);
			break;
			case 8: // Zona controllata
				stringa = CombiTablet.getAppContext().getString(R.string.tipoInsdoZonaC);
			break;
			case 9: // Inserimento / Disinserimento Automatico
				stringa = CombiTablet.getAppContext().getString(R.string.tipoInsAuto);
			break;
			case 10: // Azionamento Scenario
			{
				// The number byte is split into ranges: 0 to 132 is a user code (0 prints remote
				// management), 133 to 196 are keys 1 to 64, 197 to 228 are remotes 1 to 32, 229 is
				// the controlled zone and 230 is automatic; for example, 140 gives key 8, and
				// anything above 230 leaves the string empty.
				if((inserimento[1] & 0xff) <= 132)
					stringa = DettagliCodiceEventoEx( (byte)(inserimento[1] & 0xff) ) + " " + CombiTablet.getAppContext().getString(R.string.tipoInsdoScenario);
				else
				{
					int val = (inserimento[1] & 0xff) - 132;
					
					if(val <= 64) // Chiavi
					{
						stringa = CombiTablet.getAppContext().getString(R.string.lblChiave) + " ";
						int numc = val;
						stringa += Integer.toString(numc);
						// In this scenario branch the scenario suffix is added only when the key
						// has a label, so an unlabelled key prints just the key word and number.
						if(datiprog.LabelChiavi[numc - 1].trim().length() > 0)
						{
							stringa += " - ";
							stringa += datiprog.LabelChiavi[numc - 1].trim();
							stringa += " " + CombiTablet.getAppContext().getString(R.string.tipoInsdoScenario);
						}
					}
					else
					{
						val = val - 64;
						
						if(val <= 32) // Radiocomandi
						{
							stringa = CombiTablet.getAppContext().getString(R.string.lblRadiocomando) + " ";
							int numc = val;
							stringa += Integer.toString(numc);
							// As with keys, the scenario suffix follows only a labelled remote.
							if(datiprog.LabelRadiocomandi[numc - 1].trim().length() > 0)
							{
								stringa += " - ";
								stringa += datiprog.LabelRadiocomandi[numc - 1].trim();
								stringa += " " + CombiTablet.getAppContext().getString(R.string.tipoInsdoScenario);
							}
						}
						else
						{
							val = val - 32;
							
							if(val == 1) stringa = CombiTablet.getAppContext().getString(R.string.tipoInsdoZonaC) + " " + CombiTablet.getAppContext().getString(R.string.tipoInsdoScenario);
							else if(val == 2) stringa = CombiTablet.getAppContext().getString(R.string.tipoInsAuto) + " " + CombiTablet.getAppContext().getString(R.string.tipoInsdoScenario);
						}
					}
				}
			}
			break;
		}
		
		return stringa;
	}
	
	
	/**
	 * Handles types 0 to 6 exactly as SetTipoInserimentoCloud does, but reads them from the
	 * record, while type 7 folds remote management, zones and scenarios into paramY; any other
	 * eventoAux returns an empty string.
	 */
	public String SetTipoInserimento(EventoArchivio inserimento)
	{
		String stringa = "";
		
		switch(inserimento.eventoAux)
		{
			case 0: // Tastiera
			{
				if(inserimento.paramY == 0)
					stringa = CombiTablet.getAppContext().getString(R.string.tipoInsRapidoTast);
				else
					stringa = DettagliCodiceEventoEx( (byte)(inserimento.paramY) ) + " " + CombiTablet.getAppContext().getString(R.string.tipoInsdoTastLoc);
			}
			break;
			case 1: // Chiave
			{
				stringa = CombiTablet.getAppContext().getString(R.string.lblChiave) + " ";
				int numc = inserimento.paramY;
				stringa += Integer.toString(numc);
				if(datiprog.LabelChiavi[numc - 1].trim().length() > 0)
				{
					stringa += " - ";
					stringa += datiprog.LabelChiavi[numc - 1].trim();
				}
			}
			break;
			case 2: // Telecomando
			{
				// The byte cast keeps the low eight bits, which DettagliCodiceEventoEx reads back
				// unsigned, so paramY values 0 to 255 come through unchanged.
				stringa = DettagliCodiceEventoEx( (byte)(inserimento.paramY) ) + " " + CombiTablet.getAppContext().getString(R.string.tipoInsdoRem);
			}
			break;
			case 3: // Smartphone (SMS)
			{
				stringa = DettagliCodiceEventoEx( (byte)(inserimento.paramY) ) + " " + CombiTablet.getAppContext().getString(R.string.tipoInsdoSMS);
			}
			break;
			case 4: // Smartphone (LAN)
			{
				if(inserimento.paramY == 0)
					stringa = " " + CombiTablet.getAppContext().getString(R.string.tipoInsdoLanRap);
				else
					stringa = DettagliCodiceEventoEx( (byte)(inserimento.paramY) ) + " " + CombiTablet.getAppContext().getString(R.string.tipoInsdoLan);
			}
			break;
			case 5: // Radiocomando
			{
				stringa = CombiTablet.getAppContext().getString(R.string.lblRadiocomando) + " ";
				int numc = inserimento.paramY;
				stringa += Integer.toString(numc);
				if(datiprog.LabelRadiocomandi[numc - 1].trim().length() > 0)
				{
					stringa += " - ";
					stringa += datiprog.LabelRadiocomandi[numc - 1].trim();
				}
			}
			break;
			case 6: // Cloud
			{
				if(inserimento.paramY == 0)
					stringa = " " + CombiTablet.getAppContext().getString(R.string.tipoInsdoCloudRap);
				else
					stringa = DettagliCodiceEventoEx( (byte)(inserimento.paramY) ) + " " + CombiTablet.getAppContext().getString(R.string.tipoInsdoCloud);
			}
			break;
			case 7: // Telegestione, Zone, Scenario automatico
			{
				if(inserimento.paramY == 0)
					stringa = CombiTablet.getAppContext().getString(R.string.codiceTelegestione);
				else if(inserimento.paramY == 1)
				{
					// The plain zone text is used only when evento is 13 and paramX is 1 to 16;
					// any other event or zone number gives the controlled-zone text, and a paramY
					// of 3 or more falls to the scenario text.
					if(inserimento.evento == 13 && inserimento.paramX > 0 && inserimento.paramX <= 16) // Zona
						stringa = CombiTablet.getAppContext().getString(R.string.tipoInsdoZona);
					else // Zona controllata
						stringa = CombiTablet.getAppContext().getString(R.string.tipoInsdoZonaC);
				}
				else if(inserimento.paramY == 2) // Scenario automatico
					stringa = CombiTablet.getAppContext().getString(R.string.tipoInsAuto);
				else // Scenario
					stringa = CombiTablet.getAppContext().getString(R.string.tipoInsdoScenario);
			}
			break;
		}
		
		return stringa;
	}
	
	
	/**
	 * Area numbers are read unsigned and 1-based, so LabelAree must have at least that many
	 * entries; the result is "N", or "N - label" when the trimmed label is not empty.
	 */
	public String DettagliAreaEvento(byte Area) {
		String stringa = "";
		
		int numero = (Area & 0xFF);
		
		stringa = Integer.toString(numero);
		if(datiprog.LabelAree[numero - 1].trim().length() > 0) {
			stringa += " - ";
			stringa += datiprog.LabelAree[numero - 1].trim();
		}
			
		return stringa;
	}
	
	
	/**
	 * Works like DettagliAreaEvento but looks up LabelImpianti, so installation numbers must also
	 * start at 1.
	 */
	public String DettagliImpiantoEvento(byte Impianto)
	{
		String stringa = "";
		
		int numero = (Impianto & 0xFF);
		
		stringa = "" + Integer.toString(numero);
		if(datiprog.LabelImpianti[numero - 1].trim().length() > 0) {
			stringa += " - ";
			stringa += datiprog.LabelImpianti[numero - 1].trim();
		}
			
		return stringa;
	}

    /*
     * Turns one raw record of the event archive, held in a byte buffer, into a localized line of text.
     * ConversioneEvento unpacks four small fields from fixed offsets into an EventoArchivio, branches
     * on the event family and then on the parameters, and builds the text from Android string
     * resources fetched through CombiTablet's application context. Limits such as Max_Aree, Max_sirene
     * and Max_Uscite, the type codes and the label arrays for zones, keys, remotes, scenarios, outputs
     * and time programs come from the shared datiprog object, and keypad types come from datiImpianto.
     * Both must be assigned before conversion, because most branches read them. Helper methods for
     * areas, systems, codes, zones and arming type add their own text to the result.
     */

    /*
     * How the methods below use the fields declared at the top of the class.
     * Holds the two data objects the conversion reads; they start as null, so an instance is usable
     * only after a caller fills both fields.
     * datiprog:
     * Read for Max_Aree, Max_sirene, Max_Uscite, TipoCentrale and all label arrays; any branch
     * that touches it throws if it is still null.
     * datiImpianto:
     * Read only for tipoTastiera in the keypad anomaly branches of family 4; paramY is used as the
     * index into that array.
     */

    /**
     * The buffer must hold at least eight bytes, since index 7 is read; bytes 0, 1, 2 and 4 are
     * not used. The result is a single string built by plain concatenation, and each call starts
     * from a new holder, so nothing carries over from one record to the next.
     */
    public String ConversioneEvento(byte []buffer)
    {
        // Default text: families 1..15 all have a branch, so a family code of 0 returns it
        // unchanged; family 6 also keeps it as the prefix when the alarm sub-type has no matching
        // label.
        String stringaEvento = CombiTablet.getAppContext().getString(R.string.evSconosciuto);
        // Decoding order does not matter here; all four fields are masked to unsigned values, so a
        // byte such as 0xF0 in position 6 gives paramX 240 and not -16.
        EventoArchivio tmpEvento = new EventoArchivio();

        // Letto byte: 3

        tmpEvento.eventoAux = buffer[3] & 0x07; // 3 bit meno significativi

        // Letto byte: 5

        tmpEvento.evento = buffer[5] & 0x0F; // 4 bit meno significativi
        // Letto byte: 6

        tmpEvento.paramX = buffer[6] & 0xFF;
        // Letto byte: 7

        tmpEvento.paramY = buffer[7] & 0xFF;



        // Family 1 splits paramX three ways: 0 is the whole installation, 1..Max_Aree is an area
        // number, and any higher value is a system number counted from 1 past the areas. With
        // Max_Aree of 8, paramX 10 passes 2 to DettagliImpiantoEvento.
        if (tmpEvento.evento==1)
        {
            // The zero test comes first, so an area numbered 0 can never be named; the cast to
            // byte narrows the int before the helper call.
            if (tmpEvento.paramX==0)
                stringaEvento = CombiTablet.getAppContext().getString(R.string.insImpTot) + " ";
            else if (tmpEvento.paramX<=datiprog.Max_Aree)
                stringaEvento = CombiTablet.getAppContext().getString(R.string.insImpAreat) + " " + DettagliAreaEvento((byte) tmpEvento.paramX) + " ";
            else
                stringaEvento = CombiTablet.getAppContext().getString(R.string.insImp) + " " + DettagliImpiantoEvento((byte) (tmpEvento.paramX - datiprog.Max_Aree)) + " ";
            // The whole holder is passed, so the arming-type suffix can depend on any of its four
            // fields, not just on paramX.
            stringaEvento += SetTipoInserimento(tmpEvento);
        }
        else if (tmpEvento.evento==2)
        {
            // Family 2 uses the same three-way target split as family 1, with the disarm texts in
            // place of the arm texts.
            if (tmpEvento.paramX==0)
                stringaEvento = CombiTablet.getAppContext().getString(R.string.disImpTot) + " ";
            else if (tmpEvento.paramX<=datiprog.Max_Aree)
                stringaEvento = CombiTablet.getAppContext().getString(R.string.disImpAreat) + " " + DettagliAreaEvento((byte) tmpEvento.paramX) + " ";
            else
                stringaEvento = CombiTablet.getAppContext().getString(R.string.disImp) + " " + DettagliImpiantoEvento((byte) (tmpEvento.paramX - datiprog.Max_Aree)) + " ";
            // Same suffix step as family 1, added after whichever of the three target texts was
            // chosen.
            stringaEvento += SetTipoInserimento(tmpEvento);
        }
        else if (tmpEvento.evento==3)
        {
            // Disinserimento con anomalie o coercizione
            if ((tmpEvento.paramX & 0x80) > 0)
            {
                // Bit 7 of paramX picks the anomaly texts over the coercion texts; clearing it
                // leaves 0..127 for the usual target split. For example 0x83 becomes 3, an area
                // number whenever Max_Aree is at least 3.
                tmpEvento.paramX &= 0x7F; // non considero più il bit 7
                // possibile disinsiemento con anomalie
                if (tmpEvento.paramX==0)
                    stringaEvento = CombiTablet.getAppContext().getString(R.string.disImpTotAnom) + " ";
                else if (tmpEvento.paramX<=datiprog.Max_Aree)
                    stringaEvento = CombiTablet.getAppContext().getString(R.string.disImpAreatAnom) + " " + DettagliAreaEvento((byte) tmpEvento.paramX);
                else
                    stringaEvento = CombiTablet.getAppContext().getString(R.string.disImpAnom) + " " + DettagliImpiantoEvento((byte) (tmpEvento.paramX - datiprog.Max_Aree));
            }
            else
            {
                // disinserimento con coercizione
                if (tmpEvento.paramX==0)
                    stringaEvento = CombiTablet.getAppContext().getString(R.string.disImpTotCoerc) + " ";
                else if (tmpEvento.paramX<=datiprog.Max_Aree)
                    stringaEvento = CombiTablet.getAppContext().getString(R.string.disImpAreatCoerc) + " " + DettagliAreaEvento((byte) tmpEvento.paramX) + " ";
                else
                    stringaEvento = CombiTablet.getAppContext().getString(R.string.disImpCoerc) + " " + DettagliImpiantoEvento((byte) (tmpEvento.paramX - datiprog.Max_Aree)) + " ";
            }
            // Added after both the anomaly and the coercion cases, so both get the arming-type
            // suffix.
            stringaEvento += SetTipoInserimento(tmpEvento);
        }
        else if (tmpEvento.evento==4)
        {
            // Anomalie diverse

            if (tmpEvento.paramX>=1 && tmpEvento.paramX<=7) // inizio o fine manomissione
            {
                // Index 3 of the menuStatoZn string array is taken as the start text, so that
                // array needs at least four entries.
                int divisore=3;
                // For paramX 1..7 an eventoAux of 0 means start; any other value picks the end
                // text. The chain below then adds the device: 1 the control panel, 2 a keypad
                // whose type is read from tipoTastiera[paramY], 3..6 fixed resource labels, and 7
                // a bus siren when paramY is below Max_sirene, otherwise a radio siren.
                if (tmpEvento.eventoAux==0)
                    stringaEvento =  CombiTablet.getAppContext().getResources().getStringArray(R.array.menuStatoZn)[divisore] + " ";
                else
                    stringaEvento = CombiTablet.getAppContext().getString(R.string.fineManom) + " ";
                // In the keypad case, type codes 0 and 1 share one label, 2 and 7 share the web
                // module label, 3..6 add fixed literal names, and any other code adds nothing.
                // paramY must be a valid index into tipoTastiera.
                if (tmpEvento.paramX==1)
                    // Anomalie relative alla centrale
                    stringaEvento += CombiTablet.getAppContext().getString(R.string.schCentrale);
                else // sirene o sistema
                    if (tmpEvento.paramX==2)
                    {
                        // Tastiera
                        if (datiImpianto.tipoTastiera[tmpEvento.paramY] == 0)
                            stringaEvento += CombiTablet.getAppContext().getString(R.string.tast) + " ";
                        else if (datiImpianto.tipoTastiera[tmpEvento.paramY] == 1)
                            stringaEvento += CombiTablet.getAppContext().getString(R.string.tast) + " ";
                        else if (datiImpianto.tipoTastiera[tmpEvento.paramY] == 2)
                            stringaEvento += CombiTablet.getAppContext().getString(R.string.webmodule) + " ";
                        else if (datiImpianto.tipoTastiera[tmpEvento.paramY] == 3)
                            stringaEvento += "Flexa ";
                        else if (datiImpianto.tipoTastiera[tmpEvento.paramY] == 4)
                            stringaEvento += "Sohle ";
                        else if (datiImpianto.tipoTastiera[tmpEvento.paramY] == 5)
                            stringaEvento += "Simplya Video ";
                        else if (datiImpianto.tipoTastiera[tmpEvento.paramY] == 6)
                            stringaEvento += "Simplya2 ";
                        else if (datiImpianto.tipoTastiera[tmpEvento.paramY] == 7)
                            stringaEvento += CombiTablet.getAppContext().getString(R.string.webmodule) + " ";
                    }
                    else
                        if (tmpEvento.paramX==3)
                        stringaEvento += CombiTablet.getAppContext().getString(R.string.anomEspIng) + " ";
                    else if (tmpEvento.paramX==4)
                        stringaEvento += CombiTablet.getAppContext().getString(R.string.anomEspUsc) + " ";
                    else if (tmpEvento.paramX==5)
                        stringaEvento += CombiTablet.getAppContext().getString(R.string.anomAlim) + " ";
                    else if (tmpEvento.paramX==6)
                        stringaEvento += CombiTablet.getAppContext().getString(R.string.ricRadio) + " ";
                    else if (tmpEvento.paramY < datiprog.Max_sirene)
                        stringaEvento += CombiTablet.getAppContext().getString(R.string.anomSirBus) + " ";
                    else
                        stringaEvento += CombiTablet.getAppContext().getString(R.string.sirRadio) + " ";

                // In caso di anomalie relative al sistema, la centrale è in param Y

                if (tmpEvento.paramX==7)
                {
                    // Sirens are numbered in two ranges: bus sirens show paramY+1, and radio
                    // sirens are counted again from 1 by taking away Max_sirene. With Max_sirene
                    // 4, paramY 5 shows radio siren 2.
                    if (tmpEvento.paramY < datiprog.Max_sirene)
                    {
                        // The number is skipped when the text built so far holds "web" in any
                        // case, which is how the web module label keeps out a device number; the
                        // test looks at localized text, so it depends on the resources in use.
                        if (!stringaEvento.toLowerCase().contains("web"))
                            stringaEvento += Integer.toString(tmpEvento.paramY+1);
                    }
                    else
                    {
                        // Same text test as the bus case; only the number shown differs, as
                        // (paramY+1)-Max_sirene.
                        if (!stringaEvento.toLowerCase().contains("web"))
                            stringaEvento += Integer.toString((tmpEvento.paramY+1)-datiprog.Max_sirene);
                    }
                }
                else
                {
                    // Devices 1..6 get the plain 0-based index plus one, so paramY 0 is shown as
                    // 1.
                    if (!stringaEvento.toLowerCase().contains("web"))
                        stringaEvento += Integer.toString(tmpEvento.paramY+1);
                }
            }
            else if (tmpEvento.paramX>=8 && tmpEvento.paramX<=14) // anomalie relative al bus e alle tastiere...
            {
                // paramX 8..14 covers bus connection loss (eventoAux 0) or its return (any other
                // value), with the device chosen by paramX.
                if (tmpEvento.eventoAux==0)
                    stringaEvento =  CombiTablet.getAppContext().getString(R.string.anomNoCollegamentoBus) + " ";
                else
                    stringaEvento =  CombiTablet.getAppContext().getString(R.string.riprCollBus) + " ";
                // 8 reads the keypad type the same way as the tamper case; 9..13 map to fixed
                // labels, and 14 falls to the last else and gets moduloIns.
                if (tmpEvento.paramX==8)
                {
                    // Tastiera
                    if (datiImpianto.tipoTastiera[tmpEvento.paramY] == 0)
                        stringaEvento += CombiTablet.getAppContext().getString(R.string.tast) + " ";
                    else if (datiImpianto.tipoTastiera[tmpEvento.paramY] == 1)
                        stringaEvento += CombiTablet.getAppContext().getString(R.string.tast) + " ";
                    else if (datiImpianto.tipoTastiera[tmpEvento.paramY] == 2)
                        stringaEvento += CombiTablet.getAppContext().getString(R.string.webmodule) + " ";
                    else if (datiImpianto.tipoTastiera[tmpEvento.paramY] == 3)
                        stringaEvento += "Flexa ";
                    else if (datiImpianto.tipoTastiera[tmpEvento.paramY] == 4)
                        stringaEvento += "Sohle ";
                    else if (datiImpianto.tipoTastiera[tmpEvento.paramY] == 5)
                        stringaEvento += "Simplya Video ";
                    else if (datiImpianto.tipoTastiera[tmpEvento.paramY] == 6)
                        stringaEvento += "Simplya2 ";
                    else if (datiImpianto.tipoTastiera[tmpEvento.paramY] == 7)
                        stringaEvento += CombiTablet.getAppContext().getString(R.string.webmodule) + " ";
                }
                else if (tmpEvento.paramX==9)
                    stringaEvento +=  CombiTablet.getAppContext().getString(R.string.anomEspIng) + " ";
                else if (tmpEvento.paramX==10)
                    stringaEvento +=  CombiTablet.getAppContext().getString(R.string.anomEspUsc) + " ";
                else if (tmpEvento.paramX==11)
                    stringaEvento +=  CombiTablet.getAppContext().getString(R.string.anomAlim) + " ";
                else if (tmpEvento.paramX==12)
                    stringaEvento +=  CombiTablet.getAppContext().getString(R.string.ricRadio) + " ";
                else if (tmpEvento.paramX==13)
                    stringaEvento +=  CombiTablet.getAppContext().getString(R.string.anomSirBus) + " ";
                else
                    stringaEvento +=  CombiTablet.getAppContext().getString(R.string.moduloIns) + " ";

                // In caso di anomalie relative al sistema, la centrale è in param Y
                if (!stringaEvento.toLowerCase().contains("web"))
                    stringaEvento += Integer.toString(tmpEvento.paramY+1);
            }
            else if (tmpEvento.paramX>=15 && tmpEvento.paramX<=18)
            {
                // anomalie del sistema: rete elettrica, batterie
                String tmpStringa="";
                // paramX 15..18 builds its text in tmpStringa: mains (15), two battery pairs (16
                // and 17) and the last pair (18), each split on eventoAux 0 for start and any
                // other value for end.
                if (tmpEvento.paramX==15)
                {
                    // anomalie relative alla rete elettrica
                    if (tmpEvento.eventoAux==0)
                        tmpStringa =  CombiTablet.getAppContext().getString(R.string.assReteElet) + " ";
                    else
                        tmpStringa =  CombiTablet.getAppContext().getString(R.string.ritReteElet) + " ";
                }
                else if (tmpEvento.paramX==16)
                {
                    // eventoAux 0 chooses anomBatt; any other value chooses anomBattRegolare.
                    if (tmpEvento.eventoAux==0)
                        tmpStringa =  CombiTablet.getAppContext().getString(R.string.anomBatt) + " ";
                    else
                        tmpStringa =  CombiTablet.getAppContext().getString(R.string.anomBattRegolare) + " ";
                }
                else if (tmpEvento.paramX==17)
                {
                    // Same start-or-end split for paramX 17, with the anomBattOff and anomBattOn
                    // pair.
                    if (tmpEvento.eventoAux==0)
                        tmpStringa =  CombiTablet.getAppContext().getString(R.string.anomBattOff) + " ";
                    else
                        tmpStringa =  CombiTablet.getAppContext().getString(R.string.anomBattOn) + " ";
                }
                else
                {
                    // Reached only for paramX 18, since the outer test limits this block to
                    // 15..18.
                    if (tmpEvento.eventoAux==0)
                        tmpStringa =  CombiTablet.getAppContext().getString(R.string.anomNoBatt) + " ";
                    else
                        tmpStringa =  CombiTablet.getAppContext().getString(R.string.anomCollegataBatt) + " ";
                }

                // paramY gives the source: 0..7 is a power supply numbered paramY+1, 8 is the
                // control panel, and any higher value gets the system label. For example paramY 2
                // adds the supply label and "3".
                if (tmpEvento.paramY<8)
                {
                    // The supply label is followed by a space, so the number that comes next stays
                    // separate from it.
                    tmpStringa += CombiTablet.getAppContext().getString(R.string.anomAlim)+ " ";
                    // The number is the 0-based paramY plus one, so supplies show as 1..8.
                    tmpStringa += Integer.toString(tmpEvento.paramY+1);
                }
                else if (tmpEvento.paramY==8)
                    tmpStringa += CombiTablet.getAppContext().getString(R.string.centr);
                else
                    tmpStringa += CombiTablet.getAppContext().getString(R.string.sys);
                // Assigned, not appended, so the default text is replaced in full by the power
                // anomaly text.
                stringaEvento = tmpStringa;
            }
            else if (tmpEvento.paramX==19)
            {
                // inizio o fine anomalia interruzione fusibile
                if (tmpEvento.paramY == 8)
                {
                    // paramX 19 uses the avfus1/riprfus1 pair when paramY is 8 and the
                    // avfusAux/riprfusAux pair for any other paramY; eventoAux 0 picks the first
                    // of each pair.
                    if (tmpEvento.eventoAux==0)
                        stringaEvento = CombiTablet.getAppContext().getString(R.string.avfus1);
                    else
                        stringaEvento = CombiTablet.getAppContext().getString(R.string.riprfus1);
                }
                else
                {
                    // Any paramY other than 8, including values above 8, takes this pair.
                    if (tmpEvento.eventoAux==0)
                        stringaEvento = CombiTablet.getAppContext().getString(R.string.avfusAux);
                    else
                        stringaEvento = CombiTablet.getAppContext().getString(R.string.riprfusAux);
                }
                // Only paramY 0..7 adds the supply label and a number; 8 and above add nothing
                // after the fuse text.
                if (tmpEvento.paramY<8)
                {
                    // Added straight after the fuse text, with no leading space.
                    stringaEvento += CombiTablet.getAppContext().getString(R.string.anomAlim) + " ";
                    // Numbered 1..8 from the 0-based paramY.
                    stringaEvento += Integer.toString(tmpEvento.paramY+1);
                }
            }
            else if (tmpEvento.paramX==20)
            {
                // inizio o fine anomalia interruzione fusibile uscite ulteriori
                if (tmpEvento.paramY == 8)
                {
                    // paramX 20 follows the paramX 19 scheme with the avfus2/riprfus2 pair for
                    // paramY 8.
                    if (tmpEvento.eventoAux==0)
                        stringaEvento = CombiTablet.getAppContext().getString(R.string.avfus2);
                    else
                        stringaEvento = CombiTablet.getAppContext().getString(R.string.riprfus2);
                }
                else
                {
                    // Every other paramY takes the avfusOut/riprfusOut pair, chosen by eventoAux
                    // in the same way.
                    if (tmpEvento.eventoAux==0)
                        stringaEvento = CombiTablet.getAppContext().getString(R.string.avfusOut);
                    else
                        stringaEvento = CombiTablet.getAppContext().getString(R.string.riprfusOut);
                }
                // As for paramX 19, only paramY 0..7 names a supply.
                if (tmpEvento.paramY<8)
                {
                    // A space is placed before the supply label in this branch.
                    stringaEvento += " " + CombiTablet.getAppContext().getString(R.string.anomAlim) + " ";
                    // paramY 3 shows supply 4.
                    stringaEvento += Integer.toString(tmpEvento.paramY+1);
                }
            }
            else if (tmpEvento.paramX==21)
            {
                // inizio o fine anomalia interruzione fusibile
                if (tmpEvento.eventoAux==0)
                    stringaEvento = CombiTablet.getAppContext().getString(R.string.avfus3);
                else
                    stringaEvento = CombiTablet.getAppContext().getString(R.string.riprfus3);
            }
            else if (tmpEvento.paramX>=22 && tmpEvento.paramX<=99)
            {
                // Allarmi rete e telefonici
                if (tmpEvento.paramX==22)
                    // Allarme assenza rete
                    stringaEvento = CombiTablet.getAppContext().getString(R.string.allAssRete);
                else if (tmpEvento.paramX==23)
                    // Allarme Ritorno Rete
                    stringaEvento = CombiTablet.getAppContext().getString(R.string.AllRitRete);
                else if (tmpEvento.paramX==24)
                    // Assenza rete telefonica fissa
                    stringaEvento = CombiTablet.getAppContext().getString(R.string.AssPSTN);
                else if (tmpEvento.paramX==25)
                    // Ritorno rete telefonica
                    stringaEvento = CombiTablet.getAppContext().getString(R.string.RitPSTN);
                else if (tmpEvento.paramX==26)
                    // Allarme assenza rete telefonica fissa
                    stringaEvento = CombiTablet.getAppContext().getString(R.string.AllAssPSTN);
                else if (tmpEvento.paramX==27)
                    // Segnalazione anomalia GSM
                    stringaEvento = CombiTablet.getAppContext().getString(R.string.anomGsm);
                else if (tmpEvento.paramX==28)
                    // Segnalazione anomalia GSM regolare
                    stringaEvento = CombiTablet.getAppContext().getString(R.string.anomGsmReg);
                else if (tmpEvento.paramX==29)
                    // Allarme Anomalia GSM
                    stringaEvento = CombiTablet.getAppContext().getString(R.string.allAnomGsm);
                else if (tmpEvento.paramX==30)
                {
                    // Allarme rapina
                    stringaEvento = CombiTablet.getAppContext().getString(R.string.allRap);
                    // paramY names the source: 0 adds nothing, 1..14 is a keypad shown with paramY
                    // as is, 15..46 is a remote, and any value above 46 adds nothing.
                    if (tmpEvento.paramY>0)
                    {
                        // Keypad numbers are not shifted here, unlike most other branches: paramY
                        // 5 shows keypad 5.
                        if (tmpEvento.paramY<=14)
                        {
                            // Da tastiera
                            stringaEvento += " " + CombiTablet.getAppContext().getString(R.string.daTast) + " ";
                            // String.valueOf gives the same digits as Integer.toString used
                            // elsewhere.
                            stringaEvento += String.valueOf(tmpEvento.paramY);
                        }
                        else if (tmpEvento.paramY<=46)
                        {
                            // Da radiocomando
                            stringaEvento += " " + CombiTablet.getAppContext().getString(R.string.daRadio) + " ";
                            // Remotes are numbered from 1 by taking away 14, and the label is read
                            // at that number minus one. For example paramY 20 shows remote 6 and
                            // reads LabelRadiocomandi[5], so the array must cover at least 32
                            // entries.
                            stringaEvento += String.valueOf((tmpEvento.paramY-
                                    14));
                            // Now the label
                            stringaEvento += " - " + datiprog.LabelRadiocomandi[tmpEvento.paramY-
                                    14-1];

                        }
                    }
                }
                else if (tmpEvento.paramX==31){
                    // Coercizione
                    stringaEvento = CombiTablet.getAppContext().getString(R.string.allCoerc);
                }else if (tmpEvento.paramX==32){
                    // Test periodico parametrizzabile
                    stringaEvento = CombiTablet.getAppContext().getString(R.string.testPeriodico);
                }else if (tmpEvento.paramX==33){
                    // Escluso modulo GSM
                    stringaEvento = CombiTablet.getAppContext().getString(R.string.escModGSM);
                }else if (tmpEvento.paramX==34){
                    // Entrato in programmazione tastiera
                    stringaEvento = CombiTablet.getAppContext().getString(R.string.prgTecLoc);
                }else if (tmpEvento.paramX==35){
                    // Modificati dati da PC
                    stringaEvento = CombiTablet.getAppContext().getString(R.string.modPrdPC);
                }else if (tmpEvento.paramX==36){
                    // Accesso telefonico
                    stringaEvento = CombiTablet.getAppContext().getString(R.string.accTelePSTN);
                }else if (tmpEvento.paramX==37){
                    // Accesso GSM
                    stringaEvento = CombiTablet.getAppContext().getString(R.string.accTeleGSM);
                }else if (tmpEvento.paramX==38){
                    // Fine programmazione da PC
                    stringaEvento = CombiTablet.getAppContext().getString(R.string.modOrPC);
                }else if (tmpEvento.paramX==39){
                    // Annullamento allarme coercizione
                    stringaEvento = CombiTablet.getAppContext().getString(R.string.annCoerc);
                }else if (tmpEvento.paramX==40){
                // Cancellazione archivio eventi
                stringaEvento = CombiTablet.getAppContext().getString(R.string.cancArchEv);
                }else if (tmpEvento.paramX==41){
                    // Modificati automaticamente dati di programmazione
                    stringaEvento = CombiTablet.getAppContext().getString(R.string.modOrAuto);
                }else if (tmpEvento.paramX==42){
                    // Anomalia Sim Scaduta
                    stringaEvento = CombiTablet.getAppContext().getString(R.string.anomSimScanduta);
                }else if (tmpEvento.paramX==43){
                    // trasmesso SMS di test
                    stringaEvento = CombiTablet.getAppContext().getString(R.string.trasmSmsTest);
                }else if (tmpEvento.paramX==44){
                    // SIM Credito inesistente
                    stringaEvento = CombiTablet.getAppContext().getString(R.string.simCreditoIns);
                }else if (tmpEvento.paramX==45){
                    // Incluso modulo GSM
                    stringaEvento = CombiTablet.getAppContext().getString(R.string.inclusoModGSM);
                }else if (tmpEvento.paramX==46){
                    // No prg per utilizzo altri dispositivi
                    stringaEvento = CombiTablet.getAppContext().getString(R.string.bloccoTastUse);
                }else if (tmpEvento.paramX==47){
                    // Uso dispositivi diversi
                    stringaEvento = CombiTablet.getAppContext().getString(R.string.useTastRipr);
                }else if (tmpEvento.paramX==48){
                    // Avviso: richiesta Manutenzione tecnico
                    stringaEvento = CombiTablet.getAppContext().getString(R.string.avvRichManuten);
                }else if (tmpEvento.paramX==49){
                    // Reset Hardware totale
                    stringaEvento = CombiTablet.getAppContext().getString(R.string.resetHWTot);
                }else if (tmpEvento.paramX==50){
                    // Reset Hardware (solo modulo master centrale)
                    stringaEvento = CombiTablet.getAppContext().getString(R.string.resetHWMaster);
                }else if (tmpEvento.paramX==51){
                    // Entrato in programmazione modulo lan
                    stringaEvento = CombiTablet.getAppContext().getString(R.string.prgTecModLan);
                }else if (tmpEvento.paramX==52){
                    // Modificati dati da modulo LAN
                    stringaEvento = CombiTablet.getAppContext().getString(R.string.modPrgModLan);
                }else if (tmpEvento.paramX==53){
                    // paramX 53 maps to a single fixed text with no parameters added.
                    stringaEvento = CombiTablet.getAppContext().getString(R.string.modOrModLan);
                }else if (tmpEvento.paramX==54){
                    // Uscita prg locale
                    stringaEvento = CombiTablet.getAppContext().getString(R.string.endPrgTecLoc);
                }else if (tmpEvento.paramX==55){
                    // Uscita prg modulo LAN
                    stringaEvento = CombiTablet.getAppContext().getString(R.string.endPrgModLan);
                }else if (tmpEvento.paramX==56){
                    // paramX 56 also maps to one fixed text; paramY and eventoAux are not read.
                    stringaEvento = CombiTablet.getAppContext().getString(R.string.ricConfAtt);
                }else if (tmpEvento.paramX==57){
                    // smsEco
                    stringaEvento = CombiTablet.getAppContext().getString(R.string.smsEco);
                }else if (tmpEvento.paramX==58){
                    // restartCentrale
                    stringaEvento = CombiTablet.getAppContext().getString(R.string.restartCentrale);
                }
                else if (tmpEvento.paramX==59){
                    // anomModEspVideo
                    stringaEvento = CombiTablet.getAppContext().getString(R.string.anomModEspVideo);
                }
                else
                    if (tmpEvento.paramX==60){
                        // The unbraced if on paramY>0 governs the whole chain that follows, since
                        // each else binds to the nearest if; so paramY 0 leaves only the attAllRap
                        // text, and the source decoding matches paramX 30.
                        stringaEvento = CombiTablet.getAppContext().getString(R.string.attAllRap);if (tmpEvento.paramY>0)
                        if (tmpEvento.paramY<=14)
                        {
                            // Da tastiera
                            stringaEvento += " " + CombiTablet.getAppContext().getString(R.string.daTast)+ " ";
                            // 1..14 is shown without a shift, as in the paramX 30 branch.
                            stringaEvento += String.valueOf(tmpEvento.paramY);
                        }
                        else if (tmpEvento.paramY<=46)
                        {
                            // Da radiocomando
                            stringaEvento += " " + CombiTablet.getAppContext().getString(R.string.daRadio)+ " ";
                            // paramY 15 shows remote 1, paramY 46 shows remote 32.
                            stringaEvento += String.valueOf((tmpEvento.paramY-
                                    14));
                            // The label index is paramY-15, one less than the shown remote number.
                            stringaEvento += " - " + datiprog.LabelRadiocomandi[tmpEvento.paramY-
                                    14-1];
                        }

                    }
                    else
                        if (tmpEvento.paramX==61){
                        // paramX 61 is a fixed text with no device number.
                        stringaEvento = CombiTablet.getAppContext().getString(R.string.allJamm);
                    }
                    else
                        if (tmpEvento.paramX==62){
                        // paramX 62 is the matching end text, also with no number.
                        stringaEvento = CombiTablet.getAppContext().getString(R.string.endAllJamm);
                    }
                    else
                        if (tmpEvento.paramX==63){
                        // Mancata segnalazione test periodico
                        stringaEvento = CombiTablet.getAppContext().getString(R.string.mancataSegTestPer);
                    }
                    else
                        if (tmpEvento.paramX==64){
                        // Connesso al cloud
                        stringaEvento = CombiTablet.getAppContext().getString(R.string.LogCloudConnesso);
                    }
                    else if (tmpEvento.paramX==65){
                        // Disconnesso dal cloud
                        stringaEvento = CombiTablet.getAppContext().getString(R.string.LogCloudDisconnesso);
                    }else if (tmpEvento.paramX==66){
                        // Gprs associato, notifica evento associazione rete
                        stringaEvento = CombiTablet.getAppContext().getString(R.string.LogGprsAss);
                    }else if (tmpEvento.paramX==67){
                    // Gprs registrato, notifica evento di registrazione presso l'operatore
                    stringaEvento = CombiTablet.getAppContext().getString(R.string.LogGprsReg);
                    }else if (tmpEvento.paramX==68){
                        // Riavvio del modulo gsm richiesto al gestore gprs per cambio ip
                        stringaEvento = CombiTablet.getAppContext().getString(R.string.LogGprsRiavv);
                    }else if (tmpEvento.paramX==69){
                        // Richiesta modifica ip da parte del gestore del servizio gprs
                        stringaEvento = CombiTablet.getAppContext().getString(R.string.LogGprsChange);
                    }
                    else
                    {
                        // Anomalia generica
                        stringaEvento = CombiTablet.getAppContext().getString(R.string.anomGenerica);
                    }
                }
            else
                if (tmpEvento.paramX==100){
                    // cambiata frequenza radio
                    stringaEvento = CombiTablet.getAppContext().getString(R.string.changeFreq) + " " +
                            Integer.toString(tmpEvento.eventoAux) + " "+ CombiTablet.getAppContext().getString(R.string.anomRadioModule) + " " + Integer.toString(tmpEvento.paramY+1);
                }
                else if (tmpEvento.paramX==101){
                    // paramX 101 uses eventoAux 0 for the start text and any other value for the
                    // end text.
                    if(tmpEvento.eventoAux == 0)
                        stringaEvento = CombiTablet.getAppContext().getString(R.string.startAcc) + " ";
                    else
                        stringaEvento = CombiTablet.getAppContext().getString(R.string.endAcc) + " ";
                    // The radio module label and the number paramY+1 follow, so paramY 0 shows
                    // module 1.
                    stringaEvento += CombiTablet.getAppContext().getString(R.string.anomRadioModule) + " " + Integer.toString(tmpEvento.paramY+1);
                }
                else if (tmpEvento.paramX>=102 && tmpEvento.paramX<=105)
                {
                    // paramX 102..105 are siren anomalies; each picks a bus text when paramY is
                    // below Max_sirene and a radio text otherwise, and then eventoAux 0 for start
                    // or any other value for end.
                    String tmpString="";
                    // Each sub-case fills tmpString only; the number is added after the chain.
                    if (tmpEvento.paramX==102)
                    {
                        // centrale in anomalia batteria
                        if (tmpEvento.paramY < datiprog.Max_sirene)
                        {
                            // Bus siren with paramX 102: anomBattSirBus at start,
                            // ripAnomBattSirBus at end.
                            if (tmpEvento.eventoAux==0)
                                tmpString = CombiTablet.getAppContext().getString(R.string.anomBattSirBus) + " ";
                            else
                                tmpString = CombiTablet.getAppContext().getString(R.string.ripAnomBattSirBus) + " ";
                        }
                        else
                        {

                            // Radio siren with paramX 102 uses the anomBattSirradio pair.
                            if (tmpEvento.eventoAux==0)
                                tmpString = CombiTablet.getAppContext().getString(R.string.anomBattSirradio) + " ";
                            else
                                tmpString = CombiTablet.getAppContext().getString(R.string.ripAnomBattSirradio) + " ";
                        }
                    }
                    else if (tmpEvento.paramX==103)
                    {
                        // centrale in anomalia antimanomissione sirena
                        if (tmpEvento.paramY < datiprog.Max_sirene)
                        {
                            // Bus siren with paramX 103 uses the anomApSirBus pair.
                            if (tmpEvento.eventoAux==0)
                                tmpString = CombiTablet.getAppContext().getString(R.string.anomApSirBus) + " ";
                            else
                                tmpString = CombiTablet.getAppContext().getString(R.string.ripAnomApSirBus) + " ";
                        }
                        else
                        {

                            // Radio siren with paramX 103 uses the anomPiezoSirRadio pair.
                            if (tmpEvento.eventoAux==0)
                                tmpString = CombiTablet.getAppContext().getString(R.string.anomPiezoSirRadio) + " ";
                            else
                                tmpString = CombiTablet.getAppContext().getString(R.string.ripAnomPiezoSirRadio) + " ";
                        }
                    }
                    else if (tmpEvento.paramX==104)
                    {
                        // centrale in anomalia mancanza alimentazione sirena
                        if (tmpEvento.paramY < datiprog.Max_sirene)
                        {
                            // Bus siren with paramX 104 uses the noBattSirBus pair.
                            if (tmpEvento.eventoAux==0)
                                tmpString = CombiTablet.getAppContext().getString(R.string.noBattSirBus) + " ";
                            else
                                tmpString = CombiTablet.getAppContext().getString(R.string.ripNoBattSirBus) + " ";
                        }
                        else
                        {

                            // Radio siren with paramX 104 uses the noSupervSirRadio pair.
                            if (tmpEvento.eventoAux==0)
                                tmpString = CombiTablet.getAppContext().getString(R.string.noSupervSirRadio) + " ";
                            else
                                tmpString = CombiTablet.getAppContext().getString(R.string.riprSuperSirRadio) + " ";
                        }
                    }
                    else
                    {
                        if (tmpEvento.paramY < datiprog.Max_sirene)
                        {
                            // Bus siren with paramX 105 uses the noRicSirBus pair.
                            if (tmpEvento.eventoAux==0)
                                tmpString = CombiTablet.getAppContext().getString(R.string.noRicSirBus) + " ";
                            else
                                tmpString = CombiTablet.getAppContext().getString(R.string.ripNoRicSirBus) + " ";
                        }
                        else
                        {

                            // Radio siren with paramX 105 uses the noRicSirRadio pair.
                            if (tmpEvento.eventoAux==0)
                                tmpString = CombiTablet.getAppContext().getString(R.string.noRicSirRadio) + " ";
                            else
                                tmpString = CombiTablet.getAppContext().getString(R.string.ripNoRicSirRadio) + " ";
                        }
                    }

                    // Numbering repeats the paramX 7 rule: bus sirens show paramY+1, and radio
                    // sirens restart at 1 after Max_sirene.
                    if (tmpEvento.paramX>=102 && tmpEvento.paramX<=105)
                    {
                        // With Max_sirene 4, paramY 2 shows bus siren 3, and paramY 4 shows radio
                        // siren 1.
                        if (tmpEvento.paramY < datiprog.Max_sirene)
                            stringaEvento = tmpString + Integer.toString(tmpEvento.paramY+1);
                        else
                            stringaEvento = tmpString + Integer.toString((tmpEvento.paramY+1)-datiprog.Max_sirene);
                    }
                    else
                        stringaEvento = tmpString + Integer.toString(tmpEvento.paramY+1);
                }
                else
                    if (tmpEvento.paramX==106){
                        // Mancato inserimento
                        if (tmpEvento.paramY==0)
                            stringaEvento = CombiTablet.getAppContext().getString(R.string.mancatoInsTot);
                        else if (tmpEvento.paramY<=datiprog.Max_Aree)
                        {
                            // paramX 106 splits paramY as families 1 and 2 split paramX: 0 is the
                            // whole installation, up to Max_Aree is an area, and higher values are
                            // systems counted past the areas.
                            stringaEvento = CombiTablet.getAppContext().getString(R.string.mancatoInsArea) + " " + DettagliAreaEvento((byte) tmpEvento.paramY);
                        }
                        else
                        {
                            // For example, with Max_Aree 8, paramY 9 passes system 1 to
                            // DettagliImpiantoEvento.
                            stringaEvento = CombiTablet.getAppContext().getString(R.string.mancatoInsImp) + " " + DettagliImpiantoEvento((byte) (tmpEvento.paramY - datiprog.Max_Aree));
                        }

                    }
                    else if (tmpEvento.paramX==107)
                    {
                        // Cleared first so the default text is not kept as a prefix.
                        stringaEvento = "";
                        // eventoAux 0 picks the spentoPrgOr text and any other value picks
                        // accesoPrgOR.
                        if (tmpEvento.eventoAux==0)
                            stringaEvento += CombiTablet.getAppContext().getString(R.string.spentoPrgOr) + " ";
                        else
                            stringaEvento += CombiTablet.getAppContext().getString(R.string.accesoPrgOR) + " ";
                        // The time program is shown as paramY+1 but its label is read at paramY,
                        // so paramY must be a valid index into LabelProgrammiOrario.
                        stringaEvento += Integer.toString(tmpEvento.paramY+1);
                        // The separator is added even when the label is blank, unlike the zone and
                        // key label steps, which check the length first.
                        stringaEvento += " - ";
                        // The label is appended as stored, with no trim.
                        stringaEvento += datiprog.LabelProgrammiOrario[tmpEvento.paramY];
                    }
                    else
                    {
                        // Anomalia generica
                        stringaEvento = CombiTablet.getAppContext().getString(R.string.anomGenerica);
                    }
        }
        else if (tmpEvento.evento==5)
        {
            // Family 5 passes paramX and paramY in turn to DettagliCodiceEventoEx and joins the
            // two results around the modBy text.
            stringaEvento = DettagliCodiceEventoEx((byte) tmpEvento.paramX) + " " + CombiTablet.getAppContext().getString(R.string.modBy) + " " + DettagliCodiceEventoEx((byte) tmpEvento.paramY);
        }
        else if (tmpEvento.evento==6)
        {
            // Allarmi da zona
            int identZona = ((tmpEvento.paramX & 0x0F) * 256); // isolo i 4 bit alti del numero di zona
            // The zone number joins the low four bits of paramX as the high part with paramY+1.
            // With paramX 0x23 and paramY 4 this gives 3*256+5 = 773, and the sub-type is 2.
            identZona += tmpEvento.paramY + 1;

            // The high four bits of paramX give the alarm sub-type, in the range 0..15.
            int tipoAll = (tmpEvento.paramX>>4) & 0x0F; // Per capire il tipo di allarme impacchettato devo fare uno shift a destra di 4 bit del parametro X

            // eventoAux 0 picks the start texts for sub-types 0..10; sub-types 11..15 assign
            // nothing, so the default text stays and the zone number is added to it with no space.
            if (tmpEvento.eventoAux==0)
            {
                // Sub-type 0 takes element 4 of the filtriVAllEvent string array, so that array
                // needs at least five entries.
                if (tipoAll==0)
                    stringaEvento = CombiTablet.getAppContext().getResources().getStringArray(R.array.filtriVAllEvent)[4] + " ";
                else if (tipoAll==1)
                    // Anomalia manomissione
                    stringaEvento = CombiTablet.getAppContext().getString(R.string.anomManZona) + " ";
                else if (tipoAll==2)
                    // Batteria bassa avviso
                    stringaEvento = CombiTablet.getAppContext().getString(R.string.battLowZona) + " ";
                else if (tipoAll==3)
                    stringaEvento = CombiTablet.getAppContext().getString(R.string.mancataSupZona) + " ";
                else if (tipoAll==4)
                    stringaEvento = CombiTablet.getAppContext().getString(R.string.apertaZona) + " ";
                else if (tipoAll==5)
                    stringaEvento = CombiTablet.getAppContext().getString(R.string.anomMaskZonaT) + " ";
                else if (tipoAll==6)
                    stringaEvento = CombiTablet.getAppContext().getString(R.string.anomMaskZona) + " ";
                else if (tipoAll==7)
                    stringaEvento = CombiTablet.getAppContext().getString(R.string.guastoZona) + " ";
                else if (tipoAll==8)
                    stringaEvento = CombiTablet.getAppContext().getString(R.string.forzZona) + " ";
                else if (tipoAll==9)
                    stringaEvento = CombiTablet.getAppContext().getString(R.string.autoEscZona) + " ";
                else if (tipoAll==10)
                    stringaEvento = CombiTablet.getAppContext().getString(R.string.segnSens) + " ";
            }
            else
            {
                // For any other eventoAux the end texts are used; 5 and 6 share one label, and
                // sub-types 8..15 assign nothing here.
                if (tipoAll==0)
                    // cessata qualsiasi anomalia di zona
                    stringaEvento = CombiTablet.getAppContext().getString(R.string.endAllZona) + " ";
                else if (tipoAll==1)
                    stringaEvento = CombiTablet.getAppContext().getString(R.string.endManomZona) + " ";
                else if (tipoAll==2)
                    // Batteria bassa  cessata allarme
                    stringaEvento = CombiTablet.getAppContext().getString(R.string.battRegZona) + " ";
                else if (tipoAll==3)
                    // supervisione allarme cessato
                    stringaEvento = CombiTablet.getAppContext().getString(R.string.supRegZona) + " ";
                else if (tipoAll==4)
                    stringaEvento = CombiTablet.getAppContext().getString(R.string.chiusaZona) + " ";
                else if (tipoAll==5 || tipoAll==6)
                    stringaEvento = CombiTablet.getAppContext().getString(R.string.endAccZona) + " ";
                else if (tipoAll==7)
                    stringaEvento = CombiTablet.getAppContext().getString(R.string.endGuastoZona) + " ";
            }
            // The zone number is added in every sub-case, including those that kept the default
            // text.
            stringaEvento += Integer.toString(identZona);

            // For sub-type 10 the low nibble of paramX is shown as a signal level out of 8 and
            // also forms the high part of the zone number; paramX 0xA5 with paramY 0 gives zone
            // 1281 and signal 5/8.
            if (tipoAll==10)
                stringaEvento += " - " + CombiTablet.getAppContext().getString(R.string.signal) + " " + (tmpEvento.paramX&0x0F) + "/8"; // Parametro segnale
            else
            {
                // ZonaHardware turns the logical zone number into a 1-based index for LabelZone; a
                // result of 0 or less skips the label.
                int ident = ZonaHardware(identZona);

                // Only a positive index is used, so LabelZone[ident-1] is not read with a negative
                // index.
                if (ident>0)
                {
                    // A label that is empty after trim adds neither the separator nor any text.
                    if (datiprog.LabelZone[ident-1].trim().length()>0)
                    {
                        // The separator is added only together with a non-blank label.
                        stringaEvento += " - ";
                        // The trimmed label is stored in the text, so padding in the label array
                        // does not show.
                        stringaEvento += datiprog.LabelZone[ident-1].trim();
                    }
                }
            }
        }
        else if (tmpEvento.evento==7)
        {
            // ins forzato
            if (tmpEvento.paramX==0)
                stringaEvento = CombiTablet.getAppContext().getString(R.string.insForzImpTot) + " ";
            else if (tmpEvento.paramX<=datiprog.Max_Aree)
                stringaEvento = CombiTablet.getAppContext().getString(R.string.insForzArea) + " " + DettagliAreaEvento((byte) tmpEvento.paramX) + " "; // Area coinvolta
            else
                stringaEvento = CombiTablet.getAppContext().getString(R.string.insForzImp) + " " + DettagliImpiantoEvento((byte) (tmpEvento.paramX - datiprog.Max_Aree)) + " "; // Impianto coinvolto
            // Family 7 repeats the three-way target split of family 1 with the forced-arm texts,
            // followed by the same arming-type suffix.
            stringaEvento += SetTipoInserimento(tmpEvento);
        }
        else if (tmpEvento.evento==8)
        {
            // Family 8 uses the same target split again with the insResta texts.
            if (tmpEvento.paramX==0)
                stringaEvento = CombiTablet.getAppContext().getString(R.string.insRestaImpTot) + " ";
            else if (tmpEvento.paramX<=datiprog.Max_Aree)
                stringaEvento = CombiTablet.getAppContext().getString(R.string.insRestaArea) + " " + DettagliAreaEvento((byte) tmpEvento.paramX) + " "; // Area coinvolta
            else
                stringaEvento = CombiTablet.getAppContext().getString(R.string.insRestaImp) + " " + DettagliImpiantoEvento((byte) (tmpEvento.paramX - datiprog.Max_Aree)) + " "; // Impianto coinvolto
            // The suffix is added after every target case of family 8.
            stringaEvento += SetTipoInserimento(tmpEvento);
        }
        else if (tmpEvento.evento==9)
        {
            // accessi e operazioni da menu
            if (tmpEvento.paramX==0)
                stringaEvento = CombiTablet.getAppContext().getString(R.string.accMenuLoc) + " ";
            else if (tmpEvento.paramX==1)
                stringaEvento = CombiTablet.getAppContext().getString(R.string.accEscLoc) + " ";
            else if (tmpEvento.paramX==2)
                stringaEvento = CombiTablet.getAppContext().getString(R.string.accRemPSTN) + " ";
            else if (tmpEvento.paramX==3)
                stringaEvento = CombiTablet.getAppContext().getString(R.string.accRemGSM) + " ";
            else if (tmpEvento.paramX==4)
                stringaEvento = CombiTablet.getAppContext().getString(R.string.progOrStr) + " ";
            else if (tmpEvento.paramX==5) {
                // The braces here do not change the flow; paramX 5 maps to a single text like the
                // other cases.
                stringaEvento = CombiTablet.getAppContext().getString(R.string.modDataSys) + " ";
            }
            else if (tmpEvento.paramX==6)
                stringaEvento = CombiTablet.getAppContext().getString(R.string.modOraSys) + " ";
            else if (tmpEvento.paramX==7)
                stringaEvento = CombiTablet.getAppContext().getString(R.string.blocAllCoerc) + " ";
            else if (tmpEvento.paramX==8)
                stringaEvento = CombiTablet.getAppContext().getString(R.string.blocAllCoerc) + " ";
            else if (tmpEvento.paramX==9)
                stringaEvento = CombiTablet.getAppContext().getString(R.string.annAllRap) + " ";
            else if (tmpEvento.paramX==10)
                stringaEvento = CombiTablet.getAppContext().getString(R.string.blocAllRap) + " ";
            else if (tmpEvento.paramX==11)
                stringaEvento = CombiTablet.getAppContext().getString(R.string.accByLanMod) + " ";
            else
                stringaEvento = CombiTablet.getAppContext().getString(R.string.enter) + " ";

            // With eventoAux 1 the LAN module text goes before the code details, and the source
            // step below can add the same text again at the end.
            if (tmpEvento.eventoAux==1)
                // Evento generato tramite modulo LAN
                stringaEvento += CombiTablet.getAppContext().getString(R.string.byLanMod) + " ";

            // paramX 8 names a key instead of passing paramY to DettagliCodiceEventoEx.
            if (tmpEvento.paramX != 8)
                stringaEvento += DettagliCodiceEventoEx((byte)tmpEvento.paramY);
            else {
                // The key label text is followed by a space, so the number added next stays apart
                // from it.
                stringaEvento += CombiTablet.getAppContext().getString(R.string.lblChiave) + " ";
                // The key is shown with paramY as stored, with no shift.
                stringaEvento += Integer.toString(tmpEvento.paramY);
                // The key label is read at paramY-1, so paramY must be at least 1 and within
                // LabelChiavi.
                if (datiprog.LabelChiavi[tmpEvento.paramY-1].trim().length()>0)
                {
                    // The separator comes only with a non-blank key label.
                    stringaEvento += " - ";
                    // The trimmed key label is added after the separator.
                    stringaEvento += datiprog.LabelChiavi[tmpEvento.paramY-1].trim();
                }
            }

            // The source suffix is skipped for paramX 2, 3 and 11; for the rest, eventoAux 0 adds
            // the keypad text, 1 the LAN text, 2 the cloud text, and any other value adds nothing.
            if((tmpEvento.paramX != 2) && (tmpEvento.paramX != 3) && (tmpEvento.paramX != 11)) {
                // The leading space is part of each suffix, so the code details above need no
                // trailing space.
                if (tmpEvento.eventoAux == 0)
                    stringaEvento += " " + CombiTablet.getAppContext().getString(R.string.daTast) ;
                else if (tmpEvento.eventoAux == 1)
                    stringaEvento += " " + CombiTablet.getAppContext().getString(R.string.byLanMod) ;
                else if (tmpEvento.eventoAux == 2)
                    stringaEvento += " " + CombiTablet.getAppContext().getString(R.string.tipoInsdoCloud);
            }
        }
        else if (tmpEvento.evento==10 || tmpEvento.evento==11)
        {
            // Families 10 and 11 share the zone decoding and differ only in the leading exclude or
            // include text.
            int identZona;
            // Bit 0 of eventoAux is the high bit of the zone number, so zones run from 1 to 512.
            identZona= ((tmpEvento.eventoAux) & 0x01) * 256;
            // With eventoAux 5 and paramX 3 this gives 256+4 = 260.
            identZona+= tmpEvento.paramX + 1;
            // The two upper bits of eventoAux are the arming source, 0..3; eventoAux 5 gives 2.
            int valoreinser = tmpEvento.eventoAux>>1;

            // Family 10 uses escZon and family 11 uses incZon, each followed by the zone number.
            if (tmpEvento.evento==10)
                stringaEvento = CombiTablet.getAppContext().getString(R.string.escZon) + " " + Integer.toString(identZona);
            else
                stringaEvento = CombiTablet.getAppContext().getString(R.string.incZon) + " " + Integer.toString(identZona);

            // identificativo hardware della zona
            int ident = ZonaHardware(identZona);
            // Same label lookup as family 6: only a positive index from ZonaHardware reads
            // LabelZone.
            if (ident>0)
            {
                // A blank label adds no separator or text.
                if (datiprog.LabelZone[ident-1].trim().length()>0)
                {
                    // The separator goes in only with a non-blank label.
                    stringaEvento += " - ";
                    // The trimmed zone label comes after the separator.
                    stringaEvento += datiprog.LabelZone[ident-1].trim();
                }
            }

            // valoreinser 0..2 adds the code details when paramY is positive, or the
            // telemanagement text when paramY is 0; valoreinser 3 adds neither. After that, 0 adds
            // the quick keypad text, 1 the remote text, 2 nothing, and 3 the scenario text.
            if (valoreinser<3)
            {
                // paramY 0 is never passed to DettagliCodiceEvento in this family.
                if (tmpEvento.paramY>0)
                    stringaEvento += DettagliCodiceEvento((byte)tmpEvento.paramY);
                else
                    stringaEvento += " " + CombiTablet.getAppContext().getString(R.string.codiceTelegestione) + " ";
            }

            // con valoreinser 2 non si aggiunge il tipo di inserimento
            if (valoreinser==0)
                stringaEvento += " " + CombiTablet.getAppContext().getString(R.string.tipoInsRapidoTast);
            else if (valoreinser==1)
                stringaEvento += " " + CombiTablet.getAppContext().getString(R.string.tipoInsdoRem);
            else if (valoreinser!=2)
                stringaEvento += " " + CombiTablet.getAppContext().getString(R.string.tipoInsdoScenario) + " ";
        }
        else if (tmpEvento.evento==12)
        {
            // Memorie telefoniche
            int chiamata = tmpEvento.paramX+1;

            // per TipoCentrale 0x20 la numerazione delle chiamate fonia e SMS parte da zero
            int memoria = chiamata;
            // Only the low eight bits of TipoCentrale are compared, so a signed byte value gives
            // the same result as an unsigned one.
            if ((datiprog.TipoCentrale & 0xFF)==0x20)
                memoria--;

            // Voice and SMS events show memoria, while data, callback, guard and IP events show
            // chiamata. With TipoCentrale 0x20 and paramX 0, memoria is 0 and chiamata is 1.
            if (tmpEvento.paramY<=3)
            {
                // paramY 0..3 is a voice call; 0 adds no outcome, and 1, 2 and 3 add their outcome
                // text.
                stringaEvento = CombiTablet.getAppContext().getString(R.string.chFonMemTel) + " "; // inizio...
                // The memory number is followed straight by the outcome text, with no space
                // between.
                stringaEvento += Integer.toString(memoria);
                // The outcome text is chosen by paramY alone; paramX is used only for the number.
                if (tmpEvento.paramY==1)
                    stringaEvento += CombiTablet.getAppContext().getString(R.string.ricConf);
                else if (tmpEvento.paramY==2)
                    stringaEvento += CombiTablet.getAppContext().getString(R.string.bloccoRem);
                else if (tmpEvento.paramY==3)
                    stringaEvento += CombiTablet.getAppContext().getString(R.string.numBusy);
            }
            else if (tmpEvento.paramY==4)
            {
                // paramY 4 is an SMS send and adds no outcome.
                stringaEvento = CombiTablet.getAppContext().getString(R.string.sendSMSmemTel) + " "; // inizio...
                // The SMS case uses memoria, so it also follows the 0x20 numbering rule.
                stringaEvento += Integer.toString(memoria);
            }
            else if (tmpEvento.paramY>=5 && tmpEvento.paramY<=8)
            {
                // paramY 5..8 is a data call; 5 adds no outcome, while 6, 7 and 8 add partial,
                // complete or busy.
                stringaEvento = CombiTablet.getAppContext().getString(R.string.callDatiMemTel) + " "; // inizio...
                // Data calls show chiamata, which is always paramX+1 whatever the TipoCentrale
                // value.
                stringaEvento += Integer.toString(chiamata);
                // Busy (8) reuses the numBusy text of the voice case.
                if (tmpEvento.paramY==6)
                    stringaEvento += CombiTablet.getAppContext().getString(R.string.trasmParz);
                else if (tmpEvento.paramY==7)
                    stringaEvento += CombiTablet.getAppContext().getString(R.string.trasmComplete);
                else if (tmpEvento.paramY==8)
                    stringaEvento += CombiTablet.getAppContext().getString(R.string.numBusy);
            }
            else if (tmpEvento.paramY==9)
            {
                // paramY 9 is a callback and shows only the number.
                stringaEvento = CombiTablet.getAppContext().getString(R.string.callCallbackMemTel) + " "; // inizio...
                // Numbered from paramX+1 like the other non-voice cases.
                stringaEvento += Integer.toString(chiamata);
            }
            else if (tmpEvento.paramY==10)
            {
                // paramY 10 is a guard call and shows only the number.
                stringaEvento = CombiTablet.getAppContext().getString(R.string.allGuardMemTel) + " "; // inizio...
                // Same numbering as the callback case.
                stringaEvento += Integer.toString(chiamata);
            }
            else if (tmpEvento.paramY==11)
            {
                // paramY 11 is an IP data connection and shows only the number.
                stringaEvento = CombiTablet.getAppContext().getString(R.string.connDatiIp) + " "; // inizio...
                // Uses paramX+1, so paramX 0 shows 1.
                stringaEvento += Integer.toString(chiamata);
            }
            else
            {
                // Every paramY from 12 up lands here; 12 adds partial, 13 adds complete, and
                // 14..255 add no outcome.
                stringaEvento = CombiTablet.getAppContext().getString(R.string.endConnDatiIp) + " "; // fine connessione dati
                // The number is paramX+1, as for the other data cases.
                stringaEvento += Integer.toString(chiamata);
                // The outcome text follows the number with no space, as in the other cases of this
                // family.
                if (tmpEvento.paramY==12)
                    stringaEvento += CombiTablet.getAppContext().getString(R.string.trasmParz);
                else if (tmpEvento.paramY==13)
                    stringaEvento += CombiTablet.getAppContext().getString(R.string.trasmComplete);
            }
        }
        else if ((tmpEvento.evento==13))
        {
            // scenari e richieste di inserimento/disinserimento
            if (tmpEvento.paramX==0)
                stringaEvento = CombiTablet.getAppContext().getString(R.string.blocAll) + " ";
            else if (tmpEvento.paramX==253)
                stringaEvento = CombiTablet.getAppContext().getString(R.string.allGuardYes) + " ";
            else if (tmpEvento.paramX==254)
                stringaEvento = CombiTablet.getAppContext().getString(R.string.richIns) + " ";
            else if (tmpEvento.paramX==255)
                stringaEvento = CombiTablet.getAppContext().getString(R.string.richDis) + " ";
            else
            {
                // paramX 1..252 starts a scenario; 0 and 253..255 are the special texts above.
                stringaEvento = CombiTablet.getAppContext().getString(R.string.attSce) + " ";
                // The scenario number is paramX as stored, with no shift, followed by a space.
                stringaEvento += Integer.toString(tmpEvento.paramX) + " ";
                // The label is read at paramX-1, so scenario 1 uses LabelScenari[0], and the array
                // must cover at least 252 entries.
                if (datiprog.LabelScenari[tmpEvento.paramX-1].trim().length()>0)
                {
                    // The separator goes in only with a non-blank label.
                    stringaEvento += "- ";
                    // The trimmed label ends with a space, so the arming-type suffix stays
                    // separate.
                    stringaEvento += datiprog.LabelScenari[tmpEvento.paramX-1].trim() + " ";
                }
            }
            // Every case of family 13, the special codes included, ends with the arming-type
            // suffix.
            stringaEvento += SetTipoInserimento(tmpEvento);
        }
        else if (tmpEvento.evento==14 || tmpEvento.evento==15)
        {
            // The output number is paramX+1. Numbers above Max_Uscite are actuator outputs counted
            // again from 1, and their parity sets one of the two flags. With Max_Uscite 16 and
            // paramX 17, uscita is 18, becomes 2, and is even.
            int uscita = tmpEvento.paramX+1;

            // Set for odd actuator numbers; it is only used to tell a plain output from an
            // actuator output.
            boolean uscitaAtt = false;
            // Set for even actuator numbers; both flags lead to the same actuator texts below.
            boolean uscitaCentraleAtt = false;
            // Outputs up to and including Max_Uscite stay plain command outputs with their number
            // unchanged.
            if (uscita>datiprog.Max_Uscite)
            {
                // After this step uscita is the renumbered actuator number and is also used as the
                // label index.
                uscita -= datiprog.Max_Uscite;
                // Parity decides which flag is set; either one moves the text to the actuator
                // branch.
                if (uscita%2==0)
                    uscitaCentraleAtt = true;
                else
                    uscitaAtt = true;
            }

            // Neither flag set means a plain output: family 14 uses attCom and family 15 uses
            // disattCom.
            if (!uscitaAtt && !uscitaCentraleAtt)
            {
                // Family 14 activates and family 15 deactivates; this choice is the only
                // difference between them.
                if (tmpEvento.evento==14)
                    stringaEvento = CombiTablet.getAppContext().getString(R.string.attCom) + " ";
                else
                    stringaEvento = CombiTablet.getAppContext().getString(R.string.disattCom) + " ";
                // The shown number is 1-based.
                stringaEvento += Integer.toString(uscita);
                // LabelComandi is read at uscita-1, so output 1 uses index 0.
                if (datiprog.LabelComandi[uscita-1].trim().length()>0)
                {
                    // The separator goes in only with a non-blank label.
                    stringaEvento += " - ";
                    // The trimmed label follows the separator.
                    stringaEvento += datiprog.LabelComandi[uscita-1].trim();
                }
            }
            else
            {
                // The actuator texts are chosen by family the same way, using attComAtt and
                // disattComAtt.
                if (tmpEvento.evento==14)
                    stringaEvento = CombiTablet.getAppContext().getString(R.string.attComAtt) + " ";
                else
                    stringaEvento = CombiTablet.getAppContext().getString(R.string.disattComAtt) + " ";
                // The renumbered actuator number is shown, not the raw paramX+1.
                stringaEvento += Integer.toString(uscita);
                // LabelComandiAttuatori is read at the renumbered number minus one; with the 18 to
                // 2 example it reads index 1.
                if (datiprog.LabelComandiAttuatori[uscita-1].trim().length()>0)
                {
                    // The separator goes in only with a non-blank actuator label.
                    stringaEvento += " - ";
                    // The trimmed actuator label follows the separator.
                    stringaEvento += datiprog.LabelComandiAttuatori[uscita-1].trim();
                }
            }

            // eventoAux names who gave the command: 0 a key, 1 a remote, 2 a phone memory, 3 the
            // LAN module, 4 automatic or local keypad, 5 remote access, 6 scenario or cloud, and
            // any higher value SMS.
            if (tmpEvento.eventoAux==0)
            {
                // The key text is wrapped in spaces so the number that follows stands apart.
                stringaEvento += " " + CombiTablet.getAppContext().getString(R.string.daChiave) + " ";
                // The key is shown as paramY+1, but its label below is read at paramY, so both
                // refer to the same key.
                stringaEvento += Integer.toString(tmpEvento.paramY+1);
                // label della chiave
                if (datiprog.LabelChiavi[tmpEvento.paramY].trim().length()>0)
                {
                    // The separator goes in only with a non-blank key label.
                    stringaEvento += " - ";
                    // The trimmed key label follows the separator.
                    stringaEvento += datiprog.LabelChiavi[tmpEvento.paramY].trim();
                }
            }
            else if (tmpEvento.eventoAux==1)
            {
                // Remote source, with the same numbering as the key case.
                stringaEvento += " " + CombiTablet.getAppContext().getString(R.string.daRadio) + " ";
                // paramY 0 shows remote 1.
                stringaEvento += Integer.toString(tmpEvento.paramY+1);
                // LabelRadiocomandi is read at the 0-based paramY here, unlike family 4, which
                // shifts by 14.
                if (datiprog.LabelRadiocomandi[tmpEvento.paramY].trim().length()>0)
                {
                    // The separator goes in only with a non-blank remote label.
                    stringaEvento += " - ";
                    // The trimmed remote label follows the separator.
                    stringaEvento += datiprog.LabelRadiocomandi[tmpEvento.paramY].trim();
                }
            }
            else if (tmpEvento.eventoAux==2)
            {
                // Phone memory source; only the 1-based number is shown.
                stringaEvento += " " + CombiTablet.getAppContext().getString(R.string.clipMemTel) + " ";
                // paramY 0 shows memory 1.
                stringaEvento += Integer.toString(tmpEvento.paramY+1);
            }
            else if (tmpEvento.eventoAux==3)
            {
                // The code details come first and the LAN module text follows them.
                stringaEvento += DettagliCodiceEvento((byte) tmpEvento.paramY);
                // A leading space keeps the LAN text apart from the code details.
                stringaEvento += " " + CombiTablet.getAppContext().getString(R.string.byLanMod);
            }
            else if (tmpEvento.eventoAux==4)
            {
                // paramY 0 means automatic and adds only that text; any other paramY is a local
                // keypad code.
                if (tmpEvento.paramY == 0)
                {
                    // No code details are added in the automatic case.
                    stringaEvento += " " + CombiTablet.getAppContext().getString(R.string.tipoInsAuto);
                }
                else
                {
                    // A non-zero paramY is passed as the code to DettagliCodiceEvento.
                    stringaEvento += DettagliCodiceEvento((byte) tmpEvento.paramY);
                    // The local keypad text follows the code details.
                    stringaEvento += " " + CombiTablet.getAppContext().getString(R.string.tipoInsdoTastLoc);
                }
            }
            else if (tmpEvento.eventoAux==5)
            {
                // eventoAux 5 adds the code details followed by the remote access text.
                stringaEvento += DettagliCodiceEvento((byte) tmpEvento.paramY);
                // A leading space keeps the remote access text apart from the code details.
                stringaEvento += " " + CombiTablet.getAppContext().getString(R.string.tipoInsdoRem);
            }
            else if (tmpEvento.eventoAux==6)
            {
                // Both cases pass paramY to DettagliCodiceEvento; only the suffix depends on it,
                // scenario for 0 and cloud for any other value.
                if (tmpEvento.paramY == 0)
                {
                    // Here paramY is 0, so the helper gets a code of 0.
                    stringaEvento += DettagliCodiceEvento((byte) tmpEvento.paramY);
                    // The scenario text goes after the code details.
                    stringaEvento += " " + CombiTablet.getAppContext().getString(R.string.tipoInsdoScenario);
                }
                else
                {
                    // A non-zero paramY leads to the cloud suffix.
                    stringaEvento += DettagliCodiceEvento((byte) tmpEvento.paramY);
                    // The cloud text goes after the code details.
                    stringaEvento += " " + CombiTablet.getAppContext().getString(R.string.tipoInsdoCloud);
                }
            }
            else
            {
                // eventoAux 7, the only value left, gets the code details and the SMS suffix.
                stringaEvento += DettagliCodiceEvento((byte) tmpEvento.paramY);
                // A leading space keeps the SMS text apart from the code details.
                stringaEvento += " " + CombiTablet.getAppContext().getString(R.string.tipoInsdoSMS);
            }
        }

        // The string comes back as built, with any trailing space from the chosen branch still in
        // place.
        return stringaEvento;
    }

	/*
	 * Turns one raw record from the device's event archive into a localized, readable sentence.
	 * ConversioneEventoMultivox unpacks the event type and two parameter bytes into an EventoArchivio.
	 * It then picks a phrase from the app's string resources by type and parameters, and appends names
	 * from the shared datiprog label tables or from the DettagliCodiceEvento helpers. A final pass
	 * swaps the lblZona and Centr texts in the finished sentence for lblIngresso and lblCombinatore.
	 * Callers must assign datiprog before converting records that print zone, command or time-program
	 * labels.
	 */

	/*
	 * How the methods below use the fields declared at the top of the class.
	 * datiprog:
	 * Source of the label arrays for zones, commands and time programs. It starts null, so any
	 * record that reaches a label lookup throws NullPointerException until a caller assigns it.
	 */

	 // Converte un record dell'archivio eventi (byte 5 = evento, 6 = paramX, 7 = paramY) in testo leggibile
	 public String ConversioneEventoMultivox(byte[] BufRetLog)
	    {
	    	// Any type or parameter combination not matched below keeps this unknown-event text.
	    	// The buffer must hold at least 8 bytes, or the reads below throw
	    	// ArrayIndexOutOfBoundsException.
	    	String ss= CombiTablet.getAppContext().getString(R.string.evSconosciuto);
	    	EventoArchivio Evento= new EventoArchivio();

	    	// The high four bits of byte 5 are dropped, so 0x34 and 0x04 both decode as type 4.
	    	Evento.evento=BufRetLog[5]&0x0F;
	    	// Masking with 0xFF undoes sign extension: a stored byte 0xC8 reads as 200, not -56.
	    	Evento.paramX=BufRetLog[6]&0xFF;
	    	Evento.paramY=BufRetLog[7]&0xFF;
	    	
	    	
	    	// Only types 4, 5, 6, 9, 11, 14 and 15 are decoded; every other type keeps the default
	    	// text.
	    	switch (Evento.evento)
	    	{
	    	// For anomaly events paramX alone selects the message, and paramY is read only for 27
	    	// to 30. A paramX of 0 or above 36 leaves the default.
	    	case 4: //EvtAnomalia:
	    	{   
	    		if (Evento.paramX == 1) //paramX=1-->None GSM
	    		{
	    			ss=CombiTablet.getAppContext().getString(R.string.anomGsm);
	    		}else if (Evento.paramX == 2) //AnomG sm REGISTRAZIONE
	    		{
	    			ss=CombiTablet.getAppContext().getString(R.string.anomGsmReg);
	    		}else if (Evento.paramX == 3) //AnomGsm
	    		{
	    			ss=CombiTablet.getAppContext().getString(R.string.allAnomGsm);
	    		}else if (Evento.paramX == 4)//All anomRap.
	    		{
	    			ss=CombiTablet.getAppContext().getString(R.string.allRap);
	    		}else if (Evento.paramX == 5) //Blocco digit
	    		{
	    			// Codes 5 to 7 share the blocAll prefix and differ only in the source phrase
	    			// that follows it.
	    			ss=CombiTablet.getAppContext().getString(R.string.blocAll)+" "+CombiTablet.getAppContext().getString(R.string.daTast);
	    		}else if (Evento.paramX == 6) //Blocco insd zona
	    		{
	    			ss=CombiTablet.getAppContext().getString(R.string.blocAll)+" "+CombiTablet.getAppContext().getString(R.string.tipoInsdoZona);
	    		}else if (Evento.paramX == 7) //Blocco insd remoto
	    		{
	    			
	    			ss=CombiTablet.getAppContext().getString(R.string.blocAll)+" "+CombiTablet.getAppContext().getString(R.string.tipoInsdoCloud);
	    		}else if(Evento.paramX == 8)//prg Tele
	    		{
	    			ss=CombiTablet.getAppContext().getString(R.string.prgTecLoc);
	    		}else if(Evento.paramX == 9)//Mod ora ed other code by master
	    		{
	    			// Codes 9 to 12 are assembled from separate resources: the action, the
	    			// codiceCode word, then lblMaster or codiceTecnico.
	    			ss=CombiTablet.getAppContext().getString(R.string.modOraSys)+" "+CombiTablet.getAppContext().getString(R.string.codiceCode)+" "+CombiTablet.getAppContext().getString(R.string.lblMaster);
	    		}else if(Evento.paramX == 10)//Mod ora ed other code by tecnico
	    		{
	    			ss=CombiTablet.getAppContext().getString(R.string.modOraSys)+" "+CombiTablet.getAppContext().getString(R.string.codiceCode)+" "+CombiTablet.getAppContext().getString(R.string.codiceTecnico);
	    		}else if(Evento.paramX == 11)//canc storico by master
	    		{
	    			ss=CombiTablet.getAppContext().getString(R.string.cancArchEv)+" "+CombiTablet.getAppContext().getString(R.string.codiceCode)+" "+CombiTablet.getAppContext().getString(R.string.lblMaster);
	    		}else if(Evento.paramX == 12)//canc storico by tecnico
	    		{
	    			ss=CombiTablet.getAppContext().getString(R.string.cancArchEv)+" "+CombiTablet.getAppContext().getString(R.string.codiceCode)+" "+CombiTablet.getAppContext().getString(R.string.codiceTecnico);
	    		}
	    		else if (Evento.paramX == 13) //Mod.Oraio AUTOMATICO
	    		{
	    			ss=CombiTablet.getAppContext().getString(R.string.modOrAuto);
	    		}
	    		else if (Evento.paramX == 14) //Fin.Cred.climite+scandenza
	    		{
	    			ss=CombiTablet.getAppContext().getString(R.string.anomSimScanduta);
	    		}
	    		else if (Evento.paramX == 15) //trasm sms ev.test periodic abilitata
	    		{
	    			ss=CombiTablet.getAppContext().getString(R.string.trasmSmsTest);
	    		}
	    		else if (Evento.paramX == 16) //SIM is in Subscription Bloccata
	    		{
	    			ss=CombiTablet.getAppContext().getString(R.string.simCreditoIns);
	    		}
	    		else if (Evento.paramX == 17) //Tutte SOS+Panic
	    		{
	    			ss=CombiTablet.getAppContext().getString(R.string.allSos);
	    		}
	    		else if (Evento.paramX == 18) //Restart centrale
	    		{
	    			ss=CombiTablet.getAppContext().getString(R.string.restartCentrale);
	    		}
	    		else if (Evento.paramX == 19) //Reset totale
	    		{
	    			ss=CombiTablet.getAppContext().getString(R.string.resetTot);
	    		}
	    		else if (Evento.paramX == 20) //Reset codici
	    		{
	    			ss=CombiTablet.getAppContext().getString(R.string.resetCode);
	    		}
	    		
	    		//evento x app
	    		else if (Evento.paramX == 21) //cloud connesso
	    		{
	    			ss=CombiTablet.getAppContext().getString(R.string.LogCloudConnesso);
	    		}
	    		else if (Evento.paramX == 22) //cloud disconnesso
	    		{
	    			ss=CombiTablet.getAppContext().getString(R.string.LogCloudDisconnesso);
	    		}
	    		else if (Evento.paramX == 23) //gprs associato
	    		{
	    			ss=CombiTablet.getAppContext().getString(R.string.LogGprsAss);
	    		}
	    		else if (Evento.paramX == 24) //gprs registrato
	    		{
	    			ss=CombiTablet.getAppContext().getString(R.string.LogGprsReg);
	    		}
	    		else if (Evento.paramX == 25) //gprs riavviato
	    		{
	    			ss=CombiTablet.getAppContext().getString(R.string.LogGprsRiavv);
	    		}
	    		else if (Evento.paramX == 26) //gprs cambiato apn
	    		{
	    			ss=CombiTablet.getAppContext().getString(R.string.LogGprsChange);
	    		}
	    		else if(Evento.paramX == 27)//mod data da cloud
	    		{
	    			ss=CombiTablet.getAppContext().getString(R.string.modDataSys)+" "+CombiTablet.getAppContext().getString(R.string.tipoInsdoCloud)+" "+CombiTablet.getAppContext().getString(R.string.codiceCode)+" ";
	    			// paramY is cast back to a byte before the lookup, which restores the raw
	    			// value: 200 becomes (byte)-56, whose bit pattern is again 0xC8.
	    			ss=ss+DettagliCodiceEventoEx((byte)Evento.paramY);
	    		}
	    		else if(Evento.paramX == 28) //mod ora da cloud
	    		{
	    			ss=CombiTablet.getAppContext().getString(R.string.modOraSys)+" "+CombiTablet.getAppContext().getString(R.string.tipoInsdoCloud)+" "+CombiTablet.getAppContext().getString(R.string.codiceCode)+" ";
	    			ss=ss+DettagliCodiceEventoEx((byte)Evento.paramY);
	    		}
	    		else if(Evento.paramX == 29) //prgor spento
	    		{
	    			ss=CombiTablet.getAppContext().getString(R.string.spentoPrgOr)+" ";
	    			// The program index is stored zero-based and shown one-based, so a paramY of 0
	    			// prints as 1.
	    			ss=ss+Integer.toString((Evento.paramY+1));
	    			// paramY indexes LabelProgrammiOrario directly, so the array needs an entry at
	    			// that index. Unlike zone names, this label is appended even when it is blank.
	    			ss=ss+" - "+datiprog.LabelProgrammiOrario[Evento.paramY];
	    		}
	    		else if(Evento.paramX == 30) //prgor acceso
	    		{
	    			ss=CombiTablet.getAppContext().getString(R.string.accesoPrgOR)+" ";
	    			ss=ss+Integer.toString((Evento.paramY+1));
	    			ss=ss+" - "+datiprog.LabelProgrammiOrario[Evento.paramY];
	    		}
	    		else if(Evento.paramX == 31) //mod clientePC
	    		{
	    			ss=CombiTablet.getAppContext().getString(R.string.modPrdPC);
	    		}
	    		else if(Evento.paramX == 32)//prg modulo lan
	    		{
	    			ss=CombiTablet.getAppContext().getString(R.string.modPrgModLan);
	    		}
	    		else if(Evento.paramX == 33) //mod Oraio anche clientePC
	    		{
	    			ss=CombiTablet.getAppContext().getString(R.string.modOrPC);
	    		}
	    		else if(Evento.paramX == 34)//mod orario da modulo lan
	    		{
	    			ss=CombiTablet.getAppContext().getString(R.string.modOrModLan);
	    		}
	    		else if(Evento.paramX == 35)//test periodico effettuato
	    		{
	    			ss=CombiTablet.getAppContext().getString(R.string.testPeriodico);
	    		}
	    		else if(Evento.paramX == 36)//mancata segnalazione dei test periodici
	    		{
	    			ss=CombiTablet.getAppContext().getString(R.string.mancataSegTestPer);
	    		}
	    	}
	    	break;

	    	
	    	case 5: //EvtModifica:
	    	{
	    		// Both bytes are codes, rendered through DettagliCodiceEventoEx as the changed
	    		// item, the modBy text, then the acting code.
	    		ss=DettagliCodiceEventoEx((byte)Evento.paramX)+" "+CombiTablet.getAppContext().getString(R.string.modBy)+" ";
	    		ss=ss+DettagliCodiceEventoEx((byte)Evento.paramY);
	    	}
	    	break;

	    	// For paramX 1 and 2, paramY is the zero-based zone index; paramX 3 marks an alarm.
	    	case 6://EvtApertuta:
	    	{
	    		if(Evento.paramX==1)
	    		{  
	    			ss=CombiTablet.getAppContext().getString(R.string.apertaZona)+" ";
	    			ss=ss+Integer.toString((Evento.paramY+1));
	    	   		// The zone name is appended only when it is non-blank after trimming, so an
	    	   		// unnamed zone at index 2 yields just the phrase and "3".
	    	   		if(datiprog.LabelZone[Evento.paramY].trim().length()>0)
	    			ss=ss+" - "+datiprog.LabelZone[Evento.paramY].trim();
	    		}
	    		else if(Evento.paramX==2)
	    		{
	    			
	    			ss=CombiTablet.getAppContext().getString(R.string.chiusaZona)+" ";
	    			ss=ss+Integer.toString((Evento.paramY+1));
	    	   		if(datiprog.LabelZone[Evento.paramY].trim().length()>0)
	    			ss=ss+" - "+datiprog.LabelZone[Evento.paramY].trim();
	    		}
	    		else if(Evento.paramX==3) //allarme
	    		{
	    			
	    			// paramY 0..5 are zones 1..6 and use the same label rule. Values 6..9 are
	    			// fixed system alarms, and any paramY above 9 leaves the default text.
	    			if(Evento.paramY<=5)//allarme zona 1...6
	    			{
	    				
	    				ss=CombiTablet.getAppContext().getString(R.string.allZona)+" ";
	    				ss=ss+Integer.toString((Evento.paramY+1));
	    	    		if(datiprog.LabelZone[Evento.paramY].trim().length()>0)
	    	    		ss=ss+" - "+datiprog.LabelZone[Evento.paramY].trim();
	    			}
	    			else if(Evento.paramY==6)
	    		    {	
	    	    		ss=CombiTablet.getAppContext().getString(R.string.allBattSisNo);
	    		    }
	    		    else if(Evento.paramY==7)
	    		    {
	    			     ss=CombiTablet.getAppContext().getString(R.string.allsimCreditoIns);
	    		    }
	    		    else if(Evento.paramY==8) //scandenza sim
	    		    {
	    		    	ss=CombiTablet.getAppContext().getString(R.string.allSimScanduta);
	    		    }
	    		    else if(Evento.paramY==9) //trasmissione sms test periodico
	    		    {
	    			     ss=CombiTablet.getAppContext().getString(R.string.trasmSmsTest);
	    		    }
	    			
	    		}

	    	}
	    	break;

	    	
	    	
	    	// paramX selects where the access happened, and paramY identifies the code used.
	    	case 9: //EvtAccediApp:
	    	{
	    		
	    		if(Evento.paramX==0) //menu locale
	    		{
	    			ss=CombiTablet.getAppContext().getString(R.string.accMenuLoc)+" "+CombiTablet.getAppContext().getString(R.string.codiceCode)+" ";
	    		}
	    		else if(Evento.paramX==1) //esci  e salva
	    		{
	    			ss=CombiTablet.getAppContext().getString(R.string.accEscLoc)+" "+CombiTablet.getAppContext().getString(R.string.codiceCode)+" ";
	    		}
	    		else if(Evento.paramX==2) //accesso remoto da cloud
	    		{
	    			ss=CombiTablet.getAppContext().getString(R.string.codiceAccRem)+" "+CombiTablet.getAppContext().getString(R.string.tipoInsdoCloud)+" "+CombiTablet.getAppContext().getString(R.string.codiceCode)+" ";
	    		}
	    		// This line runs for every paramX, so an unmatched access type still gets the code
	    		// details appended to the unknown-event text.
	    		ss=ss+DettagliCodiceEventoEx((byte)Evento.paramY);
	    	}
	    	break;
	    	
	    	
	    	// Here paramY is the message kind and paramX is the zero-based phone-memory slot, the
	    	// reverse of the other types.
	    	case 11://EvtInvioMessaggio:
	    	{
	    		if(Evento.paramY==0)//INVIO SMS
	    		{
	    			ss=CombiTablet.getAppContext().getString(R.string.chFonMemTel)+ " ";
	    			ss=ss+Integer.toString((Evento.paramX+1));
	    	    	
	    		}
	    		else if(Evento.paramY==1) //invio sms conferma
	    		{
	    			ss=CombiTablet.getAppContext().getString(R.string.chFonMemTel)+ " ";
	    			ss=ss+Integer.toString((Evento.paramX+1));
	    			ss=ss+CombiTablet.getAppContext().getString(R.string.ricConf);
	    		}
	    		else if(Evento.paramY==2) //invio sms conferma e blocco tastiera
	    		{
	    			ss=CombiTablet.getAppContext().getString(R.string.chFonMemTel)+ " ";
	    			ss=ss+Integer.toString((Evento.paramX+1));
	    			ss=ss+CombiTablet.getAppContext().getString(R.string.bloccoRem);
	    		}                    
	    		else if(Evento.paramY==3) //Invio sms numero occupato
	    		{
	    			ss=CombiTablet.getAppContext().getString(R.string.chFonMemTel)+ " ";
	    			ss=ss+Integer.toString((Evento.paramX+1));
	    			ss=ss+CombiTablet.getAppContext().getString(R.string.numBusy);
	    		}
	    		else if(Evento.paramY==4) //SMS SENDED -SENT SMS
	    		{
	    			ss=CombiTablet.getAppContext().getString(R.string.sendSMSmemTel)+ " ";
	    			ss=ss+Integer.toString((Evento.paramX+1));
	    		}
	    		else if(Evento.paramY==11) // connessione chiamata dati
	    		{
	    			ss=CombiTablet.getAppContext().getString(R.string.connDatiIp)+ " ";
	    			ss=ss+Integer.toString((Evento.paramX+1));
	    		}
	    		else    //12=disconnessione parziale,  13=disconnessione completa chiamata dati
	    		{
	    			// Any paramY other than 0..4 and 11 lands here and is reported as a connection
	    			// end. Only 12 and 13 add a suffix, so a paramY of 7 gives the bare end text
	    			// and the slot number.
	    			ss=CombiTablet.getAppContext().getString(R.string.endConnDatiIp)+ " ";
	    			ss=ss+Integer.toString((Evento.paramX+1));
	    			if(Evento.paramY==12)
	    		        ss=ss+CombiTablet.getAppContext().getString(R.string.trasmParz);
	    			else if(Evento.paramY==13)
	    	            ss=ss+CombiTablet.getAppContext().getString(R.string.trasmComplete);
	    			
	    		
	    		}
	    	}
	    	break;	 
	    	

	    	// Activation and deactivation share one decoder; the type is checked again below only
	    	// to choose the verb.
	    	case 14:// EvtComandoAttivo:
	    	case 15:// EvtComandoDisattivato:
	    	{
	    		int numcomando;
	    		int ModoInserimento;
	    		// paramX packs two nibbles: the low one is the zero-based command and the high one
	    		// the insertion mode. For paramX 0x23, numcomando is 4 and ModoInserimento is 2
	    		// (tipoInsdoRem).
	    		numcomando= (Evento.paramX & 0x0F)+1;
	    		ModoInserimento= (Evento.paramX>>4)&0x0F; // 0=TastLoc, 1=SMS, 2=Rem, 3=MemTel, 4=Cloud nel nibble alto

    	    	if(Evento.evento==14)//COMANDO ATTIVATO
    	    	{
		    		ss=CombiTablet.getAppContext().getString(R.string.attCom)+" "+Integer.toString(numcomando);
    	    	}else //disattivato
    	    	{
    	    		ss=CombiTablet.getAppContext().getString(R.string.disattCom)+" "+Integer.toString(numcomando);
    	    	}
    	    	// numcomando-1 ranges over 0..15, so LabelComandi needs 16 entries to resolve
    	    	// every possible record.
    	    	if(datiprog.LabelComandi[numcomando-1].trim().length()>0)
    	    		ss=ss+" - "+datiprog.LabelComandi[numcomando-1].trim();
    	    			    	    			
    	    			// The mode decides how paramY is read: as a code for modes 0, 1, 2 and 4,
    	    			// and as a phone-memory slot for mode 3. Modes 5..15 add nothing after the
    	    			// label.
    	    			if(ModoInserimento==0)
    	    			{
    	    				// In mode 0, a paramY of 0 gets the tipoInsAuto text instead of a code
    	    				// lookup.
    	    				if(Evento.paramY==0)//monostabile
    	    				  ss=ss+" "+CombiTablet.getAppContext().getString(R.string.tipoInsAuto);
    	    				else    				
      	    				  ss=ss+DettagliCodiceEvento((byte)Evento.paramY)+" "+CombiTablet.getAppContext().getString(R.string.tipoInsdoTastLoc);
    	    			}
    	    			else if(ModoInserimento==1)
        	    			  ss=ss+DettagliCodiceEvento((byte)Evento.paramY)+" "+CombiTablet.getAppContext().getString(R.string.tipoInsdoSMS);
    	    			else if(ModoInserimento==2)    	    				    				    				    			
    	    				  ss=ss+DettagliCodiceEvento((byte)Evento.paramY)+" "+CombiTablet.getAppContext().getString(R.string.tipoInsdoRem);
    	    			else if(ModoInserimento==3)    	    				    				    			
   	    				  ss=ss+" "+CombiTablet.getAppContext().getString(R.string.clipMemTel)+" "+Integer.toString(Evento.paramY+1);
    	    			
    	    			else if(ModoInserimento==4)  //codice inserito manualmente  tramite app
    	  	    		{
    	    				// App-entered codes use the same DettagliCodiceEvento lookup as modes
    	    				// 0 to 2, followed by the tipoInsdoCloud phrase.
    	    				ss=ss+DettagliCodiceEvento((byte)Evento.paramY)+" "+CombiTablet.getAppContext().getString(R.string.tipoInsdoCloud);
    	    			
    	    			}
	    	}
	    	break;
	    	}
	    	
	    	// This rewrite applies to every result, including the default text, and first replaces
	    	// the lblZona text in its stored case.
	    	if(ss.contains(CombiTablet.getAppContext().getResources().getString(R.string.lblZona))==true)
	    	{
	    		ss=ss.replace(CombiTablet.getAppContext().getResources().getString(R.string.lblZona),CombiTablet.getAppContext().getResources().getString(R.string.lblIngresso));
	    	}
	    	
	    	// String.replace is case-sensitive, so a second pass catches the lowercase form inside
	    	// sentences.
	    	if(ss.contains(CombiTablet.getAppContext().getResources().getString(R.string.lblZona).toLowerCase())==true)
	    	{
	    		ss=ss.replace(CombiTablet.getAppContext().getResources().getString(R.string.lblZona).toLowerCase(),CombiTablet.getAppContext().getResources().getString(R.string.lblIngresso).toLowerCase());
	    	}
	    	
	    	
	    	// The Centr text gets the same two-pass treatment and is replaced by lblCombinatore.
	    	if(ss.contains(CombiTablet.getAppContext().getResources().getString(R.string.Centr))==true)
	    	{
	    		ss=ss.replace(CombiTablet.getAppContext().getResources().getString(R.string.Centr),CombiTablet.getAppContext().getResources().getString(R.string.lblCombinatore));
	    	}
	    	
	    	if(ss.contains(CombiTablet.getAppContext().getResources().getString(R.string.Centr).toLowerCase())==true)
	    	{
	    		ss=ss.replace(CombiTablet.getAppContext().getResources().getString(R.string.Centr).toLowerCase(),CombiTablet.getAppContext().getResources().getString(R.string.lblCombinatore).toLowerCase());
	    	}
	    	
	    // The result is never null: it is either a matched phrase or the default text, after the
	    // word swaps.
	    return ss;
	}

	
}
