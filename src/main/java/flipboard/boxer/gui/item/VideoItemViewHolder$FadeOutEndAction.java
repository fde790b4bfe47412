package flipboard.boxer.gui.item;

import android.view.View;

/**
 * End action for fadeOutView.
 */
final class VideoItemViewHolder$FadeOutEndAction implements Runnable {

   VideoItemViewHolder$FadeOutEndAction(View view) {
      this.view = view;
   }

   final View view;

   @Override
   public void run() {
      // Invisible, so the view keeps its layout space.
      this.view.setVisibility(View.INVISIBLE);
      // Reset alpha so a later plain visibility change shows the view fully opaque.
      this.view.setAlpha(1.0F);
   }
}
