/*
 * Tags an ad slot; only NATIVE slots are drawn, other types collapse.
 */
package flipboard.boxer.gui;

public enum FeedAdapter$AdItem$AdType {
    NATIVE,
    FACEBOOK,
    NOAD
}
