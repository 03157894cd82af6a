package com.vallerio.update;

// Keys of the state loops, and a guard that is always above 0
class FlowKey {
    static int hash(String state) {
        return state.hashCode();
    }

    static int guard() {
        return 1;
    }
}
