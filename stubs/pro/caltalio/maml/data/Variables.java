// Stand-in for the MAML scene renderer's variable store (outside code, not available here): a
// holder of named numbers, written by Utils.putVariableNumber.
package pro.caltalio.maml.data;

import java.util.HashMap;

public class Variables {
    public final HashMap<String, Double> mNumbers = new HashMap<String, Double>();
}
