/*
 * Builds alerts and pushes each one with a new DialogScreen as its display handler, which turns a
 * bit mask of flags into commands and routes the chosen command. A handler works in one of three
 * modes, tested in this order: blocking, when waitForResult has created the lock; forwarding, when
 * a listener is given; and otherwise closing the dialog itself on OK, BACK or CANCEL. Callers
 * elsewhere push forms through showDisplayable to reuse this command handling.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class DialogScreen
    implements DisplayHandler {

  public static void showErrorAlert(final String text) {
    DisplayManager.getInstance().showAlert(AlertFactory.createErrorAlert(text));
  }

  public static void showInfoAlert(final String text) {
    DisplayManager.getInstance().showAlert(AlertFactory.createInfoAlert(text));
  }

  public static void showWarningAlert(final String text) {
    DisplayManager.getInstance().showAlert(AlertFactory.createWarningAlert(text));
  }

  /**
   * The state argument is unused; flag 0x800 gives HIDE only, and with no listener HIDE does not
   * close the form, so the caller must remove it with the returned reference.
   */
  public static AlertView showForm(final String text,
                                             final int state) {
    final AlertView dismissableForm = AlertFactory.createWithOptions(text, 0, false, 0);
    showDisplayable((Displayable)dismissableForm, 0x800, null);
    return dismissableForm;
  }

  /**
   * state and finishing are unused; flags 0 add no command, so the form relies on the timeout
   * passed to createWithOptions.
   */
  public static AlertView showFormWithFlags(final String text,
                                                      final int state,
                                                      final boolean finishing, final int timeout) {
    final AlertView dismissableForm = AlertFactory.createWithOptions(text, 0, true, timeout);
    showDisplayable((Displayable)dismissableForm, 0, null);
    return dismissableForm;
  }

  public static AlertView showImageForm(final String text,
                                                  final int flags, final Image image,
                                                  final CommandReceiver handler) {
    final AlertView form = AlertFactory.createAlert(text);
    form.setImage(image);
    showDisplayable((Displayable)form, flags, handler);
    return form;
  }

  /**
   * Each call makes its own handler, so flags and listener belong to that one displayable.
   */
  public static void showDisplayable(final Displayable displayable,
                                     final int flags, final CommandReceiver handler) {
    DisplayManager.getInstance().push(displayable, new DialogScreen(displayable, flags, handler));
  }

  public static boolean confirm(final String text, final int flags) {
    // 0x102 is 0x100 (NO) plus 0x2 (YES). This returns only after some other thread delivers a
    // command through onCommandAction.
    return new DialogScreen((Displayable)AlertFactory.createAlert(text), 0x102, null).waitForResult();
  }

  
  /**
   * Meaningful only once answered is true; it stays false when the wait is interrupted before an
   * answer.
   */
  private boolean result = false;
  private Displayable displayable;
  private int flags = 0;
  private CommandReceiver listener = null;
  /**
   * Non-null only after waitForResult starts, and its presence selects the blocking mode in
   * onCommandAction.
   */
  private Object lock = null;
  private boolean answered = false;

  public DialogScreen(final Displayable displayable, final int flags, final CommandReceiver listener) {
    super();
    if (displayable == null) {
      throw new IllegalArgumentException();
    }
    this.displayable = displayable;
    this.flags = flags;
    this.listener = listener;
  }

  
  // Blocks until one of the dialog's commands is chosen.
  public final boolean waitForResult() {
    // The lock must exist before the push so that onCommandAction takes the blocking branch and
    // not the listener or auto-close branch.
    this.lock = new Object();
    DisplayManager.getInstance().push(this.displayable, this);
    try {
      synchronized (this.lock) {
        // Testing answered under the lock covers an answer that arrives before wait is reached, as
        // well as spurious wakeups.
        while (!this.answered) {
          this.lock.wait();
        }
      }
    }
    catch (InterruptedException ex) {}
    Thread.yield();
    // In blocking mode the waiting thread removes the dialog, because onCommandAction returns
    // without removing it there.
    DisplayManager.getInstance().remove(this.displayable);
    return this.result;
  }

  // Each flag bit adds one command.
  public final void handleCommandsForScreen(final CommandCollector commandCollector, final Displayable displayable) {
    // Commands are added in the order of these tests, not in bit order; for example 0x102 adds
    // YES, then NO. Setting both 0x1 and 0x10 adds OK twice.
    if ((this.flags & 0x1) != 0x0) {
      commandCollector.add(StandardCommands.OK);
    }
    if ((this.flags & 0x2) != 0x0) {
      commandCollector.add(StandardCommands.YES);
    }
    if ((this.flags & 0x10) != 0x0) {
      commandCollector.addDefault(StandardCommands.OK);
    }
    if ((this.flags & 0x80) != 0x0) {
      commandCollector.add(StandardCommands.CANCEL);
    }
    if ((this.flags & 0x100) != 0x0) {
      commandCollector.add(StandardCommands.NO);
    }
    if ((this.flags & 0x200) != 0x0) {
      commandCollector.add(StandardCommands.BACK);
    }
    if ((this.flags & 0x400) != 0x0) {
      commandCollector.add(StandardCommands.HELP);
    }
    if ((this.flags & 0x8) != 0x0) {
      commandCollector.add(MessageCommands.SAVE);
    }
    if ((this.flags & 0x800) != 0x0) {
      commandCollector.add(AppCommand.HIDE);
    }
    if ((this.flags & 0x1000) != 0x0) {
      commandCollector.add(MessageCommands.SEND);
    }
    if ((this.flags & 0x2000) != 0x0) {
      commandCollector.add(MessageCommands.FORWARD);
    }
    if ((this.flags & 0x4) != 0x0) {
      commandCollector.add(StandardCommands.CONTINUE);
    }
    if ((this.flags & 0x4000) != 0x0) {
      commandCollector.add(StandardCommands.DONE);
    }
    if ((this.flags & 0x20) != 0x0) {
      commandCollector.add(MessageCommands.DETAILS);
    }
  }

  public final void onCommandAction(final AppCommand command,
                                     final Displayable displayable) {
    if (this.lock != null) {
      synchronized (this.lock) {
        // OK, YES and CONTINUE count as yes; every other command, such as NO or CANCEL, answers
        // no.
        if (command == StandardCommands.OK || command == StandardCommands.YES
            || command == StandardCommands.CONTINUE) {
          this.result = true;
        }
        else {
          this.result = false;
        }
        this.answered = true;
        this.lock.notify();
      }
      return;
    }
    if (this.listener != null) {
      this.listener.onCommandAction(command, displayable);
      return;
    }
    // Without a lock or listener, only OK, BACK and CANCEL close the dialog; any other command
    // leaves it on screen.
    if ((command == StandardCommands.OK || command == StandardCommands.BACK
         || command == StandardCommands.CANCEL) &&
        DisplayManager.getInstance() != null) {
      DisplayManager.getInstance().remove(displayable);
    }
  }

  /**
   * Command codes are forwarded only to a listener; blocking and self-closing dialogs ignore them.
   */
  public final void onCommand(final short command, final Displayable displayable) {
    if (this.listener != null) {
      this.listener.onCommand(command, displayable);
    }
  }
}
