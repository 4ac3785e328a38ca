/*
 * Creates the vbClient, vbPin and vbBuddyList tables and two secondary indexes in the session's
 * current keyspace, running the statements one after another on the caller's session. Table names
 * are unqualified, so the session must already be bound to a keyspace. Every statement uses IF NOT
 * EXISTS, so rerunning it skips objects that already exist and leaves their columns unchanged.
 */
package com.elvalio.common.cassandra;

import com.datastax.oss.driver.api.core.CqlSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CassandraInitializeTables
{
	private static final Logger LOGGER = LoggerFactory.getLogger(CassandraInitializeTables.class);

	public static void createTables(CqlSession session) throws Exception
	{
		createUserTables(session);
	}

	/**
	 * Each index is created right after its table because CREATE INDEX needs the table to exist; a
	 * failing execute throws and stops the statements after it.
	 */
	private static void createUserTables(CqlSession session) throws Exception
	{
		// Rows are keyed by clAccountID alone, so each account ID has at most one row.
		StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append("vbClient").append("( ").append("clAccountID bigint, ").append("clCustomerID varchar, ").append("clCustomerType smallint, ").append("clParentAccountID bigint, ").append("clRatePlanID int, ").append("clBillingPassword varchar, ").append("clStatus smallint, ").append("clMaxCalls smallint, ").append("clTerRatePlan int, ").append("clIVRCurrencyAndLanguage int, ").append("clAuthenticationType smallint, ").append("clVideoStatus smallint, ").append("clIsDeleted smallint, ").append("clDisableChildIVR smallint, ").append("clTopUpRatePlan int, ").append("clLastModificationTime timestamp, ").append("clProxyMedia smallint, ").append("clANIAsCallBackCallerID smallint, ").append("clResPartitionID int, ").append("clResellerType smallint, ").append("clPackageID int, ").append("clMTRatePlanID int, ").append("clMinAndBalanceIVR int, ").append("clStatusUpdateTime timestamp, ").append("PRIMARY KEY(clAccountID))");
		String query = sb.toString();
		session.execute(query);

		// Lets rows be looked up by clCustomerID, which is not part of the primary key.
		sb = new StringBuilder("CREATE INDEX IF NOT EXISTS vbClient_clCustomerID_idx ON vbClient (clCustomerID);");
		query = sb.toString();
		session.execute(query);

		// Keyed by pinNO alone; the account link pinAccountID is an ordinary column.
		sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append("vbPin").append("( ").append("pinNO varchar, ").append("pinSerialNo bigint, ").append("pinBatchID bigint, ").append("pinActivationTime timestamp, ").append("pinFirstUseTime timestamp, ").append("pinExpirationTime timestamp, ").append("pinAccountID bigint, ").append("pinIsDeleted smallint, ").append("pinLastModificationTime timestamp, ").append("pinLastRegistrationTime timestamp, ").append("pinLastRegSwitchID int, ").append("onlineStatus varchar, ").append("note varchar, ").append("PRIMARY KEY(pinNO))");
		query = sb.toString();
		session.execute(query);

		// Lets pins be found by pinAccountID without knowing pinNO.
		sb = new StringBuilder("CREATE INDEX IF NOT EXISTS vbPin_pinAccountID_idx ON vbPin (pinAccountID);");
		query = sb.toString();
		session.execute(query);

		// Keyed by blUserName; blRowId is a plain column, and both buddy lists are set<varchar>,
		// so duplicate names collapse into one entry.
		sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append("vbBuddyList").append("( ").append("blRowId bigint, ").append("blUserName varchar, ").append("blPendingBuddyList set <varchar>, ").append("blBuddyList set <varchar>, ").append("PRIMARY KEY(blUserName))");
		query = sb.toString();
		session.execute(query);
	}
}
