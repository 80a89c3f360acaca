// Stand-in for Google Mobile Ads: the size asked of an ad, in dp; the blank ad ignores it.
package com.google.android.gms.ads;

public class AdSize {
    public AdSize(int width, int height) {
    }
}
