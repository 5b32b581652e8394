/*
 * Holds the fourteen required child views of one inflated layout: six Spinner and LinearLayout
 * pairs, a FloatingActionButton and a ProgressBar. inflate creates the view tree and passes its
 * root to bind. bind finds every child by id in a fixed order, then either builds the holder
 * through the private constructor or throws, naming the first absent id. The root is kept private
 * behind getRoot; all other views are public final fields, so callers reach widgets directly
 * instead of repeating findViewById.
 */
package co.ixnoza.hal.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import co.ixnoza.hal.app.R;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public final class FragmentConnectBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Each Spinner field, such as blf, is paired with a LinearLayout field of the same name plus
   * Group, and bind looks each Spinner up right before its group.
   */
  @NonNull
  public final Spinner blf;

  @NonNull
  public final LinearLayout blfGroup;

  @NonNull
  public final FloatingActionButton doConnection;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final Spinner region;

  @NonNull
  public final LinearLayout regionGroup;

  @NonNull
  public final Spinner session;

  @NonNull
  public final LinearLayout sessionGroup;

  @NonNull
  public final Spinner tagEncoding;

  @NonNull
  public final LinearLayout tagEncodingGroup;

  @NonNull
  public final Spinner target;

  @NonNull
  public final LinearLayout targetGroup;

  @NonNull
  public final Spinner tari;

  @NonNull
  public final LinearLayout tariGroup;

  /**
   * Parameters follow the same order as the fields and as the lookups in bind; swapping two
   * arguments of the same type, such as two Spinners, would still compile but wire the wrong
   * widget.
   */
  private FragmentConnectBinding(@NonNull ConstraintLayout rootView, @NonNull Spinner blf,
      @NonNull LinearLayout blfGroup, @NonNull FloatingActionButton doConnection,
      @NonNull ProgressBar progressBar, @NonNull Spinner region,
      @NonNull LinearLayout regionGroup, @NonNull Spinner session,
      @NonNull LinearLayout sessionGroup, @NonNull Spinner tagEncoding,
      @NonNull LinearLayout tagEncodingGroup, @NonNull Spinner target,
      @NonNull LinearLayout targetGroup, @NonNull Spinner tari, @NonNull LinearLayout tariGroup) {
    this.rootView = rootView;
    this.blf = blf;
    this.blfGroup = blfGroup;
    this.doConnection = doConnection;
    this.progressBar = progressBar;
    this.region = region;
    this.regionGroup = regionGroup;
    this.session = session;
    this.sessionGroup = sessionGroup;
    this.tagEncoding = tagEncoding;
    this.tagEncodingGroup = tagEncodingGroup;
    this.target = target;
    this.targetGroup = targetGroup;
    this.tari = tari;
    this.tariGroup = tariGroup;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentConnectBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching, so the returned root is detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentConnectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here so that bind receives the layout's own root rather than
    // the parent; when attachToParent is true the root is added afterwards, which needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.fragment_connect, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentConnectBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block gives a single failure exit: a failed lookup breaks out with id still
    // holding the id just searched, so a layout lacking only tari_group passes thirteen checks and
    // fails on the last.
    missingId: {
      id = R.id.blf;
      Spinner blf = rootView.findViewById(id);
      if (blf == null) {
        break missingId;
      }

      id = R.id.blf_group;
      LinearLayout blfGroup = rootView.findViewById(id);
      if (blfGroup == null) {
        break missingId;
      }

      id = R.id.do_connection;
      FloatingActionButton doConnection = rootView.findViewById(id);
      if (doConnection == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = rootView.findViewById(id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.region;
      Spinner region = rootView.findViewById(id);
      if (region == null) {
        break missingId;
      }

      id = R.id.region_group;
      LinearLayout regionGroup = rootView.findViewById(id);
      if (regionGroup == null) {
        break missingId;
      }

      id = R.id.session;
      Spinner session = rootView.findViewById(id);
      if (session == null) {
        break missingId;
      }

      id = R.id.session_group;
      LinearLayout sessionGroup = rootView.findViewById(id);
      if (sessionGroup == null) {
        break missingId;
      }

      id = R.id.tag_encoding;
      Spinner tagEncoding = rootView.findViewById(id);
      if (tagEncoding == null) {
        break missingId;
      }

      id = R.id.tag_encoding_group;
      LinearLayout tagEncodingGroup = rootView.findViewById(id);
      if (tagEncodingGroup == null) {
        break missingId;
      }

      id = R.id.target;
      Spinner target = rootView.findViewById(id);
      if (target == null) {
        break missingId;
      }

      id = R.id.target_group;
      LinearLayout targetGroup = rootView.findViewById(id);
      if (targetGroup == null) {
        break missingId;
      }

      id = R.id.tari;
      Spinner tari = rootView.findViewById(id);
      if (tari == null) {
        break missingId;
      }

      id = R.id.tari_group;
      LinearLayout tariGroup = rootView.findViewById(id);
      if (tariGroup == null) {
        break missingId;
      }

      // Reached only after all fourteen lookups succeed; rootView is cast, so a root that is not a
      // ConstraintLayout throws ClassCastException here.
      return new FragmentConnectBinding((ConstraintLayout) rootView, blf, blfGroup, doConnection,
          progressBar, region, regionGroup, session, sessionGroup, tagEncoding, tagEncodingGroup,
          target, targetGroup, tari, tariGroup);
    }
    // getResourceName turns the numeric id into its package:type/entry name, so the
    // NullPointerException message shows a resource name rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
