// Stand-in for Minecraft's ReadView (intermediary class_11368): reads the values kept under each key,
// giving the default where a key is absent or holds another type.
package net.minecraft.storage;

import java.util.HashMap;
import java.util.Map;

public class ReadView {
    private final Map<String, Object> values;

    public ReadView(Map<String, ?> values) {
        this.values = new HashMap<>(values);
    }

    private <T> T read(String key, Class<T> type, T fallback) {
        Object value = values.get(key);
        // Only an exact type match counts, so an Integer read by method_71425 gives the fallback;
        // Minecraft's NBT view converts between number types.
        return type.isInstance(value) ? type.cast(value) : fallback;
    }

    public boolean method_71433(String key, boolean fallback) {
        return read(key, Boolean.class, fallback);
    }

    public boolean getBoolean(String key, boolean fallback) {
        return method_71433(key, fallback);
    }

    public long method_71425(String key, long fallback) {
        return read(key, Long.class, fallback);
    }

    public long getLong(String key, long fallback) {
        return method_71425(key, fallback);
    }

    public int method_71424(String key, int fallback) {
        return read(key, Integer.class, fallback);
    }

    public int getInt(String key, int fallback) {
        return method_71424(key, fallback);
    }

    public String method_71428(String key, String fallback) {
        return read(key, String.class, fallback);
    }

    public String getString(String key, String fallback) {
        return method_71428(key, fallback);
    }
}
