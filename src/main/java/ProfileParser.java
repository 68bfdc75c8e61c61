import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;

/**
 * Parses a server reply for the EventBus. A reply holds one event per line, each line in the
 * CsvTokenizer conventions: the event number, the key it concerns, then the event's fields.
 * After a line is read the listener handles the event through handleEvent.
 * <pre>
 * 1,key,code,text,itemCount,item...,pageCount,{productId,pageTitle}...   request reply
 * 5,service,item,pageCount,{page}...,varCount,{name,type,default}...        new content item (readItemPage)
 * 8,key,ParentUpdateHandler's fields                                    item list renewed
 * 9,key,T|F,text                                                        request done (ok or not)
 * 12,key,adUnitId,type,category,frequency,ticker,keywordCount,keyword...,pageTitle,pageText advert
 * 2|3|4|6|11|13|19,key                                                  events without fields
 * </pre>
 */
public final class ProfileParser {
	private EventBus listener;
	private String key;
	private String name;
	private String label;
	private String resultText;
	private boolean ok;
	private short choiceType;
	private String userId;
	private Vector items;
	private Hashtable pages;
	private SavedRecord pendingItem;

	public ProfileParser() {
	}

	public final void setListener(EventBus listener) {
		this.listener = listener;
	}

	/**
	 * @param address the address the reply came from
	 * @param text the reply
	 * @throws ParseException at the first line that does not parse; the lines before it are
	 *         handled
	 */
	public final void processMessage(String address, String text) throws ParseException {
		if (text == null) {
			throw new ParseException("Empty reply");
		}
		int start = 0;
		while (start < text.length()) {
			int end = text.indexOf('\n', start);
			if (end == -1) {
				end = text.length();
			}
			String line = text.substring(start, end).trim();
			if (line.length() > 0) {
				processLine(line);
			}
			start = end + 1;
		}
	}

	private void processLine(String line) throws ParseException {
		CsvTokenizer tok = new CsvTokenizer(line, ',');
		short event = (short) tok.nextIntOrFail("Invalid event!");
		try {
			key = tok.nextString();
			switch (event) {
				case 1:
					choiceType = (short) tok.nextInt();
					userId = tok.nextString();
					items = readList(tok);
					pages = readPages(tok);
					break;
				case 5:
					readItem(tok);
					break;
				case 8:
					new ParentUpdateHandler().handle(tok, this);
					break;
				case 9:
					ok = "T".equals(tok.nextString());
					resultText = tok.nextString();
					break;
				case 12:
					readAdvert(tok);
					break;
				case 2:
				case 3:
				case 4:
				case 6:
				case 11:
				case 13:
				case 19:
					break;
				default:
					throw new ParseException("Invalid event " + event);
			}
		} catch (IllegalArgumentException e) {
			// A value the records refuse (an unknown advert type, a bad number).
			throw new ParseException(e.getMessage());
		}
		listener.handleEvent(event);
	}

	private static Vector readList(CsvTokenizer tok) throws ParseException {
		Vector list = new Vector();
		for (int n = tok.nextInt(); n > 0; n--) {
			list.addElement(tok.nextString());
		}
		return list;
	}

	private static Hashtable readPages(CsvTokenizer tok) throws ParseException {
		Hashtable pages = new Hashtable();
		for (int n = tok.nextInt(); n > 0; n--) {
			String productId = tok.nextString();
			FormPage page = new FormPage();
			page.setTitle(tok.nextString());
			pages.put(productId, page);
		}
		return pages;
	}

	/**
	 * A page of text: its title is the subtitle the message list shows.
	 */
	private static PageScreen readPage(String title, String text) {
		PageScreen page = new PageScreen(title, title);
		page.setSubtitle(title);
		page.addListener(new TextItem(text, page));
		return page;
	}

	/**
	 * A page of a content item: kind (T text page, F form page), title, text, the form's fields
	 * {name,type,value} (type 1..5 an EditableField's input type, 6 a ChoiceItem whose value holds
	 * the choices separated by ';'), then the commands
	 * {label,id,action,title,description,condName,condExpected,meta,extra,count,{code,text}...};
	 * a command with a condName carries that condition as its payload, and the {code,text} pairs
	 * are its attachments.
	 */
	private BaseScreen readItemPage(CsvTokenizer tok) throws ParseException {
		String kind = tok.nextString();
		String title = tok.nextString();
		String text = tok.nextString();
		BaseScreen page;
		if ("F".equals(kind)) {
			page = new ValueNode(title, title);
			page.setSubtitle(title);
		} else {
			page = readPage(title, text);
		}
		for (int n = tok.nextInt(); n > 0; n--) {
			String fieldName = tok.nextString();
			int type = tok.nextInt();
			String value = tok.nextString();
			if (type == 6) {
				ChoiceItem choice = new ChoiceItem(fieldName, page);
				choice.setLabels(CsvTokenizer.split(value, ';'));
				page.addListener(choice);
			} else {
				EditableField field = new EditableField(fieldName, page);
				field.setInputType(type);
				field.setText(value);
				page.addListener(field);
			}
		}
		for (int n = tok.nextInt(); n > 0; n--) {
			String label = tok.nextString();
			String id = tok.nextString();
			int action = tok.nextInt();
			PageCommand command = new PageCommand(label, id, Command.SCREEN, 1, action, key, tok.nextString(), tok.nextString());
			String condName = tok.nextString();
			String expected = tok.nextString();
			Object meta = readValue(tok);
			Object extra = readValue(tok);
			if (condName.length() > 0) {
				command.setPayload(new CommandCondition(condName, expected, meta, extra));
			}
			CodedText[] attachments = new CodedText[tok.nextInt()];
			for (int i = 0; i < attachments.length; i++) {
				attachments[i] = new CodedText(tok.nextInt(), tok.nextString());
			}
			command.setAttachments(attachments);
			page.addCommand(command);
		}
		return page;
	}

	/**
	 * A number as Integer, other text as String, an empty field as null.
	 */
	private static Object readValue(CsvTokenizer tok) throws ParseException {
		if (tok.nextToken() == 2) {
			return new Integer((int) tok.number);
		}
		if (tok.tokenType == 1) {
			throw new ParseException();
		}
		return tok.text.length() == 0 ? null : tok.text;
	}

	private void readItem(CsvTokenizer tok) throws ParseException {
		name = tok.nextString();
		SavedRecord item = new SavedRecord(key, name);
		for (int n = tok.nextInt(); n > 0; n--) {
			item.addChild(readItemPage(tok));
		}
		int count = tok.nextInt();
		item.setEntries((Variable[]) new ArgumentReader().invoke(tok, count, null));
		pendingItem = item;
	}

	private void readAdvert(CsvTokenizer tok) throws ParseException {
		String id = tok.nextString();
		Advertisement advert = new Advertisement(id);
		advert.setType((short) tok.nextInt());
		advert.setCategory((short) tok.nextInt());
		advert.setFrequency((short) tok.nextInt());
		advert.setTickerText(tok.nextString());
		advert.setKeywords(readList(tok));
		String title = tok.nextString();
		String text = tok.nextString();
		if (title.length() > 0) {
			advert.setPage(readPage(title, text));
		}
		AdvertRegistry.getInstance().addAdvert(advert);
		// An advert's impressions are logged from its arrival on.
		if (LogStore.getInstance().getEntry(id) == null) {
			LogStore.getInstance().putEntry(new WordCounter(id));
		}
	}

	public final String getKey() {
		return key;
	}

	public final String getName() {
		return name;
	}

	public final String getLabel() {
		return label;
	}

	public final void setLabel(String label) {
		this.label = label;
	}

	public final String getResultText() {
		return resultText;
	}

	public final boolean isOk() {
		return ok;
	}

	public final short getChoiceType() {
		return choiceType;
	}

	public final String getUserId() {
		return userId;
	}

	public final Vector getItems() {
		return items;
	}

	public final Hashtable getPages() {
		return pages;
	}

	public final SavedRecord getPendingItem() {
		return pendingItem;
	}
}
