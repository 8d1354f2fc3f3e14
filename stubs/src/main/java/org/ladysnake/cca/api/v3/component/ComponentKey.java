// Stand-in for Cardinal Components' ComponentKey: names a component type and finds a provider's instance.
package org.ladysnake.cca.api.v3.component;

import java.util.Map;
import java.util.NoSuchElementException;
import java.util.WeakHashMap;

import net.minecraft.util.Identifier;

public final class ComponentKey<C extends Component> {
    private final Identifier id;
    private final Class<C> componentClass;
    // stands in for the containers that Cardinal Components weaves into each provider
    private final Map<Object, C> attached = new WeakHashMap<>();

    ComponentKey(Identifier id, Class<C> componentClass) {
        this.id = id;
        this.componentClass = componentClass;
    }

    public Identifier getId() {
        return id;
    }

    public Class<C> getComponentClass() {
        return componentClass;
    }

    /** The provider's component of this type. */
    public C get(Object provider) {
        C component = attached.get(provider);
        if (component == null) throw new NoSuchElementException(id + " is not attached to " + provider);
        return component;
    }

    /** Attaches the provider's component: what the stand-in host does where Cardinal Components would. */
    public void attach(Object provider, C component) {
        attached.put(provider, componentClass.cast(component));
    }
}
