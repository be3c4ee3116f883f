/*
 * Builds a random end marker and chains it after a raw object stream as a serialized string
 * record. An ObjectInputStream reading the combined stream then gets the marker back as a String
 * where it would otherwise hit end of file.
 */
package cn.vellelor.edu.paint.engine.recovery;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamConstants;
import java.io.SequenceInputStream;
import java.util.UUID;

public final class ObjectStreamBoundary {
    public static String createBoundaryToken() {
        return "__DDRAW_OBJECT_STREAM_END__" + UUID.randomUUID();
    }

    // Appends the token as a serialized string so readObject() returns it once the source is exhausted.
    public static InputStream appendBoundary(InputStream source, String boundary) throws IOException {
        ByteArrayOutputStream suffixBytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(suffixBytes)) {
            // TC_STRING followed by writeUTF's two-byte length and modified UTF-8 bytes is the
            // record for a short serialized string, so readObject decodes it as an ordinary
            // String.
            out.writeByte(ObjectStreamConstants.TC_STRING);
            out.writeUTF(boundary);
        }
        return new SequenceInputStream(source, new ByteArrayInputStream(suffixBytes.toByteArray()));
    }

    private ObjectStreamBoundary() {
    }
}
