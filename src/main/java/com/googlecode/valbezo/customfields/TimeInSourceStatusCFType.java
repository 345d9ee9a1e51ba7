/*
 * Re-exposes the time-in-source-status custom field type under this package with an identical
 * simple name, which is why the superclass is written fully qualified. It adds nothing beyond
 * construction.
 */
package com.googlecode.valbezo.customfields;

import ch.lorlenix.jira.jsu.transitionssummary.TransitionsManager;

import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import javax.inject.Inject;

@Scanned
public class TimeInSourceStatusCFType extends ch.lorlenix.jira.jsu.customfield.timeinsourcestatus.TimeInSourceStatusCFType {
    @Inject
    public TimeInSourceStatusCFType(@ComponentImport CustomFieldValuePersister customFieldValuePersister, @ComponentImport GenericConfigManager genericConfigManager,
        TransitionsManager transitionsManager){
        super(customFieldValuePersister, genericConfigManager, transitionsManager);
    }
}
