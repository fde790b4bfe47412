/*
 * Six lifecycle stages, declared so their ordinals run from creation to destruction.
 */
package app.view;

public enum LifecycleEvent {
    CREATE, START, RESUME, PAUSE, STOP, DESTROY
}
