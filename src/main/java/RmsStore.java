/*
 * Saves login records in one record store held in a static field. open must run before add or
 * read, and every storage error is caught and ignored.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class RmsStore {
    private static RecordStore recordStore;
    public static void open(){
        try {
            recordStore = RecordStore.openRecordStore("ReadWriteRMS", true);
        } catch (Exception ignored) {
        }
    }

    /**
     * Adds a new record on each call rather than replacing the old one; the bytes use the
     * platform's default encoding.
     */
    public static void add(String record)
    {
        byte[] bytes = record.getBytes();
        try {
            recordStore.addRecord(bytes, 0, bytes.length);
        } catch (RecordStoreException ignored){
        }
    }

    /**
     * Walks record ids from 1 up to the record count and keeps the last one read, so it returns
     * the newest record. It returns null when the store is empty or reading fails, and it grows
     * the buffer for any record larger than the buffer.
     */
    public static String read(){
        String str=null;
        try {                        
            byte[] buffer = new byte[5];              
            for (int i = 1; i <= recordStore.getNumRecords(); i++) 
            {
                if (recordStore.getRecordSize(i) > buffer.length) {
                    buffer = new byte[recordStore.getRecordSize(i)];
                }
                int len = recordStore.getRecord(i, buffer, 0);                    
                str= new String(buffer, 0, len);
            }
         }catch(Exception ignored){
        }
         return str;
     }
     
    public void close(){
        try{
            recordStore.closeRecordStore();
        } catch (Exception ignored) {
        }
    }
}
