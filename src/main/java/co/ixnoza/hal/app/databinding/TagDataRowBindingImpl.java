/*
 * Binds the tag_data_row layout by finding its count, epc and number views for the generated base
 * class. The layout has no variables, so every binding hook does nothing.
 */
package co.ixnoza.hal.app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import co.ixnoza.hal.app.R;

/**
 * The binding of tag_data_row. The layout binds no variables, so there is nothing to execute.
 */
public class TagDataRowBindingImpl extends TagDataRowBinding {

    public TagDataRowBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0, root.findViewById(R.id.count),
                root.findViewById(R.id.epc), root.findViewById(R.id.number));
        // Clears the layout tag string that DataBinderMapperImpl checked, before the root is
        // tagged with this binding.
        root.setTag(null);
        // Puts this binding on the root under R.id.dataBinding.
        setRootTag(root);
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // False reports every variable id as unknown to this layout.
        return false;
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
