/*
 * Stand-in for the outside net.talrolor sync library's SyncManager, which no registry serves here.
 * Only the member SyncThread calls (nothing in the app starts a SyncThread): sync() does nothing.
 */
package net.talrolor.sync;

import java.util.ArrayList;

import net.talrolor.core.config.SyncConfig;
import net.talrolor.core.error.SyncException;
import net.talrolor.core.settings.SyncSettings;

public class SyncManager {

    static void sync(SyncManager manager, ArrayList items, SyncSettings settings, SyncConfig config) throws SyncException {
    }
}
