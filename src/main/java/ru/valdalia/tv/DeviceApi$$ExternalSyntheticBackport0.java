/*
 * Declares an empty public final class with no members or behavior.
 */
package ru.valdalia.tv;

public final class DeviceApi$$ExternalSyntheticBackport0 {}
