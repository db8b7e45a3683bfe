package com.lanvovel.core.services;

/**
 * querySync weighs a message size against a monthly data limit and answers with an
 * ActiveSyncQueryResult.
 */
public interface IActiveSyncProvider {

	public ActiveSyncQueryResult querySync(
			int type,
			int intMessageSize,
			int intLimitDataPerMonth);
	public int getSyncIndex();
	public int clearSyncLog();
	public int clearSyncLog(
			int intID,
			int intLimitDataPerMonth);
	public int clearSyncLogAfter(
			int intID);
	public int clearOrphans();

}
