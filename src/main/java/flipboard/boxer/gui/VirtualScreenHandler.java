/*
 * Applies virtual-screen offsets on a background looper: postOffset queues a message carrying an
 * "offsetX" value, and clearPending drops everything still queued. Each handled message rebinds
 * the screen only when the offset differs from the current one, then pauses the thread for 10 ms.
 * Queued offsets are therefore applied one at a time with a short gap between them.
 */
package flipboard.boxer.gui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class VirtualScreenHandler extends Handler {
    final VirtualScreenStrategy strategy;

    public VirtualScreenHandler(VirtualScreenStrategy strategy, Looper looper) {
        super(looper);
        this.strategy = strategy;
    }

    public synchronized void clearPending() {
        removeCallbacksAndMessages(null);
    }

    public synchronized void postOffset(Bundle bundle) {
        Message message = new Message();
        message.what = 1;
        message.setData(bundle);
        sendMessage(message);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                // Only update the virtual screen when the requested offset differs from the current one.
                final int newSize = msg.getData().getInt("offsetX", 0);
                if (newSize != strategy.virtualScreenManager.getOffset().x) {
                    strategy.virtualScreenManager.bindVirtualScreen(newSize, 0);
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }
}
