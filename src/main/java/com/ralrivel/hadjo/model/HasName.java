/*
 * Contract for objects that expose a name through getName.
 */
package com.ralrivel.hadjo.model;

public interface HasName
{
	public String getName();
}
