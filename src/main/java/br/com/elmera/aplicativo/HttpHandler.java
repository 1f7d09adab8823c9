package br.com.elmera.aplicativo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Fetches a URL with an HTTP GET and returns its body as a String.
 */
public class HttpHandler {

    /**
     * An HTTP error or an unreachable host throws, so the caller can show why.
     */
    public String makeServiceCall(String reqUrl) throws IOException {
        InputStream in = new URL(reqUrl).openStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
