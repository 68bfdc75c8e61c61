/*
 * A form field that shows a list of entries in a ChoiceGroup, which it builds once and reuses.
 * Each entry shows its label, or its numeric value where there is no label, and getValue reports
 * one selected flag per entry. Each entry can lead to its own FormPage, which getSelectedChoice
 * finds by the selected index. The choice type, values, labels and pages are stored after the base
 * record fields, behind a header string that tells readFrom whether the stream also carries pages.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Item;

public class ChoiceItem extends NamedRecord implements StringComparator {
	private ChoiceGroup choices;
	private int[] values;
	private String[] labels;
	private int choiceType; 
	
	/**
	 * Holds one page per entry, in the same order as the entries in the group; hasChoices is true
	 * only when this array is non-null and non-empty.
	 */
	private FormPage[] form;
	
	public ChoiceItem(String title, BaseScreen screen) {
		super(title, screen);
	}
	
	public ChoiceItem() {
	}

	public final boolean hasChoices() {
		boolean done = false;
		if(form != null && form.length > 0)
			done = true;
		return done;
	}
	public final FormPage getSelectedChoice() {
		// Works only after getItems has built the group, and relies on form lining up index for
		// index with the appended entries.
		return form[choices.getSelectedIndex()];
	}
	
	public final int getLabelCount() {
		return labels.length;
	}
	public final void setValues(int[] values) {
		this.values = values;
		// The label array is created full of nulls, so getItems shows every entry as its number.
		this.labels = new String[values.length];
	}
	
	public final void setChoices(FormPage[] choice) {
		this.form = choice;
	}
	
	/**
	 * Sets the labels by remapping them
	 * @param lbs the labels
	 */
	public final void setLabels(String[] lbs) {
		this.labels = lbs;
		// A null or empty array is kept as given; otherwise nulls are removed, so {"a", null, "b"}
		// counts 2 and becomes {"a", "b"}.
		if(labels != null && labels.length != 0) {
			int count = 0;
			for(int i = 0; i < labels.length; i++) {
				if(labels[i] != null)
					count++;
			}
			
			String[] nl = new String[count];
			int k = 0;
			for(int i = 0; i < labels.length; i++) {
				if(labels[i] != null)
					nl[k++] = labels[i];
			}
			this.labels = nl;
		}
	}

	/**
	 * @return the choiceType
	 */
	public final int getChoiceType() {
		return choiceType;
	}
	
	/**
	 * @param choiceType the choiceType to set
	 */
	public final void setChoiceType(int choiceType) {
		this.choiceType = choiceType;
	}
	/*
	 * @see ComponentBase#getItems()
	 */
	public final Item[] getItems() {
		// The group is built on the first call only, and later calls return the same group.
		if(choices == null) {
	    	int ctype = ChoiceGroup.EXCLUSIVE;
        	// Types 0 and 1 give a single-choice group; 2 or more give a multiple-choice group.
        	if(choiceType > 1) {
        		ctype = ChoiceGroup.MULTIPLE;
        	}
	   		choices = new ChoiceGroup(getName(), ctype);
	   		choices.setFitPolicy(Choice.TEXT_WRAP_ON);
	   		for(int i = 0; i < labels.length; i++) {
	   			choices.append(labels[i] != null ? labels[i] : String.valueOf(values[i]), null);
	   		}
		}
    	return new Item[]{choices};
	}
	/*
	 * @see ComponentBase#getValue()
	 */
	public final Object getValue() {
		boolean[] values = new boolean[choices.size()];
        choices.getSelectedFlags(values);
        return values;
	}
	
	/*
	 * @see ComponentBase#getTypeId()
	 */
	public final short getTypeId() {
		return 16385;
	}
	
	public final void readFrom(InputStream in) throws IOException {
		super.readFrom(in);
		DataInputStream din = new DataInputStream(in);
		String txt = null;
		din.mark(1024);
		txt = din.readUTF();
		// If the first string is not a version number, the stream is rewound to the mark so that
		// those bytes are read again as the choice type, and no pages are read.
		if(!TextUtil.isVersionNumber(txt)) {
			txt = null;
			din.reset();
		}
		boolean hasText = txt != null;
		choiceType = din.readInt();
		int len = din.readInt();
		// A zero value count means a label count and labels follow; otherwise only values follow,
		// and the labels stay null.
		if(len == 0) {
			values = null;
			len = din.readInt();
			if(len == 0)
				labels = null;
			else {
				labels = new String[len]; 
				for(int i = 0; i < len; i++) {
					labels[i] = din.readUTF();
				}
			}
		}
		else {
			values = new int[len];
			labels = new String[len];
			for(int i = 0; i < len; i++) {
				values[i] = din.readInt();
			}
		}
		
		if(hasText && din.readBoolean()) {
			// The number of pages comes from labels.length, because the stream does not store it.
			form = new FormPage[labels.length];
			for(int i = 0; i < form.length; i++) {
				form[i] = (FormPage) Serializer.readObject(din);
			}
		}
	}
	
	public final void writeTo(OutputStream out) throws IOException {
		super.writeTo(out);
		DataOutputStream dout = new DataOutputStream(out);
		// This header is what readFrom checks with TextUtil.isVersionNumber to decide whether to
		// read the pages flag.
		String txt = Settings.getString((short) 114);
		dout.writeUTF(txt);
		dout.writeInt(choiceType);
		if(values == null) {
			dout.writeInt(0);
			if(labels == null)
				dout.writeInt(0);
			else {
				dout.writeInt(labels.length);
				for(int i = 0; i < labels.length; i++){
					dout.writeUTF(labels[i]);
				}
			}
		}
		else {
			dout.writeInt(values.length);
			for(int i = 0; i < values.length; i++){
				dout.writeInt(values[i]);
			}
		}
		boolean hc = hasChoices();
		dout.writeBoolean(hc);
		if(hc) {
			for(int i = 0; i < form.length; i++) {
				Serializer.writeObject(form[i], dout);
			}
		}
	}

	/*
	 * @see StringComparator#compare(java.lang.String, java.lang.String)
	 */
	public final int compare(String where, String what) {
		int weight = 0;
		for(int i = 0; i < labels.length; i++) {
			// Element 0 of the result replaces the label in place, and element 1 is parsed as an
			// int and added to the returned total.
			String[] arr = AppHelper.replaceTag(labels[i], where, what);
			weight += Integer.valueOf(arr[1]).intValue();
			labels[i] = arr[0];
		}
		return weight;
	}
}
