package co.ixnoza.hal.app.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import co.ixnoza.hal.app.R;

/**
 * The binding of tag_data_row. The layout binds no variables, so there is nothing to execute.
 */
public class TagDataRowBindingImpl extends TagDataRowBinding {

    public TagDataRowBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0, (TextView) root.findViewById(R.id.count),
                (TextView) root.findViewById(R.id.epc), (TextView) root.findViewById(R.id.number));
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
