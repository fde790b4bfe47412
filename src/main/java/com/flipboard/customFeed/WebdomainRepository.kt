package com.flipboard.customFeed

import flipboard.service.ConfigSettingsLoader

/**
 * Keeps a visit count for each web domain in the history database and reads domains back for
 * search suggestions and recommendations.
 */
class WebdomainRepository {
  private val webDomainHistoryDatabase = WebDomainHistoryDatabase.instance

  suspend fun addDomain(domainSource: String) {
    val webDomainDao = webDomainHistoryDatabase.webDomainDao()
    // When a row exists, the domain is inserted again with its count plus one, and a null count
    // counts as zero; otherwise it is inserted with a count of 1.
    webDomainDao.findBySourceDomain(domainSource)
      .firstOrNull()
      ?.let {
        webDomainDao.insert(WebDomainHistory(domainSource, (it.count ?: 0L) + 1))
      } ?: webDomainDao
      .insert(WebDomainHistory(domainSource, 1))
  }

  suspend fun getClosestDomains(query: String, limit: Int): List<String> {
    // Only the 150 rows that getRecent returns are searched by substring. Domains on the
    // configured mute-immune list are skipped, and the first limit matches are kept.
    return webDomainHistoryDatabase.webDomainDao().getRecent(150)
      .filter {
        it.sourceDomain.contains(query) && !ConfigSettingsLoader.getConfig()
          .muteImmuneDomainList.contains(it.sourceDomain)
      }
      .take(limit)
      .map { it.sourceDomain }
  }

  suspend fun getDomainRecommendations(limit: Int): List<String> {
    return webDomainHistoryDatabase.webDomainDao().getRecent(limit)
      .map { it.sourceDomain }
  }
}
