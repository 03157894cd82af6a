package com.vallerio.update;

// Serves the ids of ReflectionInvoker's table
class MemberInvoker {
    static Object invoke(int id) {
        return ReflectionInvoker.call(id);
    }

    static Object invoke(int id, Object target, Object[] args) {
        return ReflectionInvoker.call(id, target, args);
    }
}
