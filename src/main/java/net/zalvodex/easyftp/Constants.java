/*
 * Groups shared constants into nested interfaces: lower-case extension and MIME lists used to
 * classify files, plus integer or string codes for sort order, view mode, transfer state, listing
 * level and interruption. Many fields are aliases initialized from a base field, so several names
 * share one value. The holder classes' fields are public static but not final; an alias copies its
 * base's value once, at class initialization, and does not follow later assignments to the base.
 */
package net.zalvodex.easyftp;

import java.util.Arrays;
import java.util.List;

public class Constants {

    /***
     * The interface that declares list extensions
     */

    public interface ExtensionLists {
        /**
         * Interface fields are implicitly public static final; Arrays.asList gives fixed-size
         * lists, so add or remove throws UnsupportedOperationException. Entries are lower case,
         * and FileItem lowercases the extension before calling contains.
         */
        List<String> textExtensions = Arrays.asList("txt","ini","log");
        List<String> videoExtensions = Arrays.asList("flv");
        List<String> webExtensions = Arrays.asList("html","xml","xsl","php","css","sql","asp","aspx","jsp","json");
        /**
         * Mixes full MIME types with a bare extension ("7z"), so a lookup can match either form.
         */
        List<String> archiveMimeTypes = Arrays.asList("application/zip","application/rar","application/7z","7z");
        List<String> apkTypes = Arrays.asList("application/vnd.android.package-archive","apk");
        List<String> windowsExecutables = Arrays.asList("bat","cmd","com","cpl","exe","gadget","inf","ins","inx","isu","job","jse","lnk","msc","msi","msp","mst","paf","pif","ps1","reg","rgs","scr","sct","shb","shs","u3p","vb","vbe","vbs","vbscript","ws","wsf","whs");
        List<String> appleExecutables = Arrays.asList("action","app","command","ipa","osx","workflow");
        List<String> unixExecutables = Arrays.asList("bin","csh","ksh","out","run");
    }

    public interface ToggleCodes{

        class ToggleModes{
            /**
             * Sort modes run from 1 to 4; every alias, including FOLDERS_FIRST and DATE, resolves
             * to one of these, and DEFAULT_SORT is 2 (by name).
             */
            public static int SORT_BY_TYPE = 1;
            public static int SORT_BY_NAME = 2;
            public static int SORT_BY_SIZE = 3;
            public static int SORT_BY_MODIFIED = 4;
            public static int TYPE = SORT_BY_TYPE, type = SORT_BY_TYPE, FOLDERS_FIRST = SORT_BY_TYPE;
            public static int NAME = SORT_BY_NAME, name = SORT_BY_NAME;
            public static int SIZE = SORT_BY_SIZE, size = SORT_BY_SIZE;
            public static int MODIFIED = SORT_BY_MODIFIED, modified = SORT_BY_MODIFIED, DATE = SORT_BY_MODIFIED;
            public static int DEFAULT_SORT = NAME, defaultSort = NAME;
        }

        class ToggleStates{
            /**
             * Direction is 1 for ascending and 0 for descending; the default is ascending.
             */
            public static int ASCENDING = 1;
            public static int DESCENDING = 0;
            public static int ASC = ASCENDING, asc = ASCENDING;
            public static int DESC = DESCENDING, desc = DESCENDING;
            public static int DEFAULT_DIRECTION = ASCENDING, defaultDirection = ASCENDING;
        }

    }

    public interface Flags{

        class FlagValues{

            /**
             * View mode is 0 for a list and 1 for a grid; defaultView is the list.
             */
            public static int LIST_VIEW = 0;
            public static int GRID_VIEW = 1;
            public static int LIST = LIST_VIEW, list = LIST_VIEW;
            public static int GRID = GRID_VIEW, grid = GRID_VIEW;
            public static int defaultView = LIST_VIEW;
        }
    }

    public interface RequestCodes{

        class RequestValues{
            /**
             * State codes run consecutively from 743 to 750; each alias takes the value of the
             * field it names, so STATE_PROGRESS equals RUNNING (744) and UPGRADE_REQUIRED equals
             * seventh (749).
             */
            public static int STARTING = 743;
            public static int RUNNING = 744;
            public static int PAUSED = 745;
            public static int ABORTING = 746;
            public static int COMPLETED = 747;
            public static int sixth = 748;
            public static int seventh = 749;
            public static int STATE_ALERT = 750;
            public static int starting = STARTING, STATE_INIT = STARTING;
            public static int running = RUNNING, STATE_PROGRESS = RUNNING;
            public static int paused = PAUSED;
            public static int aborting = ABORTING;
            public static int completed = COMPLETED, STATE_ENDED = COMPLETED;
            public static int LIMIT_REACHED = sixth, limitReached = sixth;
            public static int UPGRADE_REQUIRED = seventh;

        }

    }

    public interface Levels{

        class LevelValues{
            public static int MIXED = 0;
            public static int FILES_ONLY = 1;
            public static int FOLDERS_ONLY = 2;
        }
    }

    public interface Interruptions {

        class InterruptionMessages{
            public static String noInterruption = "no interruption";
            public static String byUser = "Interruption by user";
            public static String byInternet = "Interruption by internet";
            public static String byFtpConnection = "Interruption by ftp connection";
            public static String byService = "Interruption by service";

            public static String byAb = "Interruption by ab";
            public static String CANCELLED = "Interruption by cancel";
            /**
             * Each alias holds the same String reference as its base, so == and equals both match
             * between, for example, NONE and noInterruption.
             */
            public static String NONE = noInterruption, DEFAULT = noInterruption, DEFAULT_MESSAGE = noInterruption;
            public static String BY_USER = byUser;
            public static String NO_INTERNET = byInternet, noInternet = byInternet;
            public static String CONNECTION_FAILED = byFtpConnection, connectionFailed = byFtpConnection;
            public static String SERVICE_STOPPED = byService, SERVICE_RESET = byService, serviceReset = byService;
            public static String LIMIT_REACHED = byAb, limitReached = byAb;
        }

        class InterruptionCodes{
            public static int noneCode = 0;
            public static int userCode = 1;
            public static int internetCode = 2;
            /**
             * Operation codes overlap the interruption codes: UPLOAD equals userCode (1) and
             * DOWNLOAD equals internetCode (2), so an int alone does not tell which group it came
             * from.
             */
            public static int UPLOAD = 1, DOWNLOAD = 2, DELETE = 3, COPY = 4;
            public static int download = DOWNLOAD, copy = COPY;
        }
    }

    public interface Transfer {
        /**
         * Adds no members; the static fields inherited from Interruptions.InterruptionMessages are
         * reachable through this name and are the same fields, not copies.
         */
        class InterruptionMessages extends Interruptions.InterruptionMessages {
        }
    }
}
