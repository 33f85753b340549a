package com.quarara.simplyaandroidcloud.item;

/**
 * Entry of the configuration menu: icon, title and the id the menu click handler acts on.
 */
public class ItemConfigura {

    private int icona;
    private String titolo;
    private int id;

    public ItemConfigura(int icona, String titolo, int id) {
        this.icona = icona;
        this.titolo = titolo;
        this.id = id;
    }

    public int getIcona() {
        return icona;
    }

    public String getTitolo() {
        return titolo;
    }

    public int getId() {
        return id;
    }
}
