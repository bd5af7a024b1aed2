/*
 * Checked exception with no fields, message or behaviour of its own.
 */
package client;

public class IncompletePacketException extends Exception { }
