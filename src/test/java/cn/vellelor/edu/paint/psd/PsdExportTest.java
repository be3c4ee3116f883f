/*
 * Writes a small PSD through PsdWriter from solid-colour in-memory layers, then parses it with a
 * DataInputStream, walking the format's sections in order: header, colour mode data, image
 * resources, then layer records. Each skip or read depends on lengths read before it, so the
 * parser must stay in step with the writer byte for byte; one misread length shifts every later
 * assertion. The ICC bytes are read from the resource file and are expected back unchanged in the
 * image resources.
 */
package cn.vellelor.edu.paint.psd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A two-layer PSD export writes a file whose header, ICC profile, layer count and layer names read back. */
public class PsdExportTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void twoLayerDrawingReadsBack() throws Exception {
        // The ICC header keeps the signature "acsp" at offset 36 and the data colour space at
        // offset 16; both are checked before the profile is used.
        byte[] icc = Files.readAllBytes(new File("src/main/res/raw/srgb_v2_magic.icc").toPath());
        assertEquals("acsp", new String(icc, 36, 4, StandardCharsets.US_ASCII));
        assertEquals("RGB ", new String(icc, 16, 4, StandardCharsets.US_ASCII));

        // An 8 by 6 image keeps the file small; layer bounds are later checked against these
        // values.
        int width = 8;
        int height = 6;
        List<PsdDocument.Layer> layers = new ArrayList<>();
        // Layer opacities 255 and 128 are read back from the layer records in the same order.
        layers.add(new PsdDocument.Layer("Sketch", new Solid(width, height, 0xFFFF0000), 255, false, false, 1));
        layers.add(new PsdDocument.Layer("Background", new Solid(width, height, 0xFFFFFFFF), 128, true, true, 2));
        PsdDocument document = new PsdDocument(width, height, layers, new Solid(width, height, 0xFFFF0000), 0, icc);
        File out = temp.newFile("drawing.psd");

        // PsdWriter returns the number of bytes written, which must match the file's length on
        // disk.
        long length = PsdWriter.write(out, document, null, null);
        assertEquals(out.length(), length);

        try (DataInputStream in = new DataInputStream(new FileInputStream(out))) {
            assertEquals("8BPS", signature(in));
            // Version 1 is the PSD format version, followed by 6 reserved bytes.
            assertEquals(1, in.readUnsignedShort());
            in.skipBytes(6);
            // Header fields in order: 4 channels, height before width, 8 bits per channel, colour
            // mode 3 (RGB in the PSD format).
            assertEquals(4, in.readUnsignedShort());
            assertEquals(height, in.readInt());
            assertEquals(width, in.readInt());
            assertEquals(8, in.readUnsignedShort());
            assertEquals(3, in.readUnsignedShort());
            // The colour mode data section is skipped by its own length prefix.
            in.skipBytes(in.readInt());

            byte[] embedded = null;
            // Image resources are parsed by subtracting each resource's full size from the section
            // length until nothing is left.
            int resourcesLeft = in.readInt();
            while (resourcesLeft > 0) {
                assertEquals("8BIM", signature(in));
                int id = in.readUnsignedShort();
                int nameLength = in.readUnsignedByte();
                // A resource name is a length byte plus that many bytes, padded to an even total:
                // length 0 gives 2, length 3 gives 4; the length byte was already read, hence the
                // minus 1 below.
                int namePadded = (nameLength + 2) & ~1;
                in.skipBytes(namePadded - 1);
                int size = in.readInt();
                byte[] data = new byte[size];
                in.readFully(data);
                // Resource data is padded to an even size, so an odd size has one extra byte.
                if ((size & 1) != 0) {
                    in.skipBytes(1);
                }
                // The data of the resource with this id is expected to equal the ICC bytes.
                if (id == 1039) {
                    embedded = data;
                }
                // For a resource with an empty name and 3 data bytes this subtracts 4 + 2 + 2 + 4
                // + 3 + 1 = 16.
                resourcesLeft -= 4 + 2 + namePadded + 4 + size + (size & 1);
            }
            assertArrayEquals(icc, embedded);

            // Skips the layer and mask section length and the layer info length.
            in.readInt();
            in.readInt();
            // The layer count may be stored negative, so its absolute value is used.
            int layerCount = Math.abs(in.readShort());
            assertEquals(2, layerCount);
            List<String> names = new ArrayList<>();
            List<Integer> opacities = new ArrayList<>();
            for (int i = 0; i < layerCount; i++) {
                // Each layer's bounds are top, left, bottom, right; every layer covers the whole 8
                // by 6 image.
                assertEquals(0, in.readInt());
                assertEquals(0, in.readInt());
                assertEquals(height, in.readInt());
                assertEquals(width, in.readInt());
                int channels = in.readUnsignedShort();
                // Each channel entry is a 2-byte id plus a 4-byte length, 6 bytes each.
                in.skipBytes(channels * 6);
                assertEquals("8BIM", signature(in));
                assertEquals("norm", signature(in));
                // Opacity is one byte, followed by 3 bytes that the test does not check.
                opacities.add(in.readUnsignedByte());
                in.skipBytes(3);
                // The extra data holds the mask data, then the blending ranges, then the layer
                // name, each found by its length.
                int extraLength = in.readInt();
                byte[] extra = new byte[extraLength];
                in.readFully(extra);
                int maskLength = readInt(extra, 0);
                int rangesOffset = 4 + maskLength;
                int rangesLength = readInt(extra, rangesOffset);
                // The name starts after the 4-byte ranges length and the ranges themselves.
                int nameOffset = rangesOffset + 4 + rangesLength;
                // The name is a Pascal string: one length byte, then the ASCII bytes, e.g. 6 then
                // "Sketch".
                int nameLength = extra[nameOffset] & 0xFF;
                names.add(new String(extra, nameOffset + 1, nameLength, StandardCharsets.US_ASCII));
            }
            assertEquals(Arrays.asList("Sketch", "Background"), names);
            assertEquals(Arrays.asList(255, 128), opacities);
        }
        assertTrue(out.delete());
    }

    /**
     * Reads a 4-byte ASCII signature such as "8BPS", "8BIM" or "norm".
     */
    private static String signature(DataInputStream in) throws IOException {
        byte[] bytes = new byte[4];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.US_ASCII);
    }

    /**
     * Big-endian int from the byte array, the same byte order DataInputStream uses.
     */
    private static int readInt(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16)
                | ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
    }

    /**
     * A row source where every pixel holds one ARGB value, so each layer and the composite are a
     * single colour.
     */
    private static final class Solid implements PsdDocument.ArgbRowSource {
        private final int width;
        private final int height;
        private final int argb;

        Solid(int width, int height, int argb) {
            this.width = width;
            this.height = height;
            this.argb = argb;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public void readRow(int y, int[] rgba) {
            // Fills only the first width entries of the caller's row array.
            Arrays.fill(rgba, 0, width, argb);
        }
    }
}
