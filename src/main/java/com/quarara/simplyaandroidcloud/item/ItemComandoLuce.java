/*
 * Declares the accessors a light-command item exposes: title, icon, command type, state, selection
 * and index. It also shares two parallel icon tables, comandiON and comandiOFF, 12 entries each,
 * meant to be indexed by command type. Both tables are built once, when the interface is
 * initialized. Entries 8 and 11 both use the clima icons.
 */
package com.quarara.simplyaandroidcloud.item;

import com.quarara.simplyaandroidcloud.R;

public  interface ItemComandoLuce {

    /**
     * Static interface methods need Java 8 or later; this one returns a new array on each call.
     */
    static Integer[] buildComandiON() {
        Integer[] arr = new Integer[]{
            R.drawable.add_ico_on,
            R.drawable.add_ico_luce_accesa,
            R.drawable.add_ico_apertura_cancello,
            R.drawable.add_ico_riscaldamento_on,
            R.drawable.add_ico_condizionatore_on,
            R.drawable.add_ico_irrigatore_on,
            R.drawable.add_ico_tapparelle_on,
            R.drawable.add_ico_serranda_on,
            R.drawable.add_ico_clima_on,
            R.drawable.add_ico_porta_on,
            R.drawable.add_ico_chime_on,
            R.drawable.add_ico_clima_on

        };
        return arr;
    }
    /**
     * Interface fields are implicitly public static final, so the reference is fixed, but the
     * array elements can still be overwritten by any code.
     */
    Integer[] comandiON = buildComandiON();

    static Integer[] buildComandiOFF() {
        Integer[] arr = new Integer[]{
            R.drawable.add_ico_off,
            R.drawable.add_ico_luce_spenta,
            R.drawable.add_ico_apertura_cancello_off,
            R.drawable.add_ico_riscaldamento_off,
            R.drawable.add_ico_condizionatore_off,
            R.drawable.add_ico_irrigatore_off,
            R.drawable.add_ico_tapparelle_off,
            R.drawable.add_ico_serranda_off,
            R.drawable.add_ico_clima_off,
            R.drawable.add_ico_porta_off,
            R.drawable.add_ico_chime_off,
            R.drawable.add_ico_clima_off
         };
        return arr;
    }
    /**
     * Must keep the same length and order as comandiON so that one index selects the on and off
     * variants of the same command.
     */
    Integer[] comandiOFF = buildComandiOFF();


    String getTitolo();

    void setTitolo(String titolo);

    int getIcon();

    void setIcon(int icons);

    int getTipoComando();

    int getStato();

    void setStato(int stato);

    /**
     * The selection flag is separate from the stato value.
     */
    boolean isSelezionato();

    void setSelezionato(boolean sel);

    int getIndice();

}
