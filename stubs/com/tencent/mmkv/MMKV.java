// Stand-in class for MMKV (com.tencent.mmkv.MMKV) in place of the served mmkv AAR, whose native library cannot
// load on the JVM; the mmkv <dependency> line is removed from pom.xml. Each store is a file under the app's
// files dir ("mmkv/<id>"), held in memory while open and rewritten on every change. Only the calls the app makes.
package com.tencent.mmkv;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Keeps each key's value as a typed Java object, so a decode of another type converts it or falls
 * back to a default (an int read by decodeBool is true when non-zero), whereas MMKV holds its file
 * in memory-mapped form through native code and appends each change to it.
 */
public class MMKV {

    private static final int MAGIC = 0x4d4d4b31;
    private static final byte T_STRING = 1, T_BOOL = 2, T_INT = 3, T_LONG = 4, T_FLOAT = 5, T_DOUBLE = 6, T_SET = 7;

    private static File rootDir;
    // Open stores by file path; a new initialize() drops them, so the next open reads the file again.
    private static final Map<String, Store> openStores = new HashMap<>();

    private final String id;

    private MMKV(String id) {
        this.id = id;
    }

    /** Sets the root folder (files dir + "/mmkv") and returns its path. */
    public static String initialize(Context context) {
        File root = new File(context.getFilesDir(), "mmkv");
        root.mkdirs();
        synchronized (openStores) {
            rootDir = root;
            openStores.clear();
        }
        return root.getAbsolutePath();
    }

    public static MMKV mmkvWithID(String mmapID) {
        MMKV mmkv = new MMKV(mmapID);
        mmkv.store();
        return mmkv;
    }

    /** The store for this id under the current root, read from its file when first opened. */
    private Store store() {
        synchronized (openStores) {
            if (rootDir == null) {
                throw new IllegalStateException("You should Call MMKV.initialize() first.");
            }
            File file = new File(rootDir, fileName(id));
            Store store = openStores.get(file.getPath());
            if (store == null) {
                store = new Store(file);
                openStores.put(file.getPath(), store);
            }
            return store;
        }
    }

    public boolean encode(String key, boolean value) {
        return put(key, value);
    }

    public boolean encode(String key, String value) {
        return put(key, value);
    }

    public String decodeString(String key) {
        Object v = get(key);
        return v instanceof String ? (String) v : null;
    }

    public String getString(String key, String defValue) {
        Object v = get(key);
        return v instanceof String ? (String) v : defValue;
    }

    @SuppressWarnings("unchecked")
    public Set<String> decodeStringSet(String key) {
        Object v = get(key);
        return v instanceof Set ? new HashSet<>((Set<String>) v) : null;
    }

    public boolean decodeBool(String key) {
        Object v = get(key);
        return v instanceof Boolean ? (Boolean) v : v instanceof Number && ((Number) v).longValue() != 0;
    }

    public int decodeInt(String key) {
        Object v = get(key);
        return v instanceof Number ? ((Number) v).intValue() : Boolean.TRUE.equals(v) ? 1 : 0;
    }

    public long decodeLong(String key) {
        Object v = get(key);
        return v instanceof Number ? ((Number) v).longValue() : Boolean.TRUE.equals(v) ? 1 : 0;
    }

    public float decodeFloat(String key) {
        Object v = get(key);
        return v instanceof Number ? ((Number) v).floatValue() : 0f;
    }

    public double decodeDouble(String key) {
        Object v = get(key);
        return v instanceof Number ? ((Number) v).doubleValue() : 0d;
    }

    public String[] allKeys() {
        Store s = store();
        synchronized (s) {
            return s.values.keySet().toArray(new String[0]);
        }
    }

    /** Copies every entry of the given preferences into this store; returns the number copied. */
    public int importFromSharedPreferences(SharedPreferences preferences) {
        Map<String, ?> all = preferences.getAll();
        if (all == null || all.isEmpty()) {
            return 0;
        }
        int count = 0;
        Store s = store();
        synchronized (s) {
            for (Map.Entry<String, ?> e : all.entrySet()) {
                Object v = e.getValue();
                if (e.getKey() != null && v != null) {
                    s.values.put(e.getKey(), v instanceof Set ? new HashSet<>((Set<?>) v) : v);
                    count++;
                }
            }
            s.save();
        }
        return count;
    }

    public MMKV remove(String key) {
        Store s = store();
        synchronized (s) {
            if (s.values.remove(key) != null) {
                s.save();
            }
        }
        return this;
    }

    public MMKV clear() {
        Store s = store();
        synchronized (s) {
            s.values.clear();
            s.save();
        }
        return this;
    }

    /** Every change is written at once, so this only reports that the store is on disk. */
    public boolean commit() {
        Store s = store();
        synchronized (s) {
            return s.save();
        }
    }

    private Object get(String key) {
        Store s = store();
        synchronized (s) {
            return s.values.get(key);
        }
    }

    private boolean put(String key, Object value) {
        Store s = store();
        synchronized (s) {
            if (value == null) {
                s.values.remove(key);
            } else {
                s.values.put(key, value);
            }
            return s.save();
        }
    }

    private static String fileName(String id) {
        if (id != null && id.matches("[A-Za-z0-9_-][A-Za-z0-9._-]*")) {
            return id;
        }
        StringBuilder sb = new StringBuilder("~");
        for (byte b : String.valueOf(id).getBytes(StandardCharsets.UTF_8)) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /** One store's entries and its file. */
    private static final class Store {
        final File file;
        final Map<String, Object> values;

        Store(File file) {
            this.file = file;
            this.values = load(file);
        }

        private static Map<String, Object> load(File file) {
            Map<String, Object> map = new LinkedHashMap<>();
            if (!file.isFile()) {
                return map;
            }
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                if (in.readInt() != MAGIC) {
                    return map;
                }
                int n = in.readInt();
                for (int i = 0; i < n; i++) {
                    String key = readString(in);
                    byte type = in.readByte();
                    Object v;
                    switch (type) {
                        case T_STRING: v = readString(in); break;
                        case T_BOOL: v = in.readBoolean(); break;
                        case T_INT: v = in.readInt(); break;
                        case T_LONG: v = in.readLong(); break;
                        case T_FLOAT: v = in.readFloat(); break;
                        case T_DOUBLE: v = in.readDouble(); break;
                        case T_SET:
                            int size = in.readInt();
                            Set<String> set = new HashSet<>();
                            for (int j = 0; j < size; j++) {
                                set.add(readString(in));
                            }
                            v = set;
                            break;
                        default: throw new IOException("bad type " + type);
                    }
                    map.put(key, v);
                }
            } catch (IOException e) {
                // A damaged file keeps the entries read before the damage.
                e.printStackTrace();
            }
            return map;
        }

        boolean save() {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeInt(MAGIC);
                out.writeInt(values.size());
                for (Map.Entry<String, Object> e : values.entrySet()) {
                    writeString(out, e.getKey());
                    Object v = e.getValue();
                    if (v instanceof String) { out.writeByte(T_STRING); writeString(out, (String) v); }
                    else if (v instanceof Boolean) { out.writeByte(T_BOOL); out.writeBoolean((Boolean) v); }
                    else if (v instanceof Integer) { out.writeByte(T_INT); out.writeInt((Integer) v); }
                    else if (v instanceof Long) { out.writeByte(T_LONG); out.writeLong((Long) v); }
                    else if (v instanceof Float) { out.writeByte(T_FLOAT); out.writeFloat((Float) v); }
                    else if (v instanceof Double) { out.writeByte(T_DOUBLE); out.writeDouble((Double) v); }
                    else {
                        Set<?> set = (Set<?>) v;
                        out.writeByte(T_SET);
                        out.writeInt(set.size());
                        for (Object s : set) {
                            writeString(out, String.valueOf(s));
                        }
                    }
                }
                out.flush();
                file.getParentFile().mkdirs();
                File tmp = new File(file.getPath() + ".tmp");
                try (FileOutputStream fos = new FileOutputStream(tmp)) {
                    fos.write(bytes.toByteArray());
                    fos.getFD().sync();
                }
                return tmp.renameTo(file);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.writeInt(b.length);
        out.write(b);
    }

    private static String readString(DataInputStream in) throws IOException {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }
}
