/**
 * Canvas of a message page (page mode 1). It keeps the advert whose ticker runs on it, so the
 * page menu can offer to show that advert.
 */
public class MessageScreen extends ScrollableScreen {

    private Advertisement advert;

    public MessageScreen(String title) {
        super(title, false);
    }

    public final void setAdvert(Advertisement advert) {
        this.advert = advert;
    }

    /**
     * Null until an advert was set on the page.
     */
    public final Advertisement getAdvert() {
        return advert;
    }
}
