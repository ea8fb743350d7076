package com.taltator.addapptr;

/**
 * The plugin maps its sizes 0..3 onto these ordinals, so the order stays.
 */
public enum PlacementSize {
	Banner320x53,
	Banner768x90,
	Banner300x250,
	/**
	 * Fullscreen placements get no container view.
	 */
	Fullscreen
}
