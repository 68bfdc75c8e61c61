/*
 * Form component built from an array of ChoiceItems, each shown through the first LCDUI item it
 * supplies. In selection mode 1, with more than one option or with one option and placeholder 0,
 * every ChoiceGroup gets a leading prompt entry, selected at first, which getSelectedFlags then
 * strips so each row lines up with that option's own choices. writeTo and readFrom store mode,
 * placeholder, option count and then each option, in that order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Item;

public class MultiChoiceField
    extends ComponentBase {
  private ChoiceItem[] options;
  private Item[] items;
  private int mode;
  private int placeholder = 0;

  public MultiChoiceField(final String s, final BaseScreen customScreen) {
    super(s, customScreen);
  }

  public MultiChoiceField() {
    super();
  }

  
  public final void setOptions(final ChoiceItem[] options) {
    this.options = options;
  }

  public final ChoiceItem[] getOptions() {
    return this.options;
  }

  // In mode 1 each choice group carries a leading placeholder entry, which is left out here.
  public final boolean[][] getSelectedFlags() {
    // Options must be set, by setOptions or readFrom, before this runs.
    final boolean[][] result = new boolean[this.options.length][];
    for (int i = 0; i < this.options.length; ++i) {
      // Example: mode 1 with two options whose flags are [true, false, true] gives rows [false,
      // true], the first flag being the prompt entry.
      if ((this.mode == 1 && this.options.length > 1) ||
          (this.mode == 1 && this.placeholder == 0 &&
           this.options.length == 1)) {
        final boolean[] flags = (boolean[]) this.options[i]
            .getValue();
        result[i] = new boolean[flags.length - 1];
        for (int j = 1; j < flags.length; ++j) {
          result[i][j - 1] = flags[j];
        }
      }
      else {
        result[i] = (boolean[]) this.options[i].getValue();
      }
    }
    return result;
  }

  public final int getSelectionMode() {
    return this.mode;
  }

  public final void setSelectionMode(final int mode) {
    this.mode = mode;
  }

  public final int getPlaceholder() {
    return this.placeholder;
  }

  public final void setPlaceholder(final int placeholder) {
    this.placeholder = placeholder;
  }

  public final Object getValue() {
    return this.getSelectedFlags();
  }

  public final Item[] getItems() {
    // Items are built once and cached, so options set later do not change what is shown.
    if (this.items == null) {
      this.items = new Item[this.options.length];
      for (int i = 0; i < this.options.length; ++i) {
        this.items[i] = this.options[i].getItems()[0];
        if ((this.mode == 1 && this.options.length > 1) ||
            (this.mode == 1 && this.placeholder == 0 &&
             this.options.length == 1)) {
          ((ChoiceGroup) this.items[i]).insert(
              0, Strings.get(103), null);
          ((ChoiceGroup) this.items[i]).setSelectedIndex(0, true);
        }
      }
    }
    return this.items;
  }

  public final short getTypeId() {
    return 16405;
  }

  public final void writeTo(final OutputStream outputStream)
      throws IOException {
    super.writeTo(outputStream);
    final DataOutputStream dataOutputStream = new DataOutputStream(
        outputStream);
    // The write order must match readFrom, which reads mode, placeholder and count in the same
    // order.
    dataOutputStream.writeInt(this.mode);
    dataOutputStream.writeInt(this.placeholder);
    if (this.options == null) {
      // Null options are written as count 0, and reading count 0 leaves options as they were
      // rather than setting them to null.
      dataOutputStream.writeInt(0);
      return;
    }
    dataOutputStream.writeInt(this.options.length);
    for (int i = 0; i < this.options.length; ++i) {
      Serializer.writeObject(this.options[i], dataOutputStream);
    }
  }

  public final void readFrom(final InputStream inputStream)
      throws IOException {
    super.readFrom(inputStream);
    final DataInputStream dataInputStream = new DataInputStream(
        inputStream);
    this.mode = dataInputStream.readInt();
    this.placeholder = dataInputStream.readInt();
    final int count;
    if ((count = dataInputStream.readInt()) > 0) {
      this.options = new ChoiceItem[count];
      for (int i = 0; i < count; ++i) {
        this.options[i] = (ChoiceItem) Serializer.readObject(dataInputStream);
      }
    }
  }
}
