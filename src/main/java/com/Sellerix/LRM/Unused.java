/*
 * Declares an empty final class with no members.
 */
package com.Sellerix.LRM;

public final class Unused {
}
