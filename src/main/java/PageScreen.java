/*
 * Builds the displayable for a page. The screen class is picked from the mode, each listener
 * element's canvas is stacked into the screen's container, and an advert lookup is started for the
 * title. The built screen is kept until refresh clears it, and setContent later pushes the
 * advert's ticker onto that cached screen.
 */
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Ticker;

public class PageScreen extends BaseScreen {

	public PageScreen(String aName, String aTitle) {

		super(aName, aTitle, 1);
	}

	/**
	 * Default constructor. Need for making copies.
	 */
	public PageScreen() {

		super();
	}

	public final Displayable createDisplayable() {

		if (screen == null) {

			// Mode 1 gives a message screen, mode 2 a presenter and mode -1 a plain scrollable
			// screen.
			if (getMode() == 1) {

				screen = new MessageScreen(getSubtitle());

			} else if (getMode() == 2) {

				screen = new ScreenPresenter(getSubtitle());

			} else if (getMode() == -1) {

				screen = new ScrollableScreen(getSubtitle(), false);
			}
		}

		final Vector children = getListeners();

		if (children != null) {

			int padding = 7;

			for (int i = 0; i < children.size(); i++) {

				final BaseElement element = (BaseElement) children.elementAt(i);

				final BaseCanvas child = element.getContent();

				if (child != null) {

					GridLayout cl = new GridLayout();

					if (child instanceof Backdrop) {
						//paddings for backdrop from left-right side
						cl.setHorizontalStartEnd(5, 5);
					}

					cl.setVerticalStartSize(padding, 0);

					// Only the first child that has content gets the 7-pixel top gap; every later
					// child starts flush.
					padding = 0;

					child.setBounds(cl);

					screen.getContainer().addChild(child, false);
				}
			}
		}

		if (getTitle() != null) {
			getTitle().length();
		}

		AdvertRegistry.getInstance().findAdvert(getTitle(),
				(short) 7, this);

		return screen;
	}

	public final void setContent(Advertisement anContent) {

		super.setContent(anContent);

		if (anContent != null && getMode() == 1) {

			Ticker ticker = anContent.createTicker();

			if (screen != null) {

				screen.setTicker(ticker);

				((MessageScreen) screen).setAdvert(anContent);
			}
		}
	}

	public final void refresh() {

		screen = null;
	}

	public final short getTypeId() {

		return 16390;
	}

	private ScrollableScreen screen;
}
