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
package quarara.app.combipad.programmazione;

import android.graphics.Color;

import com.quarara.simplyaandroidcloud.CombiTablet;
import com.quarara.simplyaandroidcloud.R;
import com.quarara.simplyaandroidcloud.item.ItemFunzioneChime;
import com.quarara.simplyaandroidcloud.item.ItemInsDis;
import com.quarara.simplyaandroidcloud.item.ItemProgOrario;
import com.quarara.simplyaandroidcloud.item.ItemStatoZone;
import java.util.List;

public class FunzioniUtili {

    /**
     * Supplies Max_Aree, Max_Zone_SW, Max_Codici, Max_Uscite, Max_Programmi, TipoCentrale and the
     * label arrays. It is null until assigned, and most methods read it outside any try block, so
     * calling them first throws NullPointerException.
     */
    public DatiProgrammazione datiprog= null;
    /**
     * Supplies the live state: area, zone, output and actuator bitmasks, the entered code
     * (CodiceInserito) and the code being entered (CodiceInseritoTemp).
     */
    public DatiImpianto datiImpianto= null;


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
                            mydescr= CombiTablet.getAppContext().getString((int) R.string.lblArea)+" "+String.valueOf(Integer.toString((i*8)+j+1));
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
                            mydescr= CombiTablet.getAppContext().getString((int) R.string.lblArea)+" "+String.valueOf(Integer.toString((i*8)+j+1));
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
                    DesCod =  CombiTablet.getAppContext().getString((int) R.string.lblMaster);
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
                    DesCod =  CombiTablet.getAppContext().getString((int) R.string.lblMaster);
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
                                    des=CombiTablet.getAppContext().getString((int) R.string.lblIngresso)+" "+ i;
                                }else{
                                    des=CombiTablet.getAppContext().getString((int) R.string.lblZona)+" "+ i;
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
                        String des = CombiTablet.getAppContext().getString((int) R.string.lblZona) + " " + Integer.toString(i);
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
                        String des = CombiTablet.getAppContext().getString((int) R.string.lblZona) + " " + Integer.toString(i);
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
                    des = CombiTablet.getAppContext().getString((int) R.string.lblProgramma) +" "+ String.valueOf(i+1);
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
                                des=CombiTablet.getAppContext().getString((int) R.string.lblZona)+" "+ i;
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
                        des = CombiTablet.getAppContext().getString((int) R.string.lblZona) + " " + i;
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
                        des = CombiTablet.getAppContext().getString((int) R.string.lblZona) + " " + i;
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

}
