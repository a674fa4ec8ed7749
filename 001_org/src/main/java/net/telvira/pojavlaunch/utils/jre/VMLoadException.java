package net.telvira.pojavlaunch.utils.jre;

/** Thrown by JavaRunner.nativeLoadJVM when the JVM cannot be loaded. */
public class VMLoadException extends Exception {
    public VMLoadException(String message) {
        super(message);
    }
}
