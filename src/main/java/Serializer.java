/*
 * Reads and writes values in a tagged binary format over Data streams, where each value starts
 * with a short tag giving its kind, followed by its payload. Null, strings, the primitive
 * wrappers, dates, Vectors, Hashtables and CircularQueues are handled directly, with containers
 * recursing through the same two methods for their elements. Any other object must be Persistable:
 * it is written as its type id followed by whatever its own writeTo emits, and read back by
 * creating the class mapped to that id and calling its readFrom. Both methods rethrow every
 * failure unchecked, so callers need no throws clauses. Separate helpers write and read untagged
 * string arrays.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class Serializer {
    private Serializer() {
    }

    public static Object readObject(DataInputStream dataInputStream) {
        try {
            // The tag read here must equal the one writeObject wrote for the value; any tag not
            // listed throws an IOException with no message.
            switch (dataInputStream.readShort()) {
                case 1:
                    return null;
                case 2:
                    // Strings use the two-byte length prefix and modified UTF-8 of
                    // DataOutputStream.writeUTF, so a string is limited to 65535 encoded bytes.
                    return dataInputStream.readUTF();
                case 3:
                    return new Byte(dataInputStream.readByte());
                case 4:
                    return new Short(dataInputStream.readShort());
                case 5:
                    return new Integer(dataInputStream.readInt());
                case 6:
                    return new Long(dataInputStream.readLong());
                case 7:
                    return new Boolean(dataInputStream.readBoolean());
                case 8:
                    // A Date travels as its millisecond time from getTime.
                    return new Date(dataInputStream.readLong());
                case 1000:
                    // The count comes first, and each element is itself a tagged value, so nested
                    // containers are read by recursion; a count of 0 gives an empty Vector.
                    int count = dataInputStream.readInt();
                    Vector vector = new Vector(count);
                    for (int i = 0; i < count; i++) {
                        vector.addElement(readObject(dataInputStream));
                    }
                    return vector;
                case 1001:
                    int size = dataInputStream.readInt();
                    // Initial capacity is twice the entry count; for example, 5 entries start at
                    // 10.
                    Hashtable hashtable = new Hashtable(size << 1);
                    for (int i = 0; i < size; i++) {
                        // Java evaluates put's arguments left to right, so the key is read before
                        // its value, which is the order writeObject writes them.
                        hashtable.put(readObject(dataInputStream), readObject(dataInputStream));
                    }
                    return hashtable;
                case 1002:
                    // This is the id the object's getTypeId wrote. Each id maps to one class name
                    // here, so a new Persistable type needs a case here and a matching getTypeId.
                    short typeId = dataInputStream.readShort();
                    try {
                        Persistable persistable;
                        Storage.getInstance().getSerializer();
                        // Each class is created reflectively through its no-argument constructor,
                        // so every mapped class needs an accessible one; an unmapped id throws
                        // IllegalArgumentException naming the id.
                        switch (typeId) {
                            case 0:
                                persistable = (Persistable) Class.forName("ContentItem").newInstance();
                                break;
                            case 1:
                                persistable = (Persistable) Class.forName("ExpiringRecord").newInstance();
                                break;
                            case 12288:
                                persistable = (Persistable) Class.forName("MailNode").newInstance();
                                break;
                            case 16385:
                                persistable = (Persistable) Class.forName("ChoiceItem").newInstance();
                                break;
                            case 16386:
                                persistable = (Persistable) Class.forName("EditableField").newInstance();
                                break;
                            case 16387:
                                persistable = (Persistable) Class.forName("PageCommand").newInstance();
                                break;
                            case 16389:
                                persistable = (Persistable) Class.forName("ImageElement").newInstance();
                                break;
                            case 16390:
                                persistable = (Persistable) Class.forName("PageScreen").newInstance();
                                break;
                            case 16392:
                                persistable = (Persistable) Class.forName("TextItem").newInstance();
                                break;
                            case 16393:
                                persistable = (Persistable) Class.forName("FontExt").newInstance();
                                break;
                            case 16396:
                                persistable = (Persistable) Class.forName("TextImageItem").newInstance();
                                break;
                            case 16399:
                                persistable = (Persistable) Class.forName("ValueNode").newInstance();
                                break;
                            case 16401:
                                persistable = (Persistable) Class.forName("HelpScreen").newInstance();
                                break;
                            case 16402:
                                persistable = (Persistable) Class.forName("SavedRecord").newInstance();
                                break;
                            case 16403:
                                persistable = (Persistable) Class.forName("ItemIndex").newInstance();
                                break;
                            case 16405:
                                persistable = (Persistable) Class.forName("MultiChoiceField").newInstance();
                                break;
                            case 20480:
                                persistable = (Persistable) Class.forName("FormPage").newInstance();
                                break;
                            case 20481:
                                persistable = (Persistable) Class.forName("StoreItem").newInstance();
                                break;
                            case 20482:
                                persistable = (Persistable) Class.forName("PaymentMethod").newInstance();
                                break;
                            case 20484:
                                persistable = (Persistable) Class.forName("SubscriptionStore").newInstance();
                                break;
                            case 20485:
                                persistable = (Persistable) Class.forName("ResourceRecord").newInstance();
                                break;
                            case 20486:
                                persistable = (Persistable) Class.forName("PurchaseItem").newInstance();
                                break;
                            case 20487:
                                persistable = (Persistable) Class.forName("Configuration").newInstance();
                                break;
                            case 20488:
                                persistable = (Persistable) Class.forName("ServerMessage").newInstance();
                                break;
                            case 20489:
                                persistable = (Persistable) Class.forName("SmsMessage").newInstance();
                                break;
                            case 20490:
                                persistable = (Persistable) Class.forName("Unsubscription").newInstance();
                                break;
                            case 20491:
                                persistable = (Persistable) Class.forName("ProfileSync").newInstance();
                                break;
                            case 20493:
                                persistable = (Persistable) Class.forName("StringItemEntry").newInstance();
                                break;
                            case 20494:
                                persistable = (Persistable) Class.forName("ListItem").newInstance();
                                break;
                            case 20495:
                                persistable = (Persistable) Class.forName("FormBuilder").newInstance();
                                break;
                            case 24577:
                                persistable = (Persistable) Class.forName("WordCounter").newInstance();
                                break;
                            case 28673:
                                persistable = (Persistable) Class.forName("Advertisement").newInstance();
                                break;
                            case 28674:
                                persistable = (Persistable) Class.forName("ServerAddress").newInstance();
                                break;
                            case 28675:
                                persistable = (Persistable) Class.forName("PhoneBook").newInstance();
                                break;
                            case 28676:
                                persistable = (Persistable) Class.forName("TimedCache").newInstance();
                                break;
                            case 28677:
                                persistable = (Persistable) Class.forName("DatedImage").newInstance();
                                break;
                            case 28678:
                                persistable = (Persistable) Class.forName("StatusMessage").newInstance();
                                break;
                            case 28679:
                                persistable = (Persistable) Class.forName("ContentItemRefs").newInstance();
                                break;
                            default:
                                throw new IllegalArgumentException(new StringBuffer().append("Invalid class ID: ").append(typeId).toString());
                        }
                        // The new object fills itself from the position just after the type id, so
                        // its readFrom must consume exactly what its writeTo produced, or every
                        // later value in the stream is misread.
                        persistable.readFrom(dataInputStream);
                        return persistable;
                    } catch (InstantiationException e) {
                        // Reflection failures are printed and rethrown, and the outer catch passes
                        // them on unchecked.
                        e.printStackTrace();
                        throw e;
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                        throw e;
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                        throw e;
                    }
                // The queue tag leaves the switch and continues with the code after it; every
                // other case returns or throws inside the switch.
                case 1003:
                    break;
                default:
                    throw new IOException();
            }
            // Capacity is read before the count, matching writeObject; elements are then enqueued
            // in the order they were written.
            int capacity = dataInputStream.readInt();
            int count = dataInputStream.readInt();
            CircularQueue circularQueue = new CircularQueue(capacity);
            for (int i = 0; i < count; i++) {
                circularQueue.enqueue(readObject(dataInputStream));
            }
            return circularQueue;
        } catch (Throwable thrown) {
            // Every failure leaves here as the original throwable. A truncated stream, for
            // example, surfaces as the EOFException itself even though no throws clause declares
            // it.
            throw sneakyThrow(thrown);
        }
    }

    public static void writeObject(Object obj, DataOutputStream dataOutputStream) {
        try {
            // Null is checked first, so a null element inside a container is written as tag 1 and
            // read back as null.
            if (obj == null) {
                dataOutputStream.writeShort(1);
                return;
            }
            if (obj instanceof String) {
                dataOutputStream.writeShort(2);
                dataOutputStream.writeUTF((String) obj);
                return;
            }
            if (obj instanceof Byte) {
                dataOutputStream.writeShort(3);
                dataOutputStream.writeByte(((Byte) obj).byteValue());
            } else if (obj instanceof Short) {
                dataOutputStream.writeShort(4);
                dataOutputStream.writeShort(((Short) obj).shortValue());
            } else if (obj instanceof Integer) {
                dataOutputStream.writeShort(5);
                dataOutputStream.writeInt(((Integer) obj).intValue());
            } else if (obj instanceof Long) {
                dataOutputStream.writeShort(6);
                dataOutputStream.writeLong(((Long) obj).longValue());
            } else if (obj instanceof Boolean) {
                dataOutputStream.writeShort(7);
                dataOutputStream.writeBoolean(((Boolean) obj).booleanValue());
            } else if (obj instanceof Date) {
                dataOutputStream.writeShort(8);
                dataOutputStream.writeLong(((Date) obj).getTime());
            } else {
                // The remaining instanceof checks run in order and the first match wins, so an
                // object that is both a container and Persistable is written as the container.
                // Anything matching none throws IllegalArgumentException.
                Enumeration elements;
                if (obj instanceof Vector) {
                    dataOutputStream.writeShort(1000);
                    Vector vector = (Vector) obj;
                    dataOutputStream.writeInt(vector.size());
                    elements = vector.elements();
                    while (elements.hasMoreElements()) {
                        writeObject(elements.nextElement(), dataOutputStream);
                    }
                } else if (obj instanceof Hashtable) {
                    dataOutputStream.writeShort(1001);
                    Hashtable hashtable = (Hashtable) obj;
                    dataOutputStream.writeInt(hashtable.size());
                    // Entries go out key then value in the table's enumeration order, which need
                    // not match insertion order; readObject rebuilds them into a new table.
                    elements = hashtable.keys();
                    while (elements.hasMoreElements()) {
                        Object key = elements.nextElement();
                        Object value = hashtable.get(key);
                        writeObject(key, dataOutputStream);
                        writeObject(value, dataOutputStream);
                    }
                } else if (obj instanceof CircularQueue) {
                    dataOutputStream.writeShort(1003);
                    CircularQueue circularQueue = (CircularQueue) obj;
                    // Both capacity and current size are written so that the reader can create a
                    // queue of the same capacity before enqueuing the elements.
                    dataOutputStream.writeInt(circularQueue.capacity());
                    dataOutputStream.writeInt(circularQueue.size());
                    elements = circularQueue.elements();
                    while (elements.hasMoreElements()) {
                        writeObject(elements.nextElement(), dataOutputStream);
                    }
                } else if (obj instanceof Persistable) {
                    dataOutputStream.writeShort(1002);
                    Persistable persistable = (Persistable) obj;
                    // The type id precedes the object's own fields and must be one that readObject
                    // maps to a class, or the value cannot be read back.
                    dataOutputStream.writeShort(persistable.getTypeId());
                    persistable.writeTo(dataOutputStream);
                } else {
                    throw new IllegalArgumentException();
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static final void writeString(String str, DataOutputStream dataOutputStream) throws IOException {
        // Null is written as an empty string, so it comes back as "" rather than null.
        if (str == null) {
            str = "";
        }
        dataOutputStream.writeUTF(str);
    }

    public static final void writeStringArray(String[] strArr, DataOutputStream dataOutputStream) throws IOException {
        // The count is written as a short and each string is written untagged. A null array writes
        // a count of 0 and reads back as an empty array.
        int length = strArr == null ? 0 : strArr.length;
        dataOutputStream.writeShort(length);
        for (int i = 0; i < length; i++) {
            writeString(strArr[i], dataOutputStream);
        }
    }

    public static final String[] readStringArray(DataInputStream dataInputStream) throws IOException {
        int i = 0;
        // Reads a short count and then that many untagged UTF strings, which is the layout
        // writeStringArray produces.
        String[] strArr = new String[dataInputStream.readShort()];
        while (i < strArr.length) {
            strArr[i] = dataInputStream.readUTF();
            i++;
        }
        return strArr;
    }

    // Rethrows any exception, checked ones included, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so nothing is checked at run time. T is inferred
        // as RuntimeException at each call, which lets checked exceptions pass. Callers put throw
        // before the call so the compiler sees that path end.
        throw (T) thrown;
    }
}
