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
package quarara.app.combipad.programmazione;

import com.quarara.simplyaandroidcloud.CombiTablet;
import com.quarara.simplyaandroidcloud.R;

public class FunzioniUtili {
	/**
	 * Shared by all label methods and null until set from outside; supplies Max_Codici,
	 * TipoCentrale and the LabelCodiciUtente, LabelChiavi, LabelRadiocomandi, LabelAree and
	 * LabelImpianti arrays.
	 */
	public DatiProgrammazione datiprog = null;
	
	
	/**
	 * One decoded archive event: SetTipoInserimento switches on eventoAux and reads paramY as the
	 * source number, while evento and paramX matter only for the zone check under type 7.
	 */
	public class EventoArchivio
	{
		int evento;
		int eventoAux;
		int paramX;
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
		int day = (int)((data[3] >> 3) & 0x1F);
		// Only the high nibble counts and the low nibble is ignored; 0x3C gives 3, and the mask
		// turns a negative byte such as 0xC5 into 12 rather than a negative number.
		int month = (int)((data[5] >> 4) & 0x0F);
		// The year is the whole unsigned byte, 0 to 255, so values of 100 or more print with three
		// digits.
		int year = (int)(data[4] & 0xFF);
		int hours = (int)(data[0] & 0xFF);
		int minuts = (int)(data[1] & 0xFF);
		int secondi = (int)(data[2] & 0xFF);
		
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
		int day = (int)(data[3] & 0xFF);
		int month = (int)((data[5] >> 4) & 0x0F);
		int year = (int)(data[4] & 0xFF);
		int hours = (int)(data[0] & 0xFF);
		int minuts = (int)(data[1] & 0xFF);
		int secondi = (int)(data[2] & 0xFF);
		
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
		int cod = (int)(codice & 0xFF);
		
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
		
		int numero = (int)(Area & 0xFF);
		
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
		
		int numero = (int)(Impianto & 0xFF);
		
		stringa = "" + Integer.toString(numero);
		if(datiprog.LabelImpianti[numero - 1].trim().length() > 0) {
			stringa += " - ";
			stringa += datiprog.LabelImpianti[numero - 1].trim();
		}
			
		return stringa;
	}
}
