package org.belbevio.WifiManager;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.belbevio.WifiManager.util.DebugSettings;

/**
 * Writes log lines to logcat or to a file on external storage. When file logging is on, it also
 * records uncaught exceptions before passing them to the previous default handler.
 */
public class CrashLogger implements Thread.UncaughtExceptionHandler {
	// Logging flags
	private static final int LOG_CRASHES		= 1;
	private static final int LOG_INFO		= 2;
	
	// Maximum file size, when exceeded the log is truncated
	private static final int MAX_FILE_SIZE		= 10 * 1024 * 1024;

	// Log modes
	private static final int MODE_LOG_FILE		= 0;
	private static final int MODE_LOGCAT		= 1;
	
	// Global settings
	private static final boolean FLUSH_EACH_WRITE	= false;
	
	// The singleton instance
	private static CrashLogger instance;
	
	private static int mode = MODE_LOGCAT;
	private static int minLevel = Log.VERBOSE;
	private static int logFlags;
	
	// Lock all log file access with this object
	private static final Object lock = new Object();
	
	// lock and install handler
	private static final Object handlerLock = new Object();
	private static boolean handlerInstalled;
	private static Thread.UncaughtExceptionHandler previousHandler;
	
	// Our application context
	private static volatile Application appContext;
	
	// Instance members - protected by the lock
	private DateFormat dateFormat;
	private OutputStream logStream;
	
	/**
	 * An existing file under MAX_FILE_SIZE (10 * 1024 * 1024 = 10,485,760 bytes) is appended to. A
	 * larger or absent file is started empty. A failed open leaves logStream null, which makes
	 * every later write a no-op.
	 */
	private CrashLogger(Application application) {
		File outFile = getLogFile(application);
		OutputStream out = null;
		
		if (outFile != null) {
			try {
				if (outFile.exists() && outFile.length() < MAX_FILE_SIZE) {
					out = new FileOutputStream(outFile, true);
				} else {
					out = new FileOutputStream(outFile);
				}
			} catch (IOException x) {
				Log.e(outFile.getName(), "Error creating log file " + outFile.toString(), x);
			}
		}
		
		logStream = out;
		
		// Write a nice little opening header
		if (logStream != null) {
			// open and append
			dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
			String sdate = dateFormat.format(new Date());
			String sheader = String.format(Locale.US,
					"*\n" + 
					"* New log file session: %s\n" + 
					"* Build: %s\n" + 
					"*\n",
					sdate, buildInfo());
			
			try {
				logStream.write(sheader.getBytes());
			} catch (IOException x) {
				// After a failed header write the stream is closed and nulled, so this instance
				// writes nothing more.
				closeStream();
			}
		}

		// Try to install crash handler?
		if (logStream != null && (logFlags & LOG_CRASHES) != 0) {
			// handlerInstalled makes the handler install at most once, even when resetLog lets a
			// new instance be built. previousHandler is captured only that once.
			synchronized (handlerLock) {
				if (!handlerInstalled) {
					handlerInstalled = true;
					previousHandler = Thread.getDefaultUncaughtExceptionHandler();
					Thread.setDefaultUncaughtExceptionHandler(this);
				}
			}
		}
	}
	
	/**
	 * The name comes from the last package segment, so "org.belbevio.WifiManager" gives
	 * "log-WifiManager.txt" in the external storage root. Returns null when that root is null.
	 */
	public static File getLogFile(Context context) {
		File root = Environment.getExternalStorageDirectory();
		if (root == null) {
			return null;
		}
		
		String name = "org.belbevio.WifiManager";
		
		int sep = "org.belbevio.WifiManager".lastIndexOf('.');
		if (sep != -1) {
			name = "org.belbevio.WifiManager".substring(sep + 1);
		}
		
		return new File(root, "log-" + name + ".txt");
	}

	/**
	 * Prints the throwable, then each cause in turn, each preceded by a "Caused by:" line.
	 */
	private static String stackTraceToString(Throwable x) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		
		pw.println(x);
		x.printStackTrace(pw);
		
		x = x.getCause();
		while (x != null) {
			pw.append("\nCaused by:\n");
			x.printStackTrace(pw);
			x = x.getCause();
		}

		String result = sw.toString();
		pw.close();
		return result;
	}
	
	/**
	 * logStream is nulled even if close() throws, so callers only need to test logStream.
	 */
	private void closeStream() {
		try {
			if (logStream != null) {
				logStream.close();
			}
		} catch (IOException e) {
			// ignore
		}
		logStream = null;
	}
	
	/**
	 * Each line reads date, [thread id], tag and message, separated by tabs. dateFormat is always
	 * set when logStream is non-null, so the format call never sees null.
	 */
	private void writeEntry(int priority, String tag, String message) {
		if (logStream != null) {
			long tid = Thread.currentThread().getId();
			String sdate = dateFormat.format(new Date());
			String entry = String.format(Locale.US,
					"%s\t[%d]\t%s\t%s\n",
					sdate, tid, tag, message);
			try {
				logStream.write(entry.getBytes());
			} catch (IOException e) {
				closeStream();
			}
			
			if (FLUSH_EACH_WRITE && logStream != null) {
				try {
					logStream.flush();
				} catch (IOException e) {
					closeStream();
				}
			}
		}
	}
	
	/**
	 * LOG_INFO gates every entry, warnings included. In file mode the instance is created lazily
	 * under lock. Until init() has set appContext, entries are dropped.
	 */
	private static void log(int priority, String tag, String format, Object... args) {
		if (priority >= minLevel && (logFlags & LOG_INFO) != 0) {
			if (mode == MODE_LOGCAT) {
				Log.println(priority, tag, String.format(Locale.US, format, args));
			} else if (mode == MODE_LOG_FILE) {
				synchronized (lock) {
					if (instance == null) {
						if (appContext != null) {
							instance = new CrashLogger(appContext);
						}
					}
					if (instance != null) {
						instance.writeEntry(priority, tag, String.format(Locale.US, format, args));
					}
				}
			}
		}
	}
	
	/**
	 * Debug versions log to logcat without LOG_CRASHES, so no crash handler is installed for them.
	 * If prefs is null, mode and flags keep their previous values.
	 */
	public static void init(Application application) {
		appContext = application;
		
		if (DebugSettings.isDebugVersion()) {
			mode = MODE_LOGCAT;
			logFlags = LOG_INFO;
		} else {
			SharedPreferences prefs = application.getSharedPreferences("org.belbevio.WifiControl.Prefs", Context.MODE_PRIVATE);
			if (prefs != null) {
				if (prefs.getBoolean("prefDebugLogFileEnable", false)) {
					mode = MODE_LOG_FILE;
					logFlags = LOG_INFO | LOG_CRASHES;
				} else {
					// Just in case logging was previously on, make sure we turn it off.
					reset(false);
					mode = MODE_LOGCAT;
					logFlags = 0;
				}
			}
		}
	}
	
	public static void logWarning(String tag, String text, Throwable x) {
		log(Log.WARN, tag, "%s: %s",
				text, stackTraceToString(x));	// Build the stack trace NOW
	}

	public static void logInfo(String tag, String format, Object... args) {
		log(Log.INFO, tag, format, args);
	}
	
	/**
	 * Holding lock keeps the crash entry from interleaving with a normal entry written on another
	 * thread.
	 */
	private static void writeCrash(Thread thread, String crash) {
		// We are called synchronously on this thread (so the app is about to crash.)
		// Write the crash info to the file and return.
		
		synchronized (lock) {
			if (instance != null && (logFlags & LOG_CRASHES) != 0) {
				instance.writeCrashReport(thread, crash);
			}
		}
	}
	
	public static void reset(boolean delete) {
		resetLog(delete);
	}
	
	private static String buildInfo() {
		return String.format(Locale.US,
				"%s %s, ver. %s, %s",
				Build.PRODUCT,
				Build.MODEL,
				Build.DISPLAY,
				Build.FINGERPRINT);
	}
	
	private void writeCrashReport(Thread thread, String crash) {
		if (logStream != null) {
			long tid = thread.getId();
			String sdate = dateFormat.format(new Date());
			String entry = String.format(Locale.US,
					"%s\t[%d]\t<<CRASH>>\n%s\n",
					sdate, tid, crash);
			
			// We don't care about throwing an exception at this point.
			try {
				logStream.write(entry.getBytes());
			} catch (IOException e) {
				closeStream();
			}
			
			// Flushed unconditionally, unlike writeEntry, which flushes only when FLUSH_EACH_WRITE
			// is set.
			try {
				if (logStream != null) {
					logStream.flush();
				}
			} catch (IOException e) {
				closeStream();
			}
		}		
	}
	
	/**
	 * After this, the next file-mode log() reopens the file and writes a fresh session header.
	 */
	private static void resetLog(boolean delete) {
		synchronized (lock) {
			if (instance != null) {
				instance.closeStream();
				instance = null;
			}

			Application application = appContext;
			if (delete && application != null) {
				File outFile = getLogFile(application);
				if (outFile != null) {
					outFile.delete();
				}
			}
		}
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// Passing the exception on to the previous handler keeps the platform's normal crash
		// handling.
		writeCrash(thread, stackTraceToString(ex));
		
		if (previousHandler != null) {
			previousHandler.uncaughtException(thread, ex);
		}
	}
}
