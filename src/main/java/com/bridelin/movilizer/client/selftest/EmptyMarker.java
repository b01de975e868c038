package com.bridelin.movilizer.client.selftest;

/** Empty marker class. */
public final class EmptyMarker {
}
