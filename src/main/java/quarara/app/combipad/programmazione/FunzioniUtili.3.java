/*
 * Reads the two shared data holders, datiprog and datiImpianto, to answer questions about one
 * environment and to fill caller-supplied lists with light, command and load items. Environments
 * are numbered from 1 and index datiAmbiente and termostati at num-1. Whether an output or
 * actuator channel belongs to an environment is a bit in that environment's Comandi or
 * ComandiAttuatori bitmap, read through GetStatoBit. The Esiste* scans and the list builders walk
 * the channels the same way: plain outputs first, then 64 actuator channels, each classified by a
 * masked type code. Load figures are decoded from little-endian byte arrays.
 */
package quarara.app.combipad.programmazione;
import com.quarara.simplyaandroidcloud.item.ItemCarichi;
import com.quarara.simplyaandroidcloud.item.ItemComandi;
import com.quarara.simplyaandroidcloud.item.ItemLuci;

import java.util.Arrays;
import java.util.List;

public class FunzioniUtili {
    /**
     * Must be assigned before any call. While it is null, the scans wrapped in try fall into their
     * catch and return false or leave the list as it was; the other methods throw
     * NullPointerException.
     */
    public DatiProgrammazione datiprog = null;
    /**
     * Holds the bitmaps, type codes, thermostat readings and load counters that every method
     * reads; it has the same must-be-set rule as datiprog.
     */
    public DatiImpianto datiImpianto = null;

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
                        ste = (int) (datiImpianto.TipoComando[uscita] & 255);
                        if (UscitaClima(uscita + 1)) ste += 50;
                        if (ste == 1) return true;
                    }
                }
            }
            // The second pass covers 64 actuator channels, two per actuator: n=6 and n=7 both map
            // to actuator 4. The odd channel is used only when AttuatoreDoppio holds for that
            // actuator.
            for (int n = 0; n < 64; n++) {
                int nuscita = (int) (n / 2) + 1;
                if ( (AttuatoreComando(nuscita)) && UscitaAttCodice(nuscita) ) {
                    if  (AttuatoreDoppio(nuscita) || ((n % 2) == 0)) {
                        if (datiImpianto.GetStatoBit(n, datiprog.datiAmbiente[num_ambiente - 1].ComandiAttuatori)) {
                            ste = (int) (datiImpianto.TipoComandoAtt[n] & 255);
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
                        ste = (int) (datiImpianto.TipoComando[uscita] & 255);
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
                int nuscita = (int) (n / 2) + 1;
                if ( (AttuatoreComando(nuscita)) && UscitaAttCodice(nuscita) ) {
                    if  (AttuatoreDoppio(nuscita) || ((n % 2) == 0)) {
                        if (num_amb == 0 || datiImpianto.GetStatoBit(n, datiprog.datiAmbiente[num_amb - 1].ComandiAttuatori)) {
                            ste = (int) (datiImpianto.TipoComandoAtt[n] & 255);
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
                        ste = (int) (datiImpianto.TipoComando[uscita] & 255);
                        if (UscitaClima(uscita + 1)) ste += 50;
                        if (ste !=1 && ste !=50 && ste != 51 && ste != 255) {
                            return true;
                        }
                    }
                }
            }
            for (int n = 0; n < 64; n++) {
                int nuscita = (int) (n / 2) + 1;
                if ( (AttuatoreComando(nuscita)) && UscitaAttCodice(nuscita) ) {
                    if  (AttuatoreDoppio(nuscita) || ((n % 2) == 0)) {
                        if (datiImpianto.GetStatoBit(n, datiprog.datiAmbiente[num_ambiente - 1].ComandiAttuatori)) {
                            ste = (int) (datiImpianto.TipoComandoAtt[n] & 255);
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
                        ste = (int) (datiImpianto.TipoComando[uscita] & 255);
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
                int nuscita = (int) (n / 2) + 1;
                if ( (AttuatoreComando(nuscita)) && UscitaAttCodice(nuscita) ) {
                    if  (AttuatoreDoppio(nuscita) || ((n % 2) == 0)) {
                        if (num_amb == 0 || datiImpianto.GetStatoBit(n, datiprog.datiAmbiente[num_amb - 1].ComandiAttuatori)) {
                            ste = (int) (datiImpianto.TipoComandoAtt[n] & 255);
                            if (ste != 255) {
                                if (AttuatoreUscitaClima(n + 1)) ste += 50;
                                if (ste !=1 && ste !=50 && ste !=51 && ste !=255 ) {
                                    // Type 6 channels go through label pairing. A channel ending
                                    // in _D is never listed on its own, while one with neither
                                    // suffix is listed like any other command.
                                    if (ste == 6) {
                                        // a "_U"/"_D" pair of outputs is shown as a single shutter command
                                        if (datiprog.LabelComandiAttuatori[n].endsWith("_U")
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
                                        else if (!datiprog.LabelComandiAttuatori[n].endsWith("_D")) {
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
                int nuscita = (int)(datiImpianto.CarichiPriority[n]&255);
                if (nuscita>0) {
                    int ste = (int)(datiImpianto.TipoComandoAtt[nuscita-1]&255);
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
                int nuscita = (int)(datiImpianto.CarichiPriority[n]&255);
                if (nuscita>0) {
                    int ste = (int)(datiImpianto.TipoComandoAtt[nuscita-1]&255);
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
                int nuscita = (int)(datiImpianto.CarichiPriority[n]&255);
                if (nuscita>0) {
                    int ste = (int)(datiImpianto.TipoComandoAtt[nuscita-1]&255);
                    // carichiLoadSettimana holds 16 bytes per week, two per slot, in little-endian
                    // order. For week 1, slot 3 reads bytes 22 and 23, and bytes 10 and 1 give 10
                    // + 256 = 266.
                    byte[] bytes = Arrays.copyOfRange(datiImpianto.carichiLoadSettimana,settimana*8*2+n*2,settimana*8*2+((n+1)*2));
                    int consumo_settimana = (int)(bytes[0]&255)+(int)(bytes[1]&255)*256;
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
        return ((int)(datiImpianto.carichiLoadTot[num_carico*4]&255)+(int)(datiImpianto.carichiLoadTot[num_carico*4+1]&255)*256+(int)(datiImpianto.carichiLoadTot[num_carico*4+2]&255)*256*256+(datiImpianto.carichiLoadTot[num_carico*4+3]&255)*256*256*256);
    }

    /**
     * Uses the same four-byte layout as getCaricoConsumoTot, read from carichiLoadPart.
     */
    public int getCaricoConsumoPart(int num_carico) {
        return ((int)(datiImpianto.carichiLoadPart[num_carico*4]&255)+(int)(datiImpianto.carichiLoadPart[num_carico*4+1]&255)*256+(int)(datiImpianto.carichiLoadPart[num_carico*4+2]&255)*256*256+(datiImpianto.carichiLoadPart[num_carico*4+3]&255)*256*256*256);
    }

    /**
     * Reads two little-endian bytes per slot at num_carico*2; CreaListaCarichiLoad multiplies the
     * result by 10.
     */
    public int getCaricoConsumoHour(int num_carico) {
        return ((int)(datiImpianto.carichiLoadOra[num_carico*2]&255)+(int)(datiImpianto.carichiLoadOra[num_carico*2+1]&255)*256);
    }

    /**
     * Uses the same two-byte layout, read from carichiLoadGiorno; the caller also scales it by 10.
     */
    public int getCaricoConsumoDay(int num_carico) {
        return ((int)(datiImpianto.carichiLoadGiorno[num_carico*2]&255)+(int)(datiImpianto.carichiLoadGiorno[num_carico*2+1]&255)*256);
    }

    /**
     * Joins the first three bytes of carichiLoadTimeTot with slashes, each shown as a number from
     * 0 to 255.
     */
    public String getCaricoTimeTot() {
        return ((int)(datiImpianto.carichiLoadTimeTot[0]&255)+"/"+(int)(datiImpianto.carichiLoadTimeTot[1]&255)+"/"+(int)(datiImpianto.carichiLoadTimeTot[2]&255));
    }

    /**
     * Reads five bytes per slot starting at num_carico*5, in the order the local names give. No
     * field is zero-padded, so bytes 1, 2, 3, 4, 5 yield 1/2/3 4:5.
     */
    public String getCaricoTimePart(int num_carico) {
        int giorno = (int)(datiImpianto.carichiLoadTimePart[num_carico*5]&255);
        int mese = (int)(datiImpianto.carichiLoadTimePart[num_carico*5+1]&255);
        int anno = (int)(datiImpianto.carichiLoadTimePart[num_carico*5+2]&255);
        int ore = (int)(datiImpianto.carichiLoadTimePart[num_carico*5+3]&255);
        int minuti = (int)(datiImpianto.carichiLoadTimePart[num_carico*5+4]&255);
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

}
