package com.soldevo.locale;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.LinearLayout;

/**
 * This allows any view to become check-able, both statically and within a
 * ListView.
 */
final class CheckableLinearLayout extends LinearLayout implements Checkable {

   /**
    * The {@link Checkable} View inside this Linear Layout,
    */
   private final Checkable checkable;

   /**
    * @param view The {@link View} which this can modify to become checkable.
    */
   public CheckableLinearLayout(final Context context, final View view) {
      // Wraps the given view so that ListView's checked state is forwarded to a Checkable inside
      // it.
      super(context);

      Checkable checkable = null;

      // Only direct children are searched, and the first Checkable child wins. A ViewGroup that is
      // itself Checkable but has no Checkable child is rejected.
      if (view instanceof ViewGroup) {
         final ViewGroup viewGroup = (ViewGroup) view;
         for (int i = 0; i < viewGroup.getChildCount(); i++) {
            if (viewGroup.getChildAt(i) instanceof Checkable) {
               checkable = (Checkable) viewGroup.getChildAt(i);
               break;
            }
         }
      } else if (view instanceof Checkable) {
         checkable = (Checkable) view;
      }

      // A view with nothing checkable throws here, before it is added.
      if (null == checkable) {
         throw new IllegalArgumentException("View is not checkable and contains no checkable items");
      }

      this.checkable = checkable;

      addView(view);
   }

   /**
    * All Checkable calls are forwarded to the widget chosen in the constructor.
    */
   @Override
   public boolean isChecked() {
      return checkable.isChecked();
   }

   @Override
   public void setChecked(final boolean checked) {
      checkable.setChecked(checked);
   }

   @Override
   public void toggle() {
      checkable.toggle();
   }
}
