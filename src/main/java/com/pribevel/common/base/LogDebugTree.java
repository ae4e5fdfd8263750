/*
 * Timber tree that sends messages to Android logcat. When no tag is given, it builds one from the
 * calling class and line. Messages of 4000 characters or more are split into several logcat
 * entries. LogReleaseTree reuses its tag logic.
 */
package com.pribevel.common.base;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

public class LogDebugTree extends Timber.Tree {
    private static final int MAX_LOG_LENGTH = 4000;
    private static final int MAX_TAG_LENGTH = 23;
    private static final int CALL_STACK_INDEX = 7;
    private static final Pattern ANONYMOUS_CLASS = Pattern.compile("(\\$\\d+)+$");
    /**
     * Turns a stack frame's class name into a short tag: "com.app.Foo$1$2" loses the trailing
     * "$1$2" and the package, giving "Foo"; below Android N the tag is also cut to 23 characters.
     */
    protected String createStackElementTag(StackTraceElement element) {
        String tag = element.getClassName();
        Matcher m = ANONYMOUS_CLASS.matcher(tag);
        if (m.find()) {
            tag = m.replaceAll("");
        }
        tag = tag.substring(tag.lastIndexOf('.') + 1);
        return tag.length() > MAX_TAG_LENGTH && Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? tag.substring(0, MAX_TAG_LENGTH) : tag;
    }

    protected String getCustomTag(){
        // Takes the frame seven levels above this method as the caller, which relies on the exact
        // call depth through Timber; with too few frames it throws IllegalStateException. A
        // typical result is "Foo.42".
        StackTraceElement[] stackTrace = new Throwable().getStackTrace();
        if (stackTrace.length <= CALL_STACK_INDEX) {
            throw new IllegalStateException(
                    "Synthetic stacktrace didn't have enough elements: are you using proguard?");
        }
        StackTraceElement element= stackTrace[CALL_STACK_INDEX];
        String tag=  createStackElementTag(element);
         tag += "."+ element.getLineNumber();
        return tag;
    }

    @Override
    protected synchronized void log(int priority, String tag, String message, Throwable t) {
        if(TextUtils.isEmpty(tag)){
            tag = getCustomTag();
        }
        if (message.length() < MAX_LOG_LENGTH) {
            if (priority == Log.ASSERT) {
                Log.wtf(tag, message);
            } else {
                Log.println(priority, tag, message);
            }
        } else {
            // 如果日志长度太长就分段
            int length = message.length();
            int index = 0;
            // Splits at each newline, then cuts each line into chunks of at most 4000 characters;
            // for example, a 9000-character line prints as chunks of 4000, 4000 and 1000
            // characters.
            while (index < length) {
                int newLineIndex = message.indexOf('\n', index);
                newLineIndex = newLineIndex == -1 ? length : newLineIndex;
                do {
                    int end = Math.min(newLineIndex, index + MAX_LOG_LENGTH);
                    String part = message.substring(index, end);
                    if (priority == Log.ASSERT) {
                        Log.wtf(tag, part);
                    } else {
                        Log.println(priority, tag, part);
                    }
                    index = end;
                } while (index < newLineIndex);
                // Steps past the newline itself so it does not start the next chunk.
                index++;
            }
        }
    }
}
