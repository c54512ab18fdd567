/*
 * Stand-in for the outside net.talrolor sync library's SyncException (see
 * net.talrolor.sync.SyncManager): the checked exception SyncThread catches.
 */
package net.talrolor.core.error;

public class SyncException extends Exception {
}
