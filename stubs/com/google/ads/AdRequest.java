/*
 * Stand-in for the ad service's request, which no package registry serves: it carries nothing.
 */
package com.google.ads;

public class AdRequest {
}
