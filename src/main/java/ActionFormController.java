/*
 * Shows an optional text-entry form, then a detail form for the conversation's content item and
 * the child store item whose rank equals the chosen type. OK on the detail form pushes a progress
 * alert and sends a settlement request with this object as its callback. onResult later shows a
 * success message chosen by action and type, or the error text, and bumps a counter in the
 * conversation's log entry. The fields set in show, buildDetails and onCommandAction are the state
 * onResult reads, so show must run before any command or result arrives.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Optional text entry form, then a detail form. OK on the detail form sends a settlement request,
 * and its outcome arrives in onResult.
 */
public final class ActionFormController
    implements Action, DisplayHandler {

  /**
   * Its title is the model-cache key for the content item, and its name is both the request target
   * and the log-store key.
   */
  private MailNode conversation;
  /**
   * Set only by OK on the input form, so it is non-null only when text was entered; it switches
   * both the detail form and action.
   */
  private String replyText;
  private Form inputForm;
  private Form detailForm;
  private StoreItem selectedChoice;
  private PaymentMethod selectedOption;
  /**
   * Rank of the store item to settle; it also picks the label in buildDetails and the success
   * message in onResult.
   */
  private short type;
  private short action;
  private AlertView resultScreen;

  public ActionFormController(final MailNode conversation) {
    super();
    this.conversation = conversation;
  }

  /**
   * With b true the content item fetched here goes unused, because OK on the input form fetches it
   * again before building the details.
   */
  public final void show(final boolean b, final short type) {
    final String title = this.conversation.getTitle();
    final ContentItem contentItem = (ContentItem) CacheRegistry.getModelCache()
        .fetch(title);
    this.type = type;
    // Cleared so text from an earlier run cannot reach this run's detail form or request.
    this.replyText = null;
    if (b) {
      this.inputForm = new Form(Strings.get(683));
      this.inputForm.append(new TextField(
          Strings.get(930), "", 25, 3));
      DisplayManager.getInstance().push(
          this.inputForm, this);
      return;
    }
    this.buildDetails(contentItem);
  }

  private void buildDetails(final ContentItem contentItem) {
    this.selectedOption = null;
    this.selectedChoice = null;
    final StoreItem[] children = contentItem.getChildren();
    StoreItem selectedChoice = null;
    // The last child whose rank equals type wins. The caller must pass a type that some child has
    // as its rank, or selectedChoice is null at the findOption call.
    for (int i = 0; i < children.length; ++i) {
      if (children[i].getRank() == this.type) {
        selectedChoice = children[i];
      }
    }
    this.selectedChoice = selectedChoice;
    this.selectedOption = this.selectedChoice.findOption(1);
    final String target = contentItem.getName();
    final ActionFormController actionFormController = this;
    actionFormController.detailForm = new Form(Strings.get(
        123));
    String s = null;
    // Types 1, 2, 3 and 8 share one label; a type outside 1 to 9 leaves s null, so the target line
    // has no label.
    switch (actionFormController.type) {
      case 4: {
        s = Strings.get(134);
        break;
      }
      case 6: {
        s = Strings.get(124);
        break;
      }
      case 7: {
        s = Strings.get(137);
        break;
      }
      case 1:
      case 2:
      case 3:
      case 8: {
        s = Strings.get(135);
        break;
      }
      case 5: {
        s = Strings.get(138);
        break;
      }
      case 9: {
        s = Strings.get(136);
        break;
      }
    }
    actionFormController.detailForm.append(new StringItem(s, target));
    actionFormController.detailForm.append(new StringItem(
        Strings.get(947), actionFormController.selectedChoice.getPrice()));
    actionFormController.detailForm.append(new StringItem(
        Strings.get(130), Strings.get(133)));
    if (actionFormController.replyText != null) {
      actionFormController.detailForm.append(new StringItem(
          Strings.get(930), actionFormController.replyText));
    }
    // Flags 129 are 0x80 plus 0x1, so DialogScreen adds OK and CANCEL and forwards both to
    // onCommandAction here.
    DialogScreen.showDisplayable((Displayable)this.detailForm, 129, this);
  }

  public final void handleCommandsForScreen(final CommandCollector commandCollector,
                                final Displayable displayable) {
    commandCollector.add(StandardCommands.BACK);
    // Only the input form gets OK here; the detail form's OK and CANCEL come from the DialogScreen
    // flags.
    if (displayable == this.inputForm) {
      commandCollector.add(StandardCommands.OK);
    }
  }

  public final void onCommandAction(final AppCommand command,
                                     final Displayable displayable) {
    if (displayable == this.inputForm) {
      if (command == StandardCommands.OK) {
        this.replyText = ((TextField) this.inputForm.get(0)).getString();
        // Empty text keeps the input form open with a warning, so the detail form never shows an
        // empty text line.
        if ("".equals(this.replyText)) {
          DialogScreen.showWarningAlert(Strings.get(851));
          return;
        }
        // The detail form is pushed before the input form is removed.
        this.buildDetails((ContentItem) CacheRegistry.getModelCache()
                            .fetch(this.conversation.getTitle()));
        DisplayManager.getInstance().remove(this.inputForm);
        return;
      }
      else if (command == StandardCommands.BACK) {
        DisplayManager.getInstance().remove(this.inputForm);
        return;
      }
    }
    else if (displayable == this.detailForm) {
      if (command == StandardCommands.OK) {
        try {
          // onResult uses action to choose the message: 2 after text entry, 1 otherwise.
          if (this.replyText != null) {
            this.action = 2;
          }
          else {
            this.action = 1;
          }
          final ActionFormController actionFormController = this;
          String s = Strings.get(985);
          int n = 0;
          // Progress form with HIDE only. onResult shows it again through showAlert.
          this.resultScreen = AlertFactory.createWithOptions(
            s, n, false, 0);
          // Flag 0x800 gives the progress alert only a HIDE command, which does not close it, so
          // it stays up until onResult.
          DialogScreen.showDisplayable((Displayable)this.resultScreen, 0x800, this);
          final SmsMessage sendSettlementRequest =
              ProtocolRequestBuilder.getInstance()
              .sendSettlementRequest(
              this.conversation.getName(), this.selectedChoice,
              this.selectedOption, null, this.replyText, this);
          // The request carries this object as its callback, so its outcome comes back through
          // onResult.
          NoticeShower.showNotice(sendSettlementRequest, null);
        }
        catch (ServiceException ex) {
          DialogScreen.showWarningAlert(ex.getMessage());
        }
      }
      // Runs for OK and CANCEL alike, so the detail form is gone once either is chosen, even when
      // the send throws.
      DisplayManager.getInstance().remove(this.detailForm);
    }
  }

  public final void onCommand(final short n, final Displayable displayable) {
  }

  /**
   * A null s means success; any other s is error text, shown as a warning before the progress
   * alert is closed.
   */
  public final void onResult(String s, final boolean b) {
    if (s == null) {
      final WordCounter entry = LogStore.getInstance()
          .getEntry(this.conversation.getName());
      switch (this.action) {
        case 1: {
          // For example, type 4 after a plain OK shows string 993 and adds one to key "8" of the
          // conversation's log entry.
          switch (this.type) {
            case 1:
            case 2:
            case 3:
            case 8: {
              DialogScreen.showInfoAlert(
                Strings.get(997));
              break;
            }
            case 4: {
              DialogScreen.showInfoAlert(
                Strings.get(993));
              break;
            }
            case 5: {
              DialogScreen.showInfoAlert(
                Strings.get(1244));
              break;
            }
            case 6: {
              DialogScreen.showInfoAlert(
                Strings.get(46));
              break;
            }
            case 7: {
              DialogScreen.showInfoAlert(
                Strings.get(1075));
              break;
            }
            case 9: {
              DialogScreen.showInfoAlert(
                Strings.get(1001));
              break;
            }
          }
          DisplayManager.getInstance().showAlert(
              this.resultScreen);
          if (entry != null) {
            // Key "8" counts plain settlements and key "9" counts those sent with text.
            entry.increment("8");
            LogStore.getInstance().putEntry(entry);
          }
          break;
        }
        case 2: {
          s = Strings.format(998, new String[] {
            this.replyText
          });
          DialogScreen.showInfoAlert(s);
          // Cleared so the next show starts without the old text.
          this.replyText = null;
          DisplayManager.getInstance().showAlert(
              this.resultScreen);
          if (entry != null) {
            entry.increment("9");
            LogStore.getInstance().putEntry(entry);
            break;
          }
          break;
        }
      }
      return;
    }
    DialogScreen.showWarningAlert(s);
    DisplayManager.getInstance().showAlert(this.resultScreen);
  }
}
