package net.talrolor.sync;

import java.util.ArrayList;

import net.talrolor.core.error.SyncException;
import net.talrolor.core.settings.SyncSettings;
import net.talrolor.core.config.SyncConfig;

/**
 * Runs one sync of the given items on its own named thread.
 */
class SyncThread extends Thread {
  final SyncManager manager;
  private final ArrayList items;
  private final SyncSettings settings;
  private final SyncConfig config;
  /** The failure of the sync, null while it ran without one; read it after join(). */
  volatile SyncException error;

  SyncThread(SyncManager manager, String name, ArrayList items, SyncSettings settings, SyncConfig config) {
    super(name);
    this.manager = manager;
    this.items = items;
    this.settings = settings;
    this.config = config;
  }

  /**
   * A SyncException ends the thread and is kept in error for the caller.
   */
  @Override
  public void run() {
    try {
      SyncManager.sync(this.manager, this.items, this.settings, this.config);
    } catch (SyncException e) {
      this.error = e;
    }

  }
}
