/*
 * Stand-in for the host (the configuration manager SPI): only what the plug-in calls. Not the real API.
 * An argument that holds one reference to a host object.
 */
package com.botronsoft.cmj.spitools.dsl;

public class SingleValueArgumentDescriptor {

    private final ArgumentContainerDescriptor container;
    private final String name;
    private ArgumentType type;
    private boolean byId;

    public SingleValueArgumentDescriptor(ArgumentContainerDescriptor container, String name) {
        this.container = container;
        this.name = name;
    }

    public SingleValueArgumentDescriptor ofType(ArgumentType type) {
        this.type = type;
        return this;
    }

    /** The value is the object's id. */
    public SingleValueArgumentDescriptor byId() {
        this.byId = true;
        return this;
    }

    /** The value is the object's name. */
    public SingleValueArgumentDescriptor byName() {
        this.byId = false;
        return this;
    }

    /** Back to the container, to describe the next argument. */
    public ArgumentContainerDescriptor and() {
        return container;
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
}
