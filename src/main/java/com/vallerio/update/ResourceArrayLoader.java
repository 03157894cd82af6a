package com.vallerio.update;

// Serves the ids of ReflectionInvoker's table
class ResourceArrayLoader {
    static Object load(int id) {
        return ReflectionInvoker.call(id);
    }

    static Object load(int id, Object target, Object[] args) {
        return ReflectionInvoker.call(id, target, args);
    }
}
