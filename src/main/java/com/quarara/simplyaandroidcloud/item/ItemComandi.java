package com.quarara.simplyaandroidcloud.item;

/**
 * A command output (any type other than a light): a light's title, type, index, power and
 * state-driven icon (ItemLuci, whose constructor takes seekBar before indice), plus the shutter
 * fields. A new command starts off, with stato 0.
 */
public class ItemComandi extends ItemLuci {

    /*coppia di uscite _U/_D mostrata come una sola tapparella*/
    private boolean isTapparella;

    /*stato della seconda uscita della tapparella*/
    private int statoU2;

    /*livello di apertura della tapparella*/
    private int livello;

    public ItemComandi(String titolo, int tipoComando, int indice, int seekBar, int potenza, boolean isTapparella) {
        super(titolo, tipoComando, seekBar, indice, potenza);
        this.isTapparella = isTapparella;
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
