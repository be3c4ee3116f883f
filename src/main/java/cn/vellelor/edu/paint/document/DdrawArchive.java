package cn.vellelor.edu.paint.document;

/**
 * The file signature is defined here.
 */
public final class DdrawArchive {

    /** File signature: "DDRAW" followed by a NUL byte. */
    private static final byte[] MAGIC = {'D', 'D', 'R', 'A', 'W', '\0'};

    /**
     * Only static members exist here, so the class cannot be instantiated.
     */
    private DdrawArchive() {}

    public static final class FileIndex {
        public interface ChunkConsumer {}
    }

}
