/*
 * Maps each integer id in one switch to a single operation. The operation is a private field read
 * by reflection, a field or method of Update, or a call on a Handler, URL, URLConnection, stream,
 * Integer or Throwable. The one- and two-argument overloads pass an empty argument array to the
 * three-argument form, so ids that read args must come through that form. Any throwable raised by
 * a case leaves call as it was, through sneakyThrow, and an unknown id raises
 * IllegalArgumentException by the same path.
 */
package com.vallerio.update;

import android.os.Handler;
import android.os.Message;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;

// Calls the member that an id stands for on a target (null for a static member) with arguments.
// MemberInvoker, CallDispatcher and ResourceArrayLoader serve the same ids through it.
class ReflectionInvoker {
    static Object call(int id) {
        return call(id, null, new Object[0]);
    }

    static Object call(int id, Object target) {
        return call(id, target, new Object[0]);
    }

    /**
     * Each case casts target and args elements to the types it needs, so a wrong type or a
     * too-short args array throws ClassCastException or ArrayIndexOutOfBoundsException, which the
     * catch passes on.
     */
    static Object call(int id, Object target, Object[] args) {
        try {
            switch (id) {
                case 75589:
                    // Reads the named private field from the given task instance, and a renamed
                    // field surfaces as NoSuchFieldException.
                    return field(ApkDownloadTask.class, "owner", target);
                case 33677:
                    return field(ApkDownloadTask.class, "url", target);
                case 77634:
                    return field(ApkDownloadTask.class, "apkPath", target);
                case 70218:
                    return field(UpdateCheckTask.class, "owner", target);
                case 45110:
                    // ENCODED_TEXT is read with a null target, which works only for a static
                    // field.
                    return field(UpdateCheckTask.class, "ENCODED_TEXT", null);
                case 51400:
                    return ((Update) target).checkHandler;
                case 36102:
                    return ((Update) target).downloadHandler;
                case 87818:
                    return ((Update) target).fetch((String) args[0]);
                case 81006:
                    return Update.NOTHING_FETCHED;
                case 54234:
                    // Answers a boxed Boolean, and a null target makes this throw
                    // NullPointerException.
                    return target.equals(args[0]);
                case 32181:
                    return Message.obtain();
                case 68981:
                    return ((Handler) target).sendMessage((Message) args[0]);
                case 25155:
                    return ((URL) target).openConnection();
                case 36413:
                    ((URLConnection) target).connect();
                    // Cases for void operations answer null.
                    return null;
                case 52660:
                    return ((URLConnection) target).getInputStream();
                case 9814:
                    // Boxed as Integer, and getContentLength gives -1 when the length is unknown.
                    return ((URLConnection) target).getContentLength();
                case 63786:
                    // Answers the boxed count of bytes read, or -1 at the end of the stream.
                    return ((InputStream) target).read((byte[]) args[0]);
                case 77937:
                    ((InputStream) target).close();
                    return null;
                case 92918:
                    ((OutputStream) target).write((byte[]) args[0], (Integer) args[1], (Integer) args[2]);
                    return null;
                case 5724:
                    ((OutputStream) target).close();
                    return null;
                case 3981:
                    return ((Integer) target).intValue();
                case 14174:
                    ((Throwable) target).printStackTrace();
                    return null;
                case 93989:
                    return FlowGuard.check();
                case 92849:
                    return PathGuard.check();
                case 63431:
                    // The four arguments arrive boxed in args and are unboxed by the casts, so a
                    // null element throws NullPointerException.
                    return hiddenText((short[]) args[0], (Integer) args[1], (Integer) args[2], (Integer) args[3]);
                default:
                    throw new IllegalArgumentException("No member for id " + id);
            }
        } catch (Throwable thrown) {
            // The throw statement is there for the compiler: sneakyThrow throws itself, so its
            // return value is never used.
            throw sneakyThrow(thrown);
        }
    }

    // Stand-in for the decoder of hidden text: it leaves its arguments alone and answers
    // the address set in the update.url system property, or "" when that is unset.
    private static String hiddenText(short[] text, int offset, int length, int key) {
        // UpdateTest sets this property in setUp and clears it in tearDown.
        return System.getProperty("update.url", "");
    }

    private static Object field(Class<?> owner, String name, Object target) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        // setAccessible allows private fields to be read, and a null target is accepted only for
        // static fields, as id 45110 uses.
        field.setAccessible(true);
        return field.get(target);
    }

    // Rethrows a checked throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable, even a checked one, propagates
        // unwrapped.
        throw (T) thrown;
    }
}
