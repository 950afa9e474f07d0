/*
 * Contract for objects that render themselves as a display name via asName.
 */
package com.ralrivel.hadjo.model;

public interface Nameable
{
	public String asName();
}
