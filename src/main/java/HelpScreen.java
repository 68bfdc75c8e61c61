/*
 * Shows one localized hint page as a PageScreen holding a TextItem, with a subtitle built from the
 * page count. The displayable is built lazily and cached until refresh clears it; building also
 * asks the advert registry for an advert, whose ticker setContent attaches to a screen that
 * already exists. Persistence appends page number and count after the base screen state and
 * rebuilds the subtitle on load.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Ticker;

/**
 * Screen for keeping help pages.
 * 
 * Reuses {@link TextItem}.  
 */
public class HelpScreen extends BaseScreen {

    /**
     * Hint page #.
     */
    private int pageNumber;
    
    /**
     * Page count.
     */
    private int pageCount;
    
    /**
     * Cached result of createDisplayable; refresh sets it to null so the next call rebuilds the
     * page.
     */
    private Displayable screen;
    
    
    public HelpScreen(String title, int id, int size) {
        super(title, "example2");
        // The id argument is used as the hint page number.
        pageNumber = id;
        pageCount = size;
        setSubtitle(Strings.get(1273, 
        	new String[] { Localizer.getCaption(size) } ));
    }
    
    public HelpScreen() { }
    
    public final Displayable createDisplayable() {
        if (screen != null) {
            return screen;
        }

        PageScreen form = new PageScreen(getTitle(), "example2");
        form.setSubtitle(getSubtitle());

        String text = Localizer.getHint(pageNumber, 
            new String[] { Localizer.getCaption(pageCount) });
        // A missing hint shows an empty page instead of passing null to TextItem.
        if (text == null) {
            text = "";
        }
        form.addListener(new TextItem(text, form));
        screen = form.createDisplayable();        
        
        // retrieves advert
        AdvertRegistry.getInstance().findAdvert(getTitle(), 
        	(short) 7, this);
        
        return screen;
    }
    
    public final void refresh() {
        screen = null;
    }
    
    /**
     * The ticker is only set when the screen already exists; otherwise the advert is kept by the
     * base class alone.
     */
    public final void setContent(Advertisement ad) {
        super.setContent(ad);
        if (ad != null) {
            Ticker ticker = ad.createTicker();
            if (screen != null) {
                screen.setTicker(ticker);
            }
        }
    }
    
    public final short getTypeId() {
    	return 16401;
    }

    /**
     * Reads in the same order writeTo writes; the subtitle is not stored but derived again from
     * pageCount.
     */
    public final void readFrom(InputStream in) throws IOException {
        super.readFrom(in);
        DataInputStream dis = new DataInputStream(in);
        pageNumber = dis.readInt();
        pageCount = dis.readInt();
        setSubtitle(Strings.get(1273, 
        	new String[] { Localizer.getCaption(pageCount) } ));
    }
    
    public final void writeTo(OutputStream out) throws IOException {
        super.writeTo(out);
        DataOutputStream dos = new DataOutputStream(out);
        dos.writeInt(pageNumber);
        dos.writeInt(pageCount);
    }    
}
