package com.lanvovel.core.services;

/**
 * querySync weighs the sync attempts logged for an entity against a limit and answers with an
 * ActiveSyncQueryResult.
 */
public interface IActiveSyncProvider {

	public ActiveSyncQueryResult querySync(
			int intID,
			int intEntityID,
			int intEntityType);
	public int getSyncIndex();
	public int clearSyncLog();
	public int clearSyncLog(
			int intEntityID,
			int intEntityType);
	public int clearSyncLogAfter(
			int intSyncIndex);
	public int clearOrphans();

}
