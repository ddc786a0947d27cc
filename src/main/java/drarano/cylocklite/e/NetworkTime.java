/*
 * Estimates how far the device clock is from a web server's clock by reading the Date header of
 * one HTTPS GET. fetchServerTime times the request with the device clock and stores the start, end
 * and server time in fields, and getOffset reads those fields afterwards, so fetchServerTime must
 * finish first. A round trip of 500 ms or more is refused as too imprecise.
 */
package drarano.cylocklite.e;

import android.util.Log;

import java.io.IOException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class NetworkTime {

    public class TimeSyncException extends Throwable{
    }

    private static final String TAG = NetworkTime.class.getSimpleName();
    long requestStart,requestEnd,serverTime;

    public long getOffset() throws TimeSyncException {
        try {
            fetchServerTime();
        } catch (IOException e) {
            Log.e(TAG,"getNetworkTime(): "+e.getMessage());
            throw new TimeSyncException();
        }

        long travelTime = requestEnd - requestStart;
        // Example: a start of 1000 and an end of 1600 give 600 ms, so a TimeSyncException is
        // thrown, while 499 ms is accepted.
        if(travelTime>=500) {
            throw new TimeSyncException();
        }
        // Positive when the server is ahead: a server time of 10000 and a device end of 9200 give
        // +800 ms.
        return serverTime-requestEnd;
    }

    public long fetchServerTime() throws IOException {
        HttpsURLConnection con = null;
        URL url = new URL("https://www.google.com");
        serverTime = 0;
        try {

            requestStart = System.currentTimeMillis();
            con = (HttpsURLConnection) url.openConnection();
            SSLContext sslContext=null;

            // Use an explicitly initialised TLS context with the default trust managers
            try {
                sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, null, new SecureRandom());
                con.setSSLSocketFactory(sslContext.getSocketFactory());
            } catch (NoSuchAlgorithmException | KeyManagementException e) {
                throw new IOException("Unable to use HTTPS");
            }

            con.setDoOutput(false);
            con.setRequestMethod("GET");
            // getDate sends the request and parses the Date header into epoch milliseconds, or
            // gives 0 when the header is absent.
            serverTime = con.getDate();
            requestEnd = System.currentTimeMillis();
        }
        finally {
            if (con != null)
                con.disconnect();
        }
        return serverTime;
    }
}
