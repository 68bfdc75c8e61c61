/**
 * Splits a line into fields once in the constructor; nextToken then hands them out in order and
 * sets the public text, number and tokenType fields. The type is 1 at end of input, 2 when
 * TextUtil.parseLong accepts the field and 3 otherwise. nextString, nextInt and nextIntOrFail wrap
 * nextToken and throw ParseException at the end, or when a number was needed and not found.
 */
public final class CsvTokenizer {
  private final String[] tokens;
  public String text = "";
  public byte tokenType;
  public long number;
  private int position = 0; 

  // the separator argument is ignored; fields are always split on ','
  public CsvTokenizer(String line, char separator) {
    this.tokens = split(line, ',');
  }


  
  public final int nextToken() {
    int type;
    if(!(this.position < this.tokens.length)) {
      // At the end, text and number keep the previous field's values.
      type = this.tokenType = 1;
    } else {
      this.text = this.tokens[this.position];
      Long value;
      if((value = TextUtil.parseLong(this.text)) != null) {
        this.number = value.longValue();
        type = this.tokenType = 2; 
      } else {
        type = this.tokenType = 3;
      }

      ++this.position;
    }

    return type;
  }

  
  public final String nextString() throws ParseException {
    if(this.nextToken() == 1) { 
      throw new ParseException();
    } else {
      return this.text;
    }
  }

  
  public final int nextInt() throws ParseException {
    if(this.nextToken() != 2) {
      throw new ParseException();
    } else {
      // The long is narrowed to int, keeping only its low 32 bits.
      return (int)this.number;
    }
  }

  
  public final int nextIntOrFail(String message) throws ParseException {
    if(this.nextToken() != 2) {
      throw new ParseException(message);
    } else {
      return (int)this.number;
    }
  }

  
  public static final String[] split(String line, char separator) {
    if(line != null && line.length() != 0) {
      return split(line, 0, 0, separator);
    } else {
      return new String[]{""};
    }
  }

  /**
   * Each call finds one field, recurses for the rest and fills its own slot on return, so the
   * array is sized once, at the last field's index.
   */
  private static String[] split(String s, int start, int partIndex, char separator) {
    String[] result;
    int length = s.length();

    if (start < length) {
    char delimiter = separator;
    int skip = 1;

    // a quoted field ends at the closing quote
    if (s.charAt(start) == '"') {
      // For a quoted field, skip 2 steps over the closing quote and the separator after it. For
      // example, "a,b",c gives a,b and then c.
      ++start;
      ++skip;
      delimiter = '"';
    }

        // skip delimiters escaped with a backslash
        int pos;
        for(pos = s.indexOf(delimiter, start); pos >= 1 && s.charAt(pos - 1) == '\\'; pos = s.indexOf(delimiter, pos + 1)) {
        }

        // With no closing separator or quote, the field runs to the end of the line.
        if (pos == -1) {
          pos = s.length();
        }

      length = pos;
      // Recursion needs a character after the separator, so "a,b" gives a and b, but a trailing
      // comma as in "a," adds no empty field.
      if (pos + skip < s.length()) {
        result = split(s, length + skip, partIndex + 1, separator);
        result[partIndex] = unescape(s.substring(start, length));

        return result;
      }

    }
    result = new String[partIndex + 1];
    result[partIndex] = unescape(s.substring(start, length));
    return result;
  }

  //removes every '\'
  private static final String unescape(String subString) {
    // Each pass rescans from the start, so a\,b becomes a,b and a doubled backslash leaves none.
    for(int i = subString.indexOf('\\'); i!=-1; i=subString.indexOf('\\')) {
      StringBuffer buffer = new StringBuffer(subString);
      buffer.deleteCharAt(i);
      subString = buffer.toString();
    }
    return subString;
  }
}
