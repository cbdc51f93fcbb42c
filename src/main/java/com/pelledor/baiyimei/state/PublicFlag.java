package com.pelledor.baiyimei.state;

/**
 * Mutable flag exposed as a public field that anyone can read or write.
 */
public class PublicFlag {
    public boolean flag;

    public PublicFlag(boolean flag) {
        this.flag = flag;
    }
}
