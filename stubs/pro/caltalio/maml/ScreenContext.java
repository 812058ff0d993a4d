// Stand-in for the MAML scene renderer's screen context (outside code, not available here): it
// keeps the Android context and resource manager and holds the scene variables.
package pro.caltalio.maml;

import android.content.Context;

import pro.caltalio.maml.data.Variables;

public class ScreenContext {
    public final Variables mVariables = new Variables();
    private final Context mContext;
    private final ResourceManager mResourceManager;

    public ScreenContext(Context context, ResourceManager resourceManager) {
        mContext = context;
        mResourceManager = resourceManager;
    }
}
