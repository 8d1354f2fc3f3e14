// Stand-in for Cardinal Components' Component: data attached to a provider, saved and loaded through views.
package org.ladysnake.cca.api.v3.component;

import net.minecraft.storage.ReadView;
import net.minecraft.storage.WriteView;

public interface Component {
    void readData(ReadView readView);

    void writeData(WriteView writeView);
}
