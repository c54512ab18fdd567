/*
 * Stand-in for the outside net.talrolor sync library's SyncSettings (see
 * net.talrolor.sync.SyncManager): SyncThread only passes it on.
 */
package net.talrolor.core.settings;

public class SyncSettings {
}
