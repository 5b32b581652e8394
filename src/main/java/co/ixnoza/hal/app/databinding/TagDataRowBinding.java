/*
 * Declares three TextView fields for a row layout on top of the data binding library's
 * ViewDataBinding, with static factories that inflate or bind the tag_data_row layout. The class
 * is abstract with a protected constructor, so callers use these inflate and bind methods rather
 * than constructing it.
 */
package co.ixnoza.hal.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import co.ixnoza.hal.app.R;

public abstract class TagDataRowBinding extends ViewDataBinding {
  @NonNull
  public final TextView count;

  @NonNull
  public final TextView epc;

  @NonNull
  public final TextView number;

  /**
   * Forwards the binding component, root and local field count to ViewDataBinding before storing
   * the three text views.
   */
  protected TagDataRowBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView count, TextView epc, TextView number) {
    super(_bindingComponent, _root, _localFieldCount);
    this.count = count;
    this.epc = epc;
    this.number = number;
  }

  @NonNull
  public static TagDataRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // The non-deprecated overloads fill in DataBindingUtil's default component and delegate to the
    // deprecated ones.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static TagDataRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<TagDataRowBinding>inflateInternal(inflater, R.layout.tag_data_row, 
    root, attachToRoot, component);
  }

  @NonNull
  public static TagDataRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static TagDataRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<TagDataRowBinding>inflateInternal(inflater, R.layout.tag_data_row, 
    null, false, component);
  }

  public static TagDataRowBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static TagDataRowBinding bind(@NonNull View view, @Nullable Object component) {
    // This three-argument call resolves to the inherited ViewDataBinding.bind(Object, View, int),
    // not to this method, and its result is cast.
    return (TagDataRowBinding)bind(component, view, R.layout.tag_data_row);
  }
}
