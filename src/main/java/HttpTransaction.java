/*
 * POSTs the inherited description, encoded as UTF-8, to the inherited name used as the connection
 * URL, and passes the body of a 200 response to ResponseHandler under that same address. apply
 * checks that both are present before it opens anything. A non-200 code or any other failure asks
 * the optional send task to retry and ends in a DataException. Success cancels the task instead.
 * The output stream, input stream and connection are closed in the finally block on every path.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The inherited name is the target URL and the inherited description is the request body.
 */
final class HttpTransaction extends NamedResource {
    private static String ENCODING = "UTF-8";
    
    private static String CLIENT_ID_HEADER = "x-nlt-client-id";

    /**
     * Content encoding.
     */
    private String encoding = ENCODING;

    /**
     * Creates new <code>HttpTransaction</code> which uses HTTP/POST method to
     * send data.
     *
     * @param address
     *            Remote address.
     */
    public HttpTransaction(String address) {
        super(address);
    }

    /**
     * The task may be null, and then the retry and cancel calls are skipped. Because apply
     * declares no checked exceptions, DataException must be unchecked.
     */
    public final void apply(SendTask task) {
        // step 1: checking input parameters
        if (getName() == null || getName().length() == 0) {
            throw new IllegalStateException("Empty address");
        }
        if (getDescription() == null) {
            throw new IllegalStateException("Empty request data");
        }

        // step 2: resources declaration
        HttpConnection connection = null;
        OutputStream outputStream = null;
        InputStream in = null;

        try {
            // prepare for connection
            connection = (HttpConnection) Connector.open(getName(),
                    Connector.READ_WRITE, true);

            // set client id
            String clientId = Settings.getUserId();
            // The client id header is added only when settings return an id; otherwise the request
            // goes out without it.
            if (clientId != null) {
                connection.setRequestProperty(CLIENT_ID_HEADER, clientId);
            }

            // we use POST method
            connection.setRequestMethod(HttpConnection.POST);

            // open data stream
            outputStream = connection.openOutputStream();

            // send data
            byte[] data = getDescription().getBytes(encoding);
            outputStream.write(data, 0 , data.length);
            
            // receive response code
            int responseCode = connection.getResponseCode();
            // Only 200 counts as success. For example, a 204 or 302 still triggers a retry and a
            // DataException.
            if (responseCode != HttpConnection.HTTP_OK) {
                // retry GPRS send task
                if (task != null) {
                    task.retry();
                }

                // raise an exception
                throw new DataException("HTTP error: " + responseCode);
            } else {
                // cancel GPRS send task
                if (task != null) {
                    task.cancel();
                }

                in = connection.openDataInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int value = -1;
                // Reads one byte at a time until end of stream, so the whole body is buffered
                // before it is decoded as UTF-8.
                while ((value = in.read()) != -1) {
                    baos.write(value);
                }
                byte[] resp = baos.toByteArray();
                ResponseHandler.getInstance().onResponse(getName(),new String( resp, "UTF-8"));
            }
        } catch (DataException ex) {
            // Rethrown as is, so the catch-all below neither calls retry a second time nor rewraps
            // the message.
            throw ex;
        } catch (Exception e) {
            // retry GPRS send task
            if (task != null) {
                // Covers IO and other runtime failures, including a bad URL or an unsupported
                // encoding, before or after the response code is read.
                task.retry();
            }

            // throw new exception
            throw new DataException("GPRS error: " + e.getMessage());
        } finally {
            // close opened streams
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    // do nothing
                }
            }
            StreamCloser.closeQuietly(in);

            // close opened connection
            if (connection != null) {
                try {
                    connection.close();
                } catch (IOException e1) {}
            }
        }
    }
}
