/*
 * Models one load output. Its icon comes from two parallel drawable tables indexed by tipoComando,
 * with indexes past the end of the tables falling back to position 0. setStato switches the icon
 * between the on table and the off table. Power is kept in 0–255 by masking.
 */
package com.quarara.simplyaandroidcloud.item;

import com.quarara.simplyaandroidcloud.R;

public class ItemCarichi {

    /**
     * Parallel to carichiOFF, 14 entries each, indexed by tipoComando. Both tables must keep the
     * same length and order, because setStato checks the index against carichiOFF and then may
     * read carichiON with it.
     */
    static final Integer[] carichiON = new Integer[] {
            R.drawable.add_ico_on,
            R.drawable.add_ico_luce_accesa,
            R.drawable.add_ico_apertura_cancello,
            R.drawable.add_ico_riscaldamento_on,
            R.drawable.add_ico_condizionatore_on,
            R.drawable.add_ico_irrigatore_on,
            R.drawable.add_ico_tapparelle_on,
            R.drawable.add_ico_serranda_on,
            R.drawable.add_ico_presa,
            R.drawable.add_ico_frigorifero,
            R.drawable.add_ico_forno,
            R.drawable.add_ico_lavatrice,
            R.drawable.add_ico_lavastoviglie,
            R.drawable.add_ico_on
    };

    static final Integer[] carichiOFF = new Integer[] {
            R.drawable.add_ico_off,
            R.drawable.add_ico_luce_spenta,
            R.drawable.add_ico_apertura_cancello_off,
            R.drawable.add_ico_riscaldamento_off,
            R.drawable.add_ico_condizionatore_off,
            R.drawable.add_ico_irrigatore_off,
            R.drawable.add_ico_tapparelle_off,
            R.drawable.add_ico_serranda_off,
            R.drawable.add_ico_presa_off,
            R.drawable.add_ico_frigorifero_off,
            R.drawable.add_ico_forno_off,
            R.drawable.add_ico_lavatrice_off,
            R.drawable.add_ico_lavastoviglie_off,
            R.drawable.add_ico_off
    };
    /**
     * Starts as the off icon, matching the initial stato of 0.
     */
    private int icon;

    /*descrizione del comando */
    private String titolo;

    private boolean ripristino;

    private String datapart = "";

    /*indice locale del carico all'interno dell'elenco */
    private int indice;

    /*indice locale della scheda (USC) a cui appartiene*/
    private int idxusc;

    /*tipo uscita*/
    private int tipoComando;

    private int stato;

    /*potenza attribuita ad ogni uscita, max 255*/
    private int potenza;
    private int consumo;


    public ItemCarichi(String titolo, int tipoComando, int indice, int idxusc, int potenza, int consumo, String datapart, boolean ripristino) {
        this.titolo = titolo;
        // A tipoComando of 20 exceeds the table and gives carichiOFF[0]; a negative value passes
        // the check and throws ArrayIndexOutOfBoundsException.
        this.icon = tipoComando<carichiOFF.length? carichiOFF[tipoComando]:carichiOFF[0];
        this.indice = indice;
        this.idxusc = idxusc;
        this.tipoComando = tipoComando;
        this.stato = 0;
        this.ripristino = ripristino;
        // Keeps the low 8 bits, so 300 becomes 44 and -1 becomes 255.
        this.potenza = potenza & 0xFF;
        // Unlike potenza, consumo is stored unmasked.
        this.consumo = consumo;
        this.datapart = datapart;
    }
    /**
     * Overrides the table icon only until the next setStato call.
     */
    public void setIcon(int icons) {
        icon = icons;
    }

    public String getDataPart() {
        return datapart;
    }
    public void setDataPart(String datapart) {
        this.datapart = datapart;
    }
    public String getTitolo() {
        return titolo;
    }
    public void setTitolo(String titolo) {
        this.titolo = titolo;
    }
    public int getIcon() {
        return icon;
    }
    public int getIndice() {
        return indice;
    }
    public int getIndiceusc() {
        return idxusc;
    }
    public int getTipoComando() {
        return tipoComando;
    }
    public int getStato() {
        return stato;
    }
    public void setStato(int stato) {
        this.stato = stato;
        // This indexes the tables with the constructor's bound, so a tipoComando past the table
        // uses position 0. Any nonzero stato selects the on icon.
        int idx = tipoComando<carichiOFF.length? tipoComando:0;
        if (stato == 0) this.icon = carichiOFF[idx];
        else this.icon = carichiON[idx];
    }
    public boolean isripristino() {
        return ripristino;
    }
    public void setripristino(boolean ripristino) {
        this.ripristino= ripristino;
    }
    public int getPotenza() {
        return potenza;
    }
    public void setPotenza(int pot) {
        // Masked the same way as in the constructor, so the 0–255 range still holds.
        this.potenza=pot & 0xFF;
    }
    public int getCon() {
        return consumo;
    }
    public void setCon(int cons) {
        this.consumo=cons;
    }
}
