/*
 * Empty subclass that inherits everything from BitmapDecoder and adds no members.
 */
package app.collections;

public class IterableBase extends BitmapDecoder {}
