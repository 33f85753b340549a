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
package quarara.app.combipad.programmazione;

import com.quarara.simplyaandroidcloud.CombiTablet;
import com.quarara.simplyaandroidcloud.R;

/**
 * Holds the two data objects the conversion reads; they start as null, so an instance is usable
 * only after a caller fills both fields.
 */
public class FunzioniUtili {


    /**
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
    };

    /**
     * Read for Max_Aree, Max_sirene, Max_Uscite, TipoCentrale and all label arrays; any branch
     * that touches it throws if it is still null.
     */
    public DatiProgrammazione datiprog = null;
    /**
     * Read only for tipoTastiera in the keypad anomaly branches of family 4; paramY is used as the
     * index into that array.
     */
    public DatiImpianto datiImpianto = null;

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
            identZona= (((int) tmpEvento.eventoAux) & 0x01) * 256;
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

}
