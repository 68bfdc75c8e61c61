/*
 * Runs a chain of LCDUI screens for picking a locale, entering or confirming a name, stepping
 * through form pages and confirming a progress form, and reports each choice to the ActionHandler.
 * Each show or attach method builds a screen, keeps it in a field and shows it with this object as
 * the handler. handleCommandsForScreen then picks commands by comparing the shown screen with
 * those fields, and onCommandAction dispatches on the same comparisons. currentName, selectedName,
 * localeCodes and the back and cancel flags are shared between the show methods and the command
 * handlers, so the show method for a screen must run before that screen's commands arrive.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class LanguageSelectionFlow implements DisplayHandler {
    private final ActionHandler  handler;
    private Form                nameForm;
    /**
     * A null selectedNameItem marks a confirmForm built by the name-only branch. onCommandAction
     * and setNameText both branch on it.
     */
    private StringItem          nameItem, selectedNameItem, messageItem;
    private TextField           nameField;
    private List                localeList, optionsList;
    private Form                confirmForm;
    /**
     * pendingItem is the page given to attachItem. resolvedItem is that page's parent, which is
     * shown after a valid selection on a page with a single answer.
     */
    private FormPage            pendingItem, resolvedItem;
    private FormBuilder          progressItem;

    /**
     * Each flag is set by showNameEntry, showLocaleList and showNameConfirmation in turn, and each
     * is read only when commands for that screen are collected.
     */
    private boolean  backEnabled = false, fromSettings = false, cancelable = false;
    /**
     * Holds the locale codes in the same order as the localeList entries, so a list index maps
     * directly to a code.
     */
    private Vector  localeCodes;
    private String  currentName, selectedName;

    public LanguageSelectionFlow(ActionHandler handler) {
        super();
        this.handler = handler;
    }

    // ---- DisplayHandler ----

    public final void releaseDisplayables() {
        // Dismisses each screen the flow holds. The progress builder is also reset after its form
        // is dismissed.
        DisplayManager.getInstance().dismiss(nameForm);
        DisplayManager.getInstance().dismiss(localeList);
        DisplayManager.getInstance().dismiss(confirmForm);
        DisplayManager.getInstance().dismiss(optionsList);
        if(pendingItem != null) DisplayManager.getInstance().dismiss(pendingItem.getForm());
        if(resolvedItem != null) DisplayManager.getInstance().dismiss(resolvedItem.getForm());
        if(progressItem != null) {
            DisplayManager.getInstance().dismiss(progressItem.getForm());
            progressItem.reset();
        }
    }

    public final void showLocaleList(Vector vLocales, boolean fromSettings) {
        // With no locales to offer, the handler gets null at once and no list is built.
        // fromSettings and localeCodes keep their earlier values.
        if (vLocales == null || vLocales.size() == 0) {
            handler.selectLocale(null);
            return;
        }

        this.fromSettings = fromSettings;
        localeCodes = vLocales;

        // Use Strings.get(702) as the resource key for the locale list title
        localeList = new List(Strings.get(702), List.IMPLICIT);
        // Only an exact string match with the device locale preselects an entry. With no match,
        // the list keeps its default selection.
        String prefLocale = System.getProperty("microedition.locale");

        for (Enumeration e = vLocales.elements(); e.hasMoreElements(); ) {
            String localeCode = (String) e.nextElement();
            localeList.append(Localizer.translate(localeCode), null);
            if (localeCode.equals(prefLocale)) {
                localeList.setSelectedIndex(localeList.size() - 1, true);
            }
        }

        DisplayManager.getInstance().push(localeList, this);
    }

    public final void showNameConfirmation(String previous, String current, Vector vLocales, boolean cancelable) {
        currentName = previous;
        selectedName = current;
        localeCodes = vLocales;
        this.cancelable = cancelable;

        // The old form is dismissed only after the new one has been pushed, so some screen is
        // shown at every step.
        Form prev = confirmForm;
        // Chooses the branch. For example, previous "A" with an empty current gives false, which
        // leads to the name-only form. An empty previous gives true whatever current holds, which
        // leads to the second branch. Previous "A" with a listed current code leads to the third
        // branch. localeCodes must be non-null whenever current is not empty.
        boolean haveSelected = !TextUtil.isEmpty(current) && localeCodes.contains(current);
        haveSelected |= TextUtil.isEmpty(previous);

        int titleResource;
        int promptResource;
        // Selected locale missing or not offered while a name is present
        if(!haveSelected) {
            int settingValue = AppHelper.getSettingMode();
            titleResource = settingValue == 1 ? 931 : 936;
            promptResource = 749;

            // selectedNameItem is cleared here so that SELECT on this form saves currentName
            // instead of choosing a locale.
            confirmForm = new Form(Strings.get(120));
            selectedNameItem = null;
            messageItem = new StringItem(Strings.get(titleResource), currentName + "\n");
            confirmForm.append(messageItem);
            confirmForm.append(Strings.get(promptResource));
        }
        // Previous name empty case
        else if(TextUtil.isEmpty(previous)) {
            // This branch is reached only when the previous name is empty, so it shows only the
            // selected locale.
            confirmForm = new Form(Strings.get(121));
            confirmForm.append(Strings.get(984));
            selectedNameItem = new StringItem(Strings.get(128), Localizer.translate(selectedName));
            confirmForm.append(selectedNameItem);
        }
        // Both names present
        else {
            int settingValue = AppHelper.getSettingMode();
            titleResource = settingValue == 1 ? 131 : 132;

            confirmForm = new Form(Strings.get(121));
            confirmForm.append(Strings.get(984));

            // build message: Strings.get(id, String[]) returns localized template
            messageItem = new StringItem(Strings.get(129),
                Strings.get(titleResource, new String[] { currentName }));

            // The message is filled from a template with currentName and is shown above the
            // selected locale.
            confirmForm.append(messageItem);
            selectedNameItem = new StringItem(Strings.get(128), Localizer.translate(selectedName));
            confirmForm.append(selectedNameItem);
        }

        DisplayManager.getInstance().push(confirmForm, this);
        DisplayManager.getInstance().dismiss(prev);
    }

    /**
     * @param previous current name
     * @param allowBackToList whether the form offers the cancel command
     * @param isRename true = rename flow; false = name registration flow
     * @param isReset false to show the introductory message in the registration flow
     */
    public final void showNameEntry(String previous, boolean allowBackToList, boolean isRename, boolean isReset) {
        // allowBackToList decides between CMD_CANCEL and CMD_BACK in handleCommandsForScreen.
        // CMD_CANCEL cancels the whole flow.
        String initialValue;
        backEnabled = allowBackToList;

        // remember the old form so it can be dismissed once the new one is shown
        Form prev = nameForm;
        nameForm = new Form(Strings.get(120));

        if (isRename) {
            // Only the rename branch sets currentName. The registration branch prefills from
            // whatever an earlier call left there.
            currentName = previous;
            boolean isSettingMode = AppHelper.getSettingMode() == 1;

            nameForm = new Form(Strings.get(98));

            // show the current name and ask for a new one
            nameItem = new StringItem(isSettingMode ? Strings.get(931) : Strings.get(936), currentName + '\n');
            nameForm.append(nameItem);
            if(isSettingMode) nameForm.append(Strings.get(217)); else nameForm.append(Strings.get(218));

            // The rename field starts empty and takes up to 20 characters with the DECIMAL
            // constraint. Latin digits are only an initial input-mode hint.
            nameField = new TextField("", "", 20, TextField.DECIMAL);
            nameField.setInitialInputMode("IS_LATIN_DIGITS");
            nameForm.append(nameField);
        }
        else {
            // name-registration flow: show editable field directly (no current-name representation)
            nameForm = new Form(Strings.get(220));
            if(!isReset) {
                // short message
                nameForm.append(Strings.get(747));
            }

            // show hint depending on setting
            boolean isSettingMode = AppHelper.getSettingMode() == 1;
            String title = null, detail = null;
            if(isSettingMode) {
                title = Strings.get(221);
                detail = Strings.get(932);
            } else {
                title = Strings.get(222);
                detail = Strings.get(937);
            }
            StringItem hintItem = new StringItem(title, detail);
            nameForm.append(hintItem);

            // editable field, prefill with current if present
            initialValue = (currentName == null) ? "" : currentName;
            // For example, a currentName of null left by earlier calls gives an empty field.
            nameField = new TextField("", initialValue, 20, TextField.DECIMAL);
            nameField.setInitialInputMode("IS_LATIN_DIGITS");
            nameForm.append(nameField);

            // continuation line
            nameForm.append(Strings.get(749));
        }

        DisplayManager.getInstance().push(nameForm, this);
        // Dismissing after the push keeps a form on screen throughout, as in showNameConfirmation.
        if(prev != null) DisplayManager.getInstance().dismiss(prev);
    }

    public final void attachItem(FormPage page, boolean fromSettings) {
        this.pendingItem = page;
        // The navigator is set before the form is shown, so its commands come back to
        // onCommandAction here.
        this.pendingItem.setNavigator(this);
        applyItemFlags(this.pendingItem, fromSettings);
    }

    /**
     * The progress form is shown directly with fixed flags 129 instead of going through
     * applyItemFlags.
     */
    public final void attachProgress(FormBuilder p) {
        progressItem = p;
        DialogScreen.showDisplayable(progressItem.getForm(), 129, this);
    }

    // ---- Helpers ----

    private void applyItemFlags(FormPage lcp, boolean fromSettings) {
        // A page whose single item is a MultiChoiceField with selection mode 0 or 1 gives multi
        // false. Any other page sets bit 1. For example, a single-choice page in mode 2 opened
        // from settings gives 1 | 0x80 = 0x81. When hasSingleChoice is true, the first item must
        // be a MultiChoiceField.
        boolean multi = !(lcp.hasSingleChoice() && ((MultiChoiceField)lcp.getFirstItem()).getSelectionMode() <= 1);
        int flags = multi ? 1 : 0;
        // Settings pages get 0x80 and all others 0x200. A parent page opened from onCommandAction
        // always takes the 0x200 path.
        flags |= fromSettings ? 0x80 : 0x200;
        DialogScreen.showDisplayable(lcp.getForm(), flags, this);
    }

    // ---- Commands / Events ----

    public final void handleCommandsForScreen(CommandCollector collector, Displayable d) {
        // Screens are compared by identity, so only the latest form of each kind gets commands. A
        // form replaced by a later show call matches none of the branches.
        if(d == nameForm) {
            collector.addCommand(CommandHandler.CMD_SELECT);
            if(backEnabled) collector.addCommand(CommandHandler.CMD_CANCEL);
            else collector.addCommand(CommandHandler.CMD_BACK);
        }
        else if(d == localeList) {
            if(fromSettings) collector.addCommand(CommandHandler.CMD_CANCEL);
            else collector.addCommand(CommandHandler.CMD_BACK);
        }
        else if(d == confirmForm) {
            collector.addCommand(CommandHandler.CMD_SELECT);
            // CHANGE leads to the locale list, the name entry or the options list, depending on
            // which names are present.
            collector.addCommand(SubscriptionManager.CHANGE);
            if(cancelable) collector.addCommand(CommandHandler.CMD_CANCEL);
            else collector.addCommand(CommandHandler.CMD_BACK);
        }
        else if(d == optionsList) {
            collector.addCommand(CommandHandler.CMD_BACK);
        }
    }

    public final void onCommandAction(AppCommand c, Displayable d) {
        // CMD_CANCEL is checked before the screen, so on any screen it shows the alert and cancels
        // the whole flow.
        if (c == CommandHandler.CMD_CANCEL) {
            DialogScreen.showInfoAlert(Strings.get(75));
            handler.cancel();
        }
        else if(d == localeList) {
            // Selections on the implicit list arrive as AppCommand.SELECT, not CMD_SELECT. Any
            // other command only closes the list.
            if (c == AppCommand.SELECT) {
                selectedName = (String) localeCodes.elementAt(localeList.getSelectedIndex());
                // The confirmation form's locale line is updated only when that form shows a
                // selected locale.
                if(selectedNameItem != null) {
                    selectedNameItem.setText(localeList.getString(localeList.getSelectedIndex()));
                }
                handler.selectLocale(selectedName);
            } else {
                DisplayManager.getInstance().dismiss(localeList);
            }
        }
        else if(d == nameForm) {
            if(c == CommandHandler.CMD_SELECT) {
                if(TextUtil.isEmpty(nameField.getString())) {
                    // An empty name is refused with a warning that depends on the setting mode,
                    // and the form stays open.
                    if(AppHelper.getSettingMode() == 2) {
                        DialogScreen.showWarningAlert(Strings.get(849));
                    } else {
                        DialogScreen.showWarningAlert(Strings.get(850));
                    }
                } else {
                    // hand the new name to the handler to save
                    handler.saveName(nameField.getString());
                    DisplayManager.getInstance().dismiss(nameForm);
                    DisplayManager.getInstance().dismiss(optionsList);
                }
            } else {
                DisplayManager.getInstance().dismiss(nameForm);
            }
        }
        else if(d == confirmForm) {
            if(c == CommandHandler.CMD_SELECT) {
                // A name-only confirmation saves currentName. Otherwise the shown locale is
                // chosen.
                if(selectedNameItem == null) {
                    handler.saveName(currentName);
                } else {
                    handler.selectLocale(selectedName);
                }
            }
            else if(c == SubscriptionManager.CHANGE) {
                // With no current name, the locale list is shown. With a name but no selected
                // locale, the name entry opens: a rename of currentName when setting 160 is
                // non-empty, otherwise a registration starting empty.
                if(TextUtil.isEmpty(currentName)) {
                    showLocaleList(localeCodes, false);
                }
                else if(TextUtil.isEmpty(selectedName)) {
                    if(!TextUtil.isEmpty(Settings.getString((short)160))) {
                        showNameEntry(currentName, false, true, true);
                    } else {
                        showNameEntry("", false, false, true);
                    }
                }
                else {
                    // The options list is built only once and reused. Its entries reflect
                    // currentName, setting 161 and localeCodes as they stood at that first build.
                    if(optionsList == null) {
                        optionsList = new List(Strings.get(1004), List.IMPLICIT);
                        if(!TextUtil.isEmpty(currentName)) optionsList.append(Strings.get(711), null);
                        if(!TextUtil.isEmpty(Settings.getString((short)161)) && localeCodes != null) {
                            optionsList.append(Strings.get(710), null);
                        }
                    }
                    DisplayManager.getInstance().push(optionsList, this);
                }
            } else if(c == CommandHandler.CMD_BACK) {
                DisplayManager.getInstance().dismiss(confirmForm);
            }
        }
        else if(d == optionsList) {
            if(c == AppCommand.SELECT) {
                // Entries are matched by their shown text, so Strings.get must return the same
                // text it gave when the list was built.
                if(optionsList.getString(optionsList.getSelectedIndex()).equals(Strings.get(711))) {
                    // A non-null currentName opens the rename flow. Otherwise the registration
                    // flow opens with an empty field.
                    if(currentName != null)
                        showNameEntry(currentName, false, true, true);
                    else
                        showNameEntry("", false, false, true);
                }
                else if(optionsList.getString(optionsList.getSelectedIndex()).equals(Strings.get(710))) {
                    showLocaleList(localeCodes, false);
                }
            } else if(c == CommandHandler.CMD_BACK) {
                DisplayManager.getInstance().dismiss(optionsList);
            }
        }
        else if(pendingItem != null && d == pendingItem.getForm()) {
            if(c == CommandHandler.CMD_SELECT) {
                String error;
                // A validation error keeps the page open and shows the message without going
                // further.
                if((error = pendingItem.getValidationError()) != null) {
                    DialogScreen.showErrorAlert(error);
                    return;
                }
                // A page with a single answer leads on to its parent page, which must then be
                // confirmed itself. Otherwise the flow finishes here.
                if(pendingItem.hasSingleAnswer()) {
                    resolvedItem = pendingItem.getParentPage();
                    applyItemFlags(resolvedItem, false);
                } else {
                    handler.finish();
                }
            } else {
                DisplayManager.getInstance().dismiss(pendingItem.getForm());
            }
        }
        else if(resolvedItem != null && d == resolvedItem.getForm()) {
            if(c == CommandHandler.CMD_SELECT) {
                String error;
                if((error = resolvedItem.getValidationError()) != null) {
                    DialogScreen.showErrorAlert(error);
                    return;
                }
                // The flow finishes only when the parent page has no validation error.
                handler.finish();
            } else {
                DisplayManager.getInstance().dismiss(resolvedItem.getForm());
            }
        }
        else if(progressItem != null && d == progressItem.getForm()) {
            if(c == CommandHandler.CMD_SELECT) {
                String error;
                // A non-null first label is treated as an error message and blocks both saving and
                // discarding.
                if((error = progressItem.getFirstLabel()) != null) {
                    DialogScreen.showErrorAlert(error);
                    return;
                }
                if(progressItem.isChanged()) handler.saveChanges();
                else handler.discardChanges();
                // The changed mark is cleared after the choice, so a further SELECT with no new
                // edits reaches discardChanges. Other commands on this form do nothing.
                progressItem.clearChanged();
            }
        }
    }

    /**
     * Commands for this flow arrive through onCommandAction; this entry point does nothing.
     */
    public final void onCommand(short c, Displayable d) {
        // no-op
    }

    // ---- updates the shown name ----
    public final void setNameText(String name) {
        // The newline matches how the name-only items were first built, so the layout stays the
        // same after an update; the message of the form with both names takes its template again.
        currentName = name;
        if(messageItem != null) messageItem.setText(selectedNameItem == null ? name + '\n'
            : Strings.get(AppHelper.getSettingMode() == 1 ? 131 : 132, new String[] { name }));
        // Both items are updated when present, since the confirmation form and the rename form can
        // show the name at the same time.
        if(nameItem != null) nameItem.setText(name + '\n');
    }
}
