/*
 * Resolves the tag_data_row layout to a TagDataRowBindingImpl for the data-binding runtime. Any
 * other layout id, or a multi-view root, yields null, and the layout's root tag string maps back
 * to the layout id.
 */
package co.ixnoza.hal.app;

import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import co.ixnoza.hal.app.databinding.TagDataRowBindingImpl;

/**
 * Maps the app's one data-binding layout, tag_data_row, to its binding.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
    private static final String TAG_DATA_ROW = "layout/tag_data_row_0";

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        if (layoutId != R.layout.tag_data_row) {
            return null;
        }
        // The root must carry the tag that getLayoutId recognises; otherwise the view is rejected
        // with an exception rather than bound.
        if (!TAG_DATA_ROW.equals(view.getTag())) {
            throw new IllegalArgumentException("The tag for tag_data_row is invalid. Received: " + view.getTag());
        }
        return new TagDataRowBindingImpl(component, view);
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        return TAG_DATA_ROW.equals(tag) ? R.layout.tag_data_row : 0;
    }

    @Override
    public String convertBrIdToString(int id) {
        return id == BR._all ? "_all" : null;
    }
}
