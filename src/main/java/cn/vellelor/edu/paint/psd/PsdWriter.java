/*
 * Exports a layered ARGB document as an 8-bit RGB PSD file with PackBits row compression. write
 * validates the document and measures every layer and the composite in a first pass
 * (encodeChannels), which records the encoded size of each channel row. It uses those sizes to
 * estimate the file size and reject oversized output. Then writePsd emits the header, the image
 * resources, the layer records with their channel data, and the composite, re-reading and
 * re-encoding each row. Section lengths are reserved as zero placeholders by
 * PsdFileWriter.position() and patched by backfillLength, so each pair must bracket exactly its
 * section. One ProgressReporter spans both passes, counting rows and polling the cancellation
 * token.
 */
package cn.vellelor.edu.paint.psd;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes a {@link PsdDocument} as a Photoshop PSD file, streaming one row at a time.
 *
 * <p>The exact PackBits size of every channel row is measured in a first pass; rows are
 * then re-read and encoded while writing, and section lengths are backfilled through
 * the RandomAccessFile.</p>
 */
public final class PsdWriter {

    /**
     * Extends IOException, so a cancellation unwinds through write's finally block, which deletes
     * the partial target.
     */
    public static final class CancelledException extends IOException {
        public CancelledException() { super("PSD export cancelled"); }
    }

    /**
     * Thrown by validateDocument, by the size estimate in write, and by encodeChannels when one
     * encoded row would not fit its 16-bit row-table entry.
     */
    public static final class DocumentTooLargeException extends IOException {
        public DocumentTooLargeException(String message) { super(message); }
    }

    public interface CancellationToken {
        boolean isCancelled();
    }

    /**
     * During export, reported values stay at or below 99 and repeat values are suppressed; write
     * reports 100 once, after the file has been synced.
     */
    public interface ProgressListener {
        void onProgress(int percent);
    }

    /**
     * Used by write when the caller passes null, so later code never null-checks the token or
     * listener.
     */
    private static final CancellationToken NEVER_CANCELLED = new CancellationToken() {
        @Override public boolean isCancelled() { return false; }
    };
    private static final ProgressListener NO_OP_PROGRESS = new ProgressListener() {
        @Override public void onProgress(int percent) { }
    };

    /** Layer channel order: alpha, red, green, blue. */
    private static final int[] IDENTITY_CHANNELS = { 0, 1, 2, 3 };
    /**
     * Channel codes follow extractChannel (0 alpha, 1 red, 2 green, 3 blue); the composite stores
     * its color channels before alpha.
     */
    private static final int[] ROTATED_CHANNELS = { 1, 2, 3, 0 }; // R,G,B,A
    /**
     * Row lengths are stored as uint16 in the row tables, so 0xFFFF bytes is the largest encoded
     * row that can be described.
     */
    private static final int MAX_SINGLE_ROW_PACKBITS_BYTES = 0xFFFF;

    private PsdWriter() { }

    /**
     * Encodes {@code document} to {@code target} and returns the final byte count.
     * On a fatal exception the partial target is deleted before the exception escapes.
     */
    public static long write(File target, PsdDocument document, CancellationToken cancellationToken,
                             ProgressListener progressListener) throws IOException {
        // Argument errors surface as IllegalArgumentException, before any file is touched.
        if (target == null) throw new IllegalArgumentException("target == null");
        if (document == null) throw new IllegalArgumentException("document == null");
        CancellationToken token = cancellationToken != null ? cancellationToken : NEVER_CANCELLED;
        ProgressListener listener = progressListener != null ? progressListener : NO_OP_PROGRESS;
        // Runs before measuring so that every source's width matches the row buffers the later
        // passes allocate.
        validateDocument(document);

        ProgressReporter progress = new ProgressReporter(estimateWorkUnits(document), listener, token);
        List<ChannelData> layerChannels = new ArrayList<>(document.getLayers().size());
        for (PsdDocument.Layer layer : document.getLayers()) {
            // The measuring pass reads every row of every image once; layers are not blended,
            // while the composite is flattened onto white.
            layerChannels.add(encodeChannels(layer.getPixels(), IDENTITY_CHANNELS, false, progress));
        }
        ChannelData compositeChannels = encodeChannels(document.getComposite(),
                ROTATED_CHANNELS, true, progress);
        long estimate = estimateFileSize(document, layerChannels, compositeChannels);
        // Checked before the target is opened, so an oversized document leaves any existing file
        // untouched; the threshold is below 2^31 bytes.
        if (estimate > 1_900_000_000L) {
            throw new DocumentTooLargeException("Estimated PSD size exceeds safe PSD limit");
        }
        File parent = target.getParentFile();
        if (parent != null && parent.exists()) {
            long usable = parent.getUsableSpace();
            // Requires the estimate plus an 8 MiB margin (8L << 20 = 8,388,608 bytes); a reported
            // usable space of 0, a null parent or a missing parent skips the check.
            if (usable > 0L && usable < estimate + (8L << 20)) {
                throw new IOException("Insufficient storage space");
            }
        }

        // This is the last check before opening the file; later checks happen per row through
        // ProgressReporter.
        checkCancelled(token);
        // Stays false for any escaping exception, including CancelledException and runtime errors,
        // so finally deletes the target, even a file that existed before the call.
        boolean success = false;
        RandomAccessFile file = null;
        try {
            // Truncate an older/larger target before writing the new output.
            file = new RandomAccessFile(target, "rw");
            file.setLength(0L);
            PsdFileWriter writer = new PsdFileWriter(file);
            writePsd(writer, document, layerChannels, compositeChannels, progress);
            // Forces the written bytes to storage before success is recorded and 100% is reported.
            file.getFD().sync();
            success = true;
            listener.onProgress(100);
            // Because the file was truncated to zero first, the length equals the number of bytes
            // written; it is read before finally closes the file.
            return file.length();
        } finally {
            closeQuietly(file);
            if (!success && target.exists()) {
                //noinspection ResultOfMethodCallIgnored
                target.delete();
            }
        }
    }

    private static void writePsd(PsdFileWriter output, PsdDocument document,
                                 List<ChannelData> layerChannels,
                                 ChannelData compositeChannels,
                                 ProgressReporter progress) throws IOException {
        // PSD header: version 1, six reserved bytes, 4 channels, height before width, 8 bits per
        // channel, color mode 3 (RGB); the channel count matches the four composite channels.
        output.writeSignature("8BPS");
        output.writeUInt16(1);
        output.writePadding(6);
        output.writeUInt16(4);
        output.writeUInt32((long) document.getHeight2());
        output.writeUInt32((long) document.getWidth2());
        output.writeUInt16(8);
        output.writeUInt16(3);
        output.writeUInt32(0L); // Empty color mode data section.
        writeImageResources(output, document);
        writeLayerRecords(output, document, layerChannels, progress);
        writeCompositeImage(output, document.getComposite(), compositeChannels, progress);
    }

    private static void writeImageResources(PsdFileWriter output, PsdDocument document)
            throws IOException {
        // position() writes a four-byte zero placeholder and returns its offset; backfillLength
        // with alignment 1 patches it with the unpadded byte count of the resource blocks.
        long sectionStart = output.position();
        writeResolutionInfo(output);

        // Target layer index counted from the bottom, followed by the active layer's ID.
        writeLayerGroupInfo(output, document.getActiveIndex());
        // The active layer's order value is written here and also as that layer's lyid, so the two
        // IDs agree. getActiveIndex must be a valid index into getLayers(), so a document with no
        // layers fails here.
        writeSelectedLayer(output, document.getLayers().get(document.getActiveIndex()).getOrder());

        byte[] iccProfile = document.getIccProfile();
        if (iccProfile != null && iccProfile.length > 0) {
            // Resource 1039 carries the ICC profile and is written only when the profile is
            // non-empty.
            writeImageResource(output, 1039, iccProfile);
        }
        output.backfillLength(sectionStart, 1, false);
    }

    private static void writeResolutionInfo(PsdFileWriter output) throws IOException {
        // 72 dpi is stored as a 16.16 fixed-point value. Unit = 1, display = 1.
        output.writeSignature("8BIM");
        output.writeUInt16(1005);
        output.writeByte(0);
        output.writeByte(0);
        // The 16-byte payload is two groups of a fixed-point resolution (72 << 16 = 4,718,592)
        // followed by two uint16 unit fields.
        output.writeUInt32(16L);
        output.writeInt32(72 << 16);
        output.writeUInt16(1);
        output.writeUInt16(1);
        output.writeInt32(72 << 16);
        output.writeUInt16(1);
        output.writeUInt16(1);
    }

    private static void writeSelectedLayer(PsdFileWriter output, int activeOrder) throws IOException {
        output.writeSignature("8BIM");
        output.writeUInt16(1069);
        output.writeByte(0);
        output.writeByte(0);
        // The six-byte payload is a uint16 count of 1 plus one 4-byte layer ID.
        output.writeUInt32(6L);
        output.writeUInt16(1); // One layer
        output.writeUInt32((long) activeOrder);
    }

    private static void writeLayerGroupInfo(PsdFileWriter output, int activeGroupId) throws IOException {
        output.writeSignature("8BIM");
        output.writeUInt16(1024);
        output.writeByte(0);
        output.writeByte(0);
        output.writeUInt32(2L);
        // The active index fits a uint16 because validateDocument caps the layer count at 0x7FFF.
        output.writeUInt16(activeGroupId);
    }

    /**
     * Each block costs 12 header bytes plus its data plus one pad byte when the data length is
     * odd; for example, 3 data bytes take 16. estimateFileSize counts the ICC block the same way.
     */
    private static void writeImageResource(PsdFileWriter output, int id, byte[] data)
            throws IOException {
        output.writeSignature("8BIM");
        output.writeUInt16(id);
        output.writeByte(0); // Empty Pascal-string name, padded to an even length
        output.writeByte(0);
        output.writeUInt32((long) data.length);
        output.writeBytes(data);
        if ((data.length & 1) != 0) output.writeByte(0);
    }

    private static void writeLayerRecords(PsdFileWriter output, PsdDocument document,
                                          List<ChannelData> channelData,
                                          ProgressReporter progress) throws IOException {
        // Two placeholders are reserved back to back: the outer layer-and-mask length, then the
        // layer-info length. The inner one is patched first, so the outer length covers the inner
        // padding.
        long layerAndMaskLength = output.position();
        long layerInfoLength = output.position();
        // The count is stored negated as a signed 16-bit value, so 3 layers store -3. The 0x7FFF
        // cap keeps the negation within range.
        output.writeShort(-document.getLayers().size());
        for (int index = 0; index < document.getLayers().size(); index++) {
            PsdDocument.Layer layer = document.getLayers().get(index);
            ChannelData channels = channelData.get(index);

            // Bounds are top, left, bottom, right, so every layer record spans the full canvas.
            output.writeInt32(0);
            output.writeInt32(0);
            output.writeInt32(document.getHeight2());
            output.writeInt32(document.getWidth2());
            output.writeUInt16(IDENTITY_CHANNELS.length);
            // Channel IDs -1, 0, 1, 2 (alpha, red, green, blue) map to row tables 0 to 3 in the
            // IDENTITY_CHANNELS order.
            writeChannelInfo(output, -1, channels, 0, document.getHeight2());
            writeChannelInfo(output, 0, channels, 1, document.getHeight2());
            writeChannelInfo(output, 1, channels, 2, document.getHeight2());
            writeChannelInfo(output, 2, channels, 3, document.getHeight2());
            output.writeSignature("8BIM");
            output.writeSignature("norm");
            // writeByte keeps only the low 8 bits, so opacity values outside 0 to 255 wrap.
            output.writeByte(layer.getOpacity());
            output.writeByte(0); // No clipping
            // Bit 3 is always set; bit 1 marks the layer as hidden.
            output.writeByte(layer.isHidden() ? 10 : 8);
            output.writeByte(0);
            writeLayerExtras(output, layer);
        }

        // Pixel data for all layers follows all the records, in the same layer order and channel
        // order as the records.
        for (int index = 0; index < document.getLayers().size(); index++) {
            writeLayerChannels(output, document.getLayers().get(index).getPixels(),
                    channelData.get(index), false, progress);
        }
        // Layer info is padded to four bytes and its length includes the padding.
        output.backfillLength(layerInfoLength, 4, true);
        // The four-byte global mask length comes after the padded layer info and inside the outer
        // section.
        output.writeUInt32(0L); // No global layer mask information
        // The outer section is padded to an even length, but its stored length excludes that pad
        // byte.
        output.backfillLength(layerAndMaskLength, 2, false);
    }

    private static void writeChannelInfo(PsdFileWriter output, int id, ChannelData data,
                                         int rowTableIndex, int height) throws IOException {
        output.writeShort(id);
        // The channel length is 2 bytes of compression flag, 2 bytes per row-table entry, and the
        // encoded bytes. For example, height 100 with 5000 encoded bytes gives 2 + 200 + 5000 =
        // 5202.
        output.writeUInt32(2L + (long) height * 2L + data.totals[rowTableIndex]);
    }

    private static void writeLayerExtras(PsdFileWriter output, PsdDocument.Layer layer)
            throws IOException {
        // The extra-data length is backfilled with alignment 1. The name and every tagged block
        // pad themselves, so no further padding is added.
        long extraStart = output.position();
        output.writeUInt32(0L); // No layer mask data
        output.writeUInt32(0L); // Empty blending-ranges segment
        // Non-ASCII characters become '?' in this Pascal name; the full name is kept in the luni
        // block.
        output.writePaddedString(layer.getName(), 4);
        writeTaggedBlock(output, "luni",
                new ContentWriter() {
                    @Override public void writeContent(PsdFileWriter writer) throws IOException {
                        writeUnicodeName(layer, writer);
                    }
                });
        writeTaggedBlock(output, "lyid",
                new ContentWriter() {
                    @Override public void writeContent(PsdFileWriter writer) throws IOException {
                        writeLayerId(layer, writer);
                    }
                });
        if (layer.isLocked()) {
            // Only locked layers get an lspf block, which adds 16 bytes: signature, key, length
            // and a four-byte payload.
            writeTaggedBlock(output, "lspf",
                    new ContentWriter() {
                        @Override public void writeContent(PsdFileWriter writer) throws IOException {
                            writeProtectionFlags(writer);
                        }
                    });
        }
        output.backfillLength(extraStart, 1, false);
    }

    private static void writeTaggedBlock(PsdFileWriter output, String signature,
                                         ContentWriter content) throws IOException {
        // The block is the signature, the key, a length placeholder and the content, padded to
        // four bytes with the padding counted. For example, the luni name "abc" takes 4 + 6 = 10
        // bytes, padded to 12 and stored as 12.
        output.writeSignature("8BIM");
        output.writeSignature(signature);
        long contentStart = output.position();
        content.writeContent(output);
        output.backfillLength(contentStart, 4, true);
    }

    private static void writeCompositeImage(PsdFileWriter output,
                                            PsdDocument.ArgbRowSource composite,
                                            ChannelData channelData,
                                            ProgressReporter progress) throws IOException {
        // The composite uses a single compression flag (1, PackBits), followed by one row table
        // for each channel, then the data.
        output.writeUInt16(1);
        writeChannelData(output, composite, channelData, true, progress);
    }

    /**
     * Writes all channels sequentially and recompresses only the current row on each pass.
     * An initial pass stores exact RLE row lengths, after which the replayed rows are
     * byte-for-byte identical to those lengths.
     */
    private static void writeChannelData(PsdFileWriter output, PsdDocument.ArgbRowSource source,
                                         ChannelData channelData, boolean compositePremultiply,
                                         ProgressReporter progress) throws IOException {
        // All row tables (channels times height uint16 entries) are written before any pixel data.
        // Each channel then re-reads every row, so readRow must return the same pixels it returned
        // during measuring, or the tables will not match the bytes.
        int rowTables = channelData.rowLengths.length;
        for (int entry = 0; entry < rowTables; entry++) {
            int[] rowLengths = channelData.rowLengths[entry];
            for (int length : rowLengths) output.writeUInt16(length);
        }
        int width = source.getWidth();
        int[] argbRow = new int[width];
        byte[] channelRow = new byte[width];
        for (int channelIndex = 0; channelIndex < rowTables; channelIndex++) {
            for (int y = 0; y < source.getHeight(); y++) {
                progress.checkCancelled();
                source.readRow(y, argbRow);
                extractChannel(argbRow, channelRow, channelData.channels[channelIndex],
                        compositePremultiply);
                writeRleRow(output, channelRow, width);
                progress.advance();
            }
        }
    }

    /** Writes one complete channel and retains no encoded channel bytes. */
    private static void writeChannel(PsdFileWriter output, PsdDocument.ArgbRowSource source,
                                     ChannelData channelData, int tableIndex,
                                     boolean compositePremultiply,
                                     ProgressReporter progress) throws IOException {
        // The table for this channel is written immediately before that channel's rows, as layer
        // channels require.
        int[] rowLengths = channelData.rowLengths[tableIndex];
        for (int length : rowLengths) output.writeUInt16(length);
        int width = source.getWidth();
        int[] argbRow = new int[width];
        byte[] channelRow = new byte[width];
        for (int y = 0; y < source.getHeight(); y++) {
            progress.checkCancelled();
            source.readRow(y, argbRow);
            extractChannel(argbRow, channelRow, channelData.channels[tableIndex], compositePremultiply);
            writeRleRow(output, channelRow, width);
            progress.advance();
        }
    }

    private static void writeLayerChannels(PsdFileWriter output, PsdDocument.ArgbRowSource source,
                                           ChannelData channelData, boolean compositePremultiply,
                                           ProgressReporter progress) throws IOException {
        // Each layer channel carries its own compression flag and row table, unlike the composite,
        // which has one flag for all channels.
        for (int tableIndex = 0; tableIndex < channelData.rowLengths.length; tableIndex++) {
            output.writeUInt16(1);
            writeChannel(output, source, channelData, tableIndex, compositePremultiply, progress);
        }
    }

    /**
     * Reads every row once and records the exact PackBits size of each channel row,
     * along with the per-channel totals.
     */
    private static ChannelData encodeChannels(PsdDocument.ArgbRowSource source,
                                              int[] channels, boolean compositePremultiply,
                                              ProgressReporter progress) throws IOException {
        // Stores channels times height ints of row lengths and advances progress once per source
        // row. A row too long for a uint16 entry aborts the export before any output is opened.
        int width = source.getWidth();
        int height = source.getHeight();
        int[] argbRow = new int[width];
        byte[] channelRow = new byte[width];
        int[][] rowLengths = new int[channels.length][height];
        long[] totals = new long[channels.length];
        for (int y = 0; y < height; y++) {
            progress.checkCancelled();
            source.readRow(y, argbRow);
            for (int channel = 0; channel < channels.length; channel++) {
                extractChannel(argbRow, channelRow, channels[channel], compositePremultiply);
                int encodedLength = rleEncodedSize(channelRow, width);
                if (encodedLength > MAX_SINGLE_ROW_PACKBITS_BYTES) {
                    throw new DocumentTooLargeException("RLE row exceeds PSD v1 limit");
                }
                rowLengths[channel][y] = encodedLength;
                totals[channel] += encodedLength;
            }
            progress.advance();
        }
        return new ChannelData(channels, rowLengths, totals);
    }

    /**
     * PackBits encoding. A run of three or more equal bytes becomes a header of 257 - n plus the
     * byte: a run of 3 gives 254, and a run of 128 gives 129. Other bytes are grouped into
     * literals of up to 128 bytes with header n - 1. For example, [5,5,7,7,7,7] becomes 1,5,5 then
     * 253,7. A width of 0 writes nothing.
     */
    private static void writeRleRow(PsdFileWriter output, byte[] row, int width)
            throws IOException {
        int cursor = 0;
        while (cursor < width) {
            int runLength = runLength(row, cursor, width);
            if (runLength >= 3) {
                output.writeByte(257 - runLength);
                output.writeByte(row[cursor] & 0xFF);
                cursor += runLength;
            } else {
                int literalEnd = cursor + runLength;
                // The literal absorbs runs shorter than three. It stops before a run of three or
                // more, and Math.min keeps it at 128 bytes or fewer.
                while (literalEnd < width && literalEnd - cursor < 128) {
                    runLength = runLength(row, literalEnd, width);
                    if (runLength >= 3) break;
                    literalEnd += Math.min(runLength, 128 - (literalEnd - cursor));
                }
                int literalLength = literalEnd - cursor;
                output.writeByte(literalLength - 1);
                output.writeBytesRange(row, cursor, literalLength);
                cursor = literalEnd;
            }
        }
    }

    /** Returns the exact PSD v1 PackBits output size for one in-memory row. */
    static int rleEncodedSize(byte[] row, int width) {
        // Mirrors writeRleRow step for step: a run costs 2 bytes and a literal costs 1 plus its
        // length. Any change to one must be made in the other, or the row tables and channel
        // lengths stop matching the data. The example [5,5,7,7,7,7] gives 3 + 2 = 5.
        int cursor = 0;
        int size = 0;
        while (cursor < width) {
            int runLength = runLength(row, cursor, width);
            if (runLength >= 3) {
                size += 2;
                cursor += runLength;
                continue;
            }
            int literalEnd = cursor + runLength;
            while (literalEnd < width && literalEnd - cursor < 128) {
                runLength = runLength(row, literalEnd, width);
                if (runLength >= 3) break;
                literalEnd += Math.min(runLength, 128 - (literalEnd - cursor));
            }
            size += 1 + literalEnd - cursor;
            cursor = literalEnd;
        }
        return size;
    }

    private static int runLength(byte[] row, int start, int width) {
        // The result is at least 1 and at most 128, and never passes width; the caller must pass
        // start < width.
        int length = 1;
        byte value = row[start];
        while (start + length < width && length < 128 && row[start + length] == value) length++;
        return length;
    }

    /**
     * Channel code 0 selects alpha, 1 red, 2 green, and any other code blue.
     */
    private static void extractChannel(int[] argbRow, byte[] channelRow, int channel,
                                       boolean compositePremultiply) {
        for (int x = 0; x < argbRow.length; x++) {
            int argb = argbRow[x];
            int alpha = argb >>> 24;
            int component;
            switch (channel) {
                case 0: component = alpha; break;
                case 1: component = (argb >>> 16) & 0xFF; break;
                case 2: component = (argb >>> 8) & 0xFF; break;
                default: component = argb & 0xFF; break;
            }
            // Composite color is blended onto white with rounding, (c*a + 255*(255-a) + 127) /
            // 255. For red 0 at alpha 128 this gives 32512 / 255 = 127; alpha 0 gives 255 and
            // alpha 255 leaves c unchanged. Alpha itself is never blended.
            if (compositePremultiply && channel != 0 && alpha != 0xFF) {
                component = (component * alpha + (0xFF - alpha) * 0xFF + 127) / 0xFF;
            }
            channelRow[x] = (byte) component;
        }
    }

    private static long estimateWorkUnits(PsdDocument document) {
        // One unit per encoded row plus one per written channel row, for every image.
        long units = Math.max(1L, (long) (document.getLayers().size() + 1)
                * document.getHeight2() * 5L);
        return units;
    }

    private static int alignUp(int value, int alignment) {
        // Rounds a non-negative value up to a multiple of the alignment; for example, alignUp(6,
        // 4) is 8.
        int remainder = value % alignment;
        return remainder == 0 ? value : value + alignment - remainder;
    }

    private static long alignUpLong(long value, int alignment) {
        long remainder = value % alignment;
        return remainder == 0L ? value : value + alignment - remainder;
    }

    /** Returns the Pascal-string name length, capped at 255. */
    private static int nameLength(String name) { return Math.min(255, name == null ? 0 : name.length()); }

    private static long estimateFileSize(PsdDocument document,
                                         List<ChannelData> layerChannels,
                                         ChannelData compositeChannels) {
        byte[] icc = document.getIccProfile();
        // The fixed 60 bytes are the resolution block (28), the group block (14) and the
        // selected-layer block (18).
        long resources = 60L;
        if (icc != null && icc.length > 0) resources = 60L + (icc.length + 12L + (icc.length & 1));
        long layerInfo = 2L;
        long channelData = 0L;
        for (int i = 0; i < document.getLayers().size(); i++) {
            PsdDocument.Layer layer = document.getLayers().get(i);
            ChannelData data = layerChannels.get(i);
            // Per layer, this adds the padded Pascal name, 8 bytes for the mask and blending
            // lengths, the luni block, the 16-byte lyid block, the optional lspf block, and 58
            // bytes for the rectangle, channel count, four channel entries, blend fields, flags
            // and the extra-data length field.
            layerInfo += alignUp(nameLength(layer.getName()) + 1, 4) + 8L + 12L
                    + alignUp(layer.getName().length() * 2 + 4, 4) + 12L + 4L
                    + (layer.isLocked() ? 16L : 0L) + 58L;
            for (long total : data.totals) channelData += document.getHeight2() * 2L + 2L + total;
        }
        // Mirrors the two backfills: the inner section aligned to 4, plus its length field and the
        // global mask length, then aligned to 2.
        long layerSection = alignUpLong(alignUpLong(layerInfo + channelData, 4) + 4L + 4L, 2);
        long composite = 2L;
        for (long total : compositeChannels.totals) composite += document.getHeight2() * 2L + total;
        // The 34 bytes are the 26-byte header, the color-mode length and the resource-section
        // length; the extra 4 bytes are the layer-and-mask length field.
        return resources + 34L + 4L + layerSection + composite;
    }

    private static void validateDocument(PsdDocument document) throws IOException {
        // PSD version 1 allows at most 30,000 pixels per side.
        if (document.getWidth2() > 30_000
                || document.getHeight2() > 30_000) {
            throw new DocumentTooLargeException("PSD dimensions exceed 30000 pixels");
        }
        // The cap keeps the negated count written by writeLayerRecords inside a signed 16-bit
        // value.
        if (document.getLayers().size() > 0x7FFF) throw new DocumentTooLargeException("Too many PSD layers");
        validateSource(document.getComposite(), document.getWidth2(), document.getHeight2(), "composite");
        for (PsdDocument.Layer layer : document.getLayers()) {
            validateSource(layer.getPixels(), document.getWidth2(), document.getHeight2(), "layer");
        }
    }

    private static void validateSource(PsdDocument.ArgbRowSource source,
                                       int width, int height, String label) throws IOException {
        // Every source must match the document's dimensions, because both passes size their row
        // buffers from these values.
        if (source.getWidth() != width || source.getHeight() != height) {
            throw new IOException("Invalid " + label + " dimensions");
        }
    }

    private static void writeUnicodeName(PsdDocument.Layer layer, PsdFileWriter output)
            throws IOException { output.writeUnicodeString(layer.getName()); }

    private static void writeLayerId(PsdDocument.Layer layer, PsdFileWriter output)
            throws IOException { output.writeUInt32((long) layer.getOrder()); }

    private static void writeProtectionFlags(PsdFileWriter output) throws IOException {
        // Written as a single uint32, forming the four-byte lspf payload.
        output.writeUInt32(0x80000007L);
    }

    private static void checkCancelled(CancellationToken token) throws CancelledException {
        if (token.isCancelled()) throw new CancelledException();
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        // Close failures are swallowed, so an exception from write's try block is not replaced; on
        // success the length has already been read.
        try { closeable.close(); } catch (IOException ignored) { }
    }

    private interface ContentWriter { void writeContent(PsdFileWriter output) throws IOException; }

    private static final class ProgressReporter {
        private final long totalUnits;
        private final ProgressListener listener;
        private final CancellationToken token;
        private long processedUnits;
        private int lastPercent = -1;

        ProgressReporter(long totalUnits, ProgressListener listener, CancellationToken token) {
            this.totalUnits = totalUnits;
            this.listener = listener;
            this.token = token;
        }

        /**
         * Cancellation is checked before counting, so a cancelled export stops at the next row.
         */
        void advance() throws CancelledException {
            checkCancelled();
            processedUnits++;
            // Percent is the integer share, capped at 99; for example, 15 of 1500 units gives 1.
            // The listener is called only when the value changes.
            int percent = (int) Math.min(99L, processedUnits * 100L / totalUnits);
            if (percent != lastPercent) {
                lastPercent = percent;
                listener.onProgress(percent);
            }
        }

        void checkCancelled() throws CancelledException { PsdWriter.checkCancelled(token); }
    }

    /** Exact per-row RLE byte counts for one channel ordering in one source image. */
    private static final class ChannelData {
        final int[] channels;
        final int[][] rowLengths;
        final long[] totals;

        ChannelData(int[] channels, int[][] rowLengths, long[] totals) {
            this.channels = channels.clone();
            this.rowLengths = rowLengths;
            this.totals = totals;
        }
    }

    /**
     * Writes big-endian through RandomAccessFile.writeShort and writeInt. The unsigned helpers
     * range-check their values, while writeShort, writeInt32 and writeByte truncate.
     */
    private static final class PsdFileWriter {
        private final RandomAccessFile file;
        PsdFileWriter(RandomAccessFile file) { this.file = file; }

        void writeSignature(String value) throws IOException {
            if (value == null || value.length() != 4) {
                throw new IOException("PSD signature must contain four bytes");
            }
            writeBytes(value.getBytes(StandardCharsets.US_ASCII));
        }

        /**
         * Returns the current offset and also reserves four zero bytes there, so calling it only
         * to read the offset would insert a stray field.
         */
        long position() throws IOException {
            long position = file.getFilePointer();
            writeUInt32(0L);
            return position;
        }

        /**
         * For example, with a placeholder at 100 and the pointer at 110, the data is 6 bytes; two
         * pad bytes bring the end to 112, and the stored length is 8 with padding or 6 without.
         * The final seek restores the append position.
         */
        void backfillLength(long lengthFieldPosition, int alignment, boolean includePadding)
                throws IOException {
            long sectionEnd = file.getFilePointer();
            long dataLength = sectionEnd - lengthFieldPosition - 4L;
            while ((file.getFilePointer() - lengthFieldPosition - 4L) % alignment != 0L) {
                writeByte(0);
            }
            long end = file.getFilePointer();
            long reportedLength = includePadding
                    ? end - lengthFieldPosition - 4L
                    : dataLength;
            file.seek(lengthFieldPosition);
            writeUInt32(reportedLength);
            file.seek(end);
        }

        /**
         * Writes a length byte and up to 255 characters, with non-ASCII characters as '?', then
         * pads so the total, including the length byte, is a multiple of the alignment. "ab" takes
         * 3 bytes plus 1 pad; "abc" takes exactly 4.
         */
        void writePaddedString(String value, int alignment) throws IOException {
            String safe = value == null ? "" : value;
            int payload = Math.min(255, safe.length());
            int consumed = payload;
            writeByte(payload);
            for (int i = 0; i < payload; i++) {
                char value16 = safe.charAt(i);
                writeByte(value16 < 0x80 ? value16 : '?');
            }
            while (++consumed % alignment != 0) writeByte(0);
        }

        void writeUInt16(int value) throws IOException {
            if (value < 0 || value > 0xFFFF) {
                throw new IOException("uint16 overflow: " + value);
            }
            file.writeShort(value);
        }

        void writeUInt32(long value) throws IOException {
            if (value < 0L || value > 0xFFFF_FFFFL) {
                throw new IOException("uint32 overflow: " + value);
            }
            file.writeInt((int) value);
        }

        /**
         * Writes a uint32 count of UTF-16 code units followed by each unit, with no terminator.
         */
        void writeUnicodeString(String value) throws IOException {
            String safe = value == null ? "" : value;
            writeUInt32(safe.length());
            for (int i = 0; i < safe.length(); i++) writeUInt16(safe.charAt(i));
        }

        void writeBytes(byte[] data) throws IOException { file.write(data); }
        void writeBytesRange(byte[] data, int offset, int length) throws IOException {
            file.write(data, offset, length);
        }
        void writeShort(int value) throws IOException { file.writeShort(value); }
        void writeInt32(int value) throws IOException { file.writeInt(value); }
        /**
         * Only the low 8 bits are written, so negative and oversized values wrap.
         */
        void writeByte(int value) throws IOException { file.write(value & 0xFF); }
        void writePadding(int length) throws IOException {
            for (int i = 0; i < length; i++) writeByte(0);
        }
    }
}
