// Stand-in for the MAML scene renderer's resource manager (outside code, not available here): it
// keeps its loader until clear() lets it go.
package pro.caltalio.maml;

import pro.caltalio.maml.util.ZipResourceLoader;

public class ResourceManager {
    private ZipResourceLoader mLoader;

    public ResourceManager(ZipResourceLoader loader) {
        mLoader = loader;
    }

    public void clear() {
        mLoader = null;
    }
}
