/*
 * Operations that Application forwards to: evaluate runs script text, and invoke1 to invoke3 run a
 * script with one to three string maps.
 */
package com.fenmefen.filenx;

import java.util.Map;

public interface IApp {

    Object evaluate(String script);

    Object invoke1(String script, Map<String,String> scope);

    Object invoke2(String scriptName, Map<String,String> request, Map<String,String> sheets);

    Object invoke3(String scriptName, Map<String,String> request, Map<String,String> sheets, Map<String,String> config);

}
