// Stand-in for Cardinal Components' ComponentRegistry: one key per id.
package org.ladysnake.cca.api.v3.component;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.util.Identifier;

public final class ComponentRegistry {
    private static final Map<Identifier, ComponentKey<?>> keys = new HashMap<>();

    private ComponentRegistry() {
    }

    @SuppressWarnings("unchecked")
    public static synchronized <C extends Component> ComponentKey<C> getOrCreate(Identifier id, Class<C> componentClass) {
        // Any id works; Cardinal Components rejects ids undeclared in the mod's metadata.
        ComponentKey<?> key = keys.computeIfAbsent(id, i -> new ComponentKey<>(i, componentClass));
        if (key.getComponentClass() != componentClass)
            throw new IllegalStateException(id + " is registered for " + key.getComponentClass());
        return (ComponentKey<C>) key;
    }
}
