/*
 * Declares an empty class with no fields or methods.
 */
package com.jalralor.adapters;

public class ListViewAdapterSelectedService {

}
