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
      // 4 is View.INVISIBLE, so the view keeps its layout space.
      this.view.setVisibility(4);
      // Reset alpha so a later plain visibility change shows the view fully opaque.
      this.view.setAlpha(1.0F);
   }
}
