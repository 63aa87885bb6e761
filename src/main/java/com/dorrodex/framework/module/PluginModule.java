/*
 * Common call interface for pages and plugins, whose methods are invoked by name with untyped
 * arguments.
 */
package com.dorrodex.framework.module;

public interface PluginModule {
    public abstract Object invoke(String method, Object ... args);
}
