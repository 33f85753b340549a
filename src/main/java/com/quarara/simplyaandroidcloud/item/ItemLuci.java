package com.quarara.simplyaandroidcloud.item;

/**
 * A light output. Note the constructor order: seekBar comes before indice, unlike ItemComandi.
 * The icon follows the state: stato 0 shows the off icon of tipoComando, any other value the on
 * icon. A type past the icon tables falls back to the first entry.
 */
public class ItemLuci implements ItemComandoLuce {

    private String titolo;
    private int icon;

    /*tipo uscita*/
    private int tipoComando;

    /*1 = luce dimmerabile*/
    private int seekBar;

    /*indice del comando: uscita, oppure n + Max_Uscite per gli attuatori*/
    private int indice;

    /*potenza, 0..255 (255 = non impostata)*/
    private int potenza;

    private int stato;

    private boolean selezionato = false;

    public ItemLuci(String titolo, int tipoComando, int seekBar, int indice, int potenza) {
        this.titolo = titolo;
        this.tipoComando = tipoComando;
        this.seekBar = seekBar;
        this.indice = indice;
        // Keeps only the low 8 bits, so a raw byte -1 becomes 255.
        this.potenza = potenza & 0xFF;
        // A new light always starts off, with stato 0.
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
}
