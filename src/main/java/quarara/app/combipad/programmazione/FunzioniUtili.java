package quarara.app.combipad.programmazione;

import com.quarara.simplyaandroidcloud.CombiTablet;
import com.quarara.simplyaandroidcloud.R;
import com.quarara.simplyaandroidcloud.item.ItemInsDis;
import com.quarara.simplyaandroidcloud.item.ItemStatoImpianto;

import quarara.app.combipad.DatiManager;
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

}
