/*
 * Holds one page of a form as an ordered list of components and persists it through Serializer,
 * writing the title and then the items. getForm builds the LCDUI Form only once. It flattens each
 * component's Items and puts a formatted hint before any multi-choice or choice component whose
 * limit is above 1, then registers the page as its ItemStateListener. itemStateChanged records the
 * last accepted flags and checked counts for each field in two hashtables and rolls back any
 * change that goes over the field's selection mode. getValidationError later reads those counts.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class FormPage implements Persistable, ItemStateListener
{
    /**
     * Components in page order; this stays null until addItem or readFrom runs. Most methods
     * enumerate it without a null check, so the page must be filled first.
     */
    private Vector items;
    /**
     * Built by getForm and then reused; writeTo does not write it.
     */
    private Displayable form;
    /**
     * Needed only when a page's single component is a single-selection field; itemStateChanged
     * then forwards a select command through it.
     */
    private transient LanguageSelectionFlow navigator;
    private String title;

    /**
     * Keyed by MultiChoiceField; each value is a boolean[][] with one slot per option, holding
     * that option's last accepted flags.
     */
    private Hashtable selectedFlags = new Hashtable();
    /**
     * Keyed by MultiChoiceField; each value is an int[] with one slot per option, holding how many
     * flags were checked when the change was accepted.
     */
    private Hashtable selectedCounts = new Hashtable();
    
    public final void setTitle(String title) { this.title = title; }
    
    /**
     * Returns true only when there is no EditableField and exactly one MultiChoiceField; all other
     * components are ignored.
     */
    public final boolean hasSingleChoice()
    {
    	Enumeration enumeration = items.elements();
    	
    	boolean choice = false;
    	
    	while(enumeration.hasMoreElements())
    	{
    		ComponentBase item = (ComponentBase)enumeration.nextElement();
    		
    		if(item instanceof EditableField)
    			return false;
    		
    		else if(item instanceof MultiChoiceField)
    		{
    			 // A second MultiChoiceField means the page no longer has a single choice, so the
    			 // scan stops.
    			 if(choice)
    			 	return false;
    			 
    			 else
    			 	choice = true;
    		}
    	}
    	
    	return choice;
    }
    
    public final ComponentBase getFirstItem()
    {
    	if(items != null && items.size() != 0)
    		return (ComponentBase)items.elementAt(0);
    	
    	else
    		return null;
    }
    
    public final void setNavigator(LanguageSelectionFlow controller) { navigator = controller; }
    
    public final void addItem(ComponentBase item)
    {
        if(items == null)
            items = new Vector(5);

		items.addElement(item);
	}

	public final Vector getItems() { return items; }

    /**
     * The local form shadows the field until the built Form is stored, so later calls return the
     * same instance.
     */
    public final Displayable getForm()
    {
        if(form == null)
        {
            Vector	flattenedItems = flattenItems();
            Form	form = new Form(title);
			
            Enumeration enumeration = flattenedItems.elements();
            while(enumeration.hasMoreElements())
            	form.append( ((Item)enumeration.nextElement()) );
            
           	this.form = form;
           	form.setItemStateListener(this);
        }
            
        return form;
    }
    
    /**
     * Counts answers as the options of every MultiChoiceField plus each standalone ChoiceItem. For
     * example, one field with two options gives a count of 2, so the result is false.
     */
    public final boolean hasSingleAnswer()
    {
    	int			count = 0;
    	Enumeration	enumeration = this.items.elements();
    	
    	while(enumeration.hasMoreElements())
    	{
    		ComponentBase item = (ComponentBase)enumeration.nextElement();
    		
    		if(item instanceof MultiChoiceField)
    			 count += ((MultiChoiceField)item).getOptions().length;
    			 
     		else if(item instanceof ChoiceItem)
     			 ++count;
     	}

    	// When exactly one answer exists, the result depends on whether the first question reports
    	// choices.
    	return  (count == 1 ? (this.findFirstQuestion().hasChoices()) : false);
    }
    
    /**
     * Needs at least one choice component; otherwise findFirstQuestion returns null and this call
     * throws NullPointerException.
     */
    public final FormPage getParentPage()
    {
       return findFirstQuestion().getSelectedChoice();
    }

    /**
     * Reads in the same order writeTo writes: title, then items. The form, the selection tables
     * and the navigator are not restored.
     */
    public final void readFrom(InputStream istream)
    {
    	DataInputStream _dis = new DataInputStream(istream);
    	
    	this.title = (String)Serializer.readObject(_dis);
    	this.items = (Vector)Serializer.readObject(_dis);
    }
    
    public final void writeTo(OutputStream ostream)
    {
    	DataOutputStream _dos = new DataOutputStream(ostream);
    	
    	Serializer.writeObject(this.title, _dos);
    	Serializer.writeObject(this.items, _dos);
    }
    
    public final short getTypeId() { return 20 * 1024; }
    
    /**
     * Hint items go before the component's own Items, so they sit above the controls on the
     * screen.
     */
    private Vector flattenItems()
    {
        Vector flattened = new Vector(items.size());
        Enumeration enumeration = items.elements();
        
        while(enumeration.hasMoreElements())
        {
            ComponentBase item;
            item = (ComponentBase)enumeration.nextElement();
            
            if(item instanceof MultiChoiceField)
            {
                MultiChoiceField multiChoiceField = null;
                multiChoiceField = (MultiChoiceField)item;

                int mode = multiChoiceField.getSelectionMode();
                
                // A limit above 1 adds hint string 1005, formatted with the limit; for example,
                // mode 3 formats with "3".
                if(mode > 1)
                {
                    String msgLang = null;

                    msgLang = Strings.format(1005, new String[]{Integer.toString(mode)});
                    flattened.addElement(new StringItem("",msgLang));
                }
            }
            else if(item instanceof ChoiceItem)
            {
            	ChoiceItem choiceItem = null;
            	choiceItem = (ChoiceItem)item;
            	
            	int choiceCode = choiceItem.getChoiceType();
            	
           	    if(choiceCode > 1)
            	{
               	    String msgLang = null;
            		msgLang = Strings.format(1005, new String[]{Integer.toString(choiceCode)});
            		flattened.addElement(new StringItem("",msgLang));
            	}
            }
            
            // This local array shadows the items field within the loop body.
            Item[] items = item.getItems();
            
            for(int iItem=0;iItem<items.length;iItem++)
                flattened.addElement(items[iItem]);
        }
        
        return flattened;
    }
	
	/**
	 * Finds the component that owns the changed Item. The Item's position iItem inside that
	 * component is also used as the option index into getOptions(). Each break here exits only the
	 * inner for loop, so the scan goes on through the other components.
	 */
	public void itemStateChanged(Item item)
	{
		Enumeration enumeration = items.elements();
		
		while(enumeration.hasMoreElements())
		{
			ComponentBase formItem;
			
			formItem = (ComponentBase)enumeration.nextElement();
			
			Item[] items = formItem.getItems();
			
			for(int iItem=0;iItem<items.length;iItem++)
			{
				if(item == items[iItem])
				{
					if(formItem instanceof MultiChoiceField)
					{
						
						MultiChoiceField mcf 		= 	(MultiChoiceField)formItem;
						ChoiceGroup _item 			= 	(ChoiceGroup)item;
						FormPage page				=	this;
						Hashtable htSelections		= 	page.selectedFlags;
 						MultiChoiceField field		= 	mcf;
						boolean[][] selectionStates	= 	null;

						int[] selectionCounts		= 	null;
						int selections 				= 	0;
						
						// A lone single-selection field submits right away
						
						if(page.items.size() == 1 && field.getSelectionMode() == 1)
						{
							// Single-selection lone field: forwards CMD_SELECT with the built
							// form, so getForm and setNavigator must have run first.
							page.navigator.onCommandAction(CommandHandler.CMD_SELECT, page.form);
							break;
						}
						
						selectionStates = (boolean[][])htSelections.get(field);
						selectionCounts = (int[])page.selectedCounts.get(field);
				
						// The option's value holds the current checkbox flags for the changed
						// ChoiceGroup.
						boolean[] current		= 	(boolean[])field.getOptions()[iItem].getValue();
						
						int nSelection 			= 	0;
						
						for(int k=0;k<current.length;k++)
						{
							if(current[k] == true)
								++nSelection;
						}
						
						// First change on this field: creates the per-option arrays, and the total
						// is just this option's count.
						if(selectionStates == null)
						{
							selectionStates = new boolean[field.getOptions().length][];
							selectionCounts = new int[field.getOptions().length];
							htSelections.put(field, selectionStates);
							page.selectedCounts.put(field, selectionCounts);
							selections = nSelection;
						}
						
						else
						{
							// Total = new count for the changed option + stored counts for the
							// others. Example: mode 2, option 0 stored 1, option 1 now 2, gives 3
							// > 2, so the change is rejected.
							for(int i=0;i<selectionCounts.length;i++)
							{
								if(i == iItem)
									selections += nSelection;
								
								else
									selections += selectionCounts[i];
							}
						}
						
						if(selections > field.getSelectionMode())
						{ 
							// Too many selections: restore the previous flags
							
							boolean[] previous = selectionStates[iItem];
			
							// If no state was ever accepted for this option, it falls back to all
							// unchecked and records a count of 0.
							if(previous == null)
							{
								previous = new boolean[current.length];
								
								for(int k=0;k<previous.length;k++)
									previous[k] = false;
							
								selectionStates[iItem] = previous;
								selectionCounts[iItem] = 0;
							}
							
							// Puts the previous flags back on screen, then shows error string 100
							// with the limit.
							_item.setSelectedFlags(previous);
							DialogScreen.showErrorAlert(Strings.format(100, new String[]{Integer.toString(field.getSelectionMode())}));
							break;
						}
						
						else
						{
							// Accepts the change by keeping the current array and its count for
							// later totals and for validation.
							selectionStates[iItem] = current;
							selectionCounts[iItem] = nSelection;
						}
					}

					break;
				}
			}
		}
	}
	
	/**
	 * Returns null when the page is valid, otherwise a localized message.
	 */
	public final String getValidationError()
	{
		String message = null;
			
 		// A lone single-selection field with a placeholder needs at least one checked option
 		
 		if(items.size() == 1 && items.elementAt(0) instanceof MultiChoiceField && ((MultiChoiceField)items.elementAt(0)).getSelectionMode() == 1)
 		{
 			MultiChoiceField field = (MultiChoiceField)items.elementAt(0);
 			
 			boolean[][] selectedFlags = field.getSelectedFlags();
 			
 			int selections = 0;
 			
 			for(int i=0;i<selectedFlags.length;i++)
 			{
 				boolean[] question = selectedFlags[i];
 				
 				for(int j=0;j<question.length;j++)
 				{
 					if(question[j] == true)
 					{
 						// Valid
 						
 						return null;
 					}
 				}
 			}
 			
 			// This is reached only when no flag is set at all, so the check comes down to whether
 			// the placeholder is above zero.
 			if(selections < field.getPlaceholder())
 				message = Strings.get(101);
 		}
 		
 		else
 		{
 			Enumeration enumeration = items.elements();
 		 		
	 		search:
	 		while(enumeration.hasMoreElements())
	 		{
	 		    ComponentBase item = (ComponentBase)enumeration.nextElement();
	  		    
	 		    // Uses the counts that itemStateChanged recorded. A field the user never touched
	 		    // has no entry and counts as zero. Example: placeholder 2 with counts [1,0,1]
	 		    // reaches 2 at the third slot and moves to the next component.
	 		    if(item instanceof MultiChoiceField && ((MultiChoiceField)item).getPlaceholder() > 0)
	 		    {
	 		    	// Sum up the number of selections made
	 		    
			        int placeholding = ((MultiChoiceField)item).getPlaceholder();
					
					Hashtable table			= 	selectedCounts;
					int[] selectionCounts	= 	(int[])table.get(item);
					int selections			=	0;
					
					if(selectionCounts != null)
					{
						for(int iOperand=0;iOperand<selectionCounts.length;iOperand++)
						{
							selections += selectionCounts[iOperand];
							
							if(selections >= placeholding)
								continue search;
						}
					}
					
					if(selections < placeholding)
						return Strings.format(102, new String[]{Integer.toString(placeholding)});
				}
				
				else if(item instanceof EditableField)
				{
					// Only the first Item is checked. Empty text gives string 370 and a missing
					// date gives 216; a later failing field replaces an earlier message.
					Item[] fields = ((EditableField)item).getItems();
					
					if(fields[0] instanceof TextField)
					{
						String text = ((TextField)fields[0]).getString();
						if(TextUtil.isEmpty(text))
							message = Strings.get(370);
					}
					
					else if(fields[0] instanceof DateField)
					{
						if(((DateField)fields[0]).getDate() == null)
							message = Strings.get(216);
					}
				}
			}
		}
		
		return message;
	}
	
	/**
	 * Returns the first option of the first MultiChoiceField, or the first ChoiceItem, whichever
	 * comes first; null if there is neither.
	 */
	private ChoiceItem findFirstQuestion()
	{
		ChoiceItem question	= null;
		Enumeration	enumeration = items.elements();
		
		while(enumeration.hasMoreElements())
		{
			ComponentBase item = (ComponentBase)enumeration.nextElement();
			
			if(item instanceof MultiChoiceField)
			{
				question = ((MultiChoiceField)item).getOptions()[0];
				break;
			} 		
			
			else if(item instanceof ChoiceItem)
			{
				question = (ChoiceItem)item;
				break;
			}
		}

		return question;
	}
}
