package com.bridato.syncdrive.android.ui.gui.fragments;

import android.os.Bundle;

/**
 * A screen whose fragment a fragment can replace by another, built from args (AboutFragment's
 * rows open their page in the same screen).
 */
public interface FragmentsReplaceableInterface {

    void replaceFragment(Bundle args);
}
