/*
 * Immutable value object that bundles a scope type with the scope targets and link ends for both
 * the source and the destination side. Values are set once in the constructor without checks, so
 * any field can hold null. toString prints every field.
 */
package ch.lorlenix.jira.jsu.util.scope;

import ch.lorlenix.jira.jsu.service.LinkEnd;

/**
 * Describes the scope an action shall be applied on.<br/>
 * This is a more technical class to be used within the code and not configured by users.<br/>
 * For this purpose refer to {@link ScopeType}.
 */
public class Scope {

    private final ScopeType scopeType;
    private final ScopeTarget sourceScopeTarget;
    private final ScopeTarget destinationScopeTarget;
    private final LinkEnd sourceLinkEnd;
    private final LinkEnd destinationLinkEnd;

    public Scope(ScopeType scopeType, ScopeTarget sourceScopeTarget, ScopeTarget destinationScopeTarget, LinkEnd sourceLinkEnd, LinkEnd destinationLinkEnd) {
        this.scopeType = scopeType;
        this.sourceScopeTarget = sourceScopeTarget;
        this.destinationScopeTarget = destinationScopeTarget;
        this.sourceLinkEnd = sourceLinkEnd;
        this.destinationLinkEnd = destinationLinkEnd;
    }

    public ScopeType getScopeType() {
        return scopeType;
    }

    public ScopeTarget getSourceScopeTarget() {
        return sourceScopeTarget;
    }

    public ScopeTarget getDestinationScopeTarget() {
        return destinationScopeTarget;
    }

    public LinkEnd getSourceLinkEnd() {
        return sourceLinkEnd;
    }

    public LinkEnd getDestinationLinkEnd() {
        return destinationLinkEnd;
    }

    @Override
    public String toString() {
        // Output has the form "Scope {scopeType=..., sourceScopeTarget=..., ...}", and null fields
        // print as "null".
        final StringBuilder sb = new StringBuilder("Scope {");
        sb.append("scopeType=").append(scopeType);
        sb.append(", sourceScopeTarget=").append(sourceScopeTarget);
        sb.append(", destinationScopeTarget=").append(destinationScopeTarget);
        sb.append(", sourceLinkEnd=").append(sourceLinkEnd);
        sb.append(", destinationLinkEnd=").append(destinationLinkEnd);
        sb.append('}');
        return sb.toString();
    }
}
