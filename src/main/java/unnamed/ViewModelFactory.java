/*
 * Creates view models by matching the requested class against a fixed list of initializers and
 * invoking each match with the creation extras.
 */
package unnamed;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.lifecycle.viewmodel.ViewModelInitializer;

import kotlin.jvm.internal.Intrinsics;

public final class ViewModelFactory implements ViewModelProvider.Factory {
    public final ViewModelInitializer<?>[] initializers;

    public ViewModelFactory(ViewModelInitializer<?>... initializers) {
        Intrinsics.checkNotNullParameter(initializers, "initializers");
        this.initializers = initializers;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass, CreationExtras extras) {
        Intrinsics.checkNotNullParameter(modelClass, "modelClass");
        Intrinsics.checkNotNullParameter(extras, "extras");
        T viewModel = null;
        // The loop does not stop at a match, so when several initializers share a class, the last
        // one's result decides.
        for (ViewModelInitializer initializer : this.initializers) {
            if (Intrinsics.areEqual(initializer.getClazz$lifecycle_viewmodel_release(), modelClass)) {
                Object created = initializer.getInitializer$lifecycle_viewmodel_release().invoke(extras);
                // A result that is not a ViewModel leaves null, which ends in the exception below
                // unless a later match succeeds.
                viewModel = created instanceof ViewModel ? (T) created : null;
            }
        }
        if (viewModel != null) {
            return viewModel;
        }
        // Thrown both when no initializer matches and when the last match gave null or a
        // non-ViewModel.
        throw new IllegalArgumentException("No initializer set for given class " + modelClass.getName());
    }

    @Override
    public ViewModel create(Class modelClass) {
        return d01.a(this, modelClass);
    }
}
