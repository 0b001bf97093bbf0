/*
 * Four fixed face-orientation values, including separate unknown and out-of-range cases.
 */
package com.soldevo.locale;

public enum FaceOrientation {
	FACE_UP,
	FACE_DOWN,
	UNKNOWN,
	OUT_OF_RANGE
}
