/*
 * Interface with no methods, usable only as a type marker.
 */
package flipboard.boxer.gui.section;

public interface OffsetableView {
}
