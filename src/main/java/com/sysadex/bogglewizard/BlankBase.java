/*
 * Empty abstract class with no members, leaving subclasses nothing to inherit.
 */
package com.sysadex.bogglewizard;

public abstract class BlankBase {
}
