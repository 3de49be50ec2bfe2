/*
 * Declares an empty public class with no members.
 */
package ru.daltezo.walk;

public final class CourierTerritoriesBackport {
}
