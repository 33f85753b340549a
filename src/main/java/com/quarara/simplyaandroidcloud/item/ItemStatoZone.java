package com.quarara.simplyaandroidcloud.item;

/**
 * A zone in the zone status list: title, the colour (an android.graphics.Color value) showing
 * its state, and the zone number.
 */
public class ItemStatoZone {

    private String titolo;
    private int colore;

    /*numero della zona*/
    private int indice;

    public ItemStatoZone(String titolo, int colore, int indice) {
        this.titolo = titolo;
        this.colore = colore;
        this.indice = indice;
    }

    public String getTitolo() {
        return titolo;
    }
    public int getColore() {
        return colore;
    }
    public void setColore(int colore) {
        this.colore = colore;
    }
    public int getIndice() {
        return indice;
    }
}
