/*
 * Downloads one URL to a local file over HttpURLConnection with fixed timeouts, returning the byte
 * count or -1.
 */
package cn.welrara.creative.flynormalutils.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {

    private HttpUtils() {
    }

    /**
     * Downloads url into the file at savePath. Returns the number of bytes written, or -1 when the
     * download fails (the partial file is then removed).
     */
    public static int downloadFile(String url, String savePath) {
        HttpURLConnection connection = null;
        File file = new File(savePath);
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // 15 s to connect and 30 s between reads; either expiry throws and takes the failure
            // path.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // Any final status other than 200 returns -1 before the file is opened.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return -1;
            }
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                // Both streams close here, before the finally block disconnects.
                return (int) FileUtils.copy(in, out);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Removes whatever part of the file was written; the delete result is ignored.
            file.delete();
            return -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
