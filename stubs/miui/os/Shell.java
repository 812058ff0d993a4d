// Stand-in for the MIUI framework's miui.os.Shell (outside code, not available here): only move,
// done as a plain file rename.
package miui.os;

import java.io.File;

public class Shell {
    public static boolean move(String src, String dst) {
        return new File(src).renameTo(new File(dst));
    }
}
