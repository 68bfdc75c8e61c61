import java.util.Enumeration;

/**
 * Builds the request messages sent to the service's server. A request text is one CSV line in
 * the CsvTokenizer conventions: the request kind, the request key, then the arguments of the
 * builder call (booleans as T/F, a StoreItem as its product id, a PaymentMethod as its payment
 * type, a FormPage as its item count and name/value pairs). The address comes from the PhoneBook.
 */
public final class ProtocolRequestBuilder {
	private static ProtocolRequestBuilder instance;

	private ProtocolRequestBuilder() {
	}

	public static ProtocolRequestBuilder getInstance() {
		if (instance == null) {
			instance = new ProtocolRequestBuilder();
		}
		return instance;
	}

	/** Unsubscribe request of a service. */
	public final SmsMessage sendCloseRequest(String service, Action owner) throws ServiceException {
		return build(new String[] {"close", service}, true, owner);
	}

	/** List request of a catalogue node. */
	public final SmsMessage sendListRequest(String node, Action owner) throws ServiceException {
		return build(new String[] {"list", node}, false, owner);
	}

	/** Purchase status request; sendData asks the server for the user's data. */
	public final SmsMessage sendAuthRequest(boolean sendData, String key, String user, String extra,
			AsyncRequestTask owner) throws ServiceException {
		return build(new String[] {"auth", key, flag(sendData), user, extra}, true, owner);
	}

	/** Profile sync request after a new version. */
	public final SmsMessage sendSyncRequest(ProfileSync owner) throws ServiceException {
		return build(new String[] {"sync", "*"}, false, owner);
	}

	/** Purchase options request of a service. */
	public final SmsMessage sendCreateRequest(String key, FormBuilder quote, String user, String token,
			PurchaseItem owner) throws ServiceException {
		String label = quote == null || quote.getItems() == null ? null : quote.getFirstLabel();
		return build(new String[] {"create", key, label, user, token},
				true, owner);
	}

	/** Purchase transaction request with the chosen option and payment method. */
	public final SmsMessage sendTransactionRequest(String key, String user, String token, StoreItem option,
			PaymentMethod method, String payload, FormPage page, PurchaseItem owner) throws ServiceException {
		String[] head = new String[] {"transaction", key, user, token, productOf(option), methodOf(method), payload};
		return build(join(head, pageFields(page)), true, owner);
	}

	/** Payment settlement request sent from an action form. */
	public final SmsMessage sendSettlementRequest(String key, StoreItem option, PaymentMethod method,
			String extra, String reply, ActionFormController owner) throws ServiceException {
		return build(new String[] {"settlement", key, productOf(option), methodOf(method), extra, reply},
				true, owner);
	}

	/** Search, item or form request of a page command; params are the command's fields. */
	public final SmsMessage sendFieldsRequest(String service, String[] params, PageCommandRunner owner)
			throws ServiceException {
		return build(join(new String[] {"fields", service}, params), false, owner);
	}

	private static SmsMessage build(String[] fields, boolean subscription, Action owner)
			throws ServiceException {
		ServerAddress entry = PhoneBook.getInstance().findEntry((short) 1, false, subscription);
		if (entry == null || TextUtil.isEmpty(entry.getAddress())) {
			throw new ServiceException("no server address");
		}
		return new SmsMessage(null, toCsv(fields), entry.getServerId(), entry.getAddress(),
				entry.getLabel(), owner);
	}

	/**
	 * Joins fields with ','. A field that is empty or null, starts with '"' or holds ',' or '"'
	 * is quoted and its '"' escaped; '\' is dropped, since the tokenizer drops every one.
	 */
	static String toCsv(String[] fields) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < fields.length; i++) {
			if (i > 0) {
				sb.append(',');
			}
			String f = fields[i] == null ? "" : fields[i];
			boolean quote = f.length() == 0 || f.indexOf(',') != -1 || f.indexOf('"') != -1;
			if (quote) {
				sb.append('"');
			}
			for (int j = 0; j < f.length(); j++) {
				char c = f.charAt(j);
				if (c == '"') {
					sb.append('\\');
				} else if (c == '\\') {
					continue;
				}
				sb.append(c);
			}
			if (quote) {
				sb.append('"');
			}
		}
		return sb.toString();
	}

	private static String flag(boolean b) {
		return b ? "T" : "F";
	}

	private static String productOf(StoreItem option) {
		return option == null ? null : option.getProductId();
	}

	private static String methodOf(PaymentMethod method) {
		return method == null ? null : String.valueOf(method.getPaymentType());
	}

	private static String[] pageFields(FormPage page) {
		if (page == null || page.getItems() == null) {
			return new String[] {"0"};
		}
		String[] out = new String[1 + 2 * page.getItems().size()];
		out[0] = String.valueOf(page.getItems().size());
		int i = 1;
		for (Enumeration e = page.getItems().elements(); e.hasMoreElements();) {
			ComponentBase item = (ComponentBase) e.nextElement();
			Object value = item.getValue();
			out[i++] = item.getName();
			if (value instanceof boolean[]) {
				// choices as the form submit sends them: "T;" or "F;" per choice
				StringBuffer flags = new StringBuffer();
				for (int j = 0; j < ((boolean[]) value).length; j++) {
					flags.append(((boolean[]) value)[j] ? "T;" : "F;");
				}
				value = flags.toString();
			}
			out[i++] = value == null ? null : value.toString();
		}
		return out;
	}

	private static String[] join(String[] a, String[] b) {
		String[] out = new String[a.length + (b == null ? 0 : b.length)];
		System.arraycopy(a, 0, out, 0, a.length);
		if (b != null) {
			System.arraycopy(b, 0, out, a.length, b.length);
		}
		return out;
	}
}
