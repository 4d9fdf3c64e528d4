/*
 * Empty class that declares no fields, constructors or methods of its own.
 */
package com.fenmefen.filenx;

public class RouteDecision {
}
