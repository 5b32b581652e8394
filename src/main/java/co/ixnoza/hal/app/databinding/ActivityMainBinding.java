/*
 * Wraps the views of one inflated layout. inflate builds the view tree and hands its root to bind,
 * which looks up five required child views by id and returns a holder for them. The root stays
 * private behind getRoot, while the child views are public final fields set once in the private
 * constructor. A missing child makes bind throw rather than return a partial holder.
 */
package co.ixnoza.hal.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import co.ixnoza.hal.app.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout buttonsBar;

  @NonNull
  public final Button connectCardReader;

  @NonNull
  public final FrameLayout fragmentContainer;

  @NonNull
  public final Button openRfid;

  @NonNull
  public final Button startTransaction;

  private ActivityMainBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout buttonsBar, @NonNull Button connectCardReader,
      @NonNull FrameLayout fragmentContainer, @NonNull Button openRfid,
      @NonNull Button startTransaction) {
    this.rootView = rootView;
    this.buttonsBar = buttonsBar;
    this.connectCardReader = connectCardReader;
    this.fragmentContainer = fragmentContainer;
    this.openRfid = openRfid;
    this.startTransaction = startTransaction;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand with no parent, so the root is neither attached nor given layout parameters from a
    // parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the inflater size the root from the parent's
    // layout parameters, and attaching is done by hand below; parent must be non-null whenever
    // attachToParent is true, or addView fails.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup sets id before searching, so a break leaves id naming the first missing view;
    // for example, if only connect_card_reader is absent, the message names that id.
    missingId: {
      id = R.id.buttons_bar;
      ConstraintLayout buttonsBar = rootView.findViewById(id);
      if (buttonsBar == null) {
        break missingId;
      }

      id = R.id.connect_card_reader;
      Button connectCardReader = rootView.findViewById(id);
      if (connectCardReader == null) {
        break missingId;
      }

      id = R.id.fragment_container;
      FrameLayout fragmentContainer = rootView.findViewById(id);
      if (fragmentContainer == null) {
        break missingId;
      }

      id = R.id.open_rfid;
      Button openRfid = rootView.findViewById(id);
      if (openRfid == null) {
        break missingId;
      }

      id = R.id.start_transaction;
      Button startTransaction = rootView.findViewById(id);
      if (startTransaction == null) {
        break missingId;
      }

      // The root itself is cast, so bind also requires the passed view to be a ConstraintLayout.
      return new ActivityMainBinding((ConstraintLayout) rootView, buttonsBar, connectCardReader,
          fragmentContainer, openRfid, startTransaction);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
