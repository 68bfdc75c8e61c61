/**
 * Factory for creating instances of the HttpTransaction and SmsSender classes
 * according to an url string.
 */
public final class TransactionFactory {
    /**
     * Creates an SmsSender instance for urls starting with 'sms://' or
     * without any protocol, and an HttpTransaction instance for urls
     * starting with 'http://' or 'https://'.
     */
    public static NamedResource create(String url) {
        // A null, empty or whitespace-only url is rejected.
        if (url == null || url.trim().length() == 0) {
            throw new IllegalArgumentException();
        }
        
        int index = url.indexOf("://");
        String protocol = null;
        if (index == -1) {
            // No protocol at all: Assume sms
            protocol = "sms://";
            url = protocol + url;
        } else {
            protocol = url.substring(0, index+3).toLowerCase();
        }
        
        if ("sms://".equals(protocol)) {
            return new SmsSender(url);
        } else if ("http://".equals(protocol) || "https://".equals(protocol)) {
            return new HttpTransaction(url);
        } else {
            throw new IllegalArgumentException("cannot determine transaction type for '" + url + "'");
        }
    }
}
