/*
 * Turns the alarm-memory bitmap held in datiImpianto into readable lines of text taken from
 * Android resources. ListaMemoriaAllarmi scans every bit index. For each set bit,
 * DescrizioneMemoriaAllarmi maps the index to a description by the fixed range it falls in: panel
 * faults, power-supply and siren faults, zone battery or radio-test faults, device tamper, bus
 * disconnection, and per-zone masking or other zone events. Zone entries read datiprog's zone
 * tables and come back empty when the zone is outside the keypad's areas. Both fields start null
 * and must be assigned before either method is called.
 */
package quarara.app.combipad.programmazione;

import com.quarara.simplyaandroidcloud.CombiTablet;
import com.quarara.simplyaandroidcloud.R;
import java.util.List;

public class FunzioniUtili {

    /**
     * Programming data that supplies TipoCentrale, Max_sirene, zone software numbers and zone
     * labels. It stays null until assigned, so calling DescrizioneMemoriaAllarmi first throws a
     * NullPointerException.
     */
    public DatiProgrammazione datiprog = null;
    /**
     * Installation state that supplies the MemAllarmi bitmap, the per-slot keypad type table and
     * the keypad area mask used to filter zone entries.
     */
    public DatiImpianto datiImpianto = null;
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
}
