package com.soldevo.locale;

/**
 * Headless fragment of the home screen, added without a container.
 */
public final class HomeRatingFragment extends TrackedFragment {
}
