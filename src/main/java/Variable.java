import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A named variable with a default and a current value. Type 1 holds ints,
 * other types hold strings.
 */
public final class Variable {

    /** Definition of the variable data type. */
    private byte type = -1;

    /** Definition of default value. Used with reset. */
    private Object defaultValue = null;

    /** Definition of current value. */
    private Object currentValue = null;

    /** Definition of the variable. Immutable. */
	private String variableId = null;

	/**
     * Creates a new instance of Variable.
     * 
	 * @param variableId
     * @param type 1 for int, 2 for string
     */
    public Variable(String variableId, int type) {
		// A null id throws NullPointerException and an empty id throws IllegalArgumentException.
		// The type must be 1 or 2. Both values start as null.
		if( variableId == null )
		    throw new NullPointerException("null variable id");
		else if( variableId.length() == 0 )
		    throw new IllegalArgumentException("empty variable id");
        this.variableId = variableId;
        switch( type ) {
            case 1:
                this.type = 1;
                break;
            case 2:
                this.type = 2;
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Reads the variable from a stream.
     * @throws IOException 
     */
    public Variable(DataInputStream ls) throws IOException {
        // Is the start of an extended variable definition or a token
        String token;
        // The first object selects the layout. The extended layout holds the id, a type byte, and
        // two ints or two UTF strings. Otherwise the token itself is the id, followed by two
        // serialized values and the type as a short narrowed to a byte.
        if (TextUtil.isVersionNumber(token = (String)Serializer.readObject(ls))) {
			this.variableId = ls.readUTF();
			this.type = ls.readByte();
            // init the data
    		if( this.type == 1 ) {
    			this.defaultValue = new Integer(ls.readInt());
    			this.currentValue = new Integer(ls.readInt());
    		}
    		else {
    			this.defaultValue = ls.readUTF();
    			this.currentValue = ls.readUTF();
    		}
            return;
        }
    	this.variableId = token;
    	this.defaultValue = Serializer.readObject(ls);
        this.currentValue = Serializer.readObject(ls);
        this.type = (byte)ls.readShort();
    }

    /**
     * Compares for equality with another variable or with an id string.
	 * 
     * @param v
     * 
     * @return
     */
    public final boolean equals(Object v) {
        // A String equal to the id also counts as equal, but String.equals never returns true for
        // a Variable.
        return v == this
            || v instanceof Variable && this.variableId.equals( ((Variable)v).variableId )
            || v instanceof String && this.variableId.equals( v );
    }

    /**
     * Accessor.
     * 
     * @return The variable id
     */
    
    public final String getVariableId() {
		return this.variableId;
    }

    /**
     * Accessor.
     * 
     * @return Returns the Int value.
     */
    public final int getIntValue() {
        //--preconditions
        if( type != 1 )
            throw new IllegalArgumentException("bad variable type");
        //--process request
        return ((Integer)this.currentValue).intValue();
    }

    /**
     * Accessor.
     * 
     * @return Returns the current variable string value.
     */
    public final String getStringValue() {
        // For type 1, a null current value throws here.
        if( this.type == 1 )
            return ((Integer)this.currentValue).toString();
        else
            return (String) this.currentValue;
    }

    /**
     * Resets value to initial state.
     */
    public final void resetValue() {
        // The default object itself is reused, not copied.
        this.currentValue = this.defaultValue;
    }

    /**
     * Sets both the default and the current value.
     * 
     * @param init 
     * 
     */
    public final void setDefaultValue(Object init) {
        this.currentValue = init;
        this.defaultValue = init;
    }

    /**
     * Set the current value.
     * 
     * @param value New value
     */
    public final void setValue(Object value) {
        // The value is not type checked. A non-Integer on an int variable fails later in
        // getIntValue and writeTo.
        this.currentValue = value;
    }

    /**
     * Writes parameters to stream.
     * 
     * @param os
     * @throws IOException 
     */
    public final void writeTo(DataOutputStream os) throws IOException {
		// writeTo always writes the extended layout, led by Settings string 114, in the order the
		// stream constructor's extended branch reads it. For type 1, a null default throws.
		Serializer.writeObject(Settings.getString((short) 114),
				os);
		Serializer.writeString(this.variableId, os);
		os.writeByte(this.type);
        if (this.type == 1) {
			os.writeInt(((Integer) this.defaultValue).intValue());
			os.writeInt(this.getIntValue());
        }
        else {
			Serializer.writeString((String) this.defaultValue, os);
            Serializer.writeString(this.getStringValue(), os);
        }
    }
}
