// Stand-in for Google Mobile Ads: the size asked of an ad, in dp; the blank ad ignores it.
package com.google.android.gms.ads;

public class AdSize {
    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
