/*
 * Holds the integer codes for player states, which the player screen compares with the service's
 * reported state.
 */
package net.zalvodex.vaplayer;

public class PlayerStates {
    public interface StateHolder {
        class State {
            public static int STOPPED = 743;
            public static int PLAYING = 744;
            public static int PAUSED = 745;
            public static int BUFFERING = 746;
            public static int COMPLETED = 747;
        }
    }
}
