// Stand-in for Minecraft's ItemTags: field_42614 is the pickaxes tag.
package net.minecraft;

import net.minecraft.util.Identifier;

public final class class_3489 {
    public static final class_6862<class_1792> field_42614 = new class_6862<>(Identifier.of("minecraft", "pickaxes"));

    private class_3489() {
    }
}
