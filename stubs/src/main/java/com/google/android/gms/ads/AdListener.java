/*
 * Stand-in for the Google Mobile Ads listener: a class a caller may extend. The stand-in banner
 * never calls it.
 */
package com.google.android.gms.ads;

public class AdListener {
}
