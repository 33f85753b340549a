package com.quarara.simplyaandroidcloud.item;

/**
 * A time program: title, drawable id of its icon, whether it is enabled and its index.
 */
public class ItemProgOrario {

    private String titolo;
    private int icona;
    private boolean stato;

    /*indice del programma orario*/
    private int id;

    public ItemProgOrario(String titolo, int icona, boolean stato, int id) {
        this.titolo = titolo;
        this.icona = icona;
        this.stato = stato;
        this.id = id;
    }

    public String getTitolo() {
        return titolo;
    }
    public void setTitolo(String titolo) {
        this.titolo = titolo;
    }
    public int getIcona() {
        return icona;
    }
    public boolean isStato() {
        return stato;
    }
    public void setStato(boolean stato) {
        this.stato = stato;
    }
    public int getId() {
        return id;
    }
}
