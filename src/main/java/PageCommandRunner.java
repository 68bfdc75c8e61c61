/*
 * Carries out one PageCommand chosen by its action code. The actions are navigating, setting or
 * summing service cache variables, sending field requests, confirming an address, opening a URL or
 * clearing the navigator. Variables are found in the service cache record keyed by the command's
 * text and title, under the entry named by its description. Requests go through sendRequest, which
 * passes this runner along, shows a waiting form and shows a notice. onResult later shows an alert
 * for some actions and removes that form.
 */
import java.util.Vector;

/**
 * Executes the action of a message and reports when its request completes.
 */
public final class PageCommandRunner implements Action {

    final PageCommand context;
    /**
     * the parent items source
     */
    private BaseScreen itemSource;
    
    /**
     * Waiting form that sendRequest shows and onResult removes. It stays null until a request is
     * sent.
     */
    private AlertView pendingCall = null;
    
    public PageCommandRunner(PageCommand context, BaseScreen itemSource) {
        this.context = context;
        this.itemSource = itemSource;
    }

    /**
     * A null error shows an info alert only for the search and form actions (2, 5) and the item
     * request (4). The pending form is removed in every case.
     */
    public final void onResult(String error, boolean failed) {
        // An alert appears only when the error is null. A non-null error shows nothing here.
        if( error == null ) {
            switch (context.getAction()) {
                case 2:
                case 5:
                    DialogScreen.showInfoAlert(Strings.get(816));
                    break;
                case 4:
                    DialogScreen.showInfoAlert(Strings.get(44));
                    break;
                default:
                    break;
            }
        }
        // The form is removed whether or not an error was reported.
        if( pendingCall != null )
            DisplayManager.getInstance().remove((javax.microedition.lcdui.Displayable) pendingCall);
    }

    /**
     * Executes the action of the message.
     */
    public final void executeCommand() {
        // Codes with no case, such as 0, do nothing.
        switch (context.getAction()) {
            case 1:
                jump();
                break;
            case 6:
                checkExpr();
                break;
            case 2:
                execSearch();
                break;
            case 5:
                submitForm();
                break;
            case 3:
                confirmOpenAddress();
                break;
            case 4:
                sendItemRequest();
                break;
            case 7:
                callPhone();
                break;
            case 8:
                updateTotal();
                break;
            case 9:
                ScreenNavigator.getInstance().clear();
            	break;
            default:
                break;
        }
    }

    /**
     * Pass payload to next screen.
     */
    private void jump() {
        CommandCondition payload;
        // With a payload, the source item named by the payload picks the index: the payload's meta
        // when the item matches, otherwise its extra, both as Integers. Without a payload the
        // description is parsed, so "3" pushes index 3.
        if ((payload = context.getPayload()) != null) {
            ComponentBase item = context.getSource().findItem(payload.getName());
            payload.matches(item);
            int index = payload.matches(item)
            		? ((Integer)payload.getMeta()).intValue()
    				: ((Integer)payload.getExtra()).intValue();
            ScreenNavigator.getInstance().push(index, false);
        }
        else
        	ScreenNavigator.getInstance().push(Integer.parseInt(context.getDescription()), false);
    }

    /**
     * Sets the target variable from the payload.
     */
    private void checkExpr() {
        CommandCondition payload = context.getPayload();
        Variable vd = CacheRegistry.getServiceCache()
							.getRecord(context.getText(), context.getTitle())
							.findEntry(context.getDescription());
        // Without a payload the variable is looked up but left unchanged.
        if (payload != null) {
            ComponentBase item = context.getSource().findItem(payload.getName());
            if (payload.matches(item))
                vd.setValue(payload.getMeta());
            else
                vd.setValue(payload.getExtra());
        }
    }

    /**
     * Sets the target variable to the sum of the item sizes.
     */
    private void updateTotal() {
        CommandCondition payload = context.getPayload();
        Variable vd = CacheRegistry.getServiceCache()
							.getRecord(context.getText(), context.getTitle())
							.findEntry(context.getDescription());
        // With a payload, the sum is stored only when the named item matches. Without one, it is
        // stored every time.
        if (payload != null) {
            ComponentBase item = context.getSource().findItem(payload.getName());
            if (payload.matches(item))
                vd.setValue(new Integer(sumItemSizes()));
        }
        else
            vd.setValue(new Integer(sumItemSizes()));
    }

    private void execSearch() {
        String name = context.getTitle();
		// The parameters are the title and the string "2".
		sendRequest(new String[] {
				name, Integer.toString(2)
		}, Strings.get(1007));

    }

    private void sendItemRequest() {
        // The title's log counter, when present, has its "4" entry incremented before the request
        // with "1" is sent.
        WordCounter counter = LogStore.getInstance().getEntry(context.getTitle());
        if (counter != null) {
            counter.increment("4");
            LogStore.getInstance().putEntry(counter);
        }
        sendRequest(new String[] {
                context.getTitle(), Integer.toString(1)
        }, Strings.get(45));
    }

    private void confirmOpenAddress() {
        String description = context.getDescription();
        String name = Strings.get(74, new String[] { description });
        
        // This runner is handed to the handler that receives the form's choice.
        CallCommandHandler onChosen = new CallCommandHandler(this, null);
        DialogScreen.showImageForm(name, 258, null, onChosen);
    }
    
    /**
     * Sends the form fields; the fourth parameter is a bit mask marking the choice fields.
     */
    private void submitForm(){
        String name = context.getTitle();        
        Vector pairs = new Vector();
        
        // Every field shifts the mask left one bit, and a choice field also sets the low bit, so
        // the first field lands in the highest bit. For example, text, choice, choice gives binary
        // 011, which is 3.
        int choiceMask = 0;
        Vector items = this.itemSource.getListeners();
        for (int i = 0; i < items.size(); i++) {
            ComponentBase ui;
            // Components that are neither EditableField nor ChoiceItem add no pair and do not
            // shift the mask.
            if ((ui = ((ComponentBase) items.elementAt(i))) instanceof EditableField) {
                pairs.addElement(ui.getName());
                // Text values are sent as MIME base64, while choice values go through encodeFlags.
                pairs.addElement(TextUtil.base64EncodeMime((String)ui.getValue()));
                choiceMask <<= 1;
            } else if( ui instanceof ChoiceItem ) {
                pairs.addElement(ui.getName());
                pairs.addElement(encodeFlags((boolean[]) ui.getValue()));
                choiceMask <<= 1;
                choiceMask |= 0x01;
            }
        }
        // The order is title, "3", pair count, mask, then the name and value pairs. For example,
        // two fields give 4 + 4 = 8 entries with a count of "2".
        String[] params = new String[4+pairs.size()];
        int count = 0;
        params[count++] = name;
        params[count++] = Integer.toString(3);
        params[count++] = Integer.toString(pairs.size()/2);
        params[count++] = Integer.toString(choiceMask);
        
        for (int i = 0; i < pairs.size(); i++) {
            params[count++] = (String)pairs.elementAt(i);
        }
        
        sendRequest(params, Strings.get(1007));
    }

    /**
     * Counts alert views and hands the description to the url launcher.
     */
    private void callPhone() {
        String name = context.getDescription();

        // Only when the text is "alerts" does the title's counter get its "6" entry incremented.
        if ("alerts".equals(context.getText())) {
            WordCounter counter = LogStore.getInstance().getEntry(context.getTitle());
            if (counter != null) {
                counter.increment("6");
                LogStore.getInstance().putEntry(counter);
            }
        }
		UrlLauncher.getInstance().openUrl(name);
    }

    private int sumItemSizes(){
        int total = 0;
        SavedRecord cache = CacheRegistry.getServiceCache().getRecord(context.getText(), context.getTitle());
        
        // Attachments without code 2 text are skipped. Every other one names an int variable whose
        // value is added, so 4 and 6 give 10. A string variable makes getIntValue throw.
        for (int i = 0; i < context.getAttachments().length; i++) {
            String key    = context.getAttachments()[i].textIfCode(2);
            if( key != null ){
                Variable vm = cache.findEntry(key);
                total += vm.getIntValue();
            }
        }
        return total;
    }
    
    private void sendRequest(String[] params, String serviceTxt) {
        // If sendFieldsRequest throws, no waiting form or notice is shown, and the exception's
        // message appears as a warning instead.
        try {
            SmsMessage sms = ProtocolRequestBuilder.getInstance()
            		.sendFieldsRequest(context.getText(), params, this);
            pendingCall = DialogScreen.showForm(Strings.get(985), 0);
            NoticeShower.showNotice(sms, serviceTxt, 513);
        } catch (Exception e) {
            DialogScreen.showWarningAlert(e.getMessage());
        }
    }

    /**
     * For example, {true, false, true} gives "T;F;T;", and an empty array gives an empty string.
     */
    private static String encodeFlags(boolean[] flags) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < flags.length; ++i) {
            if (flags[i])
                sb.append("T;");
            else
                sb.append("F;");
        }
        return sb.toString();
    }

}
