package quarara.app.combipad.programmazione;

public class DatiZone {

    public void deserialize(byte[] buffer) {
        //TODO: fare il parsing dei dati
    }

    public byte[] serialize() {
        //TODO: fare l'encoding dei dati e restituire il byte array
        return new byte[0];
    }

    /**
     * 32 flags, the same count as the bits in the four bytes of AreeByte.
     */
    public boolean[] Aree = new boolean[32];
    public byte[] AreeByte = new byte[4];

    public int ZoneSW = 0;


}
