/*
 * Moves one section between list indexes as a state change, then renumbers positions; an index at
 * or past the list's end cancels the move.
 */
package flipboard.service;

class MoveSectionMutation implements SocialService.StateMutation {
    final MoveSectionTask task;

    MoveSectionMutation(MoveSectionTask task) {
        this.task = task;
    }

    @Override
    public boolean run() {
        if (this.task.fromIndex >= this.task.socialService.sections.size() || this.task.toIndex >= this.task.socialService.sections.size()) {
            return false;
        }
        // Example: [cover, A, B, C] moved from 1 to 3 gives [cover, B, C, A].
        this.task.socialService.sections.add(this.task.toIndex, this.task.socialService.sections.remove(this.task.fromIndex));
        this.task.socialService.updateSectionPositions(this.task.socialService.sections, true);
        return true;
    }
}
