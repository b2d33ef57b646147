/*
 * Calls a possibly non-public method by name through reflection, searching the given class and
 * then its superclasses. The overload without a class starts the search from the object's runtime
 * class.
 */
package com.ralrero.consent.reflect;

import android.util.Pair;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class MethodInvoker {
    @SafeVarargs
    public static Object invoke(Object object,
                                String methodName,
                                Pair<Class, Object>... params) {
        return invoke(object, object.getClass(), methodName, params);
    }

    @SafeVarargs
    public static Object invoke(Object object,
                                Class<?> cls,
                                String methodName,
                                Pair<Class, Object>... params) {
        Method method = null;

        Class[] parameterTypes = null;
        Object[] arguments = null;
        // Each pair gives the declared parameter type and the argument; types must match the
        // declaration exactly, so int.class and Integer.class differ.
        if (params != null) {
            parameterTypes = new Class[params.length];
            arguments = new Object[params.length];
            for (int d = 0; d < params.length; ++d) {
                parameterTypes[d] = params[d].first;
                arguments[d] = params[d].second;
            }
        }

        // At most ten classes are tried. For example, with C extends B extends A and the method
        // declared in A, the lookups on C and B fail and A's method is invoked on the object.
        int superLevel = 10;
        while (superLevel > 0 && cls != null) {
            try {
                method = cls.getDeclaredMethod(methodName, parameterTypes);
                method.setAccessible(true);
                return method.invoke(object, arguments);
            } catch (NoSuchMethodException e) {
                cls = cls.getSuperclass();
                --superLevel;
                continue;
            } catch (IllegalAccessException | InvocationTargetException e) {
                return null;
            }
        }
        return null;
    }
}
