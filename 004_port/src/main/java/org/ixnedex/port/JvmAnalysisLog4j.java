/*
 * Attaches a log4j appender to the root logger through reflection, so the caller's error callbacks
 * receive log events without linking against log4j. bind resolves the log4j classes through the
 * given class loader, caches the root logger and its appender methods, and builds a proxy
 * appender. The proxy's doAppend passes an event's throwable to the errors consumer, or runs
 * messageOnlyError for an ERROR-or-higher event that has none. detach does nothing until bind has
 * created the proxy. Any failure while binding or attaching sets failed, and from then on
 * ensureAttached always returns false.
 */
package org.ixnedex.port;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.function.Consumer;

final class JvmAnalysisLog4j {
    /**
     * The proxy returns this name from getName and toString, and ensureAttached looks up the root
     * logger's appender under this name.
     */
    private static final String NAME = "SSMobileAnalysisJvm";
    private final ClassLoader loader;
    private final Consumer<Throwable> errors;
    private final Runnable messageOnlyError;
    /**
     * bind sets these; appender stays null until bind has run to the end, and ensureAttached and
     * detach test that.
     */
    private Object root, appender;
    private Method getAppender, addAppender, removeAppender;
    /**
     * Once set, it is never cleared, so binding and attaching are never tried again.
     */
    private boolean failed;

    JvmAnalysisLog4j(ClassLoader loader, Consumer<Throwable> errors, Runnable messageOnlyError) {
        this.loader = loader;
        this.errors = errors;
        this.messageOnlyError = messageOnlyError;
    }

    /**
     * Returns true only if the root logger holds this proxy under NAME after the call; repeated
     * calls add the proxy at most once while it stays attached.
     */
    boolean ensureAttached() {
        if (failed) return false;
        try {
            if (appender == null) bind();
            Object existing = getAppender.invoke(root, NAME);
            // A different appender already registered under the same name is left in place, and
            // the result is false.
            if (existing != null && existing != appender) return false;
            if (existing == null) addAppender.invoke(root, appender);
            // Reads the registration again, so the result reflects what the logger holds after
            // addAppender.
            return getAppender.invoke(root, NAME) == appender;
        } catch (Throwable ex) {
            failed = true;
            detach();
            return false;
        }
    }

    void detach() {
        if (appender == null) return;
        try {
            removeAppender.invoke(root, appender);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Classes are loaded without initializing them; a missing class or method throws to
     * ensureAttached, which marks the object failed.
     */
    private void bind() throws ReflectiveOperationException {
        Class<?> loggerClass = Class.forName("org.apache.log4j.Logger", false, loader);
        Class<?> appenderClass = Class.forName("org.apache.log4j.Appender", false, loader);
        Class<?> eventClass = Class.forName("org.apache.log4j.spi.LoggingEvent", false, loader);
        Class<?> throwableClass = Class.forName("org.apache.log4j.spi.ThrowableInformation", false, loader);
        Class<?> priorityClass = Class.forName("org.apache.log4j.Priority", false, loader);
        Method getThrowableInformation = eventClass.getMethod("getThrowableInformation");
        Method getThrowable = throwableClass.getMethod("getThrowable");
        Method getLevel = eventClass.getMethod("getLevel");
        Method toInt = priorityClass.getMethod("toInt");
        root = loggerClass.getMethod("getRootLogger").invoke(null);
        getAppender = loggerClass.getMethod("getAppender", String.class);
        addAppender = loggerClass.getMethod("addAppender", appenderClass);
        removeAppender = loggerClass.getMethod("removeAppender", appenderClass);
        // Object methods are answered here with identity semantics, so logger lookups and
        // removeAppender match only this proxy. Methods with primitive results need explicit
        // answers, because returning null for them makes the proxy call throw; other appender
        // methods return null.
        appender = Proxy.newProxyInstance(loader, new Class<?>[]{appenderClass}, (proxy, method, args) -> {
            String name = method.getName();
            if (name.equals("getName")) return NAME;
            if (name.equals("equals")) return proxy == args[0];
            if (name.equals("hashCode")) return System.identityHashCode(proxy);
            if (name.equals("toString")) return NAME;
            if (name.equals("requiresLayout")) return false;
            // Reflection errors while reading the event are swallowed, so a logging call never
            // fails because of this proxy.
            if (name.equals("doAppend") && args != null && args.length == 1 && eventClass.isInstance(args[0])) {
                try {
                    Object info = getThrowableInformation.invoke(args[0]);
                    Object throwable = info == null ? null : getThrowable.invoke(info);
                    if (throwable instanceof Throwable) {
                        errors.accept((Throwable) throwable);
                    } else {
                        int level = ((Number) toInt.invoke(getLevel.invoke(args[0]))).intValue();
                        // 40000 is log4j's ERROR level
                        if (level >= 40000) messageOnlyError.run();
                    }
                } catch (Throwable ignored) {
                }
            }
            return null;
        });
    }
}
