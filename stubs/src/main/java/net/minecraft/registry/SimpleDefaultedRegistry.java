// Stand-in for Minecraft's SimpleDefaultedRegistry: a registry whose lookups of an unknown id give the
// entry registered under its default id (and of an unknown entry, the default id).
package net.minecraft.registry;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.util.Identifier;

public class SimpleDefaultedRegistry<T> implements MutableRegistry<T> {
    private final Identifier defaultId;
    private final Map<Identifier, T> byId = new HashMap<>();
    private final Map<T, Identifier> byEntry = new HashMap<>();

    public SimpleDefaultedRegistry(Identifier defaultId) {
        this.defaultId = defaultId;
    }

    @Override
    public void add(Identifier id, T entry) {
        if (byId.containsKey(id) || byEntry.containsKey(entry))
            throw new IllegalStateException("Already registered: " + id);
        byId.put(id, entry);
        byEntry.put(entry, id);
    }

    @Override
    public T method_63535(Identifier id) {
        T entry = id == null ? null : byId.get(id);
        return entry != null ? entry : byId.get(defaultId);
    }

    @Override
    public Identifier method_10221(T entry) {
        return byEntry.getOrDefault(entry, defaultId);
    }
}
