// Stand-in for Cardinal Components' AutoSyncedComponent; no server here, so nothing is synced.
package org.ladysnake.cca.api.v3.component.sync;

import org.ladysnake.cca.api.v3.component.Component;

public interface AutoSyncedComponent extends Component {
}
