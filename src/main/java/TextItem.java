/*
 * Holds raw rich text and turns it into a canvas on first use. Variables for the owner are
 * substituted, the text is parsed, and the parser's own result is used, or else the parsed items
 * are put into a layout. readFrom replaces the text and drops the cached items and canvas so the
 * next getContent rebuilds them; writeTo stores only the text.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class TextItem extends BaseElement implements StringComparator {

	public TextItem(String anText, BaseScreen anOwner) {

		super(anOwner);

		this.text = anText;
	}

	/**
	 * Default constructor. Need for making copies.
	 */
	public TextItem() {

		super();
	}

	public final BaseCanvas getContent() {

		// Built once and then reused; changing text through compare does not clear it.
		if (cachedContent == null) {

			RichTextParser parser = RichTextParser.getInstance();

			StringBuffer substituted = new StringBuffer(text);

			final String name = getOwnerName();

			AppHelper.substituteVariables(substituted, name, getOwnerTitle());

			items = parser.parse(substituted.toString());

			cachedContent = parser.getResult();

			if (cachedContent == null) {

				ItemLayout layout = new ItemLayout();

				layout.setItems(items);

				cachedContent = layout;
			}
		}

		return cachedContent;
	}

	public final short getTypeId() {

		return 16392;
	}

	public final void readFrom(InputStream anInput) {

		final DataInputStream input = new DataInputStream(anInput);

		text = (String) Serializer.readObject(input);
		items = null;
		cachedContent = null;
	}

	public final void writeTo(OutputStream anOutput) {

		final DataOutputStream output = new DataOutputStream(anOutput);

		Serializer.writeObject(text, output);
	}

	/**
	 * Replaces the tag in the text, keeps the resulting text and returns the
	 * second part of the result as a number.
	 */
	public final int compare(String anFirst, String anSecond) {

		String[] parts = AppHelper.replaceTag(text, anFirst, anSecond);

		// Integer.valueOf throws NumberFormatException when the second part is not a number, and
		// text is then left unchanged.
		int result = Integer.valueOf(parts[1]);

		text = parts[0];

		return result;
	}

	private String text = null;
	private Vector items = null;
	private BaseCanvas cachedContent = null;
}
