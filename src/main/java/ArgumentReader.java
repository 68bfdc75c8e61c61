/**
 * The ArgumentReader reads a list of argument names, types
 * and default values.
 */
public class ArgumentReader implements RequestHandler {
	/**
	 * Read arguments from tokenizer.
	 * @param tok Source tokenizer.
	 * @param count Number of arguments.
	 * @param ctx Ignored.
	 * @return Array of arguments or null if count is zero.
	 */
	public final Object invoke(CsvTokenizer tok, int count, Object ctx) throws ParseException {

		// Returns null, not an empty array, so callers must check for null.
		if (count == 0) {
			return null;
		}

		Variable[] args = new Variable[count];
		for (int i = 0; i < count; ++i) {
			String name = tok.nextString();
			// Each argument is a name, a type and then a default whose token kind depends on the
			// type: 1 reads an int, 2 a string. Any other type aborts the whole read.
			short dataType = (short) tok.nextInt();
			Variable var = new Variable(name, dataType);

			switch (dataType) {
				case 1 :
					var.setDefaultValue(new Integer(tok.nextInt()));
					break;

				case 2 :
					var.setDefaultValue(tok.nextString());
					break;
				default :
					throw new ParseException(Strings.getString(224));
			}

			args[i] = var;
		}

		return args;
	}
}
