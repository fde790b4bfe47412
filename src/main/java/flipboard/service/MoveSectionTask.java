/*
 * Runnable that moveSection queues; when run it applies the move as a MoveSectionMutation through
 * applyChange, so the new order is also queued for upload.
 */
package flipboard.service;

class MoveSectionTask implements Runnable {
    final SocialService socialService;
    final int fromIndex;
    final int toIndex;

    MoveSectionTask(SocialService socialService, int fromIndex, int toIndex) {
        this.socialService = socialService;
        this.fromIndex = fromIndex;
        this.toIndex = toIndex;
    }

    @Override
    public void run() {
        this.socialService.applyChange(new MoveSectionMutation(this));
    }
}
