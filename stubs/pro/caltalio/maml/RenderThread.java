// Stand-in for the MAML scene renderer's render thread (outside code, not available here). It
// renders nothing: it waits while paused, idles between frames otherwise, and ends on setStop.
package pro.caltalio.maml;

public class RenderThread extends Thread {
    private static final long FRAME_MS = 16;
    private volatile boolean mStarted;
    private boolean mPaused;
    private boolean mStop;

    public boolean isStarted() {
        return mStarted;
    }

    @Override
    public void run() {
        mStarted = true;
        synchronized (this) {
            while (!mStop) {
                try {
                    wait(mPaused ? 0 : FRAME_MS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    public synchronized void setPaused(boolean paused) {
        mPaused = paused;
        notifyAll();
    }

    public synchronized void setStop() {
        mStop = true;
        notifyAll();
    }
}
