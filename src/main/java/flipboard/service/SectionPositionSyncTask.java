/*
 * Runnable that updateSectionPositions schedules one second later; it opens the sections table and
 * lets SectionPositionSyncWrite store the positions of the moved sections.
 */
package flipboard.service;

import java.util.List;

class SectionPositionSyncTask implements Runnable {
    final SocialService socialService;
    final List sections;

    SectionPositionSyncTask(SocialService socialService, List sections) {
        this.socialService = socialService;
        this.sections = sections;
    }

    @Override
    public void run() {
        this.socialService.database.queryTableInternal("sections", true, new SectionPositionSyncWrite(this));
    }
}
