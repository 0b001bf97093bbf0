package com.soldevo.locale;

import android.view.View;
import android.view.animation.AnimationUtils;

/**
 * This class defines a Fragment that follows the loading-content design pattern.
 * This means that the Fragment's view must include the following:
 * <ul>
 * <li>{@code R.id.loading}: The view shown while the heavyweight loading is
 * taking place
 * <li>{@code R.id.content}: The content shown after loading takes place
 * </ul>
 * <p>
 * The loading and content views can be any kind of view.
 * <p>
 * The subclass can call {@link #setContentShown(boolean, boolean)} to fade
 * between the loading and content views.
 */
public abstract class ContentLoadingFragment extends TrackedFragment {
	/**
	 * Sets the content and loading views and their respective visibilities.
	 * Requires that the Fragment's view has been created.
	 * 
	 * @param shown Set to {@code true} to hide the {@code R.id.loading} view and
	 *            show the {@code R.id.content} view. Set to {@code false} to show
	 *            the {@code R.id.loading} view and hide the {@code R.id.content}
	 *            view.
	 * @param animate If set to {@code true}, then the visibility change is
	 *            animated.
	 */
	protected final void setContentShown(final boolean shown,
			final boolean animate) {
		if (getView() == null) {
			throw new IllegalStateException("Fragment.getView() returned null"); //$NON-NLS-1$
		}

		final View content = getView().findViewById(R.id.content);
		final View loading = getView().findViewById(R.id.loading);

		// Both ids must be in the layout. A missing one throws instead of silently doing nothing.
		if (content == null) {
			throw new RuntimeException("layout did not contain R.id.content"); //$NON-NLS-1$
		}

		if (loading == null) {
			throw new RuntimeException("layout did not contain R.id.loading"); //$NON-NLS-1$
		}

		// Visibility changes immediately in both branches; animate only decides whether a fade
		// plays.
		if (shown) {
			if (animate) {
				loading.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
				content.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
			}
			else {
				// Clearing any fade that is still running keeps it from playing over the immediate
				// switch.
				loading.clearAnimation();
				content.clearAnimation();
			}

			loading.setVisibility(View.GONE);
			content.setVisibility(View.VISIBLE);
		}
		else {
			if (animate) {
				loading.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
				content.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
			}
			else {
				loading.clearAnimation();
				content.clearAnimation();
			}

			loading.setVisibility(View.VISIBLE);
			content.setVisibility(View.GONE);
		}
	}

}
