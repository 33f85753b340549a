package com.quarara.simplyaandroidcloud.item;

import java.io.Serializable;

/**
 * An event of the panel's event archive: date/time text and event text. Serializable because the
 * downloaded archive is saved to a file with ObjectOutputStream.
 */
public class ItemArchivioEventi implements Serializable {

    /*fisso, così l'archivio salvato resta leggibile dopo un aggiornamento dell'app*/
    private static final long serialVersionUID = 1L;

    /**
     * Paging of the archive download: the packet being received (0 = transfer ended) and the
     * total number of packets. Written when a packet arrives, read by the progress dialog.
     */
    public static int currPacchetto;
    public static int totPacchetti;

    private String dataOra;
    private String evento;

    public ItemArchivioEventi(String dataOra, String evento) {
        this.dataOra = dataOra;
        this.evento = evento;
    }

    public String getDataOra() {
        return dataOra;
    }
    public String getEvento() {
        return evento;
    }
}
