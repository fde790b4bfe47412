/*
 * Factory extension on the ConsentManager companion that builds a ConsentManagerImpl from the
 * given collaborators. Callers then depend only on the interface.
 */
package app.consent

import campaign.CampaignManager
import connection.ConnectionManager
import consentutils.ConsentManagerUtils
import execution.ExecManager
import logging.Logger
import network.NetworkContext
import storage.DataStorage

fun ConsentManager.Companion.createConsentManager(
    nc: NetworkContext,
    campaignManager: CampaignManager,
    consentManagerUtils: ConsentManagerUtils,
    dataStorage: DataStorage,
    logger: Logger,
    execManager: ExecManager,
    connectionManager: ConnectionManager
): ConsentManager {
    return ConsentManagerImpl(
        nc, campaignManager, consentManagerUtils, dataStorage, logger, execManager, connectionManager,
    )
}
