/**
 * Handles input and results for a list request. When the operator code differs from setting 151,
 * onInput pins the cached "id3_7" node, sends a list request with this object as the callback,
 * shows the reply as a notice and saves the operator code, even if the send failed. Otherwise it
 * points the "id3_7" model at setting 152. onResult shows an error for empty input and shows any
 * other input except string 75 as a warning, then saves the operator code.
 */
public final class TagSyncAction implements Action {

    public final void onInput(String input) {
        if (!(AppHelper.getOperatorCode().equals(Settings.getString((short)151)))) {
            MailNode ref = CacheRegistry.getStringCache().get("id3_7");
            ref.setPinned(true);

            try {
                SmsMessage msg = ProtocolRequestBuilder.getInstance()
                        .sendListRequest(input, this);
                NoticeShower.showNotice(msg, Strings.get(1077), 0x102);
            } catch (ServiceException e) {
                DialogScreen.showWarningAlert(e.getMessage());
            }
            AppHelper.saveOperatorCode();
        } else {
            BaseItem ref = (BaseItem) CacheRegistry.getModelCache().fetch("id3_7");
            ref.setRef(Settings.getString((short)152), -1);
        }
    }

    public final void onResult(String input, boolean notificationRequested) {
        if (TextUtil.isEmpty(input)) {
            DialogScreen.showErrorAlert(Strings.get(1087));
        } else if (!input.equals(Strings.get(75))) {
            DialogScreen.showWarningAlert(input);
            AppHelper.saveOperatorCode();
        }

    }
}
