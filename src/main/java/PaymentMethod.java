import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * 
 * Description of a payment method.
 */
public class PaymentMethod implements Persistable {
    /**
     * Type of this payment method.
     */
    private int paymentType = -1;

    /**
     * Payment method type used by the server.
     */
    private int secondaryType = 1;

    /**
     * Label of this payment method. if set to yield a null or empty string in
     * the getLabel method, an appropriate label will be displayed instead based
     * on the recognised types.
     */
    private String label = "";

    /**
     * SMS information for the payment method, mapping each name to a Vector
     * of String values.
     */
    private Hashtable smsInfo = null;

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        // create hash code using all fields

        final int prime = 31;
        // secondaryType is left out of both hashCode and equals. Methods differing only in it are
        // equal.
        int result = 0;
        result = prime * result + ((label == null) ? 0 : label.hashCode());
        if (smsInfo != null) {
            for (Enumeration e = smsInfo.keys(); e.hasMoreElements();) {
                Object key = e.nextElement();
                Vector values = (Vector) smsInfo.get(key);
                result += key.hashCode();
                if (values != null) {
                    for (Enumeration f = values.elements(); f.hasMoreElements();) {
                        result += f.nextElement().hashCode();
                    }
                }
            }
        }
        result = prime * result + paymentType;
        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        PaymentMethod other = (PaymentMethod) obj;
        if (label == null) {
            if (other.label != null) return false;
        } else if (!label.equals(other.label)) return false;
        if (smsInfo == null) {
            if (other.smsInfo != null) return false;
        } else if (other.smsInfo == null
            || smsInfo.size() != other.smsInfo.size()) return false;
        else {
            Object key;
            for (Enumeration e = smsInfo.keys(); e.hasMoreElements();) {
                key = e.nextElement();
                if (!other.smsInfo.containsKey(key)) return false;
                Vector value = (Vector) smsInfo.get(key);
                Vector otherValue = (Vector) other.smsInfo.get(key);
                // Lists under the same key must have the same length.
                if (value.size() != otherValue.size()) return false;
                Object val;
                // Values are matched by containment, so order within a list is ignored: ["a","b"]
                // equals ["b","a"].
                for (Enumeration f = value.elements(); f.hasMoreElements();) {
                    val = f.nextElement();
                    if (!otherValue.contains(val)) return false;
                }
            }
        }
        if (paymentType != other.paymentType) return false;
        return true;
    }

    /**
     * Sets the payment type for the method. Valid values are 1 and 2 representing
     * Sms payment and scratch card payment respectively. Any other value
     * will trigger an exception.
     * 
     * @param type the type of the method.
     */
    public final void setPaymentType(final int type) {
        // paymentType stays -1 until set here or read from storage. Legacy reads can still store
        // -1.
        if (type == 1
            || type == 2) {
            paymentType = type;
        } else {
            throw new IllegalArgumentException("Illegal payment type " + type);
        }
    }

    /**
     * Sets the payment method used by the server. Valid values are 1 and 2.
     * 
     * @param type the server's payment method ID for this payment method.
     */
    public final void setSecondaryType(final int type) {
        if (type == 1
            || type == 2) {
            this.secondaryType = type;
        } else {
            throw new IllegalArgumentException("Illegal payment type " + type);
        }
    }

    /**
     * Adds information to the SMS message list of this payment method.
     * 
     * @param label How to tag this portion of the SMS message.
     * @param value The value part of the SMS information.
     * @throws IllegalArgumentException if key is null or empty or if value is
     *             null
     */
    public final void addSmsInfo(final String label, final String value) {
        // An empty value is accepted, but an empty label is not.
        if (label == null || value == null || label.length() == 0) {
            throw new IllegalArgumentException("Invalid sms information");
        }

        if (smsInfo == null) {
            smsInfo = new Hashtable();
        }

        Vector list;
        if (smsInfo.get(label) == null) {
            list = new Vector();
        } else {
            list = (Vector) smsInfo.get(label);
        }

        // Values accumulate under one label. Adding the same label twice gives a two-element list.
        list.addElement(value);
        smsInfo.put(label, list);
    }

    /**
     * returns the type of payment for this method. See the details of
     * setPaymentType for valid values.
     * 
     * @return the payment type.
     */
    public final int getPaymentType() {
        return paymentType;
    }

    /**
     * returns the payment method as interpreted by the server. See the details
     * of setSecondaryType for valid values.
     * 
     * @return secondary payment type.
     */
    public final int getSecondaryType() {
        return secondaryType;
    }

    /**
     * Returns the Hashtable of SMS information.
     * 
     * @return sms information, or null if none
     */
    public final Hashtable getSmsInfo() {
        // Returns the live table, or null when no SMS info was added.
        return smsInfo;
    }

    /**
     * Gets a label to display in the middle of the payment option box based on
     * the payment type used by the option and the label obtained from the
     * payment.
     * 
     * @return the label to put in the payment option box aside of the radio
     *         button.
     * @throws IllegalArgumentException if the payment type is illegal.
     */
    public final String getLabel() {
        // If the per-payment label value is not set, return a default one.
        if (label == null || label.length() == 0) {
            // A null or empty label falls back by payment type. Any other type, including the
            // initial -1, throws.
            switch (paymentType) {
            case 1:
                return Strings.getString(933);

            case 2:
                return Strings.getString(934);
            default:
                throw new IllegalArgumentException("Unknown payment method type.");
            }
        }

        // Return the per item label.
        return label;
    }

    /*
     * (non-Javadoc)
     * 
     * @see Persistable#getTypeId()
     */
    public final short getTypeId() {
        return 0x5002;
    }

    /*
     * (non-Javadoc)
     * 
     * @see Persistable#readFrom(java.io.InputStream)
     */
    public final void readFrom(final InputStream is) {
        final DataInputStream dis = new DataInputStream(is);
        Object obj;

        // Read order must match writeTo: label, type, SMS info.
        obj = Serializer.readObject(dis);
        label = (String) obj;

        obj = Serializer.readObject(dis);
        // The type is stored as decimal text, for example 2 as "2". secondaryType is neither
        // written nor read, so a loaded method keeps 1.
        paymentType = Integer.parseInt((String) obj);

        obj = Serializer.readObject(dis);
        smsInfo = (Hashtable) obj;
    }

    /*
     * (non-Javadoc)
     * 
     * @see Persistable#writeTo(java.io.OutputStream)
     */
    public final void writeTo(final OutputStream os) {
        final DataOutputStream dos = new DataOutputStream(os);

        Serializer.writeObject(label, dos);
        Serializer.writeObject(Integer.toString(paymentType), dos);
        Serializer.writeObject(smsInfo, dos);
    }

    /*
     * (non-Javadoc)
     * 
     * @see Persistable#readLegacy(java.io.InputStream)
     */
    public final void readLegacy(final InputStream is) {
        // The legacy record is a type string. Only "sms" is followed by one key and value pair, so
        // how far the stream advances depends on the type. The label stays "", so getLabel falls
        // back.
        final DataInputStream dis = new DataInputStream(is);
        Object obj;

        obj = Serializer.readObject(dis);

        String type = (String) obj;
        if (type.equals("sms")) {
            paymentType = 1;
        } else if (type.equals("scratch")) {
            paymentType = 2;
        } else {
            paymentType = -1;
        }

        if (paymentType == 1) {
            obj = Serializer.readObject(dis);
            final String key = (String) obj;

            obj = Serializer.readObject(dis);
            final String value = (String) obj;

            // A null or empty key throws here and ends the read.
            addSmsInfo(key, value);
        }
    }
}
