/**
 * The app draws for real: its tests run with Robolectric's native graphics.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package com.miritor.princesscoloringgame;

import org.robolectric.annotation.GraphicsMode;
