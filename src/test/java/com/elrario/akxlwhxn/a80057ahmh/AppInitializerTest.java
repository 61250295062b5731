/*
 * Checks that AppInitializer runs only the Initializer classes whose meta-data value is
 * androidx.startup. It also checks that each dependency runs before its dependent, that each class
 * runs once, and that a dependency cycle ends in StartupException. The Initializer classes log
 * their names into one static list, which is the only trace the test reads.
 */
package com.elrario.akxlwhxn.a80057ahmh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.os.Bundle;

import androidx.startup.Initializer;
import androidx.startup.StartupException;

import app.startup.AppInitializer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppInitializerTest {
    /**
     * This list is static because the test hands AppInitializer class names, not instances, so it
     * can see creation only through this list.
     */
    static final List<String> created = new ArrayList<>();

    public static class First implements Initializer<String> {
        @Override
        public String create(Context context) {
            created.add(getClass().getSimpleName());
            // getClass makes every subclass log and return its own simple name, such as Second.
            return getClass().getSimpleName();
        }

        @Override
        public List<Class<? extends Initializer<?>>> dependencies() {
            return Collections.emptyList();
        }
    }

    public static class Second extends First {
        @Override
        public List<Class<? extends Initializer<?>>> dependencies() {
            return Collections.singletonList(First.class);
        }
    }

    /**
     * Unnamed has no code of its own. Its meta-data value below is not androidx.startup, so it
     * must never appear in created.
     */
    public static class Unnamed extends First {
    }

    public static class CycleA extends First {
        @Override
        public List<Class<? extends Initializer<?>>> dependencies() {
            return Collections.singletonList(CycleB.class);
        }
    }

    public static class CycleB extends First {
        @Override
        public List<Class<? extends Initializer<?>>> dependencies() {
            return Collections.singletonList(CycleA.class);
        }
    }

    @Test
    public void initializersRunDependenciesFirstOnceEachAndCyclesFail() {
        AppInitializer initializer = AppInitializer.getInstance(RuntimeEnvironment.getApplication());
        Bundle metadata = new Bundle();
        // Second is named before First, and First is also Second's dependency. The expected list
        // is still First then Second, with First once, so this checks both order and single
        // creation.
        metadata.putString(Second.class.getName(), "androidx.startup");
        metadata.putString(First.class.getName(), "androidx.startup");
        metadata.putString(Unnamed.class.getName(), "something else");
        initializer.discoverInitializers(metadata);
        assertEquals(Arrays.asList("First", "Second"), created);

        Bundle cycle = new Bundle();
        cycle.putString(CycleA.class.getName(), "androidx.startup");
        // CycleA needs CycleB, which needs CycleA, so discovery must throw rather than loop.
        assertThrows(StartupException.class, () -> initializer.discoverInitializers(cycle));
    }
}
