package com.quarara.simplyaandroidcloud.item;

/**
 * Read-only info row: a title and two lines of text.
 */
public class ItemInfo {

    private String titolo;
    private String riga1;
    private String riga2;

    public ItemInfo(String titolo, String riga1, String riga2) {
        this.titolo = titolo;
        this.riga1 = riga1;
        this.riga2 = riga2;
    }

    public String getTitolo() {
        return titolo;
    }

    public String getRiga1() {
        return riga1;
    }

    public String getRiga2() {
        return riga2;
    }
}
