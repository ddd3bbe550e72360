package com.minevel.common;

// The host app's core SDK; params is the event's JSON text, or null when it has none.
interface ICoreSdk {
    void logEvent(String name, String params);
    void flush();
}
