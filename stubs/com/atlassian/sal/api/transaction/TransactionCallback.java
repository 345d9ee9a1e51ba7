/*
 * Stand-in for the host (SAL): only what the plug-in calls. Not the real API.
 */
package com.atlassian.sal.api.transaction;

public interface TransactionCallback<T> {

    T doInTransaction();
}
