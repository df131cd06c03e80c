package com.bridato.lcc;

/**
 * A cloud operation built by one of the operation factories. Nothing is sent until run() is
 * called; the outcome goes to the operation's LCCCallback.
 */
public interface LCCOperation {
    void run();
}
