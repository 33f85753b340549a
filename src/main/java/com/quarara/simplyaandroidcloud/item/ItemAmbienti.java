/*
 * Holds one environment entry for display: a title, temperature text, two icon values, its
 * position in the list, and a showTerm flag. Every field is private with a getter and setter
 * except showTerm, which is read and written directly.
 */
package com.quarara.simplyaandroidcloud.item;

public class ItemAmbienti {

    private String temperatura;
    private String titolo;
    private int icona;
    private int icona_temperatura;

	/**
	 * Public and without accessors; the constructor sets it and callers read or change it in
	 * place.
	 */
	public boolean showTerm = false;
	
    //Indice dell'ambiente all'interno dell'elenco
    private int indice;

    /**
     * Stores each argument as given, with no checks on the icons or the index.
     */
    public ItemAmbienti(String titolo, String temperatura, int icona, int icona_temperatura, int indice, boolean showTerm) {
            this.titolo = titolo;
            this.temperatura = temperatura;
            this.icona = icona;
            this.icona_temperatura = icona_temperatura;
            this.indice = indice;
            this.showTerm = showTerm;
    }

    public String getTitolo() {return titolo;}
    public void setTitolo(String titolo) { this.titolo = titolo; }

    public String getTemperatura() { return temperatura; }
    public void setTemperatura(String temperatura) { this.temperatura = temperatura; }

    public int getIcona() {return icona; }
    public void setIcona(int icona) {this.icona = icona; }

	public int getIcona_temperatura() {
		return icona_temperatura;
	}
	public void setIcona_temperatura(int icona_temperatura) {
		this.icona_temperatura = icona_temperatura;
	}
    public int getIndice() {
        return indice;
    }
    public void setIndice(int indice) {
        this.indice = indice;
    }
}
