package com.ralrivel.hadjo.event;

/**
 * Describes an event that uses key-based messages
 */
public interface UiMessageEvent {

	/**
	 * Return the String key for the message
	 * @return String message key
	 */
	String getMessageKey();
	
	/**
	 * Return associated argument for the message
	 * @return Object[] array of arguments
	 */
	Object[] getMessageArguments();
	
}
