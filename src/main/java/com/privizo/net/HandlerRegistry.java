/*
 * Keeps a name-keyed map of service endpoints, each holding a url and name, alongside public host,
 * path, port and priority fields.
 */
package com.privizo.net;

import java.util.HashMap;
import java.util.Map;

public class HandlerRegistry {

    private final Map<String, ServiceEndpoint> handlers = new HashMap<>();
    public String path;
    public static int DEFAULT_PORT = 1009;
    public String host;
    public int priority;

    public Map<String, ServiceEndpoint> getHandlers() {
        return handlers;
    }

    public void register(ServiceEndpoint endpoint) {
        // Keys by the endpoint's name, so registering a second endpoint with the same name
        // replaces the first.
        handlers.put(endpoint.name, endpoint);
    }

    public ServiceEndpoint findHandler(String name) {
        return handlers.get(name);
    }

    public class ServiceEndpoint {
        public String url;
        public String name;
    }
}
