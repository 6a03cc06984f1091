/*
 * Sets up java.util.logging for the application. It picks a level from a system property or from
 * config, attaches a single size-limited file handler with a tab-separated formatter to the root
 * logger, and hands out loggers carrying that level. The static block runs initLogging when the
 * class is first used. getFileHandler builds the shared handler lazily from getLogFilePath, and
 * the override methods swap it by detaching, closing and rebuilding it. The class also builds
 * small string maps describing data actions, which MyFormatter prints as key=value pairs when one
 * is a record's first parameter.
 */
package com.telrira.bibliotech.logging;

import com.telrira.bibliotech.SystemGateway;
import com.telrira.bibliotech.remote.RWException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.commons.lang.StringUtils;

public class LogFactory {
    static {
        initLogging();
    }
    /**
     * Changed only through setLogLevel and copied onto each logger as getLogger returns it.
     */
    private static Level LOG_LEVEL;

    /**
     * Logger.getLogger returns the same instance for a name, so every call re-applies LOG_LEVEL to
     * it. A logger fetched before a later setLogLevel keeps its older level until it is fetched
     * again.
     */
    public static Logger getLogger(String className) {
        Logger logger = Logger.getLogger(className);
        logger.setLevel(LOG_LEVEL);
        return logger;
    }

    public static void initLogging() {
        // A non-empty system property wins, and the config value is read only when the property is
        // empty.
        String level = System.getProperty("logLevel");
        if (StringUtils.isEmpty(level)) {
            try {
                // An RWException from the config lookup is dropped, which leaves level null and
                // falls through to INFO below.
                level = SystemGateway.getConfigProperty("logLevel");
                System.out.println("Config logLevel = " + level);
            } catch (RWException e) {
            } //Ignore Error
        } else {
            System.out.println("System logLevel = " + level);
        }
        // Matching ignores case, so "Fine" selects FINE. Empty or unknown names such as "debug"
        // select INFO.
        if (StringUtils.isEmpty(level)) {
            setLogLevel(Level.INFO);
        } else if (level.equalsIgnoreCase("info")) {
            setLogLevel(Level.INFO);
        } else if (level.equalsIgnoreCase("warning")) {
            setLogLevel(Level.WARNING);
        } else if (level.equalsIgnoreCase("finest")) {
            setLogLevel(Level.FINEST);
        } else if (level.equalsIgnoreCase("finer")) {
            setLogLevel(Level.FINER);
        } else if (level.equalsIgnoreCase("fine")) {
            setLogLevel(Level.FINE);
        } else if (level.equalsIgnoreCase("config")) {
            setLogLevel(Level.CONFIG);
        } else if (level.equalsIgnoreCase("severe")) {
            setLogLevel(Level.SEVERE);
        } else if (level.equalsIgnoreCase("off")) {
            setLogLevel(Level.OFF);
        } else if (level.equalsIgnoreCase("all")) {
            setLogLevel(Level.ALL);
        } else {
            setLogLevel(Level.INFO);
        }

        // These package levels are set after the root handler is attached. Loggers later obtained
        // through getLogger receive LOG_LEVEL on top of them.
        // Removed first, so that a re-initialisation does not attach the same handler twice.
        Handler handler = getFileHandler();
        Logger.getLogger("").removeHandler(handler);
        // Without a file handler, as when the log file can't be opened, nothing is added.
        if (handler != null)
            Logger.getLogger("").addHandler(handler);
        // Loggers under these names that never pass through getLogger inherit these levels. For
        // example, a logger named org.x passes only WARNING and above.
        Logger.getLogger("httpclient").setLevel(Level.WARNING);
        Logger.getLogger("com").setLevel(Level.INFO);
        Logger.getLogger("org").setLevel(Level.WARNING);
    }

    /**
     * Only stores the level. Loggers that already exist are unchanged until getLogger is called
     * for them again.
     */
    public static void setLogLevel(Level level) {
        LOG_LEVEL = level;
    }


    /**
     * Base names for the log file, chosen by add-in mode in getLogFilePath.
     */
    private static final String WNC_LOG = "wnc.log";
    private static final String FFW_LOG = "ffw.log";

    // No initializers: the static block above has already set these up.
    private static Handler fileHandler;
    private static String logFileOverride;

    /**
     * Returns to the mode-based path and rebuilds the handler on it.
     */
    public static void logFileOverrideReset() {
        logFileOverride = null;
        resetLogHandler();
    }

    /**
     * The given path is used as is, instead of the mode-based one.
     */
    public static void logFileOverride(String file) {
        logFileOverride = file;
        resetLogHandler();
    }

    /**
     * The steps must run in this order. Detaching first keeps the root logger from publishing to a
     * closed handler, and nulling the field makes getFileHandler build a new handler from the
     * current path instead of returning the old one.
     */
    private static void resetLogHandler() {
        Logger.getLogger("").removeHandler(getFileHandler());
        if (fileHandler != null)
            fileHandler.close();
        fileHandler = null;
        Handler handler = getFileHandler();
        if (handler != null)
            Logger.getLogger("").addHandler(handler);
    }

    public static String getLogFilePath() {
        if (logFileOverride != null) {
            return logFileOverride;
        }
        String baseLogName = null;
        // Any mode other than "wnc" or "ffw" throws a RuntimeException. getFileHandler catches
        // only IOException, so this exception reaches its caller, including initLogging in the
        // static block.
        if (SystemGateway.getAddinMode().equals("wnc"))
            baseLogName = WNC_LOG;
        else if (SystemGateway.getAddinMode().equals("ffw"))
            baseLogName = FFW_LOG;
        else
            throw new RuntimeException("Invalid Addin Mode");
        return SystemGateway.buildDataFilePath(baseLogName);
    }

    public static Handler getFileHandler() {
        if (fileHandler == null) {
            try {
                // The file is limited to 2048000 bytes, and the handler appends to an existing
                // file. A count of one keeps the file at exactly getLogFilePath(); with more, the
                // handler would add a generation number to the name. If the IOException is
                // caught, the field stays null and this method returns null.
                fileHandler = new FileHandler(getLogFilePath(), 2048000, 1, true);
                // Every record written to the file goes through MyFormatter's tab-separated
                // layout.
                fileHandler.setFormatter(new MyFormatter());
            } catch (IOException ioe) {
                // Logging to the file is unavailable here, so the trace goes to standard error.
                ioe.printStackTrace();
            }
        }
        return fileHandler;
    }

    /**
     * Closes the previous handler before replacing it. Only the field changes, so attaching the
     * new handler to the root logger is left to the caller.
     */
    public static void setFileHandler(Handler fileHandler) {
        if (LogFactory.fileHandler != null) {
            LogFactory.fileHandler.close();
        }
        LogFactory.fileHandler = fileHandler;
    }


    /**
     * Builds a map for a download action: data type, elapsed time and an optional joined id list.
     */
    public static Map<String, String> createDownloadParams(String dataType, Long t1, Long t2, List<String> ids) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("action", "download");
        params.put("data", dataType);
        // The elapsed time is t2 minus t1, so 1000 and 1500 give "500".
        params.put("time", new Long(t2 - t1).toString());

        StringBuilder sb = new StringBuilder();
        if (ids != null) {
            // Every id except the last is followed by ", ", so ids a, b, c give "a, b, c".
            for (int i = 0; i < ids.size(); i++) {
                if (i == ids.size() - 1) {
                    sb.append(ids.get(i).toString());
                } else {
                    sb.append(ids.get(i).toString() + ", ");
                }
            }
            // An empty list stores an empty string, and a null list leaves this key out entirely.
            params.put("id=", sb.toString());
        }
        return params;
    }

    /**
     * Works the same way as createDownloadParams, but takes primitive times and sets the action to
     * synchronize.
     */
    public static Map<String, String> createSynchronizeParams(String dataType, long t1, long t2, List<String> ids) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("action", "synchronize");
        params.put("data", dataType);
        params.put("time", String.valueOf(t2 - t1));
        StringBuilder sb = new StringBuilder();
        if (ids != null) {
            for (int i = 0; i < ids.size(); i++) {
                if (i == ids.size() - 1) {
                    sb.append(ids.get(i).toString());
                } else {
                    sb.append(ids.get(i).toString() + ", ");
                }
            }
            params.put("id=", sb.toString());
        }
        return params;
    }

    /**
     * The id is converted with String.valueOf, so 42 becomes "42", and the String overload does
     * the rest.
     */
    public static Map<String, String> createAddParams(String dataType, long id) {
        return createAddParams(dataType, String.valueOf(id));
    }

    public static Map<String, String> createAddParams(String dataType, String id) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("action", "add");
        params.put("data", dataType);
        params.put("id", id);

        return params;
    }

    public static Map<String, String> createDeleteParams(String dataType, long id) {
        return createDeleteParams(dataType, String.valueOf(id));
    }

    public static Map<String, String> createDeleteParams(String dataType, String id) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("action", "delete");
        params.put("data", dataType);
        params.put("id", id);

        return params;
    }

    public static Map<String, String> createUpdateParams(String dataType, long id) {
        return createUpdateParams(dataType, String.valueOf(id));
    }

    public static Map<String, String> createUpdateParams(String dataType, String id) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("action", "update");
        params.put("data", dataType);
        params.put("id", id);

        return params;
    }


    /**
     * Writes one line per record: timestamp, level, logger name, parameters and message, separated
     * by tabs, followed by any stack trace.
     */
    static class MyFormatter extends Formatter {
        final private static String DATE_FORMAT = "yyyy-MM-dd:HH:mm:ss";
        final static private DateFormat df = new SimpleDateFormat(DATE_FORMAT);

        public String format(LogRecord record) {
            StringBuilder sb = new StringBuilder(1000);
            sb.append(df.format(new Date(record.getMillis()))).append('\t');
            sb.append(record.getLevel()).append('\t');

            // Records without a logger name take a name from the thrown exception's stack, falling
            // back to "Default".
            if (StringUtils.isEmpty(record.getLoggerName())) {
                String logger = null;
                if (record.getThrown() != null
                        && record.getThrown().getStackTrace().length > 0) {

                    for (StackTraceElement ste : record.getThrown()
                            .getStackTrace()) {
                        String className = ste.getClassName();
                        // The first frame whose class ends in Gateway is used by its simple name,
                        // so com.x.FooGateway becomes FooGateway.
                        if (className.endsWith("Gateway")) {
                            logger = className.substring(className
                                    .lastIndexOf('.') + 1);
                            break;
                        }
                    }
                    // With no Gateway frame, the top frame's full class name is used instead.
                    if (StringUtils.isEmpty(logger)) {
                        logger = record.getThrown().getStackTrace()[0]
                                .getClassName();
                    }
                }
                if (StringUtils.isEmpty(logger)) {
                    logger = "Default";
                }
                sb.append(logger);

            } else {
                sb.append(record.getLoggerName());
            }

            sb.append('\t');

            sb.append(createParameterString(record.getParameters()));

            sb.append('\t');
            // The message is written as stored, without substituting the record's parameters into
            // it.
            sb.append(record.getMessage());
            sb.append('\n');

            if (record.getThrown() != null) {
                // The trace is printed into a StringWriter so it can be appended after the line. A
                // failure here is swallowed, so the line is still returned.
                try {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    record.getThrown().printStackTrace(pw);
                    pw.close();
                    sb.append(sw.toString());
                } catch (Exception ex) {
                }
            }

            return sb.toString();
        }

        public String getHead(Handler h) {
            return super.getHead(h);
        }

        public String getTail(Handler h) {
            return super.getTail(h);
        }


        /*
       * Parameter format k1=v1;k2=v2;...
       */

        private String createParameterString(Object[] params) {
            StringBuilder sb = new StringBuilder();
            // Only the first parameter is used, and only when it is a Map.
            if (params != null && params[0] != null
                    && params[0] instanceof Map) {

                Map<Object, Object> pMap = (Map<Object, Object>) params[0];
                // count marks the last entry so that no ";" follows it. A map holding a=1 and b=2
                // gives "a=1;b=2", in the map's own iteration order.
                int count = 1;

                for (Object key : pMap.keySet()) {
                    if (count != pMap.size()) {
                        sb.append(key + "=" + pMap.get(key) + ";");
                    } else {
                        sb.append(key + "=" + pMap.get(key));
                    }
                    count++;
                }

            }

            // An empty map, or a first parameter that is not a Map, gives "---" so the
            // tab-separated column is never blank.
            if (sb.length() == 0) {
                sb.append("---");
            }

            return sb.toString();
        }

    }

}
