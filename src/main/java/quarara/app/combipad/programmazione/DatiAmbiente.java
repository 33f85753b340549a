package quarara.app.combipad.programmazione;

public class DatiAmbiente {

    public static boolean NuoviDatiAmbiente = true;
    public static boolean NuoviDatiTermostato = false;

    public void deserialize(byte[] buffer) {
        //TODO: fare il parsing dei dati
    }

    public byte[] serialize() {
        //TODO: fare l'encoding dei dati e restituire il byte array
        return new byte[0];
    }

    public boolean Presente;
    public int Icona;
    public int Mappa;
    public int Clima;
    public int GestoreClima;
    public int UscitaClimaInverno;
    public int UscitaClimaEstate;
    public int UscitaRemotoClima;
    public int Param;
    public String Descrizione;
    public byte[] Zone;
    public byte[] Aree;
    public byte[] Comandi;
    public byte[] ComandiAttuatori;

    /**
     * Bit 0 of Param marks external climate management and bit 1 marks SoloClima; the other bits
     * are left untouched by these accessors.
     */
    public boolean getClimaExt() {
        return ((Param & 0x01) > 0);
    }
 
    public void setClimaExt(boolean val) {
        if (val) {
            Param |= 0x01;
        } else {
            // Masking with 0xFE clears bit 0 and also any bits above bit 7, so Param stays within
            // one byte.
            Param &= 0xFE;
        }
    }
    public boolean getSoloClima() {
        return ((Param & 0x02) > 0);
    }
 
    public void setSoloClima(boolean val) {
        if (val) {
            Param |= 0x02;
        } else {
            Param &= 0xFD;
        }
    }
    /**
     * Unlike esisteUscSensClima, this also returns false when management is external, even with a
     * sensor and outputs set.
     */
    public boolean esisteClima() {
        if (getClimaExt())
            return(false); // gestione esterna, non mostro 
        if (Clima ==0) { // nessun sensore termo
            return(false); // non mostro nulla
        }
        if ((UscitaClimaInverno == 0) && (UscitaClimaEstate == 0)) { // nessun attuatore termo
            return(false); // non mostro nulla
        }
        return(true); // sensore termo con uscita
    }

    public boolean esisteSensClima() {
        if (Clima ==0) { // nessun sensore termo
            return(false); 
        }
        return(true); 
    }

    public boolean esisteUscSensClima() {
        if (Clima ==0) { // nessun sensore termo
            return(false); 
        }
        if ((UscitaClimaInverno == 0) && (UscitaClimaEstate == 0)) { // nessun attuatore termo
            return(false); 
        }
        return(true); // sensore termo con uscita
    }

    // costruttore
    public DatiAmbiente() {
        Presente = false;
        Icona = 0;
        Mappa = 0;
        Clima = 0;
        GestoreClima = 0;
        UscitaClimaInverno = 0;
        UscitaClimaEstate = 0;
        UscitaRemotoClima = 0;
        Param = 0;
        Descrizione = "";
        Zone = new byte[42];
        Aree = new byte[4];
        // Every area byte defaults to 0x01 rather than zero.
        for (int i=0; i<Aree.length; i++) {
            Aree[i] = (byte) 0x01;
        }
        Comandi = new byte[18];
        ComandiAttuatori = new byte[8];
    }
}
