package com.bridelin.movilizer.client.selftest;

/** Empty placeholder class. */
public final class Placeholder {
}
