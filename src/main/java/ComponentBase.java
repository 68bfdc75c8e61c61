import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Item;

/**
 * Named component that provides its items and value
 */
public abstract class ComponentBase extends ScreenPart {

  protected String name;

  /**
   * Just sets the name and passes the parent to superclass
   *
   * @param n the name of the component
   *
   * @param p the parent of the component
   */
  public ComponentBase(String n,BaseScreen p)
  {
    super(p);
    name = n;
  }

  public ComponentBase()
  {
  }

  public abstract Item[] getItems();

  public abstract Object getValue();

  /**
   * Returns the name of the component
   */
  public final String getName()
  {
    return name;
  }

  public void readFrom(InputStream stream) throws IOException
  {
    DataInputStream dis = new DataInputStream(stream);
    // Only the name is stored here, in the same position that write() puts it.
    name = (String)Serializer.readObject(dis);
  }

  public void writeTo(OutputStream stream) throws IOException
  {
    DataOutputStream dos = new DataOutputStream(stream);
    Serializer.writeObject(name,dos);
  }
}
