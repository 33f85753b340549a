/*
 * Turns the system's anomaly bit map into readable fault messages and collects the relevant ones
 * into a caller's list. The two list methods scan all 1056 bits of datiImpianto.Anomalie. They
 * filter each set bit by its range and by whether its zone is in use, then pass the surviving
 * index to DescrizioneAnomalia. That method builds the text from Android string resources and the
 * programming data in datiprog. Both datiprog and datiImpianto start null and must be assigned
 * before any method runs, because every path reads them.
 */
package quarara.app.combipad.programmazione;

import com.quarara.simplyaandroidcloud.CombiTablet;
import com.quarara.simplyaandroidcloud.R;
import java.util.List;

public class FunzioniUtili {

    /**
     * Programming data: TipoCentrale picks zone offsets and label rewriting, Max_sirene splits
     * siren numbering, and LabelZone and datiZone supply zone names and numbers.
     */
    public DatiProgrammazione datiprog = null;
    /**
     * Live state read here: the Anomalie and ZoneGuasto bit maps, tipoTastiera device types, and
     * ZonaUtilizzata for zone filtering.
     */
    public DatiImpianto datiImpianto = null;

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

}
