/*
 * A marker type: implementers are Serializable and add no members of their own.
 */
package net.zalvodex.vaplayer;

import java.io.Serializable;

public interface VaSerializableItem extends Serializable {
}
