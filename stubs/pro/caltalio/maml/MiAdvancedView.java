// Stand-in for the MAML scene renderer's view (outside code, not available here): a plain View
// that draws nothing of its own and hands back the root it was built with.
package pro.caltalio.maml;

import android.content.Context;
import android.view.View;

public class MiAdvancedView extends View {
    private final ScreenElementRoot mRoot;

    public MiAdvancedView(Context context, ScreenElementRoot root, RenderThread renderThread) {
        super(context);
        mRoot = root;
    }

    public ScreenElementRoot getRoot() {
        return mRoot;
    }

    public void onPause() {
    }

    public void onResume() {
    }
}
