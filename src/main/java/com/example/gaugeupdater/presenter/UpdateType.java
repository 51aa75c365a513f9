/*
 * Selects which update module a request or callback refers to.
 */
package com.example.gaugeupdater.presenter;

public enum UpdateType {
    MCU,SYSTEM,BIN,ALL
}
