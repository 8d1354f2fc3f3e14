// Stand-in for Minecraft's RegistryEntry; class_6883 is its Reference, which knows its entry's tags.
package net.minecraft;

import java.util.Set;

public interface class_6880<T> {
    T value();

    final class class_6883<T> implements class_6880<T> {
        private final T value;
        private final Set<class_6862<T>> tags;

        public class_6883(T value, Set<class_6862<T>> tags) {
            this.value = value;
            this.tags = tags;
        }

        @Override
        public T value() {
            return value;
        }

        /** Whether the entry is in the tag. */
        public boolean method_40220(class_6862<T> tag) {
            return tags.contains(tag);
        }
    }
}
