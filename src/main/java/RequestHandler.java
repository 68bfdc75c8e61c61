/**
 * Reads a counted list of records from a server reply.
 */
public interface RequestHandler {
	/**
	 * @param tok the reply's tokenizer, positioned at the first record
	 * @param count number of records to read
	 * @param ctx reader specific
	 */
	Object invoke(CsvTokenizer tok, int count, Object ctx) throws ParseException;
}
