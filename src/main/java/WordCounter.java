/*
 * Keeps a named tally of string keys, each mapped to a Short count in a Hashtable, where increment
 * adds one to a key and starts a missing key at zero. writeTo stores the name and then the table
 * through Serializer, and readFrom reads them back in that same order. Callers elsewhere use it as
 * a log entry, bumping keys such as "3", "8" and "9".
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

public class WordCounter
    implements Persistable {

  
  private String name;
  private Hashtable counts = new Hashtable();

  public WordCounter() {
    super();
  }

  public WordCounter(final String name) {
    this();
    this.name = name;
  }

  
  public final String getName() {
    return this.name;
  }

  public final Hashtable getCounts() {
    return this.counts;
  }

  public final int getCount() {
    // Counts distinct keys, not the sum of their counts; 0 when readFrom has left the table null.
    return (this.counts == null) ? 0 : this.counts.size();
  }

  
  public final void increment(final String s) {
    Short n;
    if ((n = (Short) this.counts.get(s)) == null) {
      n = 0;
    }
    // The count is a short, so 32767 plus one wraps to -32768.
    this.counts.put(s, new Short((short)(n + 1)));
  }

  public final void writeTo(final OutputStream out) {
    final DataOutputStream dataOut = new DataOutputStream(out);
    Serializer.writeObject(this.name, dataOut);
    Serializer.writeObject(this.counts, dataOut);
  }

  public final short getTypeId() {
    return 24577;
  }

  public final void readFrom(final InputStream in) {
    final DataInputStream dataIn = new DataInputStream(in);
    this.name = (String) Serializer.readObject(dataIn);
    this.counts = (Hashtable) Serializer.readObject(dataIn);
  }
}
