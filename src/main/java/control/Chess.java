/*
 * Declares Chess as a subclass of MainMidlet that adds no members.
 */
package control;

public class Chess
extends MainMidlet {
}
