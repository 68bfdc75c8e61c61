/*
 * Adds a settable name to the component base and carries it through serialization. writeTo writes
 * the superclass fields first and then the name, and readFrom reads them back in that same order,
 * so the two methods must stay symmetric.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class NamedRecord extends ComponentBase {

	public NamedRecord(String name, BaseScreen anParent) {

		super(name, anParent);
	}

	/**
	 * Default constructor. Need for making copies.
	 */
	public NamedRecord() {

		super();
	}

	public final void setName(String aName) {

		this.name = aName;
	}

	public void readFrom(InputStream anInput) throws IOException {

		super.readFrom(anInput);

		name = (String) Serializer.readObject(new DataInputStream(anInput));
	}

	public void writeTo(OutputStream anOutput) throws IOException {

		super.writeTo(anOutput);

		DataOutputStream output = new DataOutputStream(anOutput);

		Serializer.writeObject(name, output);
	}

}
