/*
 * Holds two required child views of one inflated layout, a FloatingActionButton and a TableLayout,
 * along with the root. inflate passes the new root to bind, which checks doBack and then
 * rfidTableView and either returns the holder or throws, naming the first missing id.
 */
package co.ixnoza.hal.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import co.ixnoza.hal.app.R;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public final class FragmentTableBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FloatingActionButton doBack;

  @NonNull
  public final TableLayout rfidTableView;

  private FragmentTableBinding(@NonNull ConstraintLayout rootView,
      @NonNull FloatingActionButton doBack, @NonNull TableLayout rfidTableView) {
    this.rootView = rootView;
    this.doBack = doBack;
    this.rfidTableView = rfidTableView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTableBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTableBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters here; attaching happens next and requires a
    // non-null parent.
    View root = inflater.inflate(R.layout.fragment_table, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTableBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.do_back;
      FloatingActionButton doBack = rootView.findViewById(id);
      if (doBack == null) {
        break missingId;
      }

      id = R.id.rfid_table_view;
      TableLayout rfidTableView = rootView.findViewById(id);
      if (rfidTableView == null) {
        break missingId;
      }

      // Both lookups passed; the root must be a ConstraintLayout for this cast to succeed.
      return new FragmentTableBinding((ConstraintLayout) rootView, doBack, rfidTableView);
    }
    // id still holds whichever of the two ids was searched last, so the message names the view
    // that was absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
