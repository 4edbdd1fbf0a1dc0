/*
 * Keeps the plugin configuration as a Base64 string constant, so the XML needs no resource file
 * and is decoded only when it is read.
 */
package com.seldania.sdk.res;

/**
 * The SDK's embedded XML resources, Base64-encoded.
 */
public final class Xml {

    /**
     * The plugin configuration that PluginManager.loadPlugins reads: a plugins element holding a
     * plugin element (name: the service, value: the class) for the Http service (HttpPlugin) and
     * the Cookie service (CookiePlugin).
     */
    public static final String plugins = "PD94bWwgdmVyc2lvbj0iMS4wIiBlbmNvZGluZz0idXRmLTgiPz4KPHBsdWdpbnM+CiAgICA8cGx1Z2luIG5hbWU9Ikh0dHAiIHZhbHVlPSJjb20uc2VsZGFuaWEuc2RrLnBob25lZ2FwLkh0dHBQbHVnaW4iLz4KICAgIDxwbHVnaW4gbmFtZT0iQ29va2llIiB2YWx1ZT0iY29tLnNlbGRhbmlhLnNkay5waG9uZWdhcC5Db29raWVQbHVnaW4iLz4KPC9wbHVnaW5zPgo=";

    /**
     * The private constructor keeps the class a holder of constants and nothing else.
     */
    private Xml() {
        /* not instantiable */
    }
}
