/*
 * Enumerates the three answers IActiveSyncProvider.querySync gives for a sync attempt.
 */
package com.lanvovel.core.services;

public enum ActiveSyncQueryResult {
	PROCEED, NOTIFICATION_SENT, LIMIT_EXCEEDED;
}
