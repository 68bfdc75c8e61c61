/**
 * Base class for elements that provide canvas content.
 */
public abstract class BaseElement extends BaseRecord2 {

    public BaseElement(BaseScreen baseScreen) {
        super(baseScreen);
    }

    /**
     * No screen is passed; BaseRecord2's no-argument constructor decides the initial state.
     */
    public BaseElement() {
    }

    public abstract BaseCanvas getContent();
}
