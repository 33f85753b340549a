package com.quarara.simplyaandroidcloud.item;

/**
 * A line of the arm/disarm warning lists: the text and its colour code
 * (0 zone in alarm, 1 excluded zone, 2 fault).
 */
public class ItemListeInsDis {

    private String stringa;
    private int colore;

    public ItemListeInsDis(String stringa, int colore) {
        this.stringa = stringa;
        this.colore = colore;
    }

    public String getStringa() {
        return stringa;
    }
    public int getColore() {
        return colore;
    }
}
