package com.google.ads;

/**
 * Stand-in for the AdMob SDK's ad.
 */
public interface Ad {
}
