/*
 * Keeps each named blob as record 1 of its own record store: load gives null when the store is
 * missing or reading fails, and save creates the store when needed, swallowing every error.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * One record store per name, each holding a single record.
 */
public final class Storage {

    public static boolean exists(String name) {
        // listRecordStores returns null when the MIDlet has no stores, hence the null check in the
        // loop.
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equals(name)) return true;
        }
        return false;
    }

    public static byte[] load(String name) {
        // Checking first lets a missing store give null without opening it.
        if (!exists(name)) return null;
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public static void save(String name, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            // A new store has no records, so the first save adds record 1 and later saves
            // overwrite it.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {}
    }

    // stores each value as four bytes
    public static void save(String name, int[] values) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Big-endian four-byte ints, read back in the same order by DataInputStream.readInt
            // when PD loads the scores.
            for (int i = 0; i < values.length; i++) out.writeInt(values[i]);
            save(name, bytes.toByteArray());
        } catch (Exception e) {}
    }
}
