package flipboard.boxer.gui.item;

/** Told when an ad row starts to be seen and when it leaves the screen. */
public interface AdView$OnImpressionListener {
    void onImpressionStart();

    void onImpressionEnd();
}
