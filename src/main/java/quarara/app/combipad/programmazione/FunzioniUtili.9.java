/*
 * Turns one raw record from the device's event archive into a localized, readable sentence.
 * ConversioneEventoMultivox unpacks the event type and two parameter bytes into an EventoArchivio.
 * It then picks a phrase from the app's string resources by type and parameters, and appends names
 * from the shared datiprog label tables or from the DettagliCodiceEvento helpers. A final pass
 * swaps the lblZona and Centr texts in the finished sentence for lblIngresso and lblCombinatore.
 * Callers must assign datiprog before converting records that print zone, command or time-program
 * labels.
 */
package quarara.app.combipad.programmazione;

import com.quarara.simplyaandroidcloud.CombiTablet;
import com.quarara.simplyaandroidcloud.R;

public class FunzioniUtili {
	/**
	 * Source of the label arrays for zones, commands and time programs. It starts null, so any
	 * record that reaches a label lookup throws NullPointerException until a caller assigns it.
	 */
	public DatiProgrammazione datiprog=null;
	/**
	 * Holds the decoded fields of one record. A fresh instance is built on every call, so nothing
	 * carries over between conversions.
	 */
	public class EventoArchivio
	{
	/**
	 * Event type, always 0..15 because only the low nibble of byte 5 is kept.
	 */
	int evento;
	int eventoAux;
	/**
	 * First parameter: the unsigned value of byte 6 (0..255). Its meaning depends on the event
	 * type.
	 */
	int paramX;
	/**
	 * Second parameter: the unsigned value of byte 7 (0..255).
	 */
	int paramY;
	}  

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
