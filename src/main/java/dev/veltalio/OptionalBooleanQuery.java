package dev.veltalio;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.function.Consumer;

/**
 * A static no-argument boolean method of an optional mod, looked up once. An absent class is not
 * available and answers false; a lookup or call that fails is reported once and answers false
 * from then on.
 */
public final class OptionalBooleanQuery {
    /**
     * Volatile, so a query switched off on one thread reads as off on the others.
     */
    private volatile Method method;
    private final Consumer<Throwable> onError;

    private OptionalBooleanQuery(Method method, Consumer<Throwable> onError) {
        this.method = method;
        this.onError = onError;
    }

    public static OptionalBooleanQuery find(ClassLoader loader, String className, String methodName, boolean initialize,
            Consumer<Throwable> onError) {
        Method method = null;
        try {
            // getMethod finds public methods only; with initialize false the class loads without
            // running its static initializer.
            method = Class.forName(className, initialize, loader).getMethod(methodName);
        } catch (ClassNotFoundException e) {
            // The mod is not installed: nothing to report.
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            onError.accept(e);
        }
        return new OptionalBooleanQuery(method, onError);
    }

    public boolean available() { return method != null; }

    public boolean get() {
        Method m = method;
        if (m == null) return false;
        try {
            // A null or non-Boolean result, or an instance method invoked on null, ends in a
            // RuntimeException and turns the query off.
            return (Boolean) m.invoke(null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Only the first failing call reports; the query is then off until restart.
            if (method == null) return false;
            method = null;
            // The mod's own exception is reported rather than its InvocationTargetException
            // wrapper.
            onError.accept(e instanceof InvocationTargetException t && t.getCause() != null ? t.getCause() : e);
            return false;
        }
    }
}
