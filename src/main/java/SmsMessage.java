/*
 * Persistable SMS record holding the body, service code, recipient number, SMS center, an extras
 * table, an owning Action and the sent, confirmed and expired flags. The full constructor requires
 * extras or a number, and loadDefaults can fill the recipient fields from the phone book instead.
 * writeTo and readFrom write and read the same fields in the same order; the owner is not
 * persisted and is set again after loading, for example by SubscriptionBase.onActivated.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * Persistent message type.
 * 
 * There are three flags defining message status:
 * "sent", "confirmed" and "expired".
 */
public class SmsMessage implements Persistable {

    /**
     * Not serialized, so it is null after readFrom until setOwner is called.
     */
    private Action owner;
    
    /**
     * Any additional data.
     */
    private Hashtable extras; 
    
    /**
     * String representation of message.
     */
    private String body;
    
    
    /**
     * SMS service code.
     */
    private short serviceCode;    
    
    
    /**
     * Recipient address.
     */
    private String number;
    
    
    /**
     * SMS center.
     */
    private String smsCenter;
    
    // flags
    
    private boolean confirmed = false;
    
    /**
     * No setter in this class; it changes only through readFrom. SubscriptionBase uses it to
     * choose the longer expiry period.
     */
    private boolean expired = false;
    
    
    /**
     * SubscriptionBase.onActivated checks this flag to decide whether a loaded subscription stays
     * active.
     */
    private boolean sent = false;

    /**
     * Default constructor.
     */
    public SmsMessage() {
    }
    
    /*--------------------------------------------------------------------*/
    
    public SmsMessage(Hashtable extras,
    		String body, 
			 short serviceCode, String number, String smsCenter,
			 Action owner) {
    	// Either extras or number may be null, but not both.
    	if (extras == null && number == null) { 
    		throw new IllegalArgumentException(
    			"Message must have SMS number defined!");
    	}
    	
    	this.extras = extras;
		this.body = body;
		this.serviceCode = serviceCode;
		this.number = number;
		this.smsCenter = smsCenter;		
		this.owner = owner;		
    }
    
    /**
     * Loads default recipient attributes. 
     */
    public final void loadDefaults() {
        // Phone book entry 1 is preferred, and entry 0 is used when entry 1 is missing or has an
        // empty address.
        ServerAddress entry = 
        	PhoneBook.getInstance().getEntry((short) 1);
        if (entry == null || TextUtil.isEmpty(entry.getAddress())) {
            // entry 1 has no address, falling back to entry 0
            entry = PhoneBook.getInstance().getEntry((short) 0);
        }
        
        // retrieval
        serviceCode = entry.getServerId();
        // The entry's label is stored as the SMS center.
        number = entry.getAddress();
        smsCenter = entry.getLabel();
    }
    
    
    /*--------------------------------------------------------------------*/
    
    public final boolean isSent() {
    	return sent;
    }
    
    public final void markSent(boolean sent) {
    	this.sent = sent;
    }
    
    public final short getServiceCode() {
        return serviceCode;
    }
    
    public final Hashtable getExtras() {
    	return extras;
    }
    
	public final String getBody() {
		return body;
	}	
	
	public final String getNumber() {
	    return number;
	}

	public final String getSmsCenter() {
	    return smsCenter;
	}
	
    public final void setOwner(Action owner) {
    	this.owner = owner;
    }
    
    public final Action getOwner() {
    	return owner;
    }    
    
	public final boolean isConfirmed() {
		return confirmed;
	}
	public final void markConfirmed(boolean confirmed) {
		this.confirmed = confirmed;
	}
	
    
    /**
     * Queries actual message status. Actually returns 
     * {@code expired} flag. 
     */
    public final boolean isExpired() {
    	return expired;
    }
    
    /**
     * Type ID. 
     */
    public final short getTypeId() {
    	return 20489;
    }

    
    /*--------------------------------------------------------------------*/
        
    public final void writeTo(OutputStream out) throws IOException {
        // Order: service code, extras, body, number, SMS center, then confirmed, expired, sent;
        // readFrom depends on it.
        DataOutputStream dos = new DataOutputStream(out);
        dos.writeShort(serviceCode);
		Serializer.writeObject(extras, dos);        
        Serializer.writeObject(body, dos);
        Serializer.writeObject(number, dos);
        Serializer.writeObject(smsCenter, dos);
        dos.writeBoolean(confirmed);
        dos.writeBoolean(expired);
        dos.writeBoolean(sent);
    }
    
    
    /*--------------------------------------------------------------------*/

    public final void readFrom(InputStream in) throws IOException {
        // Each object read is cast to the type written at the same position, so a stream in a
        // different order fails with ClassCastException.
        DataInputStream dis = new DataInputStream(in);
        serviceCode = dis.readShort();
        extras = (Hashtable) Serializer.readObject(dis);
		body = (String) Serializer.readObject(dis);
        number = (String) Serializer.readObject(dis);
        smsCenter = (String) Serializer.readObject(dis);
        confirmed = dis.readBoolean();
        expired = dis.readBoolean();
        sent = dis.readBoolean();
    }
}
