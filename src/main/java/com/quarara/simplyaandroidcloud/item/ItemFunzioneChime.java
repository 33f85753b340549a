package com.quarara.simplyaandroidcloud.item;

/**
 * A zone in the chime list: title, stato (1 = included in the chime, 0 = not) and the zone
 * number.
 */
public class ItemFunzioneChime {

    private String titolo;
    private int stato;

    /*numero della zona*/
    private int indice;

    public ItemFunzioneChime(String titolo, int stato, int indice) {
        this.titolo = titolo;
        this.stato = stato;
        this.indice = indice;
    }

    public String getTitolo() {
        return titolo;
    }
    public void setTitolo(String titolo) {
        this.titolo = titolo;
    }
    public int getStato() {
        return stato;
    }
    public void setStato(int stato) {
        this.stato = stato;
    }
    public int getIndice() {
        return indice;
    }
}
