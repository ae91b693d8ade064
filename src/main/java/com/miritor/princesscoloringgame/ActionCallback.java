/*
 * Callback type with a single method, onComplete, that takes no arguments and returns nothing.
 */
package com.miritor.princesscoloringgame;

public interface ActionCallback
{
	void onComplete();
}
