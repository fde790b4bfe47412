/*
 * Wraps one parsed ConfigContentGuide so ContentGuideManager can post it on its guideSubject event
 * bus.
 */
package flipboard.service

import flipboard.model.ConfigContentGuide

class ContentGuideHolder(val guide: ConfigContentGuide)
