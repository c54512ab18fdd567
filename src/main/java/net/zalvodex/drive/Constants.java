/*
 * Integer level constants: status levels default 0 and enabled 1, and priority levels one through
 * four.
 */
package net.zalvodex.drive;

public class Constants {

  public interface Options {
    class Status {
      public static int enabledLevel = 1;
      public static int defaultLevel = 0;
    }

    class Priority
    {
      public static int levelTwo = 2;
      public static int levelOne = 1;
      public static int levelThree = 3;
      public static int levelFour = 4;
    }
  }
}
