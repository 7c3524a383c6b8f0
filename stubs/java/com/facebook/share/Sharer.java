package com.facebook.share;

/**
 * Stand-in for the Facebook SDK's sharer; Result is what a finished share gives back.
 */
public interface Sharer {
    class Result {
    }
}
