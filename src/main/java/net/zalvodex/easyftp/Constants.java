package net.zalvodex.easyftp;

import java.util.Arrays;
import java.util.List;

/**
 * Shared constants. The nested interfaces and classes only act as namespaces.
 */
public class Constants {

    /***
     * The interface that declares list extensions
     */

    public interface ExtensionLists {
        /**
         * Extensions are lower case with no dot. Callers lower-case the extension before looking
         * it up.
         */
        List<String> textExtensions = Arrays.asList("txt","ini","log");
        /**
         * Marks a file as video even when its MIME type does not contain "video".
         */
        List<String> videoExtensions = Arrays.asList("flv");
        List<String> webExtensions = Arrays.asList("html","xml","xsl","php","css","sql","asp","aspx","jsp","json");
        /**
         * This list mixes full MIME types with bare names, so a lookup can match either form.
         */
        List<String> archiveMimeTypes = Arrays.asList("application/zip","application/rar","application/7z","7z");
        List<String> apkTypes = Arrays.asList("application/vnd.android.package-archive","apk");
        List<String> windowsExecutables = Arrays.asList("bat","cmd","com","cpl","exe","gadget","inf","ins","inx","isu","job","jse","lnk","msc","msi","msp","mst","paf","pif","ps1","reg","rgs","scr","sct","shb","shs","u3p","vb","vbe","vbs","vbscript","ws","wsf","whs");
        List<String> appleExecutables = Arrays.asList("action","app","command","ipa","osx","workflow");
        List<String> unixExecutables = Arrays.asList("bin","csh","ksh","out","run");
    }

    /**
     * These fields are static but not final, so they are not compile-time constants and cannot be
     * used as switch case labels.
     */
    public interface ToggleCodes{

        class ToggleModes{
            public static int single = 1;
            public static int dual = 2;
            public static int triple = 3;
            public static int quad = 4;
            public static int SORT_BY_TYPE = single, TYPE = single, type = single, FOLDERS_FIRST = single;
            public static int SORT_BY_NAME = dual, NAME = dual, name = dual;
            public static int SORT_BY_SIZE = triple, SIZE = triple, size = triple;
            public static int SORT_BY_MODIFIED = quad, MODIFIED = quad, modified = quad, DATE = quad;
            public static int DEFAULT_SORT = NAME, defaultSort = NAME;
        }

        class ToggleStates{
            public static int on = 1;
            public static int off = 0;
            public static int ASCENDING = on, ASC = on, asc = on;
            public static int DESCENDING = off, DESC = off, desc = off;
            public static int DEFAULT_DIRECTION = ASCENDING, defaultDirection = ASCENDING;
        }

    }

    public interface Flags{

        class FlagValues{

            public static int none = 0;
            public static int set = 1;
            public static int LIST_VIEW = none, LIST = none, list = none;
            public static int GRID_VIEW = set, GRID = set, grid = set;
            public static int defaultView = LIST_VIEW;
        }
    }

    public interface RequestCodes{

        class RequestValues{
            /**
             * Consecutive request codes, 743 to 750. Each must stay distinct from any other
             * request code handled by the same activity.
             */
            public static int first = 743;
            public static int second = 744;
            public static int third = 745;
            public static int fourth = 746;
            public static int fifth = 747;
            public static int sixth = 748;
            public static int seventh = 749;
            public static int eighth = 750;
            public static int STARTING = first, starting = first, STATE_INIT = first;
            public static int RUNNING = second, running = second, STATE_PROGRESS = second;
            public static int PAUSED = third, paused = third;
            public static int ABORTING = fourth, aborting = fourth;
            public static int COMPLETED = fifth, completed = fifth, STATE_ENDED = fifth;
            public static int LIMIT_REACHED = sixth, limitReached = sixth;
            public static int UPGRADE_REQUIRED = seventh;
            public static int STATE_ALERT = eighth;

        }

    }

    public interface Levels{

        class LevelValues{
            public static int none = 0;
            public static int basic = 1;
            public static int full = 2;
            public static int MIXED = none;
            public static int FILES_ONLY = basic, MULTIPLE = basic;
            public static int FOLDERS_ONLY = full, SINGLE = full;
        }
    }

    public interface Interruptions {

        /**
         * Readable messages. InterruptionCodes has codes only for none, user and internet.
         */
        class InterruptionMessages{
            public static String noInterruption = "no interruption";
            public static String byUser = "Interruption by user";
            public static String byInternet = "Interruption by internet";
            public static String byFtpConnection = "Interruption by ftp connection";
            public static String byService = "Interruption by service";

            public static String byAb = "Interruption by ab";
            public static String CANCELLED = "Interruption by cancel";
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
            public static int UPLOAD = 1, DOWNLOAD = 2, DELETE = 3, COPY = 4;
            public static int download = DOWNLOAD, copy = COPY;
        }
    }

    public interface Transfer {
        class InterruptionMessages extends Interruptions.InterruptionMessages {
        }
    }
}
