// Stand-in for the MAML scene renderer's helper class (outside code, not available here): only
// the number-variable setter.
package pro.caltalio.maml.util;

import pro.caltalio.maml.data.Variables;

public class Utils {
    public static void putVariableNumber(String name, Variables vars, Double value) {
        vars.mNumbers.put(name, value);
    }
}
