// Stand-in for Minecraft's WriteView (intermediary class_11372): keeps what is put into it, by key.
package net.minecraft.storage;

import java.util.Map;
import java.util.TreeMap;

public class WriteView {
    private final Map<String, Object> values = new TreeMap<>();

    public void method_71469(String key, String value) {
        values.put(key, value);
    }

    public void putString(String key, String value) {
        method_71469(key, value);
    }

    public void method_71473(String key, int[] value) {
        values.put(key, value.clone());
    }

    public void putIntArray(String key, int[] value) {
        method_71473(key, value);
    }

    /** What was put, by key in sorted order. */
    public Map<String, Object> values() {
        return values;
    }
}
