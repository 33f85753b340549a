/*
 * Holds up to 16 time programs, each with two time bands, and converts them to and from the raw
 * byte array buffer exchanged with the control unit. deserialize reads buffer for the unit of a
 * given node. It uses a 53-byte-per-program layout with labels in a separate block, or, when
 * TipoCentrale equals 0x30, a 45-byte layout with the label inside each record. serialize writes
 * the 53-byte layout back into the same buffer, taking Max_Programmi and TipoCentrale from the
 * manager of active_imp. Callers fill buffer before deserialize and read it after serialize, and
 * both methods modify buffer in place.
 */
package quarara.app.combipad.programmazione;

import quarara.app.combipad.USBCombiManager;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.GregorianCalendar;

public class DatiProgOrario {
    
    /**
     * Expects buffer already filled, and expects the node's Max_Programmi to be at most 16, since
     * progOrario holds 16 entries. In the 53-byte layout program np starts at np*53: byte 0 is
     * Param, two 25-byte bands follow from offset 1, and the holiday bytes sit at 51 and 52. For
     * np=1, nf=1 the start hour is at 1+53+25=79.
     */
    public void deserialize(int nodo) {

        // programmi orari da 53 byte
        if (USBCombiManager.getInstance(nodo).datiprog.TipoCentrale != 0x30) {
            for (int np=0; np < USBCombiManager.getInstance(nodo).datiprog.Max_Programmi; np++) {
                progOrario[np].Param = buffer[0+np*53] & 0x0FF;
                for (int nf=0; nf < NUMERO_MAX_ORARI; nf++) {
                    int ora, minuti;
                    
                    // orainizio
                    ora = buffer[1+np*53+nf*25] & 0x0FF;
                    minuti = buffer[2+np*53+nf*25] & 0x0FF;
                    // Hour or minute 0xFF marks a disabled time; the Date is still built, and only
                    // the flag below records that it is unused. serialize reads back just hours
                    // and minutes, so the fixed date does not matter.
                    progOrario[np].fasciaOraria[nf].OraInizio = new GregorianCalendar(2013, 1, 1, ora, minuti).getTime();
                    if (ora == 0x0FF || minuti == 0x0FF)
                        progOrario[np].fasciaOraria[nf].OraInizioAbilitato = false;
                    else
                        progOrario[np].fasciaOraria[nf].OraInizioAbilitato = true;

                    // orafine
                    ora = buffer[2+1+np*53+nf*25] & 0x0FF;
                    minuti = buffer[3+1+np*53+nf*25] & 0x0FF;
                    
                    progOrario[np].fasciaOraria[nf].OraFine = new GregorianCalendar(2013, 1, 1, ora, minuti).getTime();
                    if (ora == 0x0FF || minuti == 0x0FF)
                        progOrario[np].fasciaOraria[nf].OraFineAbilitato = false;
                    else
                        progOrario[np].fasciaOraria[nf].OraFineAbilitato = true;
                    
                    // attivita
                    progOrario[np].fasciaOraria[nf].Attivita = buffer[4+1+np*53+nf*25] & 0x0ff;

                    // parametri
                    for (int i=0; i < 16; i++) {
                        progOrario[np].fasciaOraria[nf].Params[i] = buffer[5+1+np*53+nf*25+i];
                    }
                    // Two-byte zone values are big-endian: bytes 1 and 44 give 1*256+44=300.
                    progOrario[np].fasciaOraria[nf].ZonaCondInizio = (buffer[5+16+1+np*53+nf*25] & 0x0ff) * 256 + (buffer[5+16+1+1+np*53+nf*25] & 0x0ff);
                    progOrario[np].fasciaOraria[nf].ZonaCondFine = (buffer[5+16+1+2+np*53+nf*25] & 0x0ff) * 256 + (buffer[5+16+1+3+np*53+nf*25] & 0x0ff);
                }
                
                progOrario[np].FestiviAbilitati[0] = buffer[51+np*53];
                progOrario[np].FestiviAbilitati[1] = buffer[52+np*53];
                
                // Label programmi
                int startlabel = 488;
                // Labels sit in their own block of 16 bytes per program, starting at 488, or at
                // 912 when TipoCentrale is at most 3; 912+16*16=1168 matches the buffer length.
                if (USBCombiManager.getInstance(nodo).datiprog.TipoCentrale <=3)
                    startlabel = 912;
                progOrario[np].LabelProgramma = "";
                // A 0xFF byte reads as -1 in a signed byte; turning it into a space lets trim()
                // drop the padding. This rewrites buffer itself.
                for (int i=0; i<16; i++)
                    if (buffer[startlabel + np*16 + i] == -1)
                        buffer[startlabel + np*16 + i] = ' ';
                try {
                    progOrario[np].LabelProgramma = new String(buffer, startlabel+np*16, 16, "ASCII").trim();
                } catch (UnsupportedEncodingException ex) {
                    progOrario[np].LabelProgramma = "";
                }
            }
        // programmi orari da 45 byte
        } else {
            // In the 45-byte layout each record begins with a 10-byte label, and bands are 16
            // bytes apart from offset 11. Start hour and minute are at 11 and 12, activity at 13,
            // and end hour and minute at 19 and 20. Param, Params, zone values and holiday bytes
            // are not read in this branch.
            for (int np=0; np < USBCombiManager.getInstance(nodo).datiprog.Max_Programmi; np++) {
                // Label programmi
                progOrario[np].LabelProgramma = "";
                for (int i=0; i<10; i++)
                    if (buffer[i + np*45] == -1)
                        buffer[i + np*45] = ' ';
                try {
                    progOrario[np].LabelProgramma = new String(buffer, np * 45, 10, "ASCII").trim();
                } catch (UnsupportedEncodingException ex) {
                    progOrario[np].LabelProgramma = "";
                }
                
                for (int nf=0; nf < NUMERO_MAX_ORARI; nf++) {
                    int ora, minuti;
                    
                    // orainizio
                    ora = buffer[11+np*45+nf*16] & 0x0FF;
                    minuti = buffer[12+np*45+nf*16] & 0x0FF;
                    progOrario[np].fasciaOraria[nf].OraInizio = new GregorianCalendar(2013, 1, 1, ora, minuti).getTime();
                    if (ora == 0x0FF || minuti == 0x0FF)
                        progOrario[np].fasciaOraria[nf].OraInizioAbilitato = false;
                    else
                        progOrario[np].fasciaOraria[nf].OraInizioAbilitato = true;

                    // orafine
                    ora = buffer[11+8+np*45+nf*16] & 0x0FF;
                    minuti = buffer[12+8+np*45+nf*16] & 0x0FF;
                    
                    progOrario[np].fasciaOraria[nf].OraFine = new GregorianCalendar(2013, 1, 1, ora, minuti).getTime();
                    if (ora == 0x0FF || minuti == 0x0FF)
                        progOrario[np].fasciaOraria[nf].OraFineAbilitato = false;
                    else
                        progOrario[np].fasciaOraria[nf].OraFineAbilitato = true;
                    
                    // attivita
                    progOrario[np].fasciaOraria[nf].Attivita = buffer[11+2+np*45+nf*16] & 0x0ff;
                }
            }
        }
        
    }
    

    /**
     * Offsets here mirror the first branch of deserialize, so the two must change together; only
     * the label offset depends on TipoCentrale.
     */
    public void serialize() {
        
        for (int np=0; np < USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.Max_Programmi; np++) {
            
            buffer[0+np*53] = (byte)progOrario[np].Param;
            
            for (int nf=0; nf < NUMERO_MAX_ORARI; nf++) {
                
                // A disabled time is written as 0xFF 0xFF, the marker deserialize turns back into
                // a false flag.
                if (progOrario[np].fasciaOraria[nf].OraInizioAbilitato == false) {
                    buffer[1+np*53+nf*25] = (byte)0xFF;
                    buffer[2+np*53+nf*25] = (byte)0xFF;
                } else {
                    buffer[1+np*53+nf*25] = (byte)progOrario[np].fasciaOraria[nf].OraInizio.getHours();
                    buffer[2+np*53+nf*25] = (byte)progOrario[np].fasciaOraria[nf].OraInizio.getMinutes();
                }
                
                if (progOrario[np].fasciaOraria[nf].OraFineAbilitato == false) {
                    buffer[2+1+np*53+nf*25] = (byte)0xFF;
                    buffer[3+1+np*53+nf*25] = (byte)0xFF;
                } else {
                    buffer[2+1+np*53+nf*25] = (byte)progOrario[np].fasciaOraria[nf].OraFine.getHours();
                    buffer[3+1+np*53+nf*25] = (byte)progOrario[np].fasciaOraria[nf].OraFine.getMinutes();
                }
                
                buffer[4+1+np*53+nf*25] = (byte)progOrario[np].fasciaOraria[nf].Attivita;
                for (int i=0; i < 16; i++)
                    buffer[5+1+np*53+nf*25+i] = progOrario[np].fasciaOraria[nf].Params[i];
                
                // Splits each zone value high byte first: 300 gives 1 and 44. Values above 65535
                // lose their upper bits in the byte cast.
                buffer[5+16+1+np*53+nf*25] =   (byte)(progOrario[np].fasciaOraria[nf].ZonaCondInizio / 256);
                buffer[5+16+1+1+np*53+nf*25] = (byte)(progOrario[np].fasciaOraria[nf].ZonaCondInizio % 256);
                buffer[5+16+1+2+np*53+nf*25] = (byte)(progOrario[np].fasciaOraria[nf].ZonaCondFine / 256);
                buffer[5+16+1+3+np*53+nf*25] = (byte)(progOrario[np].fasciaOraria[nf].ZonaCondFine % 256);
            }
            buffer[51+np*53] = progOrario[np].FestiviAbilitati[0];
            buffer[52+np*53] = progOrario[np].FestiviAbilitati[1];
            
            // Label programmi
            int startlabel = 488;
            if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.TipoCentrale <=3)
                startlabel = 912;
            // The label field is padded with 0xFF first so a shorter label leaves no stale
            // characters. Each char is then cast to one byte, so only ASCII text round-trips.
            // Labels must not exceed 16 characters, as nothing here shortens them.
            for (int c=0;c<16;c++) {
                buffer[startlabel + np*16 + c] = (byte)0xFF;
            }
            for (int c=0;c<progOrario[np].LabelProgramma.length();c++) {
                buffer[startlabel + np*16 + c] = (byte)progOrario[np].LabelProgramma.charAt(c);
            }
            
        }
    }

    
    public int currPacchetto;
    public int totPacchetti;   
    
    public static final int NUMERO_MAX_ORARI = 2;
    /**
     * Raw transfer area for all programs and labels, filled by the caller before deserialize and
     * read after serialize.
     */
    public byte[] buffer = new byte[1168];

    /**
     * Field initializers, including progOrario declared below, run before this body, so the array
     * exists when it is filled here.
     */
    public DatiProgOrario() {
        for (int i=0; i<16; i++)
            progOrario[i] = new ProgOrario();
    }
    public ProgOrario[] progOrario = new ProgOrario[16];
    
    /**
     * One program: Param packs the day bits and the enabled flag; the program also holds its
     * label, two time bands and two holiday bytes.
     */
    public class ProgOrario {

        public ProgOrario() {
            for (int i=0; i < NUMERO_MAX_ORARI; i++) {
                fasciaOraria[i] = new FasciaOraria();
            }
            FestiviAbilitati = new byte[2];
        }
        public int Param;
        public String LabelProgramma = "";
        public FasciaOraria[] fasciaOraria = new FasciaOraria[NUMERO_MAX_ORARI];
        byte[] FestiviAbilitati;
        
        /**
         * Bit 7 (0x80) of Param is the program's enabled flag; the days use bits 0 to 6.
         */
        public boolean getState() {
            return ((Param & 0x80) > 0);
        }
                
        public void setState(boolean Abilitato) {
            if (Abilitato) {
                Param|=0x80;
            } else {
                Param&=0x7F;
            }
        }

        // giorno da 1 a 7, bit 0..6 di Param
        public boolean getGiornoAbilitato(int giorno) {
            // For giorno 3 the mask is 1<<2 = 0x04; values outside 1 to 7 reach other bits, and 8
            // hits the enabled flag.
            return ( (Param & (1 << (giorno-1))) > 0);
        }
                
        public void setGiornoAbilitato(int giorno, boolean Abilitato) {
            if (Abilitato) {
                Param = (Param | (1 << (giorno-1)));
            } else {
                // Clearing uses 0xFF minus the day bit, e.g. 0xFB for day 3, which also clears any
                // bits of Param above bit 7.
                Param = (Param & (0x0FF - (1 << (giorno-1))));
            }
        }
        
        /**
         * Returns true as soon as one band has an activity from 1 to 6 and at least one enabled
         * time, the same test that FasciaOraria.getExist applies.
         */
        public boolean esiste() {
            for (int j=0; j < DatiProgOrario.NUMERO_MAX_ORARI; j++) {
                if (
                    (fasciaOraria[j].Attivita > 0) &&
                    (fasciaOraria[j].Attivita < 7) &&
                    (   (fasciaOraria[j].OraInizioAbilitato) || 
                        (fasciaOraria[j].OraFineAbilitato)
                    )
                )
                    return(true);
            }
            return(false);
        }

        
    }
    
    /**
     * A time band holds an activity code, start and end times each with an enable flag, and 16 raw
     * parameter bytes. It also holds two zone values kept as ints but stored in two bytes each.
     */
    public class FasciaOraria {

        public FasciaOraria() {}
        public int Attivita;
        public Date OraInizio = new GregorianCalendar(2000, 1, 1).getTime();
        public Date OraFine = new GregorianCalendar(2000, 1, 1).getTime();
        byte[] Params = new byte[16];
        int ZonaCondInizio, ZonaCondFine;
        public boolean OraInizioAbilitato = false;
        public boolean OraFineAbilitato = false;
        
        public boolean getExist() {
            return ((Attivita> 0) && (Attivita<7) && (OraInizioAbilitato || OraFineAbilitato));
        }
        
    }
}
