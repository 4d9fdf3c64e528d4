package com.fenmefen.filenx;

import java.util.Date;

/**
 * Preset functions for use within the interpreter.
 */
public class Functions {

    public static Date asTime(Integer value) {
        if (null == value) return new Date(0);
        return new Date(value*1000L);
    }

}
