/*
 * Declares an empty final class that has no fields or methods.
 */
package com.vg.tipcharge;

public final class LoginLoader {
}
