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
        }

        class ToggleStates{
            public static int on = 1;
            public static int off = 0;
        }

    }

    public interface Flags{

        class FlagValues{

            public static int none = 0;
            public static int set = 1;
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

        }

    }

    public interface Levels{

        class LevelValues{
            public static int none = 0;
            public static int basic = 1;
            public static int full = 2;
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
        }

        class InterruptionCodes{
            public static int noneCode = 0;
            public static int userCode = 1;
            public static int internetCode = 2;
        }
    }
}
