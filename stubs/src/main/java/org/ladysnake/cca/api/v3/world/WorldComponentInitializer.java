// Stand-in for Cardinal Components' WorldComponentInitializer: a "cardinal-components" entry point.
package org.ladysnake.cca.api.v3.world;

public interface WorldComponentInitializer {
    void registerWorldComponentFactories(WorldComponentFactoryRegistry registry);
}
