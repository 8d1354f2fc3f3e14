// Stand-in for Cardinal Components' PlayerSyncPredicate; no players here.
package org.ladysnake.cca.api.v3.component.sync;

public interface PlayerSyncPredicate {
}
