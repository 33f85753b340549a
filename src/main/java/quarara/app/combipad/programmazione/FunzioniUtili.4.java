/*
 * Builds display lists and summary text for a control panel from two shared holders, datiprog and
 * datiImpianto, which must both be assigned before any method runs. AggiornaDatiAmbienti sets each
 * environment's Presente flag, and CreaListaAmbienti and creaListaTemperature then read that flag
 * to fill lists the caller supplies. Area sets are byte bitmasks sized (Max_Aree - 1) / 8 + 1 and
 * compared through VerificaAree. The scenario lists filter the 16 scenarios by state, type and
 * bitmask. DescrizioneAzioneProgOrario renders one time-slot action as text, and ListaAnomalie
 * lists every set anomaly bit.
 */
package quarara.app.combipad.programmazione;
import android.util.Log;

import com.quarara.simplyaandroidcloud.CombiTablet;
import com.quarara.simplyaandroidcloud.R;
import com.quarara.simplyaandroidcloud.item.ItemAmbienti;
import com.quarara.simplyaandroidcloud.item.ItemScenari;
import quarara.app.combipad.utility;
import java.util.List;

public class FunzioniUtili {

	/**
	 * Configuration read by every method; while it is null, CreaListaAmbienti and
	 * creaListaTemperature swallow the resulting exception and add nothing, and the other methods
	 * throw.
	 */
	public DatiProgrammazione datiprog=null; 
	public DatiImpianto datiImpianto=null;
	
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
			if (nPar > 0 && nPar <= (int) datiprog.Max_Uscite) {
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

}
