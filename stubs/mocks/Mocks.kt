// Stand-in for the ad identity (ATS) SDK's test-mode services (the SDK is not served by any registry): in test
// mode the SDK skips the consent check and keeps its database in memory; these services work as the ordinary ones.
package mocks

import android.content.Context
import ats.helper.AtsSdkHolder
import bloomfilter.BloomFilterDatabase
import bloomfilter.BloomFilterService
import bloomfilter.BloomFilterSyncer
import com.selmemex.ats.database.AtsDatabase
import deals.DealRepository
import envelopes.EnvelopeNetworkSource
import geo.GeoService
import network.ApiClient
import preferences.PreferenceStore
import selmemex.storage.ConfigurationStorage
import utils.ConsentCache

internal class ConfigServiceMock(apiClient: ApiClient, storage: ConfigurationStorage?, preferenceStore: PreferenceStore?) :
    AtsSdkHolder(apiClient, storage, preferenceStore)

internal class LocalStorageMock(context: Context) : ConfigurationStorage(context)

internal class GeoServiceMock(apiClient: ApiClient) : GeoService(apiClient)

internal class IdentifierServiceMock(apiClient: ApiClient, configRepository: AtsSdkHolder?, consentCache: ConsentCache?) :
    EnvelopeNetworkSource(apiClient, configRepository, consentCache)

internal class DealServiceImpl(syncer: BloomFilterSyncer, database: BloomFilterDatabase, storage: ConfigurationStorage?) :
    BloomFilterService(syncer, database, storage)

internal class DealRepositoryImpl(database: AtsDatabase?) : DealRepository(database)
