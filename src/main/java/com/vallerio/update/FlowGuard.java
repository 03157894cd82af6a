package com.vallerio.update;

// A guard that is always above 0
class FlowGuard {
    static int check() {
        return 1;
    }
}
