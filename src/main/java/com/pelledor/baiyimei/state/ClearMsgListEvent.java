/*
 * Wraps a single boolean given at construction; no method here checks or changes it afterwards.
 */
package com.pelledor.baiyimei.state;

/**
 * Mutable flag exposed as a public field that anyone can read or write.
 */
public class ClearMsgListEvent {
    public boolean flag;

    public ClearMsgListEvent(boolean flag) {
        this.flag = flag;
    }
}
