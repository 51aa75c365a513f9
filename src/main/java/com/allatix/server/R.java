package com.allatix.server;

public final class R {
    private R() {
        // prevent instantiation
    }
}
