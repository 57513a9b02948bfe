/*
 * Gives fallback corners that form a square from 100 to 500 image pixels on both axes.
 */
package com.sample.edgedetection

import org.opencv.core.Point

/**
 * Corners, in image pixels, that stand in for the ones a detection did not find. Each call gives a
 * new Point, since the view scales the points it holds in place.
 */
object CornerDefaults {
    fun topLeft() = Point(100.0, 100.0)
    fun topRight() = Point(500.0, 100.0)
    fun bottomRight() = Point(500.0, 500.0)
    fun bottomLeft() = Point(100.0, 500.0)
}
