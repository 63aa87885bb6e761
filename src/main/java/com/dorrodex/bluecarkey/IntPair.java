/*
 * Holds two public, mutable int fields that default to zero.
 */
package com.dorrodex.bluecarkey;

public class IntPair {
    public int first = 0;
    public int second = 0;

    public IntPair(){
    }

    public IntPair(int first, int second){
        this.first = first;
        this.second = second;
    }
}
