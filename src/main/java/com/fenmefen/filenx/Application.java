/*
 * Holds one process-wide IApp in a static field and forwards each evaluate and invoke call to it.
 * setInstance refuses a second instance until clearInstance resets the field. The forwarding
 * methods throw NullPointerException while no instance is set.
 */
package com.fenmefen.filenx;

import java.util.Map;

/**
 * An "app" is the controller/facade for triggering functions
 * from within the interpreter.  It has one instance for
 * the runtime.
 */
public class Application {

    private static IApp app = null;

    public static void setInstance(IApp instance) {
        if (null != app)
            throw new IllegalStateException("An instance has already been set.");
        app = instance;
    }

    public static IApp getInstance() {
        return app;
    }

    public static void clearInstance() {
        app = null;
    }

    public static Object evaluate(String script) {
        return app.evaluate(script);
    }

    /**
     * The raw Map passes unchecked into IApp's Map<String,String> parameter.
     */
    public static Object invoke1(String script, Map scope) {
        return app.invoke1(script, scope);
    }

    public static Object invoke2(String scriptName, Map request, Map sheets) {
        return app.invoke2(scriptName, request, sheets);
    }

    public static Object invoke3(String scriptName, Map request, Map sheets, Map config) {
        return app.invoke3(scriptName, request, sheets, config);
    }

}
