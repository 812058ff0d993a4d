// Stand-in for the MAML scene renderer's scene root (outside code, not available here). It loads
// and runs no scene; it only hands back its context.
package pro.caltalio.maml;

public class ScreenElementRoot {
    private final ScreenContext mContext;

    public ScreenElementRoot(ScreenContext context) {
        mContext = context;
    }

    public ScreenContext getContext() {
        return mContext;
    }

    public void setKeepResource(boolean keep) {
    }

    public void load() {
    }

    public void init() {
    }

    public void finish() {
    }
}
