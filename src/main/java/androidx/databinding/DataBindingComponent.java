package androidx.databinding;

/**
 * The binding component that the data-binding runtime expects the app to hold. The app's layouts
 * use no binding adapters, so it declares none.
 */
public interface DataBindingComponent {
}
