package com.sample.edgedetection.processor

import org.opencv.core.Point
import org.opencv.core.Size

/**
 * The four corners of a detected document, top left, top right, bottom right and bottom left, in
 * the pixels of an image of the given size; a corner that was not found is null.
 */
class Corners(val corners: List<Point?>, val size: Size)
