# config helper: FlipboardManager members that name cycle classes (FlipboardApiService, CachedRemoteFile,
# ConfigServiceRegistry). Run from the trial copy root; inserts before the class's `companion object {`
# line (the user helper's patch inserts at the same anchor; either order works). Idempotent.
p = "src/main/java/flipboard/service/FlipboardManager.kt"
s = open(p, encoding="utf-8").read()
block = '''    // config members (config-apiclient.py)
    /**
     * The client of the main API (the server behind FlapBaseUrlSettings.baseUrl).
     */
    val apiClient: FlipboardApiService by lazy { FlipboardApiService() }

    val flapClient: FlipboardApiService
        get() = apiClient

    private val remoteFetchers = HashMap<String, CachedRemoteFile>()

    /**
     * The local copy of the server file [name] (config.json, services.json, ...), one per name; on
     * first use it checks the server for a newer copy.
     */
    fun getRemoteFetcher(name: String): CachedRemoteFile = synchronized(remoteFetchers) {
        remoteFetchers.getOrPut(name) { CachedRemoteFile(name).also { it.checkForUpdate() } }
    }

    /**
     * Asks the server for the commentary of the items with these social ids, on io; onResult hears
     * the reply. A failed request is logged and onResult is not called.
     */
    fun fetchCommentary(socialIds: List<String>, onResult: (flipboard.model.CommentaryResult<flipboard.model.FeedItem>) -> Unit) {
        apiClient.flapNetwork.commentary(socialIds, false)
            .subscribeOn(Schedulers.io())
            .subscribe({ onResult(it) }, { flipboard.util.Logger.MAIN.error(it) })
    }

    /** The service of the services configuration with this id, if it is enabled. */
    fun getConfigService(serviceId: String?): flipboard.model.ConfigService? =
        serviceId?.let { ConfigServiceRegistry.getServicesById()[it] }

    /** The service with this id, else the "flipboard" service, else a service known only by its id. */
    fun getConfigServiceOrDefault(serviceId: String?): flipboard.model.ConfigService =
        getConfigService(serviceId) ?: getConfigService("flipboard")
            ?: flipboard.model.ConfigService().apply { id = serviceId }

    fun hasConfigService(serviceId: String?): Boolean = getConfigService(serviceId) != null

    /** The icon URL of the service with this id. */
    fun getServiceIcon(serviceId: String?): String? = getConfigService(serviceId)?.icon

'''
anchor = "    companion object {\n"
if "// config members (config-apiclient.py)" not in s:
    assert s.count(anchor) == 1, "anchor not found once in " + p
    i = s.index(anchor)
    s = s[:i] + block + s[i:]
    open(p, "w", encoding="utf-8").write(s)
