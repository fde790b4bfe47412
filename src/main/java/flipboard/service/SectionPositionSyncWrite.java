/*
 * Writes each moved section's position into the pos column of its sections row, matched by local
 * id, and logs every row that the update reports as written.
 */
package flipboard.service;

import android.content.ContentValues;

import java.util.List;

class SectionPositionSyncWrite extends DatabaseHandler {
    final SectionPositionSyncTask task;

    SectionPositionSyncWrite(SectionPositionSyncTask task) {
        this.task = task;
    }

    @Override
    protected void execute() {
        // One selection array serves all rows; only its single id slot changes for each section.
        String[] selectionKeys = new String[1];
        for (Section section : (List<Section>) this.task.sections) {
            selectionKeys[0] = String.valueOf(section.getId());
            ContentValues cv = new ContentValues();
            cv.put("pos", Integer.valueOf(section.getPosition()));
            if (update(cv, "id = ?", selectionKeys)) {
                SocialService.logger.info("set db section pos: %s: %d ", section.getTitle(), Integer.valueOf(section.getPosition()));
            }
        }
    }
}
