/*
 * Holds shared string constants: a resource bundle name, several key names, and the file names of
 * two properties files.
 */
package com.syrotor.common;

public class Constants {
    public static final String BUNDLE_KEY = "ApplicationResources";
    public static final String CONFIG = "appConfig";
    public static final String CSS_THEME = "csstheme";
    public static final String CONTEXT_PATH = "contextpath";    
    public static final String CONFIG_PROPERTIES_FILE = "dbms.properties";
    public static final String DOPA_PROPERTIES_FILE = "host.properties";
    
}
