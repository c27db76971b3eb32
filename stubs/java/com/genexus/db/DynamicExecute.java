// Stand-in for the GeneXus Java runtime (com.genexus:gxclassR is not served): only the members GXtestRunner calls.
package com.genexus.db;

import com.genexus.ModelContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DynamicExecute {

    //runs the GeneXus object namespace.name as GeneXus calls its generated procedures:
    //new name(remoteHandle, context).execute(params...)
    public static void dynamicExecute(ModelContext context, int remoteHandle, Class<?> caller, String namespace, String name, Object[] params) {
        String className = namespace == null || namespace.isEmpty() ? name : namespace + "." + name;
        try {
            Class<?> objectClass = Class.forName(className);
            Object object = objectClass.getConstructor(int.class, ModelContext.class).newInstance(remoteHandle, context);
            for (Method method : objectClass.getMethods()) {
                if (method.getName().equals("execute") && method.getParameterCount() == params.length) {
                    method.invoke(object, params);
                    return;
                }
            }
            throw new NoSuchMethodException(className + ".execute");
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause.getMessage(), cause);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(String.format("Could not run GeneXus object %s: %s", className, e), e);
        }
    }
}
