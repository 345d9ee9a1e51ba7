/*
 * Stand-in for the host (the configuration manager SPI): only what the plug-in calls. Not the real API.
 * The described arguments of one workflow rule class, by argument name.
 */
package com.botronsoft.cmj.spitools.dsl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ArgumentContainerDescriptor {

    private final Map<String, Object> arguments = new ConcurrentHashMap<>();

    public SingleValueArgumentDescriptor hasSingleValueArgument(String name) {
        SingleValueArgumentDescriptor argument = new SingleValueArgumentDescriptor(this, name);
        arguments.put(name, argument);
        return argument;
    }

    public MultiValueArgumentDescriptor hasMultiValueArgument(String name) {
        MultiValueArgumentDescriptor argument = new MultiValueArgumentDescriptor(name);
        arguments.put(name, argument);
        return argument;
    }

    /** The SingleValueArgumentDescriptor or MultiValueArgumentDescriptor of that name, or null. */
    public Object getArgument(String name) {
        return arguments.get(name);
    }
}
