package com.quarara.simplyaandroidcloud.item;

/**
 * A scenario: title, drawable id of its icon and its index in the panel's scenario table.
 */
public class ItemScenari {

    private String titolo;
    private int icona;

    /*indice dello scenario nella tabella della centrale*/
    private int indice;

    private boolean selezionato = false;

    public ItemScenari(String titolo, int icona, int indice) {
        this.titolo = titolo;
        this.icona = icona;
        this.indice = indice;
    }

    public String getTitolo() {
        return titolo;
    }
    public int getIcona() {
        return icona;
    }
    public int getIndice() {
        return indice;
    }
    public boolean isSelezionato() {
        return selezionato;
    }
    public void setSelezionato(boolean sel) {
        this.selezionato = sel;
    }
}
