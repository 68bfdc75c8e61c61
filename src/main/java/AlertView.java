import javax.microedition.lcdui.Image;

/**
 * An alert view that the dialogs fill and show: the skinned AlertCanvas or the lcdui based
 * NotificationAlert. Each show method sets the alert's type, text and timeout together.
 */
public interface AlertView {

	/** Error alert. */
	public void showError(String s);

	/** Info alert. */
	public void showInfo(String s);

	/** Confirmation alert. */
	public void showConfirmation(String s);

	/** Plain text that stays until a command closes it. */
	public void showPlain(String s);

	/** Warning alert. */
	public void showWarning(String s);

	/** Progress text; with finishing set the alert times out after defaultTimeout. */
	public void showProgress(String s, int state, boolean finishing, int defaultTimeout);

	public void setImage(Image image);

	public void setTimeout(int msecs);

	public void setTitle(String s);
}
