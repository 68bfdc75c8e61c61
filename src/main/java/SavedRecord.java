/*
 * A persistable record with a name, a code, a creation date, an enabled flag, a list of BaseScreen
 * children and an optional array of Variable entries. writeTo writes, in order, a version string
 * from Settings, the name, the children, the code twice, the enabled flag, the date, a count byte
 * and each entry. readFrom reads this layout back and also reads older ones that lack the version
 * string or that store the entries as a Vector between the two codes. addChild sets the pending
 * flag for a modified child, and updatePending recomputes it from every child's validation.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public class SavedRecord
  implements Persistable {
  private String name;
  private String code; 
private Vector children;
  private boolean enabled;
  private Date created;
  private boolean hasPending = false;
  private Variable[] entries = null;

  /**
   * Leaves every field unset, children included, for readFrom to fill.
   */
  public SavedRecord() {
  }

  public SavedRecord(String code, String name) {
    this.name = name;
    this.code = code;
    this.children = new Vector(3);
    this.enabled = true;
    this.created = new Date();
  }

  public final boolean isEnabled() {
    return this.enabled;
  }

  /**
   * Always clears the flag, whatever argument is passed.
   */
  public final void disable(boolean flag) {
    this.enabled = false;
  }

  public final Date getCreated() {
    return this.created;
  }

  public final String getFirstChildName() {
    return ((BaseScreen)this.children.elementAt(0)).getSubtitle();
  }

  public final String getCode() {
    return this.code;
  }

  public final String getName() {
    return this.name;
  }

  /**
   * Child numbers start at 1, so getChild(1) returns the first child.
   */
  public final BaseScreen getChild(int number) {
    number--;
    return (BaseScreen)this.children.elementAt(number);
  } 

  public final void addChild(BaseScreen child) {
    this.children.addElement(child);
    if(child.isModified()) {
      this.hasPending = true;
    }

  }

 public final void setEntries(Variable[] entries) {
    this.entries = entries;
  }

  public final Variable findEntry(String id) {
    if(this.entries == null) {
      return null;
    } else {
      for(int i = 0; i < this.entries.length; ++i) {
        if(this.entries[i].getVariableId().equals(id)) {
          return this.entries[i];
        }
      }

      return null;
    }
  }

  
public final void resetEntries() {
    if(this.entries != null) {
      for(int i = 0; i < this.entries.length; ++i) {
        this.entries[i].resetValue();
      }
    }

  }
 
  public final short getTypeId() {
    return 16402;
  }

  public final void writeTo(OutputStream stream) throws IOException {
    DataOutputStream output = new DataOutputStream(stream);
    Serializer.writeObject(Settings.getString((short)114), output);
    Serializer.writeObject(this.name, output);
    Serializer.writeObject(this.children, output);
    Serializer.writeObject(this.code, output);
    Serializer.writeObject(this.code, output);
    output.writeBoolean(this.enabled);
    Serializer.writeObject(this.created, output);
    // The count is a single byte that readFrom reads back signed, so the layout carries up to 127
    // entries.
    int count = this.entries == null?0:this.entries.length;
    output.writeByte(count);

    for(int i = 0; i < count; ++i) {
      this.entries[i].writeTo(output);
    }

  }

  
  
  public final void readFrom(InputStream stream) throws IOException {
    DataInputStream input = new DataInputStream(stream);
    String version = null;
    String first;
    // A leading version string means the name comes next; otherwise the first string is the name.
    if(TextUtil.isVersionNumber(first = (String)Serializer.readObject(input))) {
      version = first;
      this.name = (String)Serializer.readObject(input); 
    } else {
      this.name = first;
    }

    // unversioned and "1.4" records store the entries as a Vector
    boolean legacy = version == null || version.substring(0, 3).equals("1.4");
    this.children = (Vector)Serializer.readObject(input);
    this.code = (String)Serializer.readObject(input);
    if(legacy) {
      Vector stored = (Vector)Serializer.readObject(input);
      this.entries = null;
      int count;
      if((count = stored != null?stored.size():0) > 0) {
        this.entries = new Variable[count];
        stored.copyInto(this.entries);
      }
    }

    // This second code overwrites the one read above.
    this.code = (String)Serializer.readObject(input);
    this.enabled = input.readBoolean();
    this.created = (Date)Serializer.readObject(input);
    if(!legacy) {
      this.entries = null;
      byte count;
      if((count = input.readByte()) > 0) {
        this.entries = new Variable[count];

        for(int i = 0; i < count; ++i) {
          this.entries[i] = new Variable(input);
        }
      }
    }

  }

  

  
  public final boolean hasPendingChanges() {
    return this.hasPending;
  }

  
 public final boolean updatePending() {
    boolean allValid = true;
    Enumeration elements = this.children.elements();

    while(elements.hasMoreElements()) {
      // Every child is validated with no early exit; with no children the result is true and
      // nothing stays pending.
      if(!((BaseScreen) elements.nextElement()).validate()) {
        allValid = false;
      }
    }

    this.hasPending = !allValid;
    return allValid;
  }
}
