// Stand-in for Minecraft's Item: an item in some tags; using it on a block passes unless a mixin acts.
package net.minecraft;

import java.util.Set;

public class class_1792 {
    private final class_6880.class_6883<class_1792> registryEntry;

    @SafeVarargs
    public class_1792(class_6862<class_1792>... tags) {
        this.registryEntry = new class_6880.class_6883<>(this, Set.of(tags));
    }

    public class_6880.class_6883<class_1792> getRegistryEntry() {
        return registryEntry;
    }

    public class_1269 useOnBlock(class_1838 context) {
        return class_1269.field_5811;
    }
}
