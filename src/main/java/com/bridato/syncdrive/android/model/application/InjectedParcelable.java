/*
 * Base class for Parcelables that receive dependency injection after they are read back from a
 * parcel. Writing puts the concrete class first, then the subclass's fields. The shared creator
 * reads that class, calls its constructor taking a Parcel so the fields are read, then injects the
 * new instance. The injector is static and must be set through setDependencies before any instance
 * is read.
 */
package com.bridato.syncdrive.android.model.application;

import android.os.Parcel;
import android.os.Parcelable;

import com.bridato.syncdrive.android.model.util.ReflectionUtils;
import com.minonia.android.di.Injector;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;

public abstract class InjectedParcelable implements Parcelable {

    /**
     * One creator serves every subclass because the concrete class travels inside the parcel; its
     * arrays are therefore Object arrays.
     */
    public static final Parcelable.Creator<?> CREATOR = new InjectorCreator<>(Object.class);

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(final Parcel dest, int flags) {
        // The class must come before the fields, since createFromParcel reads it first to pick the
        // constructor.
        dest.writeSerializable(getClass());
        writeFieldsToParcel(dest, flags);
    }

    /**
     * Add the write methods in here for adding things to the parcel
     */
    protected abstract void writeFieldsToParcel(final Parcel dest, int flags);

    public static class InjectorCreator<T> implements Parcelable.Creator<T> {

        private final Class<T> type;

        static Injector injector;
        static ReflectionUtils reflectionUtils;

        public InjectorCreator(final Class<T> type) {
            this.type = type;
        }

        public static void setDependencies(Injector injector, ReflectionUtils reflectionUtils) {
            InjectorCreator.injector = injector;
            InjectorCreator.reflectionUtils = reflectionUtils;
        }

        @SuppressWarnings("unchecked")
        @Override
        public T createFromParcel(final Parcel source) {
            // Each subclass needs a constructor taking a single Parcel; every reflective failure
            // is rethrown unchecked with the class name.
            Class<T> clazz = (Class<T>) source.readSerializable();
            try {
                Object instance = ReflectionUtils.newInstance(
                        clazz,
                        new Class<?>[]{Parcel.class},
                        new Object[]{source});
                injector.inject(instance);
                return (T) instance;
            } catch (NoSuchMethodException e) {
                throw new RuntimeException(clazz.getSimpleName() + " missing constructor with mandatory signature", e);
            } catch (InstantiationException e) {
                throw new RuntimeException(clazz.getSimpleName() + " constructor not accessible", e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(clazz.getSimpleName() + " access violation while creating session instance", e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(clazz.getSimpleName() + " constructor threw an exception", e);
            }
        }

        @Override
        public T[] newArray(final int size) {
            //noinspection unchecked
            return (T[]) Array.newInstance(type, size);
        }

    }

}
