/*
 * Stand-in for the host (the configuration manager SPI): only what the plug-in calls. Not the real API.
 * An argument that holds several references to host objects, joined by a separator.
 */
package com.botronsoft.cmj.spitools.dsl;

public class MultiValueArgumentDescriptor {

    private final String name;
    private ArgumentType type;
    private boolean byId;
    private String separator = ",";

    public MultiValueArgumentDescriptor(String name) {
        this.name = name;
    }

    public MultiValueArgumentDescriptor ofType(ArgumentType type) {
        this.type = type;
        return this;
    }

    /** The values are the objects' ids. */
    public MultiValueArgumentDescriptor byId() {
        this.byId = true;
        return this;
    }

    /** The values are the objects' names. */
    public MultiValueArgumentDescriptor byName() {
        this.byId = false;
        return this;
    }

    public MultiValueArgumentDescriptor withSeparator(String separator) {
        this.separator = separator;
        return this;
    }

    public String getName() {
        return name;
    }

    public ArgumentType getType() {
        return type;
    }

    public boolean isById() {
        return byId;
    }

    public String getSeparator() {
        return separator;
    }
}
