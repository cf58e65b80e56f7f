/*
 * Stand-in for the app engine's description of the app (the engine is on no registry and is not
 * rebuilt): handed to the ApplicationDelegate calls; the module reads nothing from it.
 */
package com.uzmap.pkg.uzcore.uzmodule;

public class AppInfo {
}
