/*
 * Keeps ints in a named MIDP record store, each as a four-byte big-endian record. The constructor
 * opens or creates the store; addInt appends records in order, and readInt and writeInt then read
 * or overwrite them by record id. Failures are printed, or give 0 or false, and close ends the use
 * of the store.
 */
package unnamed.Main;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/** A record store by name whose records each hold one int. */
public final class SaveStore {

    private RecordStore store;

    public SaveStore(String name) {
        try {
            // The true flag creates the store when none has this name; if opening fails, store
            // stays null.
            store = RecordStore.openRecordStore(name, true);
        } catch (RecordStoreException e) {
            System.out.println(new StringBuffer("Can not open ").append(name).toString());
        }
    }

    public boolean hasRecords() {
        try {
            return store != null && store.getNumRecords() > 0;
        } catch (RecordStoreException e) {
            return false;
        }
    }

    public int readInt(int id) {
        try {
            byte[] data = store.getRecord(id);
            // Rebuilds the int high byte first, masking each byte so a negative one adds no sign
            // bits: bytes 0, 0, 1, 2 give 258.
            return (data[0] & 0xFF) << 24 | (data[1] & 0xFF) << 16 | (data[2] & 0xFF) << 8 | (data[3] & 0xFF);
        } catch (RecordStoreException e) {
            return 0;
        }
    }

    public void writeInt(int value, int id) {
        try {
            store.setRecord(id, toBytes(value), 0, 4);
        } catch (RecordStoreException e) {
            System.out.println(new StringBuffer("Can not write record ").append(id).toString());
        }
    }

    public void addInt(int value) {
        try {
            if (store != null) {
                store.addRecord(toBytes(value), 0, 4);
            }
        } catch (RecordStoreException e) {
            System.out.println("Can not add a record");
        }
    }

    public void close() {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            System.out.println("Can not close the record store");
        }
    }

    private static byte[] toBytes(int value) {
        // Each shift moves a byte down and the cast keeps its low 8 bits: 258 gives 0, 0, 1, 2.
        return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
    }
}
