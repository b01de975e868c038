/*
 * Declares an empty final class with no members or behaviour.
 */
package com.bridelin.movilizer.client.selftest;

public final class EmptyHolder {
}
