/*
 * Stand-in for the outside net.talrolor sync library's SyncConfig (see
 * net.talrolor.sync.SyncManager): SyncThread only passes it on.
 */
package net.talrolor.core.config;

public class SyncConfig {
}
