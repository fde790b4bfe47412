/*
 * Keeps a registry of enabled services parsed from the remote "services.json" file, indexed both
 * by service id and by each content-domain URL. On first access the cached copy is parsed at once,
 * and every later ready signal from the fetcher re-parses it. Each parse builds fresh maps and
 * swaps them in, so the getters return the latest complete result, or empty maps before any parse
 * succeeds.
 */
package flipboard.service

import flipboard.model.ConfigService
import flipboard.model.ConfigServices
import app.json.JsonHelper
import util.VersionUtils

object ConfigServiceRegistry {
    private var servicesByContentDomain: Map<String, ConfigService>? = null
    private var servicesById: Map<String, ConfigService>? = null

    private val ignoredServiceIds = listOf("apple", "facebook", "googleplus")

    init {
        FlipboardManager.instance.getRemoteFetcher("services.json").apply {
            parseServices(this)
            // Each ready emission from the fetcher rebuilds both maps from the refreshed file.
            observeReady().doOnNext { parseServices(it) }.subscribe()
        }
    }

    @JvmStatic
    fun getServicesById(): Map<String, ConfigService> = servicesById ?: emptyMap()

    @JvmStatic
    fun getServicesByContentDomain(): Map<String, ConfigService> = servicesByContentDomain ?: emptyMap()

    private fun parseServices(file: CachedRemoteFile) {
        // A missing file or failed JSON parse returns early and leaves the previous maps in place.
        val data = file.readBytes() ?: return
        val services = JsonHelper.fromJson(data, ConfigServices::class.java) ?: return

        val enabledServicesById = mutableMapOf<String, ConfigService>()
        val enabledServicesByContentDomain = mutableMapOf<String, ConfigService>()

        for (service in services.services) {
            if (!isServiceEnabled(service)) {
                continue
            }
            enabledServicesById[service.id] = service
            service.contentDomainURLs?.forEach {
                // When several services list the same domain, or share an id, the later entry in
                // the file wins.
                enabledServicesByContentDomain[it] = service
            }
        }

        // Both maps are assigned only after the loop finishes, so a reader never sees a half-built
        // map.
        servicesByContentDomain = enabledServicesByContentDomain
        servicesById = enabledServicesById
    }

    @JvmStatic
    fun isServiceEnabled(configService: ConfigService): Boolean {
        val minimumAndroidVersion = configService.minAndroidVersion
        return when {
            ignoredServiceIds.contains(configService.id) -> false
            // Ids in the ignore list are always rejected; otherwise a stated minimum version
            // decides through VersionUtils, and a missing one means enabled.
            minimumAndroidVersion != null -> VersionUtils.isAtLeast("4.3.24", minimumAndroidVersion)
            else -> true
        }
    }

}
