/*
 * Keeps 44 slots, each an int and a string, in an RMS record store and mirrors them in two static
 * arrays. Slot i lives in record i + 1, written as writeInt followed by writeUTF. The first
 * getScore or getName opens the store and closes it again. On that open it either seeds the store
 * with 44 empty records when it has none, or reads every record into the arrays; later reads come
 * from the arrays. saveScore writes one record, opening and closing the store around the write
 * when none is open, and updates the arrays even when the write fails.
 */
package QDog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class HighScoreStore {
    /**
     * Cached values by slot; until the store is read, scores are 0 and names are null.
     */
    private static int[] scores = new int[44];
    private static String[] names = new String[44];
    private static RecordStore store;
    /**
     * Set once the slots have been read or seeded; it stays false when opening the store throws,
     * so the next read tries again.
     */
    private static boolean loaded;

    private HighScoreStore() {
    }

    private static void initRecords() {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataOutput = new DataOutputStream(byteStream);
        try {
            try {
            	// Each seed record holds score 0 and an empty name, the same layout saveScore
            	// writes.
            	dataOutput.writeInt(0);
            	dataOutput.writeUTF("");
            	byte[] data = byteStream.toByteArray();
            	dataOutput.close();
            	
            	for(int i = 0; i < 44; ++i) { 
                    // Records added to a new store get IDs 1 to 44 in order, which is what the i +
                    // 1 mapping in every read and write relies on.
                    store.addRecord(data, 0, data.length);
                }
            }
            catch(IOException e) {
                throw new RecordStoreException();
            }
        }
        catch(RecordStoreException e) {
            closeStore();
        }
    }

    private static void openStore() {
        try {
        	store = RecordStore.openRecordStore("HighScores2", true);
            // Once loaded, a later open only gets the handle for a write; the arrays are not read
            // again.
            if(loaded) return;
            
            if(store.getNumRecords() == 0) {
            	initRecords();
            }
            else for(int i = 0; i < 44; ++i) { 
            	byte[] data = store.getRecord(i + 1);
            	if(data != null) {
            		try {
            			ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            			DataInputStream dataInput = new DataInputStream(byteStream);
            			// A record that fails to decode leaves that slot's cached values as they
            			// were.
            			scores[i] = dataInput.readInt();
            			names[i] = dataInput.readUTF();
            			dataInput.close();
            		}
            		catch(IOException e) {
            		}
            	}
            }
            loaded = true;
        }
        catch(RecordStoreException e) {
        }
    }

    private static void closeStore() {
        if(store != null) {
            try {
            	store.closeRecordStore();
            }
            catch(RecordStoreException e) {
            }
            
            store = null;
        }
    }

    public static void saveScore(int recordID, int score, String name) {
        try {
        	byte[] data;
            try {
            	ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            	DataOutputStream dataOutput = new DataOutputStream(byteStream);
            	dataOutput.writeInt(score);
            	dataOutput.writeUTF(name);
            	data = byteStream.toByteArray();
            	dataOutput.close();
            }
            catch(IOException e) {
                throw new RecordStoreException();
            }
            
            // When no store is open, it is opened for this one write and closed again, even when
            // the write fails. A store that cannot be opened fails the write like any other.
            if(store == null) {
            	openStore();
            	if(store == null) throw new RecordStoreException();
            	try {
                    store.setRecord(recordID + 1, data, 0, data.length);
            	}
            	finally {
                    closeStore();
            	}
            }
            else store.setRecord(recordID + 1, data, 0, data.length);
        }
        catch(RecordStoreException e) {
        }
        
        // The cache changes even when the write failed, so the new value is seen for the rest of
        // the run.
        scores[recordID] = score;
        names[recordID] = name;
    }

    public static int getScore(int recordID) {
        if(loaded == false) {
        	openStore();
        	closeStore();
        }
        
        // recordID must be 0 to 43, or the array access throws.
        return scores[recordID];
    }

    public static String getName(int recordID) {
        if(loaded == false) {
        	openStore();
            closeStore();
        }
        
        return names[recordID];
    }
}
