package com.bridato.syncdrive.android.model.gui.carousel;

/**
 * What the home screen's recent-stories carousel shows (a story or a flashback); the carousel
 * tells them apart by their class.
 */
public interface CarouselItem {
}
