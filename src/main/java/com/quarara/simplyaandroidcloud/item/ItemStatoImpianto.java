package com.quarara.simplyaandroidcloud.item;

/**
 * An armed area in the system status: its id and the label shown to the user. Two items are equal
 * when both id and label match, so lists of them can be compared to spot areas that changed.
 */
public class ItemStatoImpianto {

    private int id;
    private String label;

    public ItemStatoImpianto(int id, String label) {
        this.id = id;
        this.label = label;
    }

    public int getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ItemStatoImpianto)) return false;
        ItemStatoImpianto other = (ItemStatoImpianto) o;
        return id == other.id && (label == null ? other.label == null : label.equals(other.label));
    }

    @Override
    public int hashCode() {
        return 31 * id + (label == null ? 0 : label.hashCode());
    }
}
