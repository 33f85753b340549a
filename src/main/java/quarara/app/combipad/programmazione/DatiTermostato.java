/*
 * Holds the in-memory settings of one thermostat: its own values, the unit-wide climate state, and
 * a schedule. The schedule has four programs, each with seven days of six timed temperature slots.
 * The nested types build that tree and answer through esiste whether any part of it is set.
 * getTemperatura turns a half-degree reading into text.
 */
package quarara.app.combipad.programmazione;

import java.util.Date;
import java.util.GregorianCalendar;

public class DatiTermostato {

    // costanti
    public static final int MAX_TERMOSTATI = 5;
    /**
     * Sizes of the schedule arrays; timerTermostato and TimerGiornaliero use the matching literals
     * 4 and 6.
     */
    public static final int MAX_TIMER = 4;
    public static final int MAX_TIMER_ORARIO = 6;
    
    public static final int CLIMA_SPENTO = 0;
    public static final int CLIMA_ACCESO_MANUALE = 1;
    public static final int CLIMA_ACCESO_PROG1 = 2;
    public static final int CLIMA_ACCESO_PROG2 = 3;
    public static final int CLIMA_ACCESO_PROG3 = 4;
    public static final int CLIMA_ACCESO_PROG4 = 5;
    
    public static final int MODO_CLIMA_INVERNO = 0;
    public static final int MODO_CLIMA_INVERNO_ANTIGELO = 1;
    public static final int MODO_CLIMA_ESTATE = 2;
    
    public static final int REGOLAZIONE_STANDARD = 0;
    public static final int REGOLAZIONE_BASSA = 1;
    public static final int REGOLAZIONE_MEDIA = 2;
    public static final int REGOLAZIONE_ALTA = 3;
    
    // dati propri 
    public boolean Presente = false;
    public int Ambiente = 0;
    public int Temperatura = 255; // in mezzi gradi, 255 = N/D
    public int TemperaturaManuale = 40;
    public int TemperaturaDaRegolare = 10; 
    public int TemperaturaOffset = 1;
    public int RitardoRegClima = 2;
    public int UscitaClima = 0;
    public int RemotoClima = 0;
    public int StatoClimaPrecedente = 0;
    public int StatoClima = 0;
    public int DurataRegClima = 0;
    public int StatoUscitaClima = 0;
    public int StatoRemotoClima = 0;
    public int RegolazioneClima = 0;
    /**
     * Sized by the literal 4, which must stay equal to MAX_TIMER, or the constructor loop overruns
     * or leaves nulls.
     */
    public TimerTermostato[] timerTermostato = new TimerTermostato[4];
    
    // dati centrale
    public int StatoAccensioneClima;
    public int ModoClima;
    public int RegolazioneClimaInverno;
    public int RegolazioneClimaEstate;

    // costruttore
    public DatiTermostato() {
        for (int i=0; i<MAX_TIMER; i++) {
            timerTermostato[i] = new TimerTermostato();
            // Default names run from Programma 1 to Programma 4.
            timerTermostato[i].Descrizione = "Programma " + Integer.toString(i+1);
        }
        StatoAccensioneClima = 0;
        ModoClima = 0;
        RegolazioneClimaInverno = 0;
        RegolazioneClimaEstate = 0;
    }
    
    /**
     * valore is in half degrees: 45 gives 45/2=22 and an odd remainder, so the result is "22.5
     * °C". 255 returns N/D, and negatives become 0. Values 101 to 199 are capped at 100, giving
     * "50.0 °C", while 200 to 254 and anything above 255 pass through unchanged.
     */
    public String getTemperatura(int valore) {
        String totale="";
        
        if (valore == 255) {
            totale += "N/D";
            return(totale);
        }

        if (valore<0)
            valore=0;
        if (valore>100 && valore<200)
            valore = 100;

        totale += Integer.toString(valore/2);
        if (valore % 2 == 0) {
            totale += ".0 °C";
        } else {
            totale += ".5 °C";
        }
        return(totale);
    }
    
    // timer termostato
    public class TimerTermostato {
        public String Descrizione = "";
        public TimerGiornaliero[] timerGiornaliero = new TimerGiornaliero[7];
        public TimerTermostato() {
            for (int i=0; i<7; i++) {
                timerGiornaliero[i] = new TimerGiornaliero();
            }
        }
        
        /**
         * True if any of the seven days has at least one enabled slot.
         */
        public boolean esiste() {
            for (int i=0; i<7; i++) {
                if (timerGiornaliero[i].esiste())
                    return(true);
            }
            return(false);
        }
    }
    
    // timer giornaliero termostato
    public class TimerGiornaliero {
        public TimerOrario[] timerOrario = new TimerOrario[6];
        public TimerGiornaliero() {
            for (int i=0; i < 6; i++) 
                timerOrario[i] = new TimerOrario();
        }
    
        /**
         * A day counts when at least one of its six slots is enabled; the slot's time and
         * temperature are not checked.
         */
        public boolean esiste() {
            for (int i=0; i < 6; i++) {
                if (timerOrario[i].OrarioAbilitato)
                    return(true);
            }
            return(false);
        }
    }
    
    // timer orario termostato
    public class TimerOrario {
        public boolean OrarioAbilitato = false;
        public Date Orario = new GregorianCalendar(2000, 1, 1).getTime();
        public int Temperatura = 10;
    }
    
}
