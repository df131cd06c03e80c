package com.bridato.syncdrive.android.model.homescreen;

/**
 * Names shared by the home screen's cards, which implement this interface to use them
 * unqualified (none is read yet).
 */
public interface HomeScreenConstants {
}
