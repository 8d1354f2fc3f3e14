// Stand-in for Cardinal Components' WorldComponentFactoryRegistry: where world components are registered.
package org.ladysnake.cca.api.v3.world;

import net.minecraft.world.World;
import org.ladysnake.cca.api.v3.component.Component;
import org.ladysnake.cca.api.v3.component.ComponentFactory;
import org.ladysnake.cca.api.v3.component.ComponentKey;

public interface WorldComponentFactoryRegistry {
    <C extends Component> void register(ComponentKey<C> key, ComponentFactory<World, ? extends C> factory);
}
