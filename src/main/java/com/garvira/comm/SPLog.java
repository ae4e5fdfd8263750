/*
 * Formats VPN client log messages and writes each one, at any level, as a timestamped byte line to
 * LibSecurePortal.nativeLogWrite. The static level only decides whether the debug, warn and error
 * methods also send a copy to Android's logcat. Instances carry a tag and an optional bracketed
 * prefix, and are built through getLog or getLogp. Every level method goes through writeLog. The
 * level is one static field shared by all instances and starts at LEVEL_OFF, so logcat stays
 * silent until setLevelByName lowers it.
 */
package com.garvira.comm;

import android.text.TextUtils;
import android.util.Log;

import com.garvira.comm.utils.SPStringUtil;
import com.garvira.sportal.jni.LibSecurePortal;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;
import java.util.regex.Pattern;

public class SPLog {

	//log level
	public static final int LEVEL_ALL     = android.util.Log.VERBOSE - 2;
	public static final int LEVEL_VERBOSE = android.util.Log.VERBOSE;
	public static final int LEVEL_DEBUG   = android.util.Log.DEBUG;
	public static final int LEVEL_INFO    = android.util.Log.INFO;
	public static final int LEVEL_WARN    = android.util.Log.WARN;
	public static final int LEVEL_ERROR   = android.util.Log.ERROR;
	/**
	 * ERROR (6) plus two, so 8, which is above every threshold tested below, so no method sends
	 * anything to logcat at this level.
	 */
	public static final int LEVEL_OFF     = android.util.Log.ERROR + 2;

	//vpn client debug 等级
	public static int level = LEVEL_OFF;

	/**
	 * 日志当中使用的默认TAG
	 */
	protected static final String TAG = "vpnclient";

	/**
	 * Uses the device's default locale and time zone, so a line written at 14:05:09 starts with
	 * [14:05:09].
	 */
	private static final SimpleDateFormat LOG_TIME_FMT = new SimpleDateFormat("[HH:mm:ss]", Locale.getDefault());


	//tag
	protected String _tag;

	//prefix
	protected String _prefix;

	public static SPLog getLog(String tag) {
		return new SPLog(tag);
	}

	/**
	 * Uses the default tag and wraps the prefix, so getLogp("net") produces lines containing
	 * "[vpncli][net] ".
	 */
	public static SPLog getLogp(String prefix) {
		return new SPLog(TAG).prefix(prefix);
	}

	/**
	 * set log level
	 *
	 * @param levelName
	 */
	public static void setLevelByName(String levelName) {
		// all, trace, verbose, debug, info, warn, error
		//log level: all < verbose < debug < info < warn < error < off
		levelName = SPStringUtil.opt(levelName).trim().toLowerCase(Locale.ENGLISH);
		// Matching ignores case and surrounding spaces, so " Debug " sets DEBUG (3). The three
		// verbose aliases all map to VERBOSE (2), and an unrecognised name leaves the current
		// level unchanged.
		if ("all".equals(levelName) || "trace".equals(levelName) || "verbose".equals(levelName)) {
			level = LEVEL_VERBOSE;
		} else if ("debug".equals(levelName)) {
			level = LEVEL_DEBUG;
		} else if ("info".equals(levelName)) {
			level = LEVEL_INFO;
		} else if ("warn".equals(levelName)) {
			level = LEVEL_WARN;
		} else if ("error".equals(levelName)) {
			level = LEVEL_ERROR;
		}
	}

	protected SPLog(String tag) {
		// TextUtils.isEmpty treats null and "" alike, so both fall back to the default "vpnclient"
		// tag.
		_tag = TextUtils.isEmpty(tag) ? TAG : tag;
		_prefix = "";
	}

	/**
	 * Wraps the trimmed prefix in brackets and then collapses doubled brackets, so "net" and
	 * "[net]" both become "[net] " with a trailing space. A null or empty prefix clears it.
	 * Returns this so it can be chained after the constructor.
	 */
	public SPLog prefix(String prefix) {
		_prefix = prefix;
		if (!TextUtils.isEmpty(_prefix)) {
			_prefix = ("[" + _prefix.trim() + "]").replaceAll(Pattern.quote("[["), "[");
			_prefix = _prefix.replaceAll(Pattern.quote("]]"), "]").trim() + " ";
		} else {
			_prefix = "";
		}
		return this;
	}

	private static String format(String fmt, Object[] args) {
		if (fmt == null) {
			return "";
		}
		if (args == null || args.length == 0) {
			return fmt;
		}
		//计算缓冲区的大小, 可以根据实际情况修改
		int cap = fmt.length() + (args == null ? 0 : args.length * 10);
		// The capacity is only a starting guess of ten characters per argument; the builder grows
		// as needed.
		StringBuilder buf = new StringBuilder(cap);
		// Locale.ENGLISH keeps number formatting independent of the device, e.g. %.2f of 1.5 gives
		// 1.50 rather than 1,50. A format that does not match its arguments makes Formatter throw
		// an IllegalFormatException to the caller.
		Formatter formatter = new Formatter(buf, Locale.ENGLISH);
		String str = formatter.format(fmt, args).toString();
		formatter.close();
		return str;
	}

	/**
	 * Builds "[level][vpncli]prefix message" and returns that text as it is before the exception
	 * and timestamp are added, because callers hand the throwable to logcat on its own.
	 */
	private String writeLog(String logType, String format, Object[] args, Throwable tr) {
		StringBuilder bf = new StringBuilder();

		bf.append(logType);
		bf.append("[vpncli]");
		bf.append(_prefix);

		if (!TextUtils.isEmpty(format)) {
			if (args != null && args.length > 0) {
				bf.append(format(format, args));

			} else {
				bf.append(format);
			}
		}
		// The snapshot is taken here, so the returned message leaves out the ": " plus exception
		// text and the time that are added below.
		String logline = bf.toString();

		if (tr != null) {
			bf.append(": ");
			bf.append(tr.toString());
		}
		//加时间信息
		// LOG_TIME_FMT is shared and SimpleDateFormat is not thread-safe, so its use is locked.
		synchronized (LOG_TIME_FMT) {
			bf.insert(0, LOG_TIME_FMT.format(new Date()));
		}

		// getBytes uses the platform default charset. The whole line, e.g.
		// "[14:05:09][error][vpncli][net] failed: java.io.IOException: reset", is passed with its
		// byte length, which can exceed the character count for non-ASCII text.
		byte[] data = bf.toString().getBytes();
		LibSecurePortal.nativeLogWrite(data, data.length);

		return logline;
	}

	//trace
	public void v(String format, Object... args) {
		writeLog("[trace]", format, args, null);
		if (SPLog.level <= LEVEL_VERBOSE) {
		}
	}

	public void v(Throwable tr) {
		writeLog("[trace]", null, null, tr);
		if (SPLog.level <= LEVEL_VERBOSE) {
		}
	}

	public void v(String format, Throwable tr) {
		writeLog("[trace]", format, null, tr);
		if (SPLog.level <= LEVEL_VERBOSE) {
		}
	}

	//debug
	public void d(String format, Object... args) {
		// The native line is written first, before the level check. With level set to DEBUG (3),
		// the debug, warn and error methods all reach logcat.
		String msg = writeLog("[debug]", format, args, null);
		if (SPLog.level <= LEVEL_DEBUG) {
			android.util.Log.i(this._tag, msg);
		}
	}

	public void d(Throwable tr) {
		String msg = writeLog("[debug]", null, null, tr);
		if (SPLog.level <= LEVEL_DEBUG) {
			android.util.Log.i(this._tag, msg, tr);
		}

	}

	public void d(String format, Throwable tr) {
		String msg = writeLog("[debug]", format, null, tr);
		if (SPLog.level <= LEVEL_DEBUG) {
			android.util.Log.i(this._tag, msg, tr);
		}
	}

	//info
	public void i(String format, Object... args) {
		writeLog("[info ]", format, args, null);
		if (SPLog.level <= LEVEL_INFO) {
		}
	}

	public void i(Throwable tr) {
		writeLog("[info ]", null, null, tr);
		if (SPLog.level <= LEVEL_INFO) {
		}
	}

	public void i(String format, Throwable tr) {
		writeLog("[info ]", format, null, tr);
		if (SPLog.level <= LEVEL_INFO) {
		}
	}

	public void w(String format, Object... args) {
		String msg = writeLog("[warn ]", format, args, null);
		if (SPLog.level <= LEVEL_WARN) {
			android.util.Log.w(this._tag, msg);
		}
	}

	public void w(Throwable tr) {
		String msg = writeLog("[warn ]", null, null, tr);
		if (SPLog.level <= LEVEL_WARN) {
			android.util.Log.w(this._tag, msg, tr);
		}
	}

	public void w(String format, Throwable tr) {
		String msg = writeLog("[warn ]", format, null, tr);
		if (SPLog.level <= LEVEL_WARN) {
			android.util.Log.w(this._tag, msg, tr);
		}
	}

	public void e(String format, Object... args) {
		String msg = writeLog("[error]", format, args, null);
		if (SPLog.level <= LEVEL_ERROR) {
			android.util.Log.e(this._tag, msg);
		}
	}

	public void e(Throwable e) {
		String msg = writeLog("[error]", null, null, e);
		if (SPLog.level <= LEVEL_ERROR) {
			android.util.Log.e(this._tag, msg, e);
		}
	}

	public void e(String format, Throwable e) {
		String msg = writeLog("[error]", format, null, e);
		if (SPLog.level <= LEVEL_ERROR) {
			android.util.Log.e(this._tag, msg, e);
		}
	}
}
