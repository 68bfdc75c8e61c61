/*
 * Turns a named record into one editable form item and reads the user's entry back. An input type
 * and starting text are set directly or read from a stream, getItems builds a TextField or
 * DateField from them on first call, and getValue returns the entry as a string. readFrom and
 * writeTo add the input type as an int and then the text after the parent's data, so the two must
 * keep the same order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

public class EditableField extends NamedRecord {
    private Item item;

    private int inputType;

    private String text;

    public EditableField(String name, BaseScreen sub) {
        super(name, sub);
    }

    public EditableField() {
        super();
    }

    public final void setText(String s) {
        text = s;
    }

    public final void setInputType(int type) {
        inputType = type;
    }

    /**
     * The item is built only once, so setText or setInputType calls made after the first call have
     * no effect. Types 1 and 2 allow 60 characters and type 3 allows 100. The date types ignore
     * the text. Type 0 or any unknown type yields an array holding one null.
     */
    public final Item[] getItems() {
        if (item == null) {
            switch (inputType) {
            case 1:
                item = new TextField(name, text, 60, TextField.NUMERIC);
                break;
            case 2:
                item = new TextField(name, text, 60, TextField.ANY);
                break;
            case 3:
                item = new TextField(name, text, 100, TextField.PHONENUMBER);
                break;
            case 4:
                item = new DateField(name, DateField.DATE);
                break;
            case 5:
                item = new DateField(name, DateField.TIME);
                break;
            case 0:
            default:
                break;
            }
        }

        return new Item[] { item };
    }

    /**
     * Precondition: getItems must already have built an item. Anything that is not a TextField is
     * treated as a DateField.
     */
    public final Object getValue() {
        if (item instanceof TextField) {
            return ((TextField) item).getString();
        }

        return AppHelper.formatIsoDateTime(((DateField) item).getDate());
    }

    public final short getTypeId() {
        return 0x4002;
    }

    public final void readFrom(InputStream source) throws IOException {
        super.readFrom(source);

        DataInputStream di = new DataInputStream(source);
        inputType = di.readInt();

        text = (String) Serializer.readObject(di);
    }

    public final void writeTo(OutputStream sink) throws IOException {
        super.writeTo(sink);

        DataOutputStream dos = new DataOutputStream(sink);
        dos.writeInt(inputType);

        Serializer.writeObject(text, dos);
    }
}
