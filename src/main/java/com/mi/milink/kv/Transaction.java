/*
 * Holds one batch of preference changes, at most one update or delete per key, with a clear flag
 * and a commit time, and moves it between three forms. commitTransactionToOutputStream writes it
 * to a stream as one checksummed binary record. generateTransactionsFromInputStream reads such
 * records back until the stream ends or a record is damaged. commitTransactionToMap applies a
 * transaction to an in-memory map. Transactions sort by memoryCommitTime but are equal only by
 * uuid. A reader must pass the same Encoder, or none, as the writer, because the encoder changes
 * how numbers and booleans are laid out in the bytes.
 */
package com.mi.milink.kv;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mi.milink.kv.MiLinkKVStore.Encoder;
import com.mi.milink.kv.MiLinkKVStore.Logger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.zip.Adler32;
import java.util.zip.CheckedInputStream;
import java.util.zip.CheckedOutputStream;

public final class Transaction implements Comparable<Transaction> {

    /**
     * Identity of the transaction: equals and hashCode use only this, and it is stored in each
     * record, so a transaction read back keeps it.
     */
    private final UUID uuid;
    /**
     * Keyed by preference key, so a later update or delete of the same key replaces the earlier
     * one.
     */
    private final HashMap<String, Operation> operationMap = new HashMap<>();

    /**
     * When set, applying the transaction empties the target map before any operation runs.
     */
    private boolean cleared = false;
    /**
     * Sort key for compareTo; it stays 0 unless set through setMemoryCommitTime or read from a
     * record.
     */
    private long memoryCommitTime = 0;

    private static final String TAG = "Transaction";

    public Transaction() {
        uuid = UUID.randomUUID();
    }

    public Transaction(UUID uuid) {
        this.uuid = uuid;
    }

    /**
     * Tag byte written ahead of each value, so the reader knows how to decode what follows.
     */
    public static final byte TYPE_INT = 0;
    public static final byte TYPE_LONG = 1;
    public static final byte TYPE_FLOAT = 2;
    public static final byte TYPE_BOOLEAN = 3;
    public static final byte TYPE_STRING = 4;
    public static final byte TYPE_SET = 5;
    public static final byte TYPE_BYTES = 6;
    public static final byte TYPE_NULL = 7;

    /**
     * Written as the first byte of every record; keys, strings and set elements are read only when
     * a record carries this version.
     */
    public static final byte TRANSACTION_FILE_VERSION_1 = 0x7f;
    public static final int CURRENT_TRANSACTION_FILE_VERSION = TRANSACTION_FILE_VERSION_1;

    public void clear() {
        cleared = true;
    }

    public void update(String key, @androidx.annotation.Nullable Object value) {
        // A null value is stored as a delete, so putting null removes the key when the transaction
        // is applied.
        operationMap.put(key, value == null ? Operation.createDeleteOperation() : Operation.createUpdateOperation(value));
    }

    public void delete(String key) {
        operationMap.put(key, Operation.createDeleteOperation());
    }

    public long getMemoryCommitTime() {
        return memoryCommitTime;
    }

    /**
     * Returns the live map, so changes made through it alter this transaction.
     */
    public HashMap<String, Operation> getOperationMap() {
        return operationMap;
    }

    public boolean isCleared() {
        return cleared;
    }

    public void setMemoryCommitTime(long commitTime) {
        memoryCommitTime = commitTime;
    }

    /**
     * Reads one length-prefixed string and decodes it; a null decode result becomes an empty
     * string, so the number parsers below get text rather than null.
     */
    @NonNull
    private static String readDecodeData(@NonNull Encoder encoder, @NonNull DataInputStream dis) throws IOException {
        String encodeData = readStringFromInputStream(dis);
        encodeData = encoder.decode(encodeData);
        if (encodeData == null) {
            encodeData = "";
        }
        return encodeData;
    }

    /**
     * Decodes one value whose tag byte the caller has already read. Without an encoder, int, long,
     * float and boolean are raw fixed-width fields. With an encoder they are text, so 42 is read
     * as the string "42" and parsed, and a parse failure becomes an IOException. Strings, set
     * elements and byte arrays are always length-prefixed text.
     */
    private static Object readValueFromInputStream(int version, @NonNull DataInputStream dis, @androidx.annotation.Nullable Encoder encoder, byte type) throws IOException {
        if (type == TYPE_INT) {
            if (encoder == null) {
                return dis.readInt();
            }

            try {
                return Integer.parseInt(readDecodeData(encoder, dis));
            } catch (NumberFormatException e) {
                throw new IOException("readValue error:format number exception.");
            }
        } else if (type == TYPE_LONG) {
            if (encoder == null) {
                return dis.readLong();
            }
            try {
                return Long.parseLong(readDecodeData(encoder, dis));
            } catch (NumberFormatException e) {
                throw new IOException("readValue error:format number exception.");
            }
        } else if (type == TYPE_FLOAT) {
            if (encoder == null) {
                return dis.readFloat();
            }

            try {
                return Float.parseFloat(readDecodeData(encoder, dis));
            } catch (NumberFormatException e) {
                throw new IOException("readValue error:format number exception.");
            }
        } else if (type == TYPE_BOOLEAN) {
            if (encoder == null) {
                return dis.readBoolean();
            } else {
                // parseBoolean never throws: any text other than "true", ignoring case, yields
                // false.
                return Boolean.parseBoolean(readDecodeData(encoder, dis));
            }
        } else if (type == TYPE_STRING) {
            if (version == TRANSACTION_FILE_VERSION_1) {
                String data = readStringFromInputStream(dis);
                if (encoder == null) {
                    return data;
                }
                String encodeData = encoder.decode(data);
                return encodeData == null ? "" : encodeData;
            } else {
                throw new IOException("readValue error: version " + version + " is not supported.");
            }
        } else if (type == TYPE_SET) {
            // A count comes first, then that many length-prefixed elements; a zero-length element
            // is added as null.
            int setSize = dis.readInt();
            HashSet<String> data = new HashSet<>();
            for (int i = 0; i < setSize; i++) {
                if (version == TRANSACTION_FILE_VERSION_1) {
                    String su = readStringFromInputStream(dis);
                    if (TextUtils.isEmpty(su)) {
                        data.add(null);
                        continue;
                    }

                    if (encoder == null) {
                        data.add(su);
                    } else {
                        String s = encoder.decode(su);
                        data.add(s == null ? "" : s);
                    }
                } else {
                    throw new IOException("readValue error: version " + version + " is not supported.");
                }
            }
            return data;
        } else if (type == TYPE_BYTES) {
            // Bytes are stored as Base64 text without line breaks, which is decoded only after the
            // Encoder has run.
            String bes = readStringFromInputStream(dis);
            if (encoder != null) {
                bes = encoder.decode(bes);
                if (bes == null) {
                    bes = "";
                }
            }
            return Base64.decode(bes, Base64.NO_WRAP);
        } else if (type == TYPE_NULL) {
            return null;
        } else {
            throw new IOException("readValue error: type " + type + " is not supported.");
        }
    }

    /**
     * A zero-length key reads back as null, because writing a null key produces length 0.
     */
    private static String readKeyFromInputStream(int version, @NonNull DataInputStream dis, @androidx.annotation.Nullable Encoder encoder) throws IOException {
        if (version == TRANSACTION_FILE_VERSION_1) {
            String encodeKey = readStringFromInputStream(dis);
            if (TextUtils.isEmpty(encodeKey)) {
                return null;
            }
            if (encoder == null) {
                return encodeKey;
            }
            String key = encoder.decode(encodeKey);
            return key == null ? "" : key;
        } else {
            throw new IOException("read key error:version " + version + " not supported.");
        }
    }

    /**
     * Reads a four-byte length, then that many UTF-8 bytes. A length too large to allocate
     * surfaces as an IOException rather than an error, so the caller treats it like any other
     * damaged record.
     */
    private static String readStringFromInputStream(@NonNull DataInputStream dis) throws IOException {
        int len = dis.readInt();
        if (len == 0) {
            return "";
        }
        byte[] out;
        try {
            out = new byte[len];
        } catch (OutOfMemoryError e) {
            throw new IOException("readDecodeData error:OOM");
        }
        dis.readFully(out);
        return new String(out, StandardCharsets.UTF_8);
    }

    /**
     * Parses records back to back and returns the intact transactions in commit-time order. The
     * flag is false only when the stream ended exactly at a record boundary. All reads pass
     * through the Adler32 wrapper, so the checksum covers every byte of a record from its version
     * byte onward. Any failure inside a record, such as a truncated tail or a checksum mismatch,
     * stops parsing: earlier records are kept, the broken one is dropped, and the logger, if
     * given, is told about it.
     */
    public static Pair<Set<Transaction>, Boolean> generateTransactionsFromInputStream(@NonNull InputStream fis, @androidx.annotation.Nullable Encoder encoder, @androidx.annotation.Nullable Logger logger) throws IOException {
        TreeSet<Transaction> transactions = new TreeSet<>();

        Adler32 adler32 = new Adler32();
        CheckedInputStream cis = new CheckedInputStream(fis, adler32);
        DataInputStream dis = new DataInputStream(cis);
        // stays the last intact transaction until a new header has been read completely
        Transaction currentTransaction = null;
        String key = null;
        Object value = null;
        Operation operation = null;
        boolean hasData = false;
        boolean expectedWasSet = false;
        long expected = 0;
        // -1 here means the stream ended cleanly before a new record began.
        int version = dis.read();
        while (version != -1) {
            // Reset for each record; these values only feed the error log below.
            key = null;
            value = null;
            operation = null;
            hasData = false;
            expectedWasSet = false;
            expected = 0;
            // A header cut short ends parsing; version is then not -1, so the result is flagged as
            // broken.
            try {
                long mostSigBits = dis.readLong();
                long leastSigBits = dis.readLong();
                UUID transactionUUID = new UUID(mostSigBits, leastSigBits);
                Transaction transaction = new Transaction(transactionUUID);
                transaction.cleared = dis.readBoolean();
                transaction.memoryCommitTime = dis.readLong();
                currentTransaction = transaction;
            } catch (Exception e) {
                break;
            }

            try {
                // Each entry is announced by a true boolean, and a false ends the entry list.
                while (dis.readBoolean()) {
                    hasData = true;
                    key = readKeyFromInputStream(version, dis, encoder);
                    value = readValueFromInputStream(version, dis, encoder, dis.readByte());
                    byte type = dis.readByte();
                    // Operation byte: 0 is an update, turned into a delete when the value read was
                    // null, and 1 is a delete.
                    if (type == 0) {
                        if (value == null) {
                            operation = Operation.createDeleteOperation();
                        } else {
                            operation = Operation.createUpdateOperation(value);
                        }
                    } else if (type == 1) {
                        operation = Operation.createDeleteOperation();
                    }
                    if (operation == null) {
                        return new Pair<>(transactions, true);
                    }
                    currentTransaction.operationMap.put(key, operation);
                }

                // The checksum must be taken before reading the stored value, because reading
                // those eight bytes also feeds adler32.
                long checkSumValue = adler32.getValue();
                expected = dis.readLong();
                expectedWasSet = true;
                if (checkSumValue != expected) {
                    throw new IOException("Transaction checksum failed");
                }
                // The TreeSet orders by compareTo, so a transaction with the same commit time as
                // one already added is not added.
                transactions.add(currentTransaction);
                // Starts the next record's checksum fresh from its version byte.
                adler32.reset();
            } catch (Exception e) {
                break;
            }
            version = dis.read();
        }

        // the whole stream was read without a broken transaction
        if (version == -1) {
            return new Pair<>(transactions, false);
        }

        if (currentTransaction != null) {
            if (logger != null) {
                // Only when at least one entry was started: logs the last key read and how far the
                // record got.
                if (hasData) {
                    logger.e(TAG, "partial transaction={" + "key=" + key + ",hasData?=" + (value != null ? hasData : false) + ", operation=" + (operation != null ? operation.getType() : "null") + ",checkSum=" + adler32.getValue() + ",expectedWasSet=" + expectedWasSet + (expectedWasSet ? " expected=" + expected : ""));
                }
                logger.e(TAG, "currentTransaction=" + currentTransaction.uuid + ", transactionMap=" + currentTransaction.operationMap + ",isCleared=" + currentTransaction.cleared + ", commitTime=" + currentTransaction.memoryCommitTime);
            }
        }
        return new Pair<>(transactions, true);
    }

    /**
     * Writes a four-byte length and the UTF-8 bytes of the string after encoding; an encoder that
     * returns null also yields length 0.
     */
    private static void writeStringValueToOutputStream(@NonNull DataOutputStream dos, @androidx.annotation.Nullable Encoder encoder, @androidx.annotation.Nullable String value) throws IOException {
        // A null string is stored as length 0, which readers turn back into null.
        if (value == null) {
            dos.writeInt(0);
            return;
        }

        if (encoder != null) {
            value = encoder.encode(value);
        }

        byte[] bytes;
        if (value == null) {
            bytes = new byte[] {};
        } else {
            bytes = value.getBytes(StandardCharsets.UTF_8);
        }
        dos.writeInt(bytes.length);
        dos.write(bytes);
    }

    /**
     * Writes the tag byte, then the payload, mirroring readValueFromInputStream. Without an
     * encoder, int, long, float and boolean are raw fields. With an encoder they go through
     * String.valueOf, so 1.5f is written as the encoded text "1.5". Sets write their size and then
     * each element; byte arrays become Base64 text.
     */
    private void writeValueToOutputStream(@NonNull DataOutputStream dos, Object value, @androidx.annotation.Nullable Encoder encoder) throws IOException {
        String str = null;
        if (value == null) {
            dos.writeByte(TYPE_NULL);
            return;
        } else if (value instanceof Integer) {
            if (encoder == null) {
                dos.writeByte(TYPE_INT);
                dos.writeInt((Integer) value);
                return;
            } else {
                str = String.valueOf(value);
                dos.writeByte(TYPE_INT);
            }
        } else if (value instanceof Long) {
            if (encoder == null) {
                dos.writeByte(TYPE_LONG);
                dos.writeLong((Long) value);
                return;
            } else {
                str = String.valueOf(value);
                dos.writeByte(TYPE_LONG);
            }
        } else if (value instanceof Float) {
            if (encoder == null) {
                dos.writeByte(TYPE_FLOAT);
                dos.writeFloat((Float) value);
                return;
            } else {
                str = String.valueOf(value);
                dos.writeByte(TYPE_FLOAT);
            }
        } else if (value instanceof Boolean) {
            if (encoder == null) {
                dos.writeByte(TYPE_BOOLEAN);
                dos.writeBoolean((boolean) value);
                return;
            } else {
                str = String.valueOf(value);
                dos.writeByte(TYPE_BOOLEAN);
            }
        } else if (value instanceof String) {
            str = (String) value;
            dos.writeByte(TYPE_STRING);
        } else if (value instanceof Set) {
            dos.writeByte(TYPE_SET);
            @SuppressWarnings("unchecked")
            Set<String> data = (Set<String>) value;
            dos.writeInt(data.size());
            for (String us : data) {
                writeStringValueToOutputStream(dos, encoder, us);
            }
            return;
        } else if (value instanceof byte[]) {
            byte[] bytes = (byte[]) value;
            dos.writeByte(TYPE_BYTES);
            str = Base64.encodeToString(bytes, Base64.NO_WRAP);
        }
        writeStringValueToOutputStream(dos, encoder, str);
    }

    public void commitTransactionToMap(@NonNull HashMap<String, Object> shared) {
        commitTransactionToMap(shared, null);
    }

    /**
     * Applies the transaction to shared and, if keyModified is given, appends each key whose entry
     * actually changed. For example, take shared {a=1, b=2} with operations a→update 1, b→delete
     * and c→update 3. The result is {a=1, c=3}, and keyModified gains b and c but not a, because a
     * already held an equal value. Clearing the map is not reported in keyModified.
     */
    public void commitTransactionToMap(@NonNull HashMap<String, Object> shared, List<String> keyModified) {
        if (cleared && !shared.isEmpty()) {
            shared.clear();
        }

        Set<String> keys = operationMap.keySet();
        String key;
        Operation operation;

        for (Iterator<String> iterator = keys.iterator(); iterator.hasNext(); ) {
            key = iterator.next();
            operation = operationMap.get(key);
            if (operation == null) {
                continue;
            }

            // Type 1 is a delete; deleting an absent key does not count as a change.
            if (operation.getType() == 1) {
                if (!shared.containsKey(key)) {
                    continue;
                }
                shared.remove(key);
            } else {
                // Puts when the key is absent, holds null, or holds a value that is not equal;
                // byte arrays compare by identity, so they always count as changed.
                if (!shared.containsKey(key) || !(shared.get(key) != null && shared.get(key).equals(operation.getData()))) {
                    shared.put(key, operation.getData());
                } else {
                    continue;
                }
            }

            if (keyModified != null) {
                keyModified.add(key);
            }
        }
    }

    /**
     * Appends one record in this order: the version byte, the uuid as two longs, the cleared flag
     * and the commit time. Then, for each operation, it writes a true marker, the key, the tagged
     * value and the operation byte. A false marker follows, and finally the Adler32 of all bytes
     * written so far in this record. The method does not close fos.
     */
    public void commitTransactionToOutputStream(@NonNull OutputStream fos, @androidx.annotation.Nullable Encoder encoder) throws IOException {
        Adler32 adler32 = new Adler32();
        CheckedOutputStream cos = new CheckedOutputStream(fos, adler32);
        DataOutputStream dos = new DataOutputStream(cos);

        dos.writeByte(CURRENT_TRANSACTION_FILE_VERSION);
        dos.writeLong(uuid.getMostSignificantBits());
        dos.writeLong(uuid.getLeastSignificantBits());
        dos.writeBoolean(cleared);
        dos.writeLong(memoryCommitTime);

        Set<String> keys = operationMap.keySet();
        String key;
        Operation operation;

        for (Iterator<String> iterator = keys.iterator(); iterator.hasNext(); ) {
            key = iterator.next();
            operation = operationMap.get(key);
            if (operation == null) {
                continue;
            }
            dos.writeBoolean(true);
            writeStringValueToOutputStream(dos, encoder, key);
            writeValueToOutputStream(dos, operation.getData(), encoder);
            dos.writeByte(operation.getType());
        }
        dos.writeBoolean(false);

        // The checksum value is taken before this long is written, matching the reader, which
        // takes it before reading the stored value.
        dos.writeLong(adler32.getValue());
    }

    /**
     * Orders by commit time only; a null argument sorts first, since every transaction compares
     * greater than it.
     */
    @Override
    public int compareTo(Transaction o) {
        if (o == null) {
            return 1;
        }

        return Long.compare(this.memoryCommitTime, o.memoryCommitTime);
    }

    /**
     * Two transactions are equal when their uuids are, regardless of their operations, flag or
     * commit time.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Transaction that = (Transaction) o;
        return Objects.equals(uuid, that.uuid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uuid);
    }
}
