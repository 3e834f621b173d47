// Stand-in for the host platform: gzip of a text into Base64 and back.
package kd.bos.service.metadata.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GzipUtils {

    public static String compress(String text, String charset) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(text.getBytes(charset));
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    public static String uncompress(String text, String charset) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            byte[] buf = new byte[4096];
            for (int n; (n = gz.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
        }
        return new String(out.toByteArray(), charset);
    }
}
