package androidx.databinding;

/**
 * The app's binding adapters are all static, so the component the bindings are given carries no
 * adapter instances.
 */
public interface DataBindingComponent {
}
