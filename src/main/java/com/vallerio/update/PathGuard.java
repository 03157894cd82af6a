package com.vallerio.update;

// A guard that is always below 0
class PathGuard {
    static int check() {
        return -1;
    }
}
