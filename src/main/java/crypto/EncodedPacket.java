/*
 * Wraps a received payload with an encoding type and decodes it on demand: type 1 is gunzipped
 * into a new array, and any other type returns the original array unchanged.
 */
package crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

/**
 * 编码的数据，类型1为GZIP
 */
public class EncodedPacket {
    private final byte[] data;
    private final byte type;

    public EncodedPacket(byte[] data, byte[] key, byte type) {
        this.data = data;
        this.type = type;
    }

    public byte[] decode() throws IOException {
        if (type != 1) {
            return data;
        }
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // Copies in pieces of up to 4096 bytes until end of stream; a corrupt GZIP stream surfaces
        // as an IOException from read.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
