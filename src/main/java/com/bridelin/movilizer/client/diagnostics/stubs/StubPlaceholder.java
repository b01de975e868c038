/*
 * Declares an empty final class with no fields, methods or behaviour.
 */
package com.bridelin.movilizer.client.diagnostics.stubs;

public final class StubPlaceholder
{
}
