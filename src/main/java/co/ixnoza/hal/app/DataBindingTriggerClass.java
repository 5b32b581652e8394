/*
 * Declares an empty public class that has no fields or methods.
 */
package co.ixnoza.hal.app;

public class DataBindingTriggerClass {
}
