/*
 * Calls a public method with no parameters on an object by its name, using reflection, and reports
 * whether the call ran to the end.
 */
package app.image;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MethodInvoker {
    /**
     * Returns false for a null instance, for a name with no public no-arg method (inherited ones
     * count), and when the call throws a checked reflection exception, including one thrown inside
     * the method itself.
     */
    public static boolean invokeNoArg(Object instance, String methodName) {
        if (null == instance) return false;

        Class<?> cls = instance.getClass();
        Method m = null;
        try {
            m = cls.getMethod(methodName);
        } catch (NoSuchMethodException e) {
            return false;
        }

        try {
            m.invoke(instance);
            return true;
        } catch (IllegalAccessException | InvocationTargetException e) {
        }
        
        return false;
    }
}
