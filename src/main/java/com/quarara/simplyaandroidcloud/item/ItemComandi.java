package com.quarara.simplyaandroidcloud.item;

/**
 * A command output (any type other than a light). The icon follows the state: stato 0 shows the
 * off icon of tipoComando, any other value the on icon. A type past the icon tables (such as the
 * climate-shifted types, 50 and up) falls back to the first entry.
 */
public class ItemComandi implements ItemComandoLuce {

    private String titolo;
    private int icon;

    /*tipo uscita*/
    private int tipoComando;

    /*indice del comando: uscita, oppure n + Max_Uscite per gli attuatori*/
    private int indice;

    /*1 = comando di potenza (dimmerabile)*/
    private int seekBar;

    /*potenza, 0..255 (255 = non impostata)*/
    private int potenza;

    /*coppia di uscite _U/_D mostrata come una sola tapparella*/
    private boolean isTapparella;

    private int stato;

    /*stato della seconda uscita della tapparella*/
    private int statoU2;

    /*livello di apertura della tapparella*/
    private int livello;

    private boolean selezionato = false;

    public ItemComandi(String titolo, int tipoComando, int indice, int seekBar, int potenza, boolean isTapparella) {
        this.titolo = titolo;
        this.tipoComando = tipoComando;
        this.indice = indice;
        this.seekBar = seekBar;
        // Keeps only the low 8 bits, so a raw byte -1 becomes 255.
        this.potenza = potenza & 0xFF;
        this.isTapparella = isTapparella;
        // A new command always starts off, with stato 0.
        setStato(0);
    }

    public String getTitolo() {
        return titolo;
    }
    public void setTitolo(String titolo) {
        this.titolo = titolo;
    }
    /**
     * Any icon set here is replaced on the next setStato call.
     */
    public void setIcon(int icons) {
        icon = icons;
    }
    public int getIcon() {
        return icon;
    }
    public int getTipoComando() {
        return tipoComando;
    }
    public int getIndice() {
        return indice;
    }
    public int getStato() {
        return stato;
    }
    public void setStato(int stato) {
        this.stato = stato;
        int tipo = (tipoComando >= 0 && tipoComando < comandiOFF.length) ? tipoComando : 0;
        if (stato == 0) this.icon = comandiOFF[tipo];
        else this.icon = comandiON[tipo];
    }
    public boolean isSelezionato() {
        return selezionato;
    }
    public void setSelezionato(boolean sel) {
        this.selezionato = sel;
    }
    public int getSeekBar() {
        return seekBar;
    }
    public int getPotenza() {
        return potenza;
    }
    /**
     * Same 8-bit mask as the constructor.
     */
    public void setPotenza(int pot) {
        this.potenza = pot & 0xFF;
    }
    public boolean getIsTapparella() {
        return isTapparella;
    }
    public int getStatoU2() {
        return statoU2;
    }
    public void setStatoU2(int statoU2) {
        this.statoU2 = statoU2;
    }
    public int getLivello() {
        return livello;
    }
    public void setLivello(int livello) {
        this.livello = livello;
    }
}
