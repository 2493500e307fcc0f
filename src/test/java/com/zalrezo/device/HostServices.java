package com.zalrezo.device;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

/** Plays the phone's system services for the tests: a Proxy of a service interface. */
final class HostServices {
    /** Answers each call through the handler, and what it leaves null with false or 0 where a primitive is due. */
    @SuppressWarnings("unchecked")
    static <T> T play(Class<T> service, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[] {service}, (proxy, method, args) -> {
            Object answer = handler.invoke(proxy, method, args);
            Class<?> type = method.getReturnType();
            // A proxy that returns null for a primitive return type throws NullPointerException,
            // so such answers get a default.
            if (answer != null || !type.isPrimitive() || type == void.class) {
                return answer;
            }
            return type == boolean.class ? (Object) false : type == long.class ? (Object) 0L : (Object) 0;
        });
    }
}
