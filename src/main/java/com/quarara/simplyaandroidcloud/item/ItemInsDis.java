package com.quarara.simplyaandroidcloud.item;

/**
 * An area in the arm/disarm lists: its position in the list, the 0-based area bit, its label,
 * whether it is armed, and whether the user selected it.
 */
public class ItemInsDis {

    /*posizione nella lista*/
    private int indiceLista;

    /*bit dell'area (0-based)*/
    private int indice;

    private String label;

    /*true = area inserita*/
    private boolean stato;

    private boolean selezionato = false;

    public ItemInsDis(int indiceLista, int indice, String label, boolean stato) {
        this.indiceLista = indiceLista;
        this.indice = indice;
        this.label = label;
        this.stato = stato;
    }

    public int getIndiceLista() {
        return indiceLista;
    }
    public int getIndice() {
        return indice;
    }
    public String getLabel() {
        return label;
    }
    public boolean isStato() {
        return stato;
    }
    public boolean isSelezionato() {
        return selezionato;
    }
    public void setSelezionato(boolean sel) {
        this.selezionato = sel;
    }
}
