package unnamed;

public final class ViewModelFactory implements c01.b {
    public final b01<?>[] initializers;

    public ViewModelFactory(b01<?>... initializers) {
        iu.e(initializers, "initializers");
        this.initializers = initializers;
    }

    @Override
    public <T extends a01> T b(Class<T> modelClass, sf extras) {
        iu.e(modelClass, "modelClass");
        iu.e(extras, "extras");
        b01<?>[] initializers = this.initializers;
        T viewModel = null;
        for (b01 initializer : initializers) {
            if (iu.a(initializer.a(), modelClass)) {
                Object created = initializer.b().invoke(extras);
                viewModel = created instanceof a01 ? (T) created : null;
            }
        }
        if (viewModel != null) {
            return viewModel;
        }
        throw new IllegalArgumentException("No initializer set for given class " + modelClass.getName());
    }

    @Override
    public a01 a(Class modelClass) {
        return d01.a(this, modelClass);
    }
}
