/*
 * Downloads a file from a URL into a local path on a worker thread and reports progress as a
 * percentage in Message objects sent back through its Update owner. The constructor and run are
 * both state loops: a string key is hashed, XORed with a constant and switched on, and each case
 * does one step and picks the next key. In run, the data dependencies fix the order: URL, then
 * connection, then content length and target file, then output stream and input stream, then a
 * 1024-byte buffer. After that comes a read/write loop that keeps a running byte total. Exceptions
 * from single steps are passed to a handler call and the loop continues, while anything escaping
 * the loop is rethrown unchecked.
 */
package com.vallerio.update;

import adrt.HookCounter;

import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Runnable, so a thread or executor calls run once. It relies on the constructor having set url,
 * apkPath and owner first.
 */
class ApkDownloadTask implements Runnable {
    /**
     * Source address. run reads it through call 33677 on this and passes the result to new URL.
     */
    private String url;
    /**
     * Target file path. run reads it through dispatch 77634 and passes it to new File.
     */
    private String apkPath;
    /**
     * Update that receives progress messages. run and accessOwner both fetch it through call
     * 75589.
     */
    private Update owner;

    /**
     * Stores the three arguments in their fields from inside the same kind of hashed state loop
     * that run uses, and returns only from case 25072. A key whose hash matches no case hits the
     * default branch and loops again with the key unchanged.
     */
    ApkDownloadTask(Update update, String url, String apkPath) throws Throwable {
        // The state key selects the next step of the loop
        String state = "\u06e0\u06e0\u06e7";
        // Filled by load 13455 and then handed to invoke 44578. It plays no part in the field
        // assignments.
        Float value = null;
        while (true) {
            // The XOR constant differs per method, so the same key string reaches different cases
            // in the constructor and in run.
            switch (FlowKey.hash(state) ^ 0x1ac607) {
                case 2018:
                    if (PathGuard.check() < 0) {
                        state = "\u06e0\u06e0\u06e7";
                    }
                    continue;
                case 25072:
                    return;
                case 27872:
                    this.owner = update;
                    if (HookCounter.count() < 0) {
                        state = "\u06e3\u06e7\u06e1";
                    }
                    continue;
                case 28719:
                    this.apkPath = apkPath;
                    if (PathGuard.check() >= 0) {
                        PathGuard.check();
                        state = "\u06e6\u06df";
                        continue;
                    }
                    state = "\u06e2\u06df";
                    continue;
                case 28922:
                    this.url = url;
                    if (PathGuard.check() >= 0) {
                        PathGuard.check();
                        state = "\u06e0\u06e1\u06e1";
                        continue;
                    }
                    state = "\u06e3\u06e0\u06e5";
                    continue;
                case 29763:
                    break;
                case 29959:
                    value = (Float) ResourceArrayLoader.load(13455, null,
                            new Object[]{ResourceArrayLoader.load(97072, null,
                            new Object[]{ReflectionInvoker.call(32432)})});
                    if (FlowGuard.check() <= 0) {
                        BranchGuard.check();
                        state = "\u06e8\u06e7\u06e1";
                        continue;
                    }
                    state = "\u06e2\u06e8\u06e8";
                    continue;
                case 30053:
                    MemberInvoker.invoke(44578, MemberInvoker.invoke(22570), new Object[]{value});
                    if (PathGuard.check() < 0) {
                        state = "\u06df\u06e7\u06df";
                    }
                    continue;
                case 1710650:
                    if ((Integer) ResourceArrayLoader.load(93989, null, new Object[0]) <= 0) {
                        state = PathGuard.check() >= 0 ? "\u06e8\u06e6\u06df" : "\u06e2\u06e5\u06e3";
                        continue;
                    }
                    break;
                default:
                    continue;
            }
            // Reached only from the two cases that break instead of continue. It chooses the
            // follow-up key from the FlowGuard result.
            if (FlowGuard.check() <= 0) {
                FlowKey.guard();
                state = "\u06e7\u06e7\u06e5";
                continue;
            }
            state = "\u06df\u06e7\u06df";
        }
    }

    /**
     * Static accessor that returns the task's Update through call 75589, the same lookup run uses
     * before it sends a progress message.
     */
    static Update accessOwner(ApkDownloadTask task) {
        return (Update) ReflectionInvoker.call(75589, task);
    }

    @Override
    public void run() {
        try {
            // All locals are declared before the loop so their values survive from one state to
            // the next. Each case reads only what an earlier state assigned.
            InputStream is = null;
            HttpURLConnection conn = null;
            URL apkUrl = null;
            File file = null;
            int contentLength = 0;
            FileOutputStream fos = null;
            byte[] bytes = null;
            int total = 0;
            int len = 0;
            int newTotal = 0;
            int fileLoadedRate = 0;
            Message msg = null;
            // Starting key. Every step after it is picked by the case that just ran.
            String state = "\u06e1\u06e0\u06e8";
            while (true) {
                Exception error;
                // Declared per iteration. Only a catch block assigns it, and the catch then breaks
                // to the handler below the switch.
                switch (FlowKey.hash(state) ^ 0xdc23) {
                    case 94:
                        // Byte count including the chunk just read. total is not advanced until
                        // the write has been dispatched, in the state that copies newTotal back.
                        newTotal = total + len;
                        if (FlowGuard.check() <= 0) {
                            state = "\u06df\u06e1\u06e3";
                            continue;
                        }
                        state = "\u06e8\u06e5\u06e2";
                        continue;
                    case 102:
                        if (HookCounter.count() >= 0) {
                            FlowKey.guard();
                            state = "\u06df\u06e0\u06e2";
                            continue;
                        }
                        state = "\u06e3\u06e0";
                        continue;
                    case 126:
                        // Resets the running count before the first read.
                        total = 0;
                        if (FlowKey.guard() <= 0) {
                            BranchGuard.check();
                            continue;
                        }
                        state = "\u06e8\u06e1\u06e8";
                        continue;
                    case 254:
                        try {
                            // Writes only the first len bytes of the buffer, so a short final read
                            // does not write stale bytes from the previous chunk.
                            CallDispatcher.dispatch(92918, fos,
                                    new Object[]{bytes, Integer.valueOf(0), Integer.valueOf(len)});
                        } catch (Exception caught) {
                            error = caught;
                            break;
                        }
                        if (BranchGuard.check() <= 0) {
                            FlowKey.guard();
                            state = "\u06e5\u06e2\u06e3";
                            continue;
                        }
                        state = "\u06e5\u06e1\u06e2";
                        continue;
                    case 1709356:
                        try {
                            // Fills bytes and returns the count read, which drives newTotal, the
                            // write length and the negative-count check.
                            len = (Integer) CallDispatcher.dispatch(63786, is, new Object[]{bytes});
                        } catch (Exception caught) {
                            error = caught;
                            break;
                        }
                        if (FlowGuard.check() > 0) {
                            state = "\u06e4\u06e1";
                        }
                        continue;
                    case 1709478:
                        // Percent done, using double division so it is not truncated to 0 before
                        // the multiply. For example, 512 of 2048 bytes gives 0.25 * 100 = 25. If
                        // contentLength is 0, a positive newTotal gives Infinity, which casts to
                        // Integer.MAX_VALUE, and 0/0 gives NaN, which casts to 0.
                        fileLoadedRate = (int) ((double) newTotal / contentLength * 100);
                        state = "\u06e7\u06e6\u06e3";
                        continue;
                    case 1709537:
                        return;
                    case 1710505:
                        try {
                            // The progress percentage travels in arg1. Message fields are public,
                            // so no setter is needed.
                            msg.arg1 = fileLoadedRate;
                        } catch (Exception caught) {
                            error = caught;
                            break;
                        }
                        if (FlowKey.guard() <= 0) {
                            BranchGuard.check();
                            state = "\u06e0\u06e0\u06e3";
                            continue;
                        }
                        state = "\u06e0\u06e8\u06e6";
                        continue;
                    case 1710535:
                        try {
                            // Static call with no arguments that yields a fresh Message for each
                            // progress report.
                            msg = (Message) ReflectionInvoker.call(32181, null, new Object[0]);
                        } catch (Exception caught) {
                            error = caught;
                            break;
                        }
                        if (PathGuard.check() >= 0) {
                            FlowGuard.check();
                            continue;
                        }
                        state = "\u06e7\u06e3\u06e6";
                        continue;
                    case 1710635:
                        try {
                            // The only call on fos apart from the write, made after the read/write
                            // loop states.
                            CallDispatcher.dispatch(5724, fos, new Object[0]);
                        } catch (Exception caught) {
                            error = caught;
                            break;
                        }
                        if (PathGuard.check() >= 0) {
                            FlowGuard.check();
                            continue;
                        }
                        state = "\u06e2\u06e8\u06e1";
                        continue;
                    case 1711553:
                        state = HookCounter.count() >= 0 ? "\u06e7\u06e0\u06df" : "\u06e0\u06e3\u06e3";
                        continue;
                    case 1734375:
                        // A negative count sends control to a separate key. Otherwise it falls
                        // through into the next case with no break.
                        if (len < 0) {
                            if (FlowKey.guard() <= 0) {
                                PathGuard.check();
                                state = "\u06e8\u06e8";
                                continue;
                            }
                            state = "\u06e7\u06e7\u06e8";
                            continue;
                        }
                    // Also the fall-through target for a non-negative read count.
                    case 1711648:
                        if (FlowKey.guard() > 0) {
                            state = "\u06e7\u06e4";
                        }
                        continue;
                    case 1711680:
                    case 1734434:
                        if (HookCounter.count() < 0) {
                            state = "\u06e8\u06e7\u06e1";
                        }
                        continue;
                    case 1711740:
                        try {
                            // The first call on the connection runs before its stream is taken, so
                            // the stream belongs to an already prepared connection.
                            ReflectionInvoker.call(36413, conn, new Object[0]);
                            is = (InputStream) ReflectionInvoker.call(52660, conn, new Object[0]);
                        } catch (Exception caught) {
                            error = caught;
                            break;
                        }
                        if (PathGuard.check() >= 0) {
                            continue;
                        }
                        state = "\u06e2\u06df\u06df";
                        continue;
                    case 1728932:
                        try {
                            // Opens the target for writing. If the file can't be created, the
                            // exception goes to the shared handler.
                            fos = new FileOutputStream(file);
                        } catch (Exception caught) {
                            error = caught;
                            break;
                        }
                        if (PathGuard.check() >= 0) {
                            continue;
                        }
                        state = "\u06df\u06e6\u06e0";
                        continue;
                    case 1728997:
                        // Commits newTotal as the new running total once the chunk has been
                        // handled. Assigning state first has no effect on this.
                        state = "\u06e0\u06e0\u06e6";
                        total = newTotal;
                        continue;
                    case 1729058:
                    case 1733560:
                        if (BranchGuard.check() <= 0) {
                            HookCounter.count();
                            continue;
                        }
                        state = "\u06e8\u06e1\u06e8";
                        continue;
                    case 1731204:
                        if (BranchGuard.check() <= 0) {
                            PathGuard.check();
                            continue;
                        }
                        state = "\u06e1\u06e0\u06e8";
                        continue;
                    case 1732193:
                        try {
                            // Content length comes from the connection and is the divisor for the
                            // percentage later. The target File is built from the stored path.
                            contentLength = (Integer) ReflectionInvoker.call(9814, conn, new Object[0]);
                            file = new File((String) CallDispatcher.dispatch(77634, this));
                        } catch (Exception caught) {
                            error = caught;
                            break;
                        }
                        if (BranchGuard.check() <= 0) {
                            PathGuard.check();
                            continue;
                        }
                        state = "\u06e5\u06df\u06e1";
                        continue;
                    case 1732417:
                        if (BranchGuard.check() <= 0) {
                            HookCounter.count();
                            continue;
                        }
                        state = "\u06e5\u06e1\u06e2";
                        continue;
                    case 1732472:
                        try {
                            // The only call on is apart from the read. On success it jumps
                            // straight to its next key without a guard check.
                            CallDispatcher.dispatch(77937, is, new Object[0]);
                            state = "\u06e8\u06e7\u06e1";
                            continue;
                        } catch (Exception caught) {
                            error = caught;
                            break;
                        }
                    case 1733258:
                        state = "\u06e0\u06e3\u06e3";
                        continue;
                    case 1734341:
                        if (FlowGuard.check() <= 0) {
                            HookCounter.count();
                            continue;
                        }
                        state = "\u06e5\u06e3\u06df";
                        continue;
                    case 1734499:
                        try {
                            apkUrl = new URL((String) ReflectionInvoker.call(33677, this));
                        } catch (Exception caught) {
                            error = caught;
                            break;
                        }
                        if (PathGuard.check() >= 0) {
                            continue;
                        }
                        state = "\u06df\u06e0\u06e7";
                        continue;
                    case 1734653:
                        try {
                            // Hands msg to the object that dispatch 36102 derives from the owner,
                            // using the same call 68981 that UpdateCheckTask uses to deliver its
                            // result.
                            ReflectionInvoker.call(68981, CallDispatcher.dispatch(36102, ReflectionInvoker.call(75589, this)),
                                    new Object[]{msg});
                        } catch (Exception caught) {
                            error = caught;
                            break;
                        }
                        if (PathGuard.check() >= 0) {
                            HookCounter.count();
                            continue;
                        }
                        state = "\u06e0\u06df\u06e3";
                        continue;
                    case 1735429:
                        try {
                            // The cast means this call must yield an HttpURLConnection. Any other
                            // type throws ClassCastException, which the catch passes on to the
                            // handler.
                            conn = (HttpURLConnection) ReflectionInvoker.call(25155, apkUrl, new Object[0]);
                        } catch (Exception caught) {
                            error = caught;
                            break;
                        }
                        if (BranchGuard.check() <= 0) {
                            continue;
                        }
                        state = "\u06e6\u06e8\u06e1";
                        continue;
                    case 1735674:
                        try {
                            // 1 KiB chunk size, which bounds each read and each write.
                            bytes = new byte[1024];
                        } catch (Exception caught) {
                            error = caught;
                            break;
                        }
                        if (PathGuard.check() < 0) {
                            state = "\u06e2\u06e7";
                        }
                        continue;
                    default:
                        continue;
                }
                // Every caught step exception ends up here with its Throwable. The loop then goes
                // on with a key chosen from FlowGuard instead of ending.
                ResourceArrayLoader.load(14174, error, new Object[0]);
                state = FlowGuard.check() <= 0 ? "\u06e5\u06e8\u06e4" : "\u06e6\u06e8\u06e5";
            }
        } catch (Throwable thrown) {
            // Errors that escape the state loop, including ones from guard calls outside any inner
            // try, leave run unchecked as their original type.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown unchanged. The
        // RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
