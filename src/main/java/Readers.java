/**
 * Readers of the records inside server replies.
 */
public final class Readers {
	private static RequestHandler optionReader;

	private Readers() {
	}

	/**
	 * The reader of catalogue options: it returns a StoreItem[]. One option is its product id,
	 * title, price, purchase type (1 subscription, 2 on demand), rank, method count and the
	 * payment type of each method (1 SMS, 2 scratch card).
	 */
	public static RequestHandler getOptionReader() {
		if (optionReader == null) {
			optionReader = new RequestHandler() {
				public Object invoke(CsvTokenizer tok, int count, Object ctx) throws ParseException {
					StoreItem[] options = new StoreItem[count];
					for (int i = 0; i < count; i++) {
						StoreItem option = new StoreItem(tok.nextString());
						option.setTitle(tok.nextString());
						option.setPrice(tok.nextString());
						option.setPurchaseType(tok.nextInt());
						option.setRank((short) tok.nextInt());
						for (int m = tok.nextInt(); m > 0; m--) {
							PaymentMethod method = new PaymentMethod();
							method.setPaymentType(tok.nextInt());
							option.addOption(method);
						}
						options[i] = option;
					}
					return options;
				}
			};
		}
		return optionReader;
	}

	/**
	 * A single text value.
	 */
	public static String readValue(CsvTokenizer tok) throws ParseException {
		return tok.nextString();
	}
}
