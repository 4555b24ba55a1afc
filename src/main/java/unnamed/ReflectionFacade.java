package unnamed;

/**
 * Delegates to a reflection factory, using kotlin.reflect.jvm.internal.ReflectionFactoryImpl
 * when it can be loaded and the default factory otherwise.
 */
public class ReflectionFacade {

    public static final lh0 factory;
    public static final uv[] emptyKClasses;

    static {
        // Only these four exceptions fall back to the default lh0. Any other throwable, such as a
        // LinkageError from Class.forName, escapes and fails initialization of this class.
        lh0 obj = null;
        try {
            obj = (lh0) Class
                    .forName("kotlin.reflect.jvm.internal.ReflectionFactoryImpl")
                    .newInstance();
        } catch (ClassCastException e) {
        } catch (ClassNotFoundException e) {
        } catch (InstantiationException e) {
        } catch (IllegalAccessException e) {
        }
        factory = obj == null ? new lh0() : obj;
        // A single shared zero-length array, so callers never need to allocate their own empty
        // one.
        emptyKClasses = new uv[0];
    }

    public static wv typeOf(final hq clazz) {
        return factory.a(clazz);
    }

    public static uv kClassOf(final Class jClass) {
        return factory.b(jClass);
    }

    public static vv packageOf(final Class jClass) {
        return factory.c(jClass, "");
    }

    public static xv propertyOf(final qe0 property0) {
        return factory.d(property0);
    }

    public static yv mutablePropertyOf(final se0 property1) {
        return factory.e(property1);
    }

    public static String renderType(final gq type) {
        return factory.f(type);
    }

    public static String renderTypeParameter(final hw typeParameter) {
        return factory.g(typeParameter);
    }
}
