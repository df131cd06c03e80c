package start;

import android.app.Application;

import com.bridato.syncdrive.android.ui.application.InjectedApplicationImpl;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Keys;
import dagger.internal.Linker;

/**
 * What a test takes from the running program: the object that the manifest's Application
 * (SyncDrive, its Dagger 1 graph from SyncDriveModule) holds for a type, the same one the app's
 * screens, services and receivers are injected with. Nothing is built or wired here; the graph
 * only lets {@code get} ask for types its module lists as entry points, so the binding is read
 * from the graph's own linker.
 */
public final class AppGraph {

    private AppGraph() {
    }

    public static <T> T get(Class<T> type) {
        return type.cast(binding(Keys.get(type), type).get());
    }

    /** A binding under a qualifier, such as {@code @Named("x")}: the key as Dagger 1 writes it. */
    public static Object get(String key) {
        return binding(key, AppGraph.class).get();
    }

    private static Binding<?> binding(String key, Class<?> requiredBy) {
        try {
            Application app = RuntimeEnvironment.getApplication();
            Field graphField = InjectedApplicationImpl.class.getDeclaredField("objectGraph");
            graphField.setAccessible(true);
            ObjectGraph graph = (ObjectGraph) graphField.get(app);
            Field linkerField = graph.getClass().getDeclaredField("linker");
            linkerField.setAccessible(true);
            Linker linker = (Linker) linkerField.get(graph);
            synchronized (linker) {
                Binding<?> binding = linker.requestBinding(key, requiredBy, requiredBy.getClassLoader(), false, true);
                if (binding == null || !binding.isLinked()) {
                    linker.linkRequested();
                    binding = linker.requestBinding(key, requiredBy, requiredBy.getClassLoader(), false, true);
                }
                return binding;
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("the program's graph is not up: " + e, e);
        }
    }
}
