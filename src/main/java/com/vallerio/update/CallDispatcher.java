/*
 * Forwards an id, a target and optional arguments unchanged to ReflectionInvoker.call and returns
 * its result.
 */
package com.vallerio.update;

// Serves the ids of ReflectionInvoker's table
class CallDispatcher {
    static Object dispatch(int id, Object target) {
        return ReflectionInvoker.call(id, target);
    }

    static Object dispatch(int id, Object target, Object[] args) {
        return ReflectionInvoker.call(id, target, args);
    }
}
