/**
 * Base class for elements that provide canvas content.
 */
public abstract class BaseElement extends ScreenPart {

    public BaseElement(BaseScreen baseScreen) {
        super(baseScreen);
    }

    /**
     * No screen is passed; ScreenPart's no-argument constructor decides the initial state.
     */
    public BaseElement() {
    }

    public abstract BaseCanvas getContent();
}
