/*
 * Hosts the Capacitor bridge in an activity whose startup is exactly the base class's.
 */
package com.aldeno.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * Main Activity — Capacitor Bridge host.
 */
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Android requires this super call, and leaving it out throws at runtime.
        super.onCreate(savedInstanceState);
    }
}
