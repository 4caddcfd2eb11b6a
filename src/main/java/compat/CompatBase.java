/*
 * Empty abstract base class; o_2 extends it but inherits no members.
 */
package compat;

public abstract class CompatBase {
}
